/*
 * Builds a POST request whose body is a JSON object holding the purchase token, and turns the
 * server reply into a PurchaseResponse through PurchaseParser.
 */
package com.meldenex.carwrapper.android.api.model.requests;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.meldenex.carwrapper.android.api.model.responses.PurchaseResponse;
import com.meldenex.common.IAppSettings;
import com.meldenex.common.api.model.requests.RequestBase;
import com.meldenex.common.api.model.responses.ResponseBase;
import com.meldenex.common.model.PurchaseData;
import com.meldenex.common.model.parsers.PurchaseParser;

import java.util.HashMap;

import org.json.JSONException;

public class PurchasePostRequest extends RequestBase {
    String purchaseToken;

    public PurchasePostRequest(String purchaseToken, IAppSettings appSettings) {
        super("POST", appSettings);
        this.purchaseToken = purchaseToken;
    }

    /**
     * A null or empty token yields a null body; otherwise Gson serialises the holder into an
     * object with a single purchaseToken key.
     */
    @Override
    public String getHTTPBody() {
        if (!TextUtils.isEmpty(this.purchaseToken)) {
            Gson gson = new Gson();
            PurchaseToken purchaseToken = new PurchaseToken(this.purchaseToken);
            String jsonObject = gson.toJson(purchaseToken);
            return jsonObject;
        }
        return null;
    }

    /**
     * Any JSONException from the parser propagates to the caller instead of producing a response.
     */
    @Override
    public ResponseBase parseResponse(String string) throws JSONException {
        PurchaseData purchase = PurchaseParser.parsePurchase(string);
        return new PurchaseResponse(purchase);
    }

    @Override
    public HashMap<String, String> getHTTPHeaders() {
        return null;
    }

    @Override
    public HashMap<String, String> getHTTPParams() {
        return null;
    }

    @Override
    public String getURL() {
        return null;
    }

    /**
     * Gson uses the field name as the JSON key, so renaming purchaseToken changes the body the
     * server receives.
     */
    static class PurchaseToken {
        String purchaseToken;

        public PurchaseToken(String purchaseToken) {
            this.purchaseToken = purchaseToken;
        }
    }
}
