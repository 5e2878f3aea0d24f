/*
 * Fetches either every award category or one by id through the v21 API; whether id is null picks
 * both the path and the reply type.
 */
package com.meldenex.common.api.v2.model;

import com.google.gson.Gson;
import com.meldenex.common.IAppSettings;
import com.meldenex.common.api.model.responses.ResponseBase;
import com.meldenex.common.model.v2.AwardsCategory;

import java.util.HashMap;

public class AwardsCategoryGetRequest extends RequestBaseV2 {

  private final Long id;

  public AwardsCategoryGetRequest(Long id, IAppSettings appSettings) {
    super(GET, appSettings);
    this.id = id;
  }

  @Override
  public String getURL() {
    // For example, a null id gives category/list and an id of 7 gives category/id=7.
    return getAppSettings().getV21ApiUrl("category/" + (id == null ? "list" : ("id=" + id)));
  }

  @Override
  public ResponseBase parseResponse(String json) {
    // This must agree with the URL choice: list replies parse into the paged list type, and single
    // ones into AwardsCategory.
    if(id == null){
      return new Gson().fromJson(json, AwardsCategoryListResponse.class);
    }
    return new Gson().fromJson(json, AwardsCategory.class);
  }

  @Override
  public String getHTTPBody() {
    return null;
  }

  @Override
  public HashMap<String, String> getHTTPParams() {
    return null;
  }
}
