/*
 * Stand-in for the Play Billing client's SkuDetailsParams: which products to list (see
 * BillingClient).
 */
package com.android.billingclient.api;

import java.util.List;

public class SkuDetailsParams {
    private List<String> skusList;

    public static Builder newBuilder() {
        return new Builder();
    }

    public List<String> getSkusList() {
        return skusList;
    }

    public static class Builder {
        private final SkuDetailsParams params = new SkuDetailsParams();

        public Builder setSkusList(List<String> skusList) {
            params.skusList = skusList;
            return this;
        }

        public Builder setType(String skuType) {
            // The type is dropped here, while the real params keep it for getSkuType.
            return this;
        }

        public SkuDetailsParams build() {
            return params;
        }
    }
}
