/*
 * Stand-in for the Play Billing client's PurchasesResponseListener: told of the purchases held
 * (see BillingClient).
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
