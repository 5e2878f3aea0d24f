/*
 * Turns the company list body into a CompanyListResponse with Gson, then maps each company to a
 * MarkerItem. The two steps are separate calls, so the caller holds the response before building
 * markers from it.
 */
package com.meldenex.common.model.parsers;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.meldenex.common.api.v2.model.CompanyListResponse;
import com.meldenex.common.model.MarkerItem;
import com.meldenex.common.model.v2.Company;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Reads the listed companies ({"page":1,"total":2,"data":[{company}, ...]}) and turns them into
 * the map's markers.
 */
public class PlacesParser extends ParserBase {

    public static CompanyListResponse parseJson(String json) throws JSONException {
        try {
            return new Gson().fromJson(json, CompanyListResponse.class);
        } catch (JsonSyntaxException e) {
            // Gson's syntax error is rethrown as JSONException, so callers catch the same
            // exception as with the org.json parsers.
            throw new JSONException(e.getMessage());
        }
    }

    public static List<MarkerItem> getMarkers(CompanyListResponse response) {
        List<MarkerItem> markers = new ArrayList<>();
        // One marker per company, in the order of the data array.
        for (Company company : response.getData()) {
            markers.add(MarkerItem.from(company));
        }
        return markers;
    }
}
