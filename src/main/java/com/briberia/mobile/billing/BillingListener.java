/*
 * Callback surface through which BillingManager reports billing outcomes. Request-scoped callbacks
 * receive the caller's tag so responses can be matched to their requests. Connection events and
 * purchase updates carry no tag, because the billing client raises them on its own.
 */
package com.briberia.mobile.billing;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsResult;

import java.util.List;

public interface BillingListener {

    void onPurchases(String tag, BillingResult result, List<Purchase> purchases);

    void onConsumeAsync(String tag, String token, BillingResult result);

    void onAcknowledgePurchase(String tag, String token, BillingResult result);

    void onProductDetailsAsync(String tag, BillingResult result, QueryProductDetailsResult details);

    void onBillingResult(String tag, BillingResult result);

    void onBillingException(String tag, Exception exception);

    void onBillingServiceConnected(BillingResult result);

    void onBillingServiceDisconnected(BillingResult result);

    void onPurchasesUpdated(BillingResult result, List<Purchase> purchases);
}
