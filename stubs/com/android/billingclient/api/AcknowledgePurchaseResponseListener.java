// Stand-in for Play Billing's AcknowledgePurchaseResponseListener (billing service, served only as an AAR).
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
