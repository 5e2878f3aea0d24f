/*
 * Test helpers around the billing client's test purchases. add records a purchase of a SKU for the
 * user and returns its JSON. The assertion then waits until the test server has received that
 * purchase and a fresh billing query reports it acknowledged.
 */
package com.meldenex.carwrapper.android;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.gson.JsonObject;
import com.meldenex.server.ApiServer;

import org.json.JSONException;

/**
 * A purchase that a test gives the billing stand-in, and what the screens do with it.
 */
public class TestPurchases {

    /** The user now holds the SKU; returns the purchase's JSON. */
    public static String add(Context context, String skuType, String sku) throws JSONException {
        // The token is made from the SKU, so a SKU abc gives the token purchase-abc. The returned
        // JSON is exactly the payload the server is later expected to hold.
        String json = "{\"productId\":\"" + sku + "\",\"purchaseToken\":\"purchase-" + sku + "\"}";
        BillingClient.addTestPurchase(context, skuType, new Purchase(json, "signature"));
        return json;
    }

    /** The purchase reached the server's subscription endpoint, then billing acknowledged it. */
    public static void assertPostedAndAcknowledged(ApiServer server, Context context, String skuType, String sku, String json) throws InterruptedException {
        // Waits until the server lists exactly one subscription record.
        MainThread.runUntil("subscription posted", () -> server.list("subscriptions").size() == 1);
        JsonObject subscription = server.list("subscriptions").get(0).getAsJsonObject();
        assertEquals(sku, subscription.get("sku").getAsString());
        assertEquals(json, subscription.get("payload").getAsString());
        // A one-element array lets the query's callback write a result that the loop can read.
        // Each pass starts a new query and reads the first purchase of that type.
        boolean[] acknowledged = {false};
        MainThread.runUntil("purchase acknowledged", () -> {
            BillingClient.newBuilder(context).build().queryPurchasesAsync(skuType, (result, purchases) -> acknowledged[0] = purchases.get(0).isAcknowledged());
            return acknowledged[0];
        });
    }
}
