/*
 * Parses the server's reply to a purchase into a PurchaseData holding a status and a change time.
 */
package com.meldenex.common.model.parsers;

import com.meldenex.common.model.PurchaseData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the server's answer to a purchase: {"status":1,"changeDateTime":1700000000000}.
 */
public class PurchaseParser extends ParserBase {

    public static PurchaseData parsePurchase(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        PurchaseData purchase = new PurchaseData();
        // status is required, and getInt throws JSONException when it is missing. A missing
        // changeDateTime becomes 0.
        purchase.status = object.getInt("status");
        purchase.changeDateTime = object.optLong("changeDateTime");
        return purchase;
    }
}
