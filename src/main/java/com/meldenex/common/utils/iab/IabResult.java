/*
 * Wraps a billing response code. Only BillingResponseCode.OK counts as success, so codes such as a
 * user cancel are failures too.
 */
package com.meldenex.common.utils.iab;

import com.android.billingclient.api.BillingClient;

/**
 * The outcome of an IabHelper call: the billing client's response code.
 */
public class IabResult {
    private final int response;

    public IabResult(int response) {
        this.response = response;
    }

    public boolean isSuccess() {
        return response == BillingClient.BillingResponseCode.OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: response " + response;
    }
}
