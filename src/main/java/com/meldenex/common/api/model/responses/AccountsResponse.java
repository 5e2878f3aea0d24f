/*
 * The Gson target for an account reply; the JSON key accountData fills its single field.
 */
package com.meldenex.common.api.model.responses;

import com.meldenex.common.model.AccountData;

/**
 * The reply of AccountsGetRequest: the account as the server keeps it, without its password.
 */
public class AccountsResponse extends ResponseBase {

  public AccountData accountData;
}
