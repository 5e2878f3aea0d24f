/*
 * A PUT to one account's URL whose JSON body holds the old and the new password; parseResponse
 * yields null, so the reply carries no parsed data.
 */
package com.meldenex.common.api.model.requests;

import com.meldenex.common.IAppSettings;
import com.meldenex.common.api.model.responses.ResponseBase;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Changes the password of the account with the given id; the old password authorizes the change.
 */
public class AccountsPutRequest extends RequestBase {
  /**
   * RequestBase supplies GET and POST, but this class defines its own PUT constant to pass to the
   * super constructor.
   */
  public static final String PUT = "PUT";

  private final Long id;
  private final String oldPass;
  private final String newPass;

  public AccountsPutRequest(Long id, String oldPass, String newPass, IAppSettings appSettings) {
    super(PUT, appSettings);
    this.id = id;
    this.oldPass = oldPass;
    this.newPass = newPass;
  }

  @Override
  public String getURL() {
    // Concatenation writes a null id as the text null, so the id must be set for a usable URL.
    return getAppSettings().getApiUrl() + "/accounts/" + id;
  }

  @Override
  public ResponseBase parseResponse(String json) {
    return null;
  }

  @Override
  public String getHTTPBody() {
    JSONObject object = new JSONObject();
    try {
      object.put("oldPassword", oldPass);
      object.put("newPassword", newPass);
    } catch (JSONException e) {
      // On a JSONException the request gets no body rather than one holding only one of the two
      // passwords.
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
