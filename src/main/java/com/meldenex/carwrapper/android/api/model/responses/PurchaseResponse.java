/*
 * Response holding the PurchaseData that PurchasePostRequest parses from the server reply.
 */
package com.meldenex.carwrapper.android.api.model.responses;

import com.meldenex.common.api.model.responses.ResponseBase;
import com.meldenex.common.model.PurchaseData;

public class PurchaseResponse extends ResponseBase {
    public PurchaseData purchaseData;

    public PurchaseResponse(PurchaseData purchaseData) {
        this.purchaseData = purchaseData;
    }
}
