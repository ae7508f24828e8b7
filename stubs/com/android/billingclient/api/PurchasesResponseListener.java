// Stand-in for Play Billing's PurchasesResponseListener (billing service, served only as an AAR).
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
