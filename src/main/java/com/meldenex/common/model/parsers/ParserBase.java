/*
 * One static helper shared by the JSON parsers, turning a flat JSON object into a map of strings.
 */
package com.meldenex.common.model.parsers;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared helpers of the JSON parsers.
 */
public class ParserBase {

    /**
     * Reads a flat JSON object, such as {"en":"Gloss","de":"Glanz"}, into a map of its keys to
     * their values as strings.
     */
    protected static Map<String, String> objectAsStringMap(JSONObject object) throws JSONException {
        Map<String, String> map = new HashMap<>();
        // Values pass through getString, so a number such as 2 comes back as "2". An empty object
        // gives an empty map, and keys come out in no set order.
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, object.getString(key));
        }
        return map;
    }
}
