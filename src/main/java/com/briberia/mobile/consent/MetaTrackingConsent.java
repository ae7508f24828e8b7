/*
 * Translates stored TCF consent into Facebook SDK tracking settings. apply reads gdprApplies, the
 * purpose consent string and the additional consent string, and decide turns them into ALLOW, DENY
 * or UNKNOWN. apply then enables or disables advertiser ID collection and automatic event logging.
 * UNKNOWN leaves the SDK untouched, and nothing is changed while the Facebook SDK is
 * uninitialized.
 */
package com.briberia.mobile.consent;

import android.app.Application;
import android.content.SharedPreferences;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.briberia.mobile.Logger;
import com.google.android.ump.ConsentInformation;

import java.util.concurrent.atomic.AtomicBoolean;

public final class MetaTrackingConsent {

    /**
     * Provider ID that must appear in the additional consent partner list for an ALLOW when GDPR
     * applies.
     */
    static final String META_AC_PROVIDER_ID = "89";
    /**
     * 1-based positions in IABTCF_PurposeConsents that must each be '1'.
     */
    static final int[] REQUIRED_TCF_PURPOSES = {1, 3, 4, 7};
    /**
     * Process-wide, and flipped with getAndSet, so activateApp runs at most once however many
     * ALLOW decisions follow.
     */
    private static final AtomicBoolean appActivated = new AtomicBoolean(false);

    private MetaTrackingConsent() {
    }

    public static void apply(Application application, SharedPreferences tcfPreferences, int consentStatus) {
        if (!FacebookSdk.isInitialized()) {
            Logger.warn("Meta tracking consent not applied: Facebook SDK is not initialized");
            return;
        }

        final int gdprApplies = readInt(tcfPreferences, ConsentState.IABTCF_gdprApplies);
        final String purposeConsents = readString(tcfPreferences, ConsentState.IABTCF_PurposeConsents);
        final String additionalConsent = readString(tcfPreferences, ConsentState.IABTCF_AddtlConsent);
        final Decision decision = decide(gdprApplies, purposeConsents, additionalConsent, consentStatus);

        Logger.debug("Meta tracking consent: " + decision
            + " (gdprApplies=" + gdprApplies
            + ", purposeConsents=" + purposeConsents
            + ", metaPartnerConsent=" + hasMetaPartnerConsent(additionalConsent)
            + ", consentStatus=" + consentStatus + ")");

        switch (decision) {
            case ALLOW -> {
                FacebookSdk.setAdvertiserIDCollectionEnabled(true);
                FacebookSdk.setAutoLogAppEventsEnabled(true);
                if (!appActivated.getAndSet(true)) {
                    AppEventsLogger.activateApp(application);
                }
            }
            case DENY -> {
                FacebookSdk.setAutoLogAppEventsEnabled(false);
                FacebookSdk.setAdvertiserIDCollectionEnabled(false);
            }
            case UNKNOWN -> {
                // Keep current Facebook SDK behavior until the consent decision is conclusive.
            }
        }
    }

    /**
     * Worked example: gdprApplies 1 with purposes "1111111" and additional consent "2~89.100"
     * gives ALLOW, since positions 1, 3, 4 and 7 are '1' and 89 is listed. A missing gdprApplies
     * reads as -1, so only a NOT_REQUIRED status yields ALLOW; anything else yields UNKNOWN.
     */
    static Decision decide(int gdprApplies, String purposeConsents, String additionalConsent, int consentStatus) {
        if (gdprApplies == 1) {
            return hasPurposeConsents(purposeConsents) && hasMetaPartnerConsent(additionalConsent)
                ? Decision.ALLOW
                : Decision.DENY;
        }
        if (gdprApplies == 0) {
            return Decision.ALLOW;
        }
        if (consentStatus == ConsentInformation.ConsentStatus.NOT_REQUIRED) {
            return Decision.ALLOW;
        }
        return Decision.UNKNOWN;
    }

    private static boolean hasPurposeConsents(String purposeConsents) {
        if (purposeConsents == null) {
            return false;
        }
        for (int purpose : REQUIRED_TCF_PURPOSES) {
            // A string shorter than a required position fails, e.g. "111" lacks purpose 4.
            if (purposeConsents.length() < purpose || purposeConsents.charAt(purpose - 1) != '1') {
                return false;
            }
        }
        return true;
    }

    private static boolean hasMetaPartnerConsent(String additionalConsent) {
        if (additionalConsent == null) {
            return false;
        }
        // The -1 limit keeps empty segments, so "1~" still yields two parts; its empty partner
        // list then matches nothing.
        final String[] segments = additionalConsent.split("~", -1);
        // Only additional consent versions 1 and 2 are supported.
        if (segments.length < 2 || (!"1".equals(segments[0]) && !"2".equals(segments[0]))) {
            return false;
        }
        for (String partnerId : segments[1].split("\\.")) {
            if (META_AC_PROVIDER_ID.equals(partnerId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Values stored with another type come back as -1 or null instead of throwing, which decide
     * treats like a missing value.
     */
    private static int readInt(SharedPreferences tcfPreferences, String key) {
        try {
            return tcfPreferences.getInt(key, -1);
        } catch (ClassCastException e) {
            Logger.warn("TCF value " + key + " is not an int", e);
            return -1;
        }
    }

    private static String readString(SharedPreferences tcfPreferences, String key) {
        try {
            return tcfPreferences.getString(key, null);
        } catch (ClassCastException e) {
            Logger.warn("TCF value " + key + " is not a string", e);
            return null;
        }
    }

    public enum Decision {ALLOW, DENY, UNKNOWN}
}
