/*
 * Wraps BillingClient for one screen. connect stores the SKU type and list, opens the connection
 * and, on success, queries their details into skuDetailsMap. reloadPurchases needs connect first,
 * as it reads skuType and skus: it asks for subscriptions to set premium, then for purchases of
 * skuType to fill purchaseMap. launchBillingFlow stores a one-shot callback that
 * onPurchasesUpdated runs, and the getters answer from whatever was loaded last.
 */
package com.meldenex.common.helpers;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Our side of the billing client for one screen: it lists the SKUs it is given, loads what the
 * user holds of their type, and runs the purchase flow and the acknowledgement. The listener is
 * called on the main thread.
 */
public class InAppBilling implements PurchasesUpdatedListener {
    private static final Logger LOG = Logger.getLogger(InAppBilling.class.getName());

    public interface LoadedListener {
        void onSkuLoaded(Map<String, SkuDetails> skuDetailsMap);

        void onPurchasesLoaded(Map<String, Purchase> purchaseMap);
    }

    private final BillingClient billingClient;
    private final LoadedListener listener;
    /**
     * Filled by connect and keyed by SKU; entries are added and never removed, so a second connect
     * adds to what is already there.
     */
    private final Map<String, SkuDetails> skuDetailsMap = new HashMap<>();
    /**
     * Rebuilt on every reloadPurchases; a purchase that covers several SKUs appears under each of
     * them.
     */
    private final Map<String, Purchase> purchaseMap = new HashMap<>();
    /**
     * Null until connect is called.
     */
    private String skuType;
    private List<String> skus;
    /**
     * False until the first reloadPurchases completes.
     */
    private boolean premium;
    private Runnable onBillingFlowFinished;

    public InAppBilling(Activity activity, LoadedListener listener) {
        this.listener = listener;
        // The billing library requires enablePendingPurchases before it will build a client.
        billingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
    }

    /**
     * Connects to the billing client and lists the given SKUs of the given type; onSkuLoaded
     * follows.
     */
    public void connect(final String skuType, final List<String> skus) {
        this.skuType = skuType;
        this.skus = skus;
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // A failed setup is only logged, so onSkuLoaded is not called for this connect.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    LOG.warning("Billing unavailable: " + billingResult.getResponseCode());
                    return;
                }
                SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skus).setType(skuType).build();
                billingClient.querySkuDetailsAsync(params, (result, skuDetailsList) -> {
                    // A null list leaves the map as it was, but onSkuLoaded still fires, so the
                    // listener can receive an empty map.
                    if (skuDetailsList != null) {
                        for (SkuDetails skuDetails : skuDetailsList) {
                            skuDetailsMap.put(skuDetails.getSku(), skuDetails);
                        }
                    }
                    // The listener receives the live map, not a copy, so later connects change
                    // what it holds.
                    listener.onSkuLoaded(skuDetailsMap);
                });
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Only logs; no reconnection is attempted here.
                LOG.warning("Billing service disconnected");
            }
        });
    }

    /**
     * Loads the purchases held of the connected type; onPurchasesLoaded follows. A subscription
     * held to one of the connected SKUs makes the user premium.
     */
    public void reloadPurchases() {
        // Subscriptions are asked for whatever skuType is, and the purchases query is chained
        // inside this callback, so premium is already set when onPurchasesLoaded runs; if skuType
        // is SUBS, the same list is asked for twice.
        billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, (subsResult, subscriptions) -> {
            // With skus [a, b] and a subscription to b, premium becomes true; subscriptions to
            // SKUs outside the list are ignored.
            premium = subscriptions.stream().anyMatch(subscription -> subscription.getSkus().stream().anyMatch(skus::contains));
            billingClient.queryPurchasesAsync(skuType, (result, purchases) -> {
                // Cleared only when the second result arrives, so getPurchase keeps answering from
                // the old map until then.
                purchaseMap.clear();
                for (Purchase purchase : purchases) {
                    for (String sku : purchase.getSkus()) {
                        // If two purchases name the same SKU, the later one in the list replaces
                        // the earlier.
                        purchaseMap.put(sku, purchase);
                    }
                }
                // Called whatever the response code of either query.
                listener.onPurchasesLoaded(purchaseMap);
            });
        });
    }

    public SkuDetails getSkuDetails(String sku) {
        // Null for a SKU that the details query didn't return, or before it has finished.
        return skuDetailsMap.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return purchaseMap.get(sku);
    }

    public boolean isPremium() {
        // Reflects the last completed reloadPurchases.
        return premium;
    }

    /**
     * Starts the purchase flow; onFinished runs when it ends, whether or not anything was bought.
     */
    public void launchBillingFlow(Activity activity, SkuDetails skuDetails, Runnable onFinished) {
        // A second launch before the first flow ends replaces the callback, so only the latest one
        // runs.
        onBillingFlowFinished = onFinished;
        billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build());
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Runs for every purchase update the client reports, not only for flows started by
        // launchBillingFlow.
        LOG.info("Billing flow ended: " + billingResult.getResponseCode());
        if (onBillingFlowFinished != null) {
            onBillingFlowFinished.run();
            // Cleared after running, so each callback fires once.
            onBillingFlowFinished = null;
        }
    }

    /**
     * onAcknowledged runs once the billing client has acknowledged the purchase.
     */
    public void acknowledgePurchase(Purchase purchase, Runnable onAcknowledged) {
        // The purchase token is the only purchase data the acknowledgement sends.
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
        billingClient.acknowledgePurchase(params, result -> {
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                onAcknowledged.run();
            } else {
                // On failure onAcknowledged never runs; the failure is only logged.
                LOG.warning("Can't acknowledge purchase: " + result.getResponseCode());
            }
        });
    }
}
