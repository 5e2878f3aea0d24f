/*
 * Requests the v21 event list and parses it into EventsListResponse; RequestBaseV2 adds the
 * access-token header when a token is set.
 */
package com.meldenex.common.api.v2.model;

import com.google.gson.Gson;
import com.meldenex.common.IAppSettings;
import com.meldenex.common.api.model.responses.ResponseBase;

import java.util.HashMap;

public class EventListGetRequest extends RequestBaseV2{

  public EventListGetRequest(IAppSettings appSettings) {
    super(GET, appSettings);
  }

  @Override
  public String getURL() {
    return getAppSettings().getV21ApiUrl("event/list");
  }

  @Override
  public ResponseBase parseResponse(String json) {
    return new Gson().fromJson(json, EventsListResponse.class);
  }

  @Override
  public String getHTTPBody() {
    return null;
  }

  @Override
  public HashMap<String, String> getHTTPParams() {
    // Asks for the registrations field, which Gson places in EventsListResponse.registrations by
    // matching the key name.
    return new HashMap<String, String>(){{
      put("fields[]", "registrations");
    }};
  }
}
