// Stand-in for Play Billing's BillingClient (billing service, served only as an AAR), answering
// unpaid: setup is OK and the client stays ready until endConnection; product details come from
// the catalogue that only a test fills with setCatalogue (others are reported unfetched); no
// purchases are found; a launched flow returns OK and then reports USER_CANCELED with no
// purchases; consume and acknowledge answer ITEM_NOT_OWNED. Answers arrive on the main looper.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class BillingClient {
    private static final List<ProductDetails> CATALOGUE = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private volatile boolean ready = false;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static synchronized void setCatalogue(ProductDetails... products) {
        CATALOGUE.clear();
        CATALOGUE.addAll(List.of(products));
    }

    private static BillingResult result(int responseCode, String debugMessage) {
        return BillingResult.newBuilder().setResponseCode(responseCode).setDebugMessage(debugMessage).build();
    }

    private BillingResult connectionResult() {
        return ready ? result(BillingResponseCode.OK, "")
                : result(BillingResponseCode.SERVICE_DISCONNECTED, "Billing service disconnected");
    }

    public void startConnection(BillingClientStateListener listener) {
        ready = true;
        handler.post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.OK, "")));
    }

    public void endConnection() {
        ready = false;
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * The feature is ignored, so any feature is supported while connected, where Play Billing
     * answers per feature.
     */
    public BillingResult isFeatureSupported(String feature) {
        return connectionResult();
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        handler.post(() -> listener.onAcknowledgePurchaseResponse(result(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned")));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        handler.post(() -> listener.onConsumeResponse(result(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned"),
                params.getPurchaseToken()));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult launched = connectionResult();
        if (launched.getResponseCode() == BillingResponseCode.OK) {
            handler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(
                    result(BillingResponseCode.USER_CANCELED, "User canceled"), null));
        }
        return launched;
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        BillingResult status = connectionResult();
        handler.post(() -> listener.onQueryPurchasesResponse(status, new ArrayList<>()));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> found = new ArrayList<>();
        List<UnfetchedProduct> unfetched = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            ProductDetails details = findInCatalogue(product);
            if (details != null && ready) {
                found.add(details);
            } else {
                unfetched.add(new UnfetchedProduct(product.productId, product.productType));
            }
        }
        BillingResult status = connectionResult();
        handler.post(() -> listener.onProductDetailsResponse(status, new QueryProductDetailsResult(found, unfetched)));
    }

    private static synchronized ProductDetails findInCatalogue(QueryProductDetailsParams.Product product) {
        for (ProductDetails details : CATALOGUE) {
            if (details.getProductId().equals(product.productId) && details.getProductType().equals(product.productType)) {
                return details;
            }
        }
        return null;
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        /**
         * Builds with a null listener and without enablePendingPurchases, where Play Billing's
         * build throws IllegalArgumentException.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int ERROR = 6;
        int ITEM_NOT_OWNED = 8;
    }
}
