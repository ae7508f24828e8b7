/*
 * Holds a snapshot of consent status and of the stored IABTCF values, built by
 * ConsentManager.getConsentState, and renders it as JSON. The scalar fields are fixed at
 * construction, and only the TCF map is filled afterwards. toString gives the indented form.
 */
package com.briberia.mobile.consent;

import com.briberia.mobile.Logger;
import com.google.android.ump.ConsentInformation;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ConsentState {
    /**
     * Keys under which TCF values are read from preferences; the same strings become the JSON keys
     * inside iabTcfStrings.
     */
    public static final String IABTCF_CmpSdkID = "IABTCF_CmpSdkID";
    public static final String IABTCF_CmpSdkVersion = "IABTCF_CmpSdkVersion";
    public static final String IABTCF_PolicyVersion = "IABTCF_PolicyVersion";
    public static final String IABTCF_gdprApplies = "IABTCF_gdprApplies";
    public static final String IABTCF_PublisherCC = "IABTCF_PublisherCC";
    public static final String IABTCF_PurposeOneTreatment = "IABTCF_PurposeOneTreatment";
    public static final String IABTCF_TCString = "IABTCF_TCString";
    public static final String IABTCF_VendorConsents = "IABTCF_VendorConsents";
    public static final String IABTCF_VendorLegitimateInterests = "IABTCF_VendorLegitimateInterests";
    public static final String IABTCF_PurposeConsents = "IABTCF_PurposeConsents";
    public static final String IABTCF_PurposeLegitimateInterests = "IABTCF_PurposeLegitimateInterests";
    public static final String IABTCF_SpecialFeaturesOptIns = "IABTCF_SpecialFeaturesOptIns";
    public static final String IABTCF_PublisherConsent = "IABTCF_PublisherConsent";
    public static final String IABTCF_PublisherLegitimateInterests = "IABTCF_PublisherLegitimateInterests";
    public static final String IABTCF_PublisherCustomPurposesConsents = "IABTCF_PublisherCustomPurposesConsents";
    public static final String IABTCF_PublisherCustomPurposesLegitimateInterests = "IABTCF_PublisherCustomPurposesLegitimateInterests";
    /**
     * Read by MetaTrackingConsent; getConsentState does not add it to the map.
     */
    public static final String IABTCF_AddtlConsent = "IABTCF_AddtlConsent";

    public final ConsentLoadingState loadingState;
    public final ConsentInformation.PrivacyOptionsRequirementStatus requirementStatus;
    /**
     * A ConsentInformation.ConsentStatus code, as returned by the platform.
     */
    public final int status;
    public final boolean canRequestAds;
    /**
     * Filled after construction through addIabTcfString. A repeated name overwrites the earlier
     * value, and map order is not preserved in the output.
     */
    public final Map<String, String> iabTcfStrings;

    public ConsentState(ConsentLoadingState loadingState,
                        ConsentInformation.PrivacyOptionsRequirementStatus requirementStatus,
                        int status,
                        boolean canRequestAds) {
        this.loadingState = loadingState;
        this.requirementStatus = requirementStatus;
        this.status = status;
        this.canRequestAds = canRequestAds;
        this.iabTcfStrings = new HashMap<>();
    }

    public void addIabTcfString(String name, String value) {
        iabTcfStrings.put(name, value);
    }

    @Override
    public String toString() {
        return toJsonString(true);
    }

    /**
     * Builds a new JSONObject on each call, holding the four scalar fields and a nested
     * iabTcfStrings object; pretty output indents by four spaces.
     */
    public String toJsonString(boolean pretty) {
        try {
            final JSONObject jsonObject = new JSONObject();
            // The enum fields are written through JSONObject as their constant names.
            jsonObject.put("loadingState", loadingState);
            jsonObject.put("requirementStatus", requirementStatus);
            jsonObject.put("status", status);
            jsonObject.put("canRequestAds", canRequestAds);

            final JSONObject jsonTcf = new JSONObject();
            for (Map.Entry<String, String> entry : iabTcfStrings.entrySet()) {
                jsonTcf.put(entry.getKey(), entry.getValue());
            }
            jsonObject.put("iabTcfStrings", jsonTcf);

            if (pretty) {
                return jsonObject.toString(4);
            } else {
                return jsonObject.toString();
            }

        } catch (JSONException e) {
            Logger.warn("Error printing ConsentState to json", e);
            return "{}";
        }
    }
}
