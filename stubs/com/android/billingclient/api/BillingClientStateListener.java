/*
 * Stand-in for the Play Billing client's BillingClientStateListener: told of the end of
 * BillingClient.startConnection (see BillingClient).
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
