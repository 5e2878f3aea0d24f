/*
 * Parses the news JSON by hand with org.json, building one NewsItem per array element. Text fields
 * go through text, so missing or null keys become null; the flags come from optBoolean and default
 * to false when absent; the two array fields stay null unless their key holds an array. serverId
 * is the only required key.
 */
package com.meldenex.common.api.model.requests;

import com.meldenex.common.IAppSettings;
import com.meldenex.common.api.model.responses.ListResponse;
import com.meldenex.common.model.NewsItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The news, events, tutorials and showcases. Each item's keys are the news table's columns, as
 * NewsDao stores them.
 */
public class NewsGetRequest extends GetRequest {

  public NewsGetRequest(IAppSettings appSettings) {
    super(appSettings);
  }

  @Override
  public String getURL() {
    return getAppSettings().getApiUrl() + "/news";
  }

  @Override
  public ListResponse<NewsItem> parseResponse(String json) throws JSONException {
    // The body must be a top-level array; an object or malformed JSON throws JSONException to the
    // caller.
    JSONArray array = new JSONArray(json);
    List<NewsItem> items = new ArrayList<>();
    for (int i = 0; i < array.length(); i++) {
      JSONObject object = array.getJSONObject(i);
      NewsItem item = new NewsItem();
      // getLong throws when serverId is missing, which fails the whole list rather than skipping
      // that one item.
      item.serverId = object.getLong("serverId");
      item.adId = text(object, "adId");
      item.thumbnailBlobKey = text(object, "thumbnail");
      item.pictureBlobKey = text(object, "picture");
      item.videoLinkUrl = text(object, "video");
      item.hyperLinkUrl = text(object, "hyperlink");
      item.subject = text(object, "subject");
      item.message = text(object, "message");
      item.publisher = text(object, "publisher");
      item.publishDate = text(object, "publish_date");
      item.eventDateFrom = text(object, "eventDateFrom");
      item.eventDateTo = text(object, "eventDateTo");
      // The keys mix snake_case and camelCase, e.g. release_as_news beside isReleaseInFullScreen,
      // and must be matched exactly as written.
      item.isReleaseAsEvents = object.optBoolean("release_as_events");
      item.isReleaseAsNews = object.optBoolean("release_as_news");
      item.isReleaseAsTutorials = object.optBoolean("release_as_tutorials");
      item.isReleaseAsShowcase = object.optBoolean("release_as_showcase");
      item.isReleaseInSideMenu = object.optBoolean("release_in_side_menu");
      item.isReleaseInFullScreen = object.optBoolean("isReleaseInFullScreen");
      // optJSONArray returns null both for a missing key and for a non-array value, so
      // pictureBlobKeys is then left null rather than empty.
      JSONArray pictures = object.optJSONArray("pictures");
      if (pictures != null) {
        item.pictureBlobKeys = new String[pictures.length()];
        for (int j = 0; j < pictures.length(); j++) {
          item.pictureBlobKeys[j] = pictures.getString(j);
        }
      }
      JSONArray selectors = object.optJSONArray("releaseInSelectors");
      if (selectors != null) {
        // Each selector id is read with getLong; an element that isn't a number throws and fails
        // the whole parse.
        item.releaseInSelectors = new long[selectors.length()];
        for (int j = 0; j < selectors.length(); j++) {
          item.releaseInSelectors[j] = selectors.getLong(j);
        }
      }
      items.add(item);
    }
    return new ListResponse<>(items);
  }

  /**
   * The key's text, or null when it is missing or null.
   */
  private static String text(JSONObject object, String key) throws JSONException {
    // isNull is true for an absent key as well as for a JSON null, so getString, which throws on a
    // missing key, is reached only when a value is present.
    return object.isNull(key) ? null : object.getString(key);
  }
}
