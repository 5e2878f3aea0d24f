/*
 * A GET on /selectors whose JSON array ListResponse.fromJson maps onto SelectorData objects; one
 * selector's foils are fetched separately by FoilsGetRequest.
 */
package com.meldenex.common.api.model.requests;

import com.meldenex.common.IAppSettings;
import com.meldenex.common.api.model.responses.ListResponse;
import com.meldenex.common.model.SelectorData;

import org.json.JSONException;

/**
 * The selectors of the store, without their foils.
 */
public class SelectorsGetRequest extends GetRequest {

  public SelectorsGetRequest(IAppSettings appSettings) {
    super(appSettings);
  }

  @Override
  public String getURL() {
    return getAppSettings().getApiUrl() + "/selectors";
  }

  @Override
  public ListResponse<SelectorData> parseResponse(String json) throws JSONException {
    // SelectorData[].class gives Gson the element type that a generic List would lose.
    return ListResponse.fromJson(json, SelectorData[].class);
  }
}
