/*
 * Checks a user by email with a v21 GET; the email goes as a query parameter and the reply is
 * parsed into User.
 */
package com.meldenex.common.api.v2.model;

import com.google.gson.Gson;
import com.meldenex.common.IAppSettings;
import com.meldenex.common.api.model.responses.ResponseBase;
import com.meldenex.common.model.v2.User;

import java.util.HashMap;

import org.json.JSONException;

public class UserCheckRequest extends RequestBaseV2 {

  private String email;

  public UserCheckRequest(String email, IAppSettings appSettings) {
    super(GET, appSettings);
    this.email = email;
  }

  @Override
  public String getURL() {
    // The path ends in a slash and carries no email, because getHTTPParams supplies it.
    return getAppSettings().getV21ApiUrl("user/check/");
  }

  @Override
  public ResponseBase parseResponse(String json) throws JSONException {
    return new Gson().fromJson(json, User.class);
  }

  @Override
  public String getHTTPBody() {
    return null;
  }

  @Override
  public HashMap<String, String> getHTTPParams() {
    // Each call builds a new map holding only the email parameter.
    return new HashMap<String, String>() {{
      put("email", email);
    }};
  }
}
