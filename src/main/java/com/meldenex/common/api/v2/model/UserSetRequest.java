/*
 * Posts an email together with the access token to the v21 user/set path, and reads back only the
 * shared error fields.
 */
package com.meldenex.common.api.v2.model;

import com.google.gson.Gson;
import com.meldenex.common.IAppSettings;
import com.meldenex.common.api.model.responses.ResponseBase;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UserSetRequest extends RequestBaseV2 {

  private final String email;

  public UserSetRequest(String email, String accessToken, IAppSettings appSettings) {
    super(POST, appSettings);
    this.email = email;
    // This sets the inherited field directly, so the token goes both into the header from
    // RequestBaseV2 and into the JSON body.
    this.accessToken = accessToken;
  }

  @Override
  public String getURL() {
    return getAppSettings().getV21ApiUrl("user/set");
  }

  @Override
  public ResponseBase parseResponse(String json) throws JSONException {
    return new Gson().fromJson(json, ResponseBase.class);
  }

  @Override
  public String getHTTPBody() {
    JSONObject object = new JSONObject();
    try {
      object.put("email", email);
      object.put("token", accessToken);
    } catch (JSONException e) {
      // Unlike the other POST requests, a JSONException here returns null without logging.
      return null;
    }
    return object.toString();
  }

  @Override
  public HashMap<String, String> getHTTPParams() {
    return new HashMap<String, String>() {{
      put("Content-Type", "application/json");
    }};
  }
}
