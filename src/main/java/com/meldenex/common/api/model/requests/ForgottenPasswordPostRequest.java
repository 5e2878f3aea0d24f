/*
 * A POST whose body is a one-field JSON object with the e-mail; Gson maps the reply onto
 * ForgottenPasswordResponse, and no headers or params are sent.
 */
package com.meldenex.common.api.model.requests;

import com.google.gson.Gson;
import com.meldenex.carwrapper.android.api.model.responses.ForgottenPasswordResponse;
import com.meldenex.common.IAppSettings;
import com.meldenex.common.api.model.responses.ResponseBase;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the server to mail a password reset to the account with this e-mail.
 */
public class ForgottenPasswordPostRequest extends RequestBase {
  private final String email;

  public ForgottenPasswordPostRequest(String email, IAppSettings appSettings) {
    // POST is inherited from RequestBase, unlike AccountsPutRequest, which declares its own PUT.
    super(POST, appSettings);
    this.email = email;
  }

  @Override
  public String getURL() {
    return getAppSettings().getApiUrl() + "/accounts/forgotten-password";
  }

  @Override
  public ResponseBase parseResponse(String json) {
    // Gson fills the response by JSON key name, so the reply's keys must match that class's field
    // names.
    return new Gson().fromJson(json, ForgottenPasswordResponse.class);
  }

  @Override
  public String getHTTPBody() {
    JSONObject object = new JSONObject();
    try {
      object.put("email", email);
    } catch (JSONException e) {
      // A JSONException yields a null body rather than a partial object.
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
