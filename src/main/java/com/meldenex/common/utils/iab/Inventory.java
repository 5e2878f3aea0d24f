/*
 * Keeps one purchase per product id in a hash map. addPurchase is package-private, so only code in
 * this package fills the map, and a repeated product id overwrites the earlier entry.
 */
package com.meldenex.common.utils.iab;

import java.util.HashMap;
import java.util.Map;

/**
 * The purchases that the user holds, by product id.
 */
public class Inventory {
    private final Map<String, Purchase> purchases = new HashMap<>();

    void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }

    /**
     * Null when the user holds no purchase of the product.
     */
    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
