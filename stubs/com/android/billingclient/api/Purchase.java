// Stand-in for Play Billing's Purchase (none is ever made here: billing answers unpaid) (billing service, served only as an AAR).
package com.android.billingclient.api;

public final class Purchase {
    private final String originalJson;

    private Purchase(String originalJson) {
        this.originalJson = originalJson;
    }

    public String getOriginalJson() {
        return originalJson;
    }
}
