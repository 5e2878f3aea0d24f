/*
 * A GET on /cars whose JSON array ListResponse.fromJson maps onto Car objects, skipping their
 * Bitmap fields.
 */
package com.meldenex.common.api.model.requests;

import com.meldenex.common.IAppSettings;
import com.meldenex.common.api.model.responses.ListResponse;
import com.meldenex.common.model.Car;

import org.json.JSONException;

/**
 * The cars of the store, with their texts and gallery blobs.
 */
public class CarsGetRequest extends GetRequest {

  public CarsGetRequest(IAppSettings appSettings) {
    super(appSettings);
  }

  @Override
  public String getURL() {
    return getAppSettings().getApiUrl() + "/cars";
  }

  @Override
  public ListResponse<Car> parseResponse(String json) throws JSONException {
    // Car[].class gives Gson the element type, which a generic List type would lose through
    // erasure.
    return ListResponse.fromJson(json, Car[].class);
  }
}
