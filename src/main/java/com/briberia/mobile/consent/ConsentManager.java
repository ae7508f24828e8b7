/*
 * Drives the User Messaging Platform consent flow for one activity. Construction immediately
 * requests a consent info update, moving loadingState from LOADING to READY or ERROR. Showing a
 * form sets SHOWING_FORM until its dismissal sets READY again. Form requests made while loading,
 * or while a form is up, are queued and run from the update or dismissal callbacks through
 * runNextTask. After each update success and each form dismissal, the stored TCF values are pushed
 * to MetaTrackingConsent, and getConsentState snapshots the current status together with those
 * values.
 */
package com.briberia.mobile.consent;

import static com.briberia.mobile.consent.ConsentLoadingState.ERROR;
import static com.briberia.mobile.consent.ConsentLoadingState.LOADING;
import static com.briberia.mobile.consent.ConsentLoadingState.READY;
import static com.briberia.mobile.consent.ConsentLoadingState.SHOWING_FORM;

import android.content.Context;
import android.content.SharedPreferences;

import com.briberia.mobile.BaseActivity;
import com.google.android.ump.ConsentForm.OnConsentFormDismissedListener;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentInformation.OnConsentInfoUpdateFailureListener;
import com.google.android.ump.ConsentInformation.OnConsentInfoUpdateSuccessListener;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import java.util.ArrayDeque;
import java.util.Queue;

public class ConsentManager {
    private final BaseActivity activity;
    private final ConsentInformation consentInformation;
    /**
     * Deferred form requests. For example, calling showConsentForm and then
     * showConsentFormIfRequired while LOADING queues both: the update success runs the first, and
     * its dismissal runs the second.
     */
    private final Queue<Runnable> taskQueue = new ArrayDeque<>();

    /**
     * Set to LOADING by the constructor's updateConsent; the public show methods read it to choose
     * between running, queuing or failing.
     */
    private ConsentLoadingState loadingState;

    public ConsentManager(BaseActivity activity,
        ConsentInformation.OnConsentInfoUpdateSuccessListener onConsentInfoUpdateSuccessListener,
        ConsentInformation.OnConsentInfoUpdateFailureListener onConsentInfoUpdateFailureListener) {

        this.activity = activity;
        // Create a ConsentInformation to request consent information.
        consentInformation = UserMessagingPlatform.getConsentInformation(activity);

        // The listeners passed here fire once this first update finishes; either may be null.
        updateConsent(onConsentInfoUpdateSuccessListener, onConsentInfoUpdateFailureListener);
    }

    public ConsentInformation.PrivacyOptionsRequirementStatus getConsentRequirementStatus() {
        return consentInformation.getPrivacyOptionsRequirementStatus();
    }

    public int getConsentStatus() {
        return consentInformation.getConsentStatus();
    }

    public boolean canRequestAds() {
        return consentInformation.canRequestAds();
    }

