/*
 * Base for read-only requests: it fixes the method to GET and returns null for body, headers and
 * params, so subclasses supply only the URL and the parsing.
 */
package com.meldenex.common.api.model.requests;

import com.meldenex.common.IAppSettings;

import java.util.HashMap;

/**
 * A GET with no body, headers or params.
 */
public abstract class GetRequest extends RequestBase {

  public GetRequest(IAppSettings appSettings) {
    super(GET, appSettings);
  }

  @Override
  public String getHTTPBody() {
    return null;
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
