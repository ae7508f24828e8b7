/*
 * Wraps a Google Play BillingClient for one activity and forwards each result to a
 * BillingListener. The client is built lazily and dropped on disconnect, so the first call after a
 * disconnect builds a fresh, unconnected client, and requests need connect() to have succeeded
 * first. Product details fetched by queryProductDetailsAsync are cached by type and id, and
 * launchBillingFlow can only start a purchase for a product in that cache. This object registers
 * itself as the client's purchase listener, so purchase updates arrive at onPurchasesUpdated and
 * are passed straight on.
 */
package com.briberia.mobile.billing;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.briberia.mobile.BaseActivity;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BillingManager implements PurchasesUpdatedListener {

    /**
     * Shared result used as the status before the first setup and after any disconnect, carrying
     * response code SERVICE_DISCONNECTED.
     */
    private static final BillingResult STATUS_DISCONNECTED = BillingResult.newBuilder()
        .setResponseCode(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED)
        .setDebugMessage("Billing service disconnected")
        .build();

    private final BaseActivity activity;
    private final BillingListener billingListener;
    /**
     * Null until first use and again after each disconnect; getBillingClient rebuilds it on
     * demand.
     */
    private volatile BillingClient billingClient;
    /**
     * Holds the last setup result or STATUS_DISCONNECTED; a finished setup is stored even when its
     * response code is not OK.
     */
    private volatile BillingResult billingClientStatus;

    /**
     * Maps product type to product id to details, e.g. a successful query for subscription "gold"
     * yields {"subs": {"gold": details}}. queryProductDetailsAsync is the only writer and
     * launchBillingFlow the reader.
     */
    private final Map<String, Map<String, ProductDetails>> products = new ConcurrentHashMap<>();

    public BillingManager(BaseActivity activity, BillingListener billingListener) {
        this.activity = activity;
        this.billingListener = billingListener;
        this.billingClientStatus = STATUS_DISCONNECTED;
        this.billingClient = null;
    }

    /**
     * Builds the client on the first call and after a disconnect reset, enabling pending purchases
     * for one-time products and prepaid plans and routing purchase updates to this object.
     */
    private BillingClient getBillingClient() {
        if (billingClient == null) {
            billingClient = BillingClient.newBuilder(activity)
                .setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder()
                    .enableOneTimeProducts()
                    .enablePrepaidPlans()
                    .build())
                .build();
        }
        return billingClient;
    }

    public BillingResult getStatus() {
        return billingClientStatus;
    }

    public void connect() {
        // Setup completion and disconnects arrive later on this listener, and getStatus reflects
        // them only after they fire.
        getBillingClient().startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                activity.logDebug("Billing client setup finished. Response code " + billingResult.getResponseCode() + " debug message " + billingResult.getDebugMessage());
                // Stored before notifying, so the listener already sees the new value through
                // getStatus.
                billingClientStatus = billingResult;
                billingListener.onBillingServiceConnected(billingResult);
            }

            @Override
            public void onBillingServiceDisconnected() {
                billingClientStatus = STATUS_DISCONNECTED;
                billingListener.onBillingServiceDisconnected(billingClientStatus);
                // Dropping the client makes the next call build a new one, which needs another
                // connect() before it can serve requests.
                billingClient = null;
                activity.logDebug("Billing client disconnected");
            }
        });
    }

    /**
     * Ends the connection only if a client exists, but always resets the status and notifies the
     * listener, even when no client was ever built.
     */
    public void disconnect() {
        if (billingClient != null) {
            billingClient.endConnection();
            billingClient = null;
        }
        billingClientStatus = STATUS_DISCONNECTED;
        billingListener.onBillingServiceDisconnected(billingClientStatus);
        activity.logDebug("Billing client disconnected");
    }

    public void acknowledgePurchase(String tag, String purchaseToken) {
        AcknowledgePurchaseParams.Builder paramsBuilder = AcknowledgePurchaseParams.newBuilder();
        paramsBuilder.setPurchaseToken(purchaseToken);
        // The acknowledge callback supplies only a result, so the listener gets the token passed
        // in here.
        getBillingClient().acknowledgePurchase(paramsBuilder.build(), billingResult -> billingListener.onAcknowledgePurchase(tag, purchaseToken, billingResult));
    }

    public void consumeAsync(String tag, String purchaseToken) {
        ConsumeParams.Builder paramsBuilder = ConsumeParams.newBuilder();
        paramsBuilder.setPurchaseToken(purchaseToken);
        // Consume reports its own token, which is forwarded in place of the argument.
        getBillingClient().consumeAsync(paramsBuilder.build(), (billingResult, token) -> billingListener.onConsumeAsync(tag, token, billingResult));
    }

    public BillingResult isFeatureSupported(String feature) {
        return getBillingClient().isFeatureSupported(feature);
    }

    /**
     * Creates a client if none exists; a newly built client has not been connected yet.
     */
    public boolean isReady() {
        return getBillingClient().isReady();
    }

    public void launchBillingFlow(String tag,
                                  String productType,
                                  String productId,
                                  String offerToken,
                                  String obfuscatedAccountId,
                                  String obfuscatedProfileId,
                                  String oldPurchaseToken,
                                  Integer replacementMode) {

        final BillingFlowParams.Builder paramsBuilder = BillingFlowParams.newBuilder();

        // The product must be cached by an earlier successful queryProductDetailsAsync; otherwise
        // an ERROR result goes to the listener and no flow starts.
        var typeProducts = this.products.get(productType);
        if (typeProducts == null) {
            billingListener.onBillingResult(tag, BillingResult.newBuilder()
                .setResponseCode(BillingClient.BillingResponseCode.ERROR)
                .setDebugMessage("Unknown product type")
                .build());
            return;
        }

        var product = typeProducts.get(productId);
        if (product == null) {
            billingListener.onBillingResult(tag, BillingResult.newBuilder()
                .setResponseCode(BillingClient.BillingResponseCode.ERROR)
                .setDebugMessage("Unknown product")
                .build());
            return;
        }

        var productParams = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(product);
        // A null offerToken leaves the offer unset on the product params.
        if (offerToken != null) {
            productParams.setOfferToken(offerToken);
        }

        paramsBuilder.setProductDetailsParamsList(Collections.singletonList(productParams.build()));
        if (obfuscatedAccountId != null) {
            paramsBuilder.setObfuscatedAccountId(obfuscatedAccountId);
        }
        if (obfuscatedProfileId != null) {
            paramsBuilder.setObfuscatedProfileId(obfuscatedProfileId);
        }
        // Subscription replacement params are added only with an old purchase token;
        // replacementMode is ignored without one.
        if (oldPurchaseToken != null) {
            final BillingFlowParams.SubscriptionUpdateParams.Builder subParamsBuilder =
                BillingFlowParams.SubscriptionUpdateParams.newBuilder();
            subParamsBuilder.setOldPurchaseToken(oldPurchaseToken);
            if (replacementMode != null) {
                subParamsBuilder.setSubscriptionReplacementMode(replacementMode);
            }
            paramsBuilder.setSubscriptionUpdateParams(subParamsBuilder.build());
        }

        // The returned result only says whether the flow started; completed purchases arrive later
        // through onPurchasesUpdated.
        final BillingResult result = getBillingClient().launchBillingFlow(activity, paramsBuilder.build());
        billingListener.onBillingResult(tag, result);
    }

    public void queryPurchasesAsync(String tag, String productType) {
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType(productType).build();
        getBillingClient().queryPurchasesAsync(params, (queryResult, purchasesList) ->
            billingListener.onPurchases(tag, queryResult, purchasesList));
    }

    public void queryProductDetailsAsync(final String tag, List<QueryProductDetailsParams.Product> productsList) {
        final QueryProductDetailsParams productsParams = QueryProductDetailsParams.newBuilder()
            .setProductList(productsList)
            .build();

        getBillingClient().queryProductDetailsAsync(productsParams, (result, productDetailsResult) -> {
            // On OK, each returned product is stored under its type, creating the inner map on
            // first use; products that could not be fetched are only logged.
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                for (var product : productDetailsResult.getProductDetailsList()) {
                    var typedProducts = this.products.get(product.getProductType());
                    if (typedProducts == null) {
                        typedProducts = new ConcurrentHashMap<>();
                        this.products.put(product.getProductType(), typedProducts);
                    }
                    typedProducts.put(product.getProductId(), product);
                }

                for (var product: productDetailsResult.getUnfetchedProductList()) {
                    activity.logError("AndroidBilling: unfetched product: " + product);
                }
            } else {
                // On failure, any product named in either list is evicted, so a later
                // launchBillingFlow for it reports "Unknown product" rather than using old
                // details.
                for (var product : productDetailsResult.getProductDetailsList()) {
                    var typedProducts = this.products.get(product.getProductType());
                    if (typedProducts != null) {
                        typedProducts.remove(product.getProductId());
                    }
                }
                for (var product : productDetailsResult.getUnfetchedProductList()) {
                    var typedProducts = this.products.get(product.getProductType());
                    if (typedProducts != null) {
                        typedProducts.remove(product.getProductId());
                    }
                }
            }


            // Runs after the cache update, so the listener can launch a flow for these products
            // right away.
            billingListener.onProductDetailsAsync(tag, result, productDetailsResult);
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        billingListener.onPurchasesUpdated(billingResult, purchases);
    }
}
