/*
 * Stand-in for the Play Billing client's BillingResult: the response code of one call (see
 * BillingClient).
 */
package com.android.billingclient.api;

public class BillingResult {
    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
