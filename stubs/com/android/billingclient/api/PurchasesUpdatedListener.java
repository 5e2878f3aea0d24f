/*
 * Stand-in for the Play Billing client's PurchasesUpdatedListener: told of the end of a purchase
 * flow (see BillingClient).
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
