/*
 * Describes a version-one GET for listed companies whose reply text goes to PlacesParser; it sends
 * no body, headers or query parameters.
 */
package com.meldenex.common.api.model.requests;

import com.meldenex.common.IAppSettings;
import com.meldenex.common.api.model.responses.ResponseBase;
import com.meldenex.common.model.parsers.PlacesParser;

import java.util.HashMap;

import org.json.JSONException;

public class MarkersGetRequest extends RequestBase {
  public MarkersGetRequest(IAppSettings appSettings) {
    super(GET, appSettings);
  }

  @Override
  public String getURL() {
    // Uses the v21 URL helper with the path company/listed; as a plain RequestBase subclass it
    // carries no access-token header.
    return getAppSettings().getV21ApiUrl("company/listed");
  }

  @Override
  public ResponseBase parseResponse(String json) throws JSONException {
    return PlacesParser.parseJson(json);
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
