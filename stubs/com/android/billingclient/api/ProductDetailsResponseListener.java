// Stand-in for Play Billing's ProductDetailsResponseListener (billing service, served only as an AAR).
package com.android.billingclient.api;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult result);
}
