/*
 * Stand-in for the Play Billing client's AcknowledgePurchaseResponseListener: told of the end of
 * an acknowledgement (see BillingClient).
 */
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
