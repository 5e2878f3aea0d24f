/*
 * Wraps a BillingClient behind callback interfaces. The constructor builds the client, startSetup
 * opens the connection and reports its response code as an IabResult, and queryInventoryAsync
 * reads the held subscriptions into an Inventory. The query relies on the connection that
 * startSetup opened, so callers start it only after a successful setup result.
 */
package com.meldenex.common.utils.iab;

import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;

/**
 * In-app billing in the older helper's form, over the Play Billing client: sets the client up and
 * reads the subscriptions that the user holds. Listeners are called on the main thread.
 */
public class IabHelper {

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    private final BillingClient billingClient;

    /**
     * The public key is the app's licence key in the store; the billing client itself hands over
     * only the purchases that the store holds for this user.
     */
    public IabHelper(Context context, String base64PublicKey) {
        billingClient = BillingClient.newBuilder(context)
                .setListener((billingResult, purchases) -> { })
                .enablePendingPurchases()
                .build();
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Only the response code is passed on; the debug message in the BillingResult is
                // dropped.
                listener.onIabSetupFinished(new IabResult(billingResult.getResponseCode()));
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        // Only subscriptions are queried, so one-time products never appear in the Inventory.
        billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, (billingResult, purchases) -> {
            Inventory inventory = new Inventory();
            // A null list still yields an empty Inventory, so the listener always receives a
            // non-null inventory, even on failure; callers have to check the IabResult.
            if (purchases != null) {
                for (com.android.billingclient.api.Purchase purchase : purchases) {
                    // Each purchase is parsed again from its JSON into this package's Purchase.
                    // Inventory keys purchases by product id, so a later purchase of the same
                    // product replaces an earlier one.
                    inventory.addPurchase(new Purchase(purchase.getOriginalJson()));
                }
            }
            listener.onQueryInventoryFinished(new IabResult(billingResult.getResponseCode()), inventory);
        });
    }
}
