/*
 * Stand-in for the Play Billing client (com.android.billingclient.api, the SkuDetails-era calls).
 * Billing is not rebuilt here: the client answers unpaid. It lists the products it is asked for,
 * each with a title and a price, and holds no purchases; only a test's own call (addTestPurchase)
 * gives the app one. A purchase flow ends cancelled. Answers come on the main thread, as the real
 * client's do.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class BillingClient {

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_NOT_OWNED = 8;
    }

    /** The price that every product is listed at. */
    public static final String PRICE = "$9.99";

    /** The purchases that each app holds, by SKU type. */
    private static final Map<Context, Map<String, List<Purchase>>> PURCHASES = new WeakHashMap<>();

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private final Handler mainThread = new Handler(Looper.getMainLooper());

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    /** For tests only: the app now holds this purchase of the given SKU type. */
    public static synchronized void addTestPurchase(Context context, String skuType, Purchase purchase) {
        purchases(context.getApplicationContext(), skuType).add(purchase);
    }

    private static synchronized List<Purchase> purchases(Context context, String skuType) {
        Map<String, List<Purchase>> byType = PURCHASES.get(context);
        if (byType == null) {
            PURCHASES.put(context, byType = new HashMap<>());
        }
        List<Purchase> list = byType.get(skuType);
        if (list == null) {
            byType.put(skuType, list = new ArrayList<>());
        }
        return list;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        // Always reports OK and never calls onBillingServiceDisconnected, which the real client
        // calls when its connection to Play is lost.
        mainThread.post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> skuDetails = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            // Every SKU asked for is listed, with the SKU itself as its title, while the real
            // client lists only products the store knows.
            skuDetails.add(new SkuDetails(sku, sku, PRICE));
        }
        mainThread.post(() -> responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), skuDetails));
    }

    /** No payment is taken here: the flow ends as if the user cancelled it. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        mainThread.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null));
        return new BillingResult(BillingResponseCode.OK);
    }

    /**
     * Answers even before startConnection has finished, while the real client answers
     * SERVICE_DISCONNECTED until it is ready.
     */
    public void queryPurchasesAsync(String skuType, PurchasesResponseListener responseListener) {
        List<Purchase> held;
        synchronized (BillingClient.class) {
            held = new ArrayList<>(purchases(context, skuType));
        }
        mainThread.post(() -> responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), held));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        synchronized (BillingClient.class) {
            for (String skuType : new String[]{SkuType.INAPP, SkuType.SUBS}) {
                List<Purchase> list = purchases(context, skuType);
                for (int i = 0; i < list.size(); i++) {
                    Purchase purchase = list.get(i);
                    if (purchase.getPurchaseToken().equals(params.getPurchaseToken())) {
                        try {
                            list.set(i, new Purchase(new JSONObject(purchase.getOriginalJson()).put("acknowledged", true).toString(), purchase.getSignature()));
                            code = BillingResponseCode.OK;
                        } catch (JSONException e) {
                            throw new IllegalStateException(e);
                        }
                    }
                }
            }
        }
        BillingResult result = new BillingResult(code);
        mainThread.post(() -> responseListener.onAcknowledgePurchaseResponse(result));
    }

    public static class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Does nothing here; the real builder needs this call, or build throws.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }
}
