/*
 * A GET whose URL carries the optional account id and whose JSON reply Gson maps onto
 * AccountsResponse.
 */
package com.meldenex.common.api.model.requests;

import com.google.gson.Gson;
import com.meldenex.common.IAppSettings;
import com.meldenex.common.api.model.responses.AccountsResponse;
import com.meldenex.common.api.model.responses.ResponseBase;

/**
 * Reads an account; the login and password set through setLoginAndPassword authorize it. A null
 * id asks for the account of those credentials.
 */
public class AccountsGetRequest extends GetRequest {
  private final Long id;

  public AccountsGetRequest(Long id, IAppSettings appSettings) {
    super(appSettings);
    this.id = id;
  }

  @Override
  public String getURL() {
    // With id 42 the path ends in /accounts/42; with a null id it ends in /accounts, with no
    // trailing slash.
    return getAppSettings().getApiUrl() + "/accounts" + (id == null ? "" : "/" + id);
  }

  @Override
  public ResponseBase parseResponse(String json) {
    // Gson fills AccountsResponse by JSON key name, so the reply's keys must match its field
    // names, such as accountData.
    return new Gson().fromJson(json, AccountsResponse.class);
  }
}
