/*
 * Fetches the foils under one selector and hands the parsing to FoilsParser, which is given the
 * settings and the selector id along with the JSON.
 */
package com.meldenex.common.api.model.requests;

import com.meldenex.common.IAppSettings;
import com.meldenex.common.api.model.responses.ListResponse;
import com.meldenex.common.model.ColourCard;
import com.meldenex.common.model.parsers.FoilsParser;

import org.json.JSONException;

/**
 * The foils of one selector, read by FoilsParser.
 */
public class FoilsGetRequest extends GetRequest {
  private final long selectorId;

  public FoilsGetRequest(long selectorId, IAppSettings appSettings) {
    super(appSettings);
    this.selectorId = selectorId;
  }

  @Override
  public String getURL() {
    // With selectorId 7 the path ends in /selectors/7/foils.
    return getAppSettings().getApiUrl() + "/selectors/" + selectorId + "/foils";
  }

  @Override
  public ListResponse<ColourCard> parseResponse(String json) throws JSONException {
    // The parser's list is wrapped as it is, without copying.
    return new ListResponse<>(FoilsParser.parseFoils(getAppSettings(), json, selectorId));
  }
}
