/*
 * Holds a parsed list. fromJson lets Gson build the list from an array while skipping every
 * Bitmap-typed field, and turns Gson's syntax errors into JSONException, the exception that
 * parseResponse declares.
 */
package com.meldenex.common.api.model.responses;

import android.graphics.Bitmap;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;

/**
 * A reply that is a list of items: selectors, foils, cars or news.
 */
public class ListResponse<T> extends ResponseBase {

  public final List<T> items;

  public ListResponse(List<T> items) {
    this.items = items;
  }

  /**
   * Reads a JSON array whose objects name the model's fields, e.g. [{"id":1,"brandName":"B"}].
   * Bitmaps are made on the device, never sent.
   */
  public static <T> ListResponse<T> fromJson(String json, Class<T[]> type) throws JSONException {
    try {
      // Arrays.asList gives a fixed-size list backed by Gson's array, so items can't be added to
      // or removed from the result.
      return new ListResponse<>(Arrays.asList(new GsonBuilder().setExclusionStrategies(new ExclusionStrategy() {
        @Override
        public boolean shouldSkipField(FieldAttributes field) {
          // No field is skipped by its name; fields are skipped only by their type, below.
          return false;
        }

        @Override
        public boolean shouldSkipClass(Class<?> type) {
          // The check is on the declared type, so Bitmap fields are left null after parsing.
          return type == Bitmap.class;
        }
      }).create().fromJson(json, type)));
    } catch (JsonSyntaxException e) {
      // Only the message is kept; the JsonSyntaxException itself is not attached as the cause.
      throw new JSONException(e.getMessage());
    }
  }
}
