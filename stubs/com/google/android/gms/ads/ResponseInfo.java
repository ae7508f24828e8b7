// Stand-in for the Google Mobile Ads response info (ad service, not served).
package com.google.android.gms.ads;

public final class ResponseInfo {
    private final String responseId;

    ResponseInfo(String responseId) {
        this.responseId = responseId;
    }

    public String getResponseId() {
        return responseId;
    }

    public String getMediationAdapterClassName() {
        return null;
    }
}
