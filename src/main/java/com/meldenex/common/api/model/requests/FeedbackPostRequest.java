/*
 * Builds a version-one POST that sends feedback text as a JSON object to the feedbacks path under
 * getApiUrl, with no extra headers or query parameters.
 */
package com.meldenex.common.api.model.requests;

import android.util.Log;

import com.meldenex.common.IAppSettings;
import com.meldenex.common.api.model.responses.ResponseBase;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackPostRequest extends RequestBase {
  private final String message;

  public FeedbackPostRequest(String message, IAppSettings appSettings) {
    super(POST, appSettings);
    this.message = message;
  }

  @Override
  public String getURL() {
    return getAppSettings().getApiUrl() + "/feedbacks";
  }

  @Override
  public ResponseBase parseResponse(String json) throws JSONException {
    // No reply parsing happens here, so callers get null instead of a ResponseBase for this
    // request.
    return null;
  }

  @Override
  public String getHTTPBody() {
    JSONObject object = new JSONObject();
    try {
      // A null message leaves the key out, giving {}; if put throws a JSONException, the error is
      // logged and the body becomes null.
      object.put("message", message);
    } catch (JSONException e) {
      Log.e(FeedbackPostRequest.class.getName(), "Can't construct feedback post request", e);
      return null;
    }
    return object.toString();
  }

  @Override
  public HashMap<String, String> getHTTPHeaders() {
    return null;
  }

  @Override
  public HashMap<String, String> getHTTPParams() {
    return null;
  }
}
