/*
 * Posts an sku and payload pair as a JSON body to the v21 subscription path, and reads the reply
 * only for the shared error code and message.
 */
package com.meldenex.common.api.v2.model;

import android.util.Log;

import com.google.gson.Gson;
import com.meldenex.common.IAppSettings;
import com.meldenex.common.api.model.requests.FeedbackPostRequest;
import com.meldenex.common.api.model.responses.ResponseBase;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionPostRequest extends RequestBaseV2 {

  private String sku;
  private String payload;

  public SubscriptionPostRequest(String sku, String payload, IAppSettings appSettings) {
    super(POST, appSettings);
    this.sku = sku;
    this.payload = payload;
  }

  @Override
  public String getURL() {
    return getAppSettings().getV21ApiUrl("subscription");
  }

  @Override
  public ResponseBase parseResponse(String json) throws JSONException {
    // Parsed as a plain ResponseBase, so only errorCode and error are kept, and Gson skips any
    // other keys.
    return new Gson().fromJson(json, ResponseBase.class);
  }

  @Override
  public String getHTTPBody() {
    JSONObject object = new JSONObject();
    try {
      // A null sku or payload drops that key from the object; on a JSONException the error is
      // logged and the body becomes null.
      object.put("sku", sku);
      object.put("payload", payload);
    } catch (JSONException e) {
      Log.e(FeedbackPostRequest.class.getName(), "Can't construct feedback post request", e);
      return null;
    }
    return object.toString();
  }

  @Override
  public HashMap<String, String> getHTTPParams() {
    return null;
  }
}
