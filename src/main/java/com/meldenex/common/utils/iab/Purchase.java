/*
 * Parses the purchase JSON once, in the constructor, and keeps the two values in final fields.
 */
package com.meldenex.common.utils.iab;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase, read from the store's purchase JSON: its product id and purchase state (0
 * purchased, 1 cancelled, 2 refunded).
 */
public class Purchase {
    private final String sku;
    private final int purchaseState;

    Purchase(String originalJson) {
        try {
            JSONObject json = new JSONObject(originalJson);
            // optString and optInt fall back to default values for missing keys instead of
            // throwing, so only text that is not a JSON object fails.
            sku = json.optString("productId");
            purchaseState = json.optInt("purchaseState");
        } catch (JSONException e) {
            // Malformed JSON becomes an unchecked exception, which propagates out of the billing
            // callback in IabHelper.
            throw new IllegalArgumentException("Invalid purchase JSON", e);
        }
    }

    public String getSku() {
        return sku;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    @Override
    public String toString() {
        return "Purchase of " + sku + ", state " + purchaseState;
    }
}
