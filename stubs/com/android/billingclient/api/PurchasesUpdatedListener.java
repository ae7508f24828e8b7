// Stand-in for Play Billing's PurchasesUpdatedListener (billing service, served only as an AAR).
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