    /**
     * Opens the app's default preferences file, named after the package name plus "_preferences"
     * (e.g. "a.b_preferences" for package a.b), where the IABTCF_ keys are stored.
     */
    private SharedPreferences getTcfPreferences() {
        final Context context = activity.getApplicationContext();
        final String prefsName = context.getPackageName() + "_preferences";
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    private void applyMetaTrackingConsent() {
        MetaTrackingConsent.apply(activity.getApplication(), getTcfPreferences(), getConsentStatus());
    }

    /**
     * Missing integer keys appear as "-1" and missing string keys as "", e.g. no stored
     * gdprApplies gives "-1". IABTCF_AddtlConsent is not copied into the snapshot.
     */
    public ConsentState getConsentState() {
        final ConsentState consentState = new ConsentState(loadingState,
            getConsentRequirementStatus(),
            getConsentStatus(),
            canRequestAds());

        final SharedPreferences tcfPreferences = getTcfPreferences();
        consentState.addIabTcfString(ConsentState.IABTCF_CmpSdkID, String.valueOf(tcfPreferences.getInt(ConsentState.IABTCF_CmpSdkID, -1)));
        consentState.addIabTcfString(ConsentState.IABTCF_CmpSdkVersion, String.valueOf(tcfPreferences.getInt(ConsentState.IABTCF_CmpSdkVersion, -1)));
        consentState.addIabTcfString(ConsentState.IABTCF_PolicyVersion, String.valueOf(tcfPreferences.getInt(ConsentState.IABTCF_PolicyVersion, -1)));
        consentState.addIabTcfString(ConsentState.IABTCF_gdprApplies, String.valueOf(tcfPreferences.getInt(ConsentState.IABTCF_gdprApplies, -1)));
        consentState.addIabTcfString(ConsentState.IABTCF_PublisherCC, tcfPreferences.getString(ConsentState.IABTCF_PublisherCC, ""));
        consentState.addIabTcfString(ConsentState.IABTCF_PurposeOneTreatment, String.valueOf(tcfPreferences.getInt(ConsentState.IABTCF_PurposeOneTreatment, -1)));
        consentState.addIabTcfString(ConsentState.IABTCF_TCString, tcfPreferences.getString(ConsentState.IABTCF_TCString, ""));
        consentState.addIabTcfString(ConsentState.IABTCF_VendorConsents, tcfPreferences.getString(ConsentState.IABTCF_VendorConsents, ""));
        consentState.addIabTcfString(ConsentState.IABTCF_VendorLegitimateInterests, tcfPreferences.getString(ConsentState.IABTCF_VendorLegitimateInterests, ""));
        consentState.addIabTcfString(ConsentState.IABTCF_PurposeConsents, tcfPreferences.getString(ConsentState.IABTCF_PurposeConsents, ""));
        consentState.addIabTcfString(ConsentState.IABTCF_PurposeLegitimateInterests, tcfPreferences.getString(ConsentState.IABTCF_PurposeLegitimateInterests, ""));
        consentState.addIabTcfString(ConsentState.IABTCF_SpecialFeaturesOptIns, tcfPreferences.getString(ConsentState.IABTCF_SpecialFeaturesOptIns, ""));
        consentState.addIabTcfString(ConsentState.IABTCF_PublisherConsent, tcfPreferences.getString(ConsentState.IABTCF_PublisherConsent, ""));
        consentState.addIabTcfString(ConsentState.IABTCF_PublisherLegitimateInterests, tcfPreferences.getString(ConsentState.IABTCF_PublisherLegitimateInterests, ""));
        consentState.addIabTcfString(ConsentState.IABTCF_PublisherCustomPurposesConsents, tcfPreferences.getString(ConsentState.IABTCF_PublisherCustomPurposesConsents, ""));
        consentState.addIabTcfString(ConsentState.IABTCF_PublisherCustomPurposesLegitimateInterests, tcfPreferences.getString(ConsentState.IABTCF_PublisherCustomPurposesLegitimateInterests, ""));

        return consentState;
    }

    /**
     * Runs at most one queued task, and none while a form is up. That task starts a form whose
     * dismissal callback calls back here, so queued requests run in order, one at a time.
     */
    private void runNextTask() {
        if (SHOWING_FORM.equals(loadingState)) {
            return;
        }
        Runnable task = taskQueue.poll();
        if (task != null) {
            task.run();
        }
    }

    private void updateConsent(OnConsentInfoUpdateSuccessListener onConsentInfoUpdateSuccessListener,
                               OnConsentInfoUpdateFailureListener onConsentInfoUpdateFailureListener) {
        activity.logDebug("Updating consent");
        ConsentRequestParameters params = new ConsentRequestParameters.Builder().build();

        // Set before the request, so show calls made in the meantime are queued rather than run.
        loadingState = LOADING;
        // Captured for the elapsed-time log in the success callback.
        long start = System.currentTimeMillis();
        consentInformation.requestConsentInfoUpdate(
            activity,
            params,
            () -> {
                long delta = System.currentTimeMillis() - start;
                activity.logDebug("Consent updated in " + delta + "ms");

                loadingState = READY;
                // Applied before the caller's listener, so Meta settings already match the new
                // consent when that listener runs.
                applyMetaTrackingConsent();

                if (onConsentInfoUpdateSuccessListener != null) {
                    onConsentInfoUpdateSuccessListener.onConsentInfoUpdateSuccess();
                }
                // Starts one queued form request now that loading has finished.
                runNextTask();
            },
            formError -> {
                String errorMessage = String.format("Error updating consent, code %s, error: %s", formError.getErrorCode(), formError.getMessage());
                activity.logWarn(errorMessage);

                // ERROR makes later show calls fail at once, but a request queued during loading
                // still runs below.
                loadingState = ERROR;
                if (onConsentInfoUpdateFailureListener != null) {
                    onConsentInfoUpdateFailureListener.onConsentInfoUpdateFailure(formError);
                }
                runNextTask();
            });
    }

    /**
     * READY shows the form now; ERROR answers at once with a FormError of code -1000 and no form;
     * LOADING or SHOWING_FORM queues the request.
     */
    public void showConsentForm(OnConsentFormDismissedListener onConsentFormDismissedListener) {
        if (READY.equals(loadingState)) {
            showConsentFormImpl(onConsentFormDismissedListener);
        } else if (ERROR.equals(loadingState)) {
            // The listener is called directly here, before showConsentForm returns.
            onConsentFormDismissedListener.onConsentFormDismissed(new FormError(-1000, "Error invoking showConsentForm, consent manager in ERROR state"));
        } else {
            taskQueue.offer(() -> showConsentFormImpl(onConsentFormDismissedListener));
        }
    }

    /**
     * Same dispatch as showConsentForm, but the work only shows a form if the platform says one is
     * required.
     */
    public void showConsentFormIfRequired(OnConsentFormDismissedListener onConsentFormDismissedListener) {
        if (READY.equals(loadingState)) {
            showConsentFormIfRequiredImpl(onConsentFormDismissedListener);
        } else if (ERROR.equals(loadingState)) {
            onConsentFormDismissedListener.onConsentFormDismissed(new FormError(-1000, "Error invoking showConsentFormIfRequired, consent manager in ERROR state"));
        } else {
            taskQueue.offer(() -> showConsentFormIfRequiredImpl(onConsentFormDismissedListener));
        }
    }

    private void showConsentFormImpl(OnConsentFormDismissedListener onConsentFormDismissedListener) {
        activity.logDebug("Showing consent form");

        long start = System.currentTimeMillis();
        // Set before the form opens, so overlapping show calls queue instead of opening a second
        // form.
        loadingState = SHOWING_FORM;

        // Opens the privacy options form unconditionally, unlike the if-required variant.
        UserMessagingPlatform.showPrivacyOptionsForm(
            activity,
            formError -> {
                if (formError == null) {
                    long delta = System.currentTimeMillis() - start;
                    activity.logDebug("Consent form shown and dismissed in " + delta + "ms");
                } else {
                    String errorMessage = String.format("Error showing consent form, code %s, error: %s", formError.getErrorCode(), formError.getMessage());
                    activity.logWarn(errorMessage);
                }

                // Returns to READY whether or not the form failed, then re-applies Meta consent
                // because the user's choices may have changed.
                loadingState = READY;
                applyMetaTrackingConsent();

                if (onConsentFormDismissedListener != null) {
                    onConsentFormDismissedListener.onConsentFormDismissed(formError);
                }

                // The next queued request starts only after this one's listener has run.
                runNextTask();
            });
    }

    private void showConsentFormIfRequiredImpl(OnConsentFormDismissedListener onConsentFormDismissedListener) {
        activity.logDebug("Showing consent form if required");

        long start = System.currentTimeMillis();
        loadingState = SHOWING_FORM;

        // This callback also fires when no form was needed, so READY is restored either way.
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(
            activity,
            formError -> {
                if (formError == null) {
                    long delta = System.currentTimeMillis() - start;
                    activity.logDebug("Consent form shown if required and dismissed in " + delta + "ms");
                } else {
                    String errorMessage = String.format("Error showing consent form if required, code %s, error: %s", formError.getErrorCode(), formError.getMessage());
                    activity.logWarn(errorMessage);
                }

                loadingState = READY;
                applyMetaTrackingConsent();

                if (onConsentFormDismissedListener != null) {
                    onConsentFormDismissedListener.onConsentFormDismissed(formError);
                }

                runNextTask();
            });
    }
}
