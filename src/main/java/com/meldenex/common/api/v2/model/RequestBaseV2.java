/*
 * Base for v21 requests that adds an optional access token, sent as the only extra HTTP header.
 */
package com.meldenex.common.api.v2.model;

import com.meldenex.common.IAppSettings;
import com.meldenex.common.api.model.requests.RequestBase;

import java.util.HashMap;

public abstract class RequestBaseV2 extends RequestBase {

  /**
   * Protected so that subclasses such as UserSetRequest can set the token in their constructors
   * without calling setAccessToken.
   */
  protected String accessToken;

  /**
   * Request base constructor
   *
   * @param method      - request method
   * @param appSettings - application settings interface
   */
  public RequestBaseV2(String method, IAppSettings appSettings) {
    super(method, appSettings);
  }

  public RequestBaseV2 setAccessToken(String token) {
    accessToken = token;
    // Returns this so the token can be set while the request is being built.
    return this;
  }

  @Override
  public HashMap<String, String> getHTTPHeaders() {
    if (accessToken != null) {
      return new HashMap<String, String>() {{
        put("X-CarWrapper-AccessToken", accessToken);
      }};
    }

    return null;
  }

}
