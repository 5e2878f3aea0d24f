/*
 * Turns a JSON array of foil colour-card records into ColourCard objects, one per element in array
 * order, each tagged with the caller's selector id. parseFoils only loops. parseFoil reads a
 * record in a fixed sequence: names, codes and Lab colour, then a lower-case search string that it
 * builds when none is given, magic-wheel tags, the texture and metadata maps, the light list and
 * the material parameters. Required keys are read with get-style calls, so a missing one aborts
 * the whole parse with an exception. Optional keys fall back to empty strings, -1 or white.
 */
package com.meldenex.common.model.parsers;

import android.text.TextUtils;

import com.meldenex.common.IAppSettings;
import com.meldenex.common.enums.MaterialType;
import com.meldenex.common.model.ColourCard;
import com.meldenex.common.model.LightData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FoilsParser extends ParserBase {
    public static List<ColourCard> parseFoils(IAppSettings appSettings, String jsonRaw, Long selectorId) throws JSONException {
        JSONArray jsonArray = new JSONArray(jsonRaw);
        List<ColourCard> colourCards = new ArrayList<>();

        for (int i = 0; i < jsonArray.length(); i++) {
            // Any exception from one element propagates, so a single malformed record fails the
            // whole list instead of being skipped.
            colourCards.add(parseFoil(appSettings, jsonArray.getJSONObject(i), selectorId));
        }

        return colourCards;
    }

    public static ColourCard parseFoil(IAppSettings appSettings, JSONObject result, Long selectorId) throws JSONException {
        ColourCard colourCard = new ColourCard(appSettings);

        colourCard.names = new HashMap<>();
        JSONObject namesObj = result.optJSONObject("names");

        if (namesObj != null) {
            for (Iterator<String> i = namesObj.keys(); i.hasNext(); ) {
                String key = i.next();
                colourCard.names.put(key, namesObj.getString(key));
            }
        }

        colourCard.code = result.optString("code");
        colourCard.ralCode = result.optString("ralCode");
        // The JSON value is one-based: 1 selects MaterialType.values()[0], and 0 or a value past
        // the enum's size throws ArrayIndexOutOfBoundsException.
        colourCard.materialType = MaterialType.values()[result.getInt("materialType") - 1];
        colourCard.selectorId = selectorId;
        colourCard.order = result.getInt("order");
        // The Lab components must be JSON strings: a numeric value fails the cast with
        // ClassCastException, and non-numeric text makes parseFloat throw.
        colourCard.colorLabL = Float.parseFloat((String) result.get("diffuseColorLab_L"));
        colourCard.colorLabA = Float.parseFloat((String) result.get("diffuseColorLab_a"));
        colourCard.colorLabB = Float.parseFloat((String) result.get("diffuseColorLab_b"));
        colourCard.id = result.getLong("id");
        // With null as the fallback, an absent key stays null, and TextUtils.isEmpty treats null
        // and "" alike below.
        colourCard.search = result.optString("search", null);

        if (TextUtils.isEmpty(colourCard.search)) {
            // Builds a comma-delimited list with leading and trailing commas. For example, code
            // F12, ralCode 9005 and names {en: Black} give ",F12,9005,Black,", which is
            // lower-cased below. An absent ralCode leaves an empty slot, as in ",F12,,Black,".
            // Names follow HashMap iteration order.
            StringBuilder searchCardBuilder = new StringBuilder(String.format(",%s,%s,", colourCard.code, colourCard.ralCode));

            for (String language : colourCard.names.keySet()) {
                searchCardBuilder.append(String.format("%s,", colourCard.names.get(language)));
            }

            colourCard.search = searchCardBuilder.toString();
        }
        // Kept in lower case, as the foil and selector searches lower-case their query.
        colourCard.search = colourCard.search.toLowerCase();

        JSONObject magicCardObj = result.optJSONObject("magicWheel");

        if (magicCardObj != null) {
            for (Iterator<String> i = magicCardObj.keys(); i.hasNext(); ) {
                JSONArray tags = magicCardObj.getJSONArray(i.next());

                if (tags != null) {
                    for (int j = 0; j < tags.length(); j++) {
                        String magicCardTag = tags.getString(j);

                        if (!TextUtils.isEmpty(magicCardTag)) {
                            // Each non-empty tag is prefixed with a comma; tags from every key are
                            // merged and the keys are not kept. For example, tags warm and gloss
                            // append ",warm,gloss", and the comma added after the loop closes the
                            // list.
                            colourCard.searchMagicWheel += String.format(",%s", magicCardTag);
                        }
                    }
                }
            }
        }

        colourCard.searchMagicWheel += ",";

        colourCard.pantone = result.optString("pantone");
        colourCard.setUrlShop(result.optString("urlShop"));

        // seriesSubcategory, textures, checksums and customInfo are required objects, and
        // getJSONObject throws if one is absent.
        colourCard.seriesSubcategory = objectAsStringMap(result.getJSONObject("seriesSubcategory"));

        colourCard.defaultLanguage = result.getString("defaultLanguage");
        colourCard.textures = objectAsStringMap(result.getJSONObject("textures"));
        colourCard.checksums = objectAsStringMap(result.getJSONObject("checksums"));

        colourCard.calibratable = result.optBoolean("calibratable", false);

        // colorFanThumbnailBlobKey is set only from a non-null color_fan_thumbnail entry;
        // otherwise it keeps ColourCard's default.
        if ((colourCard.textures.size() > 0) && (colourCard.textures.get("color_fan_thumbnail") != null)) {
            colourCard.colorFanThumbnailBlobKey = colourCard.textures.get("color_fan_thumbnail");
        }

        colourCard.customInfo = objectAsStringMap(result.getJSONObject("customInfo"));

        colourCard.lights = new ArrayList<>();
        JSONArray lightsList = null;
        JSONObject sceneParametersObj = result.optJSONObject("sceneParameters");
        if (sceneParametersObj != null) {
            lightsList = sceneParametersObj.optJSONArray("lights");
        }

        if ((lightsList != null) && (lightsList.length() > 0)) {
            // j advances with i, so each light's name is its zero-based position in the array.
            for (int i = 0, j = 0; i < lightsList.length(); i++, j++) {
                JSONObject lightObj = lightsList.getJSONObject(i);
                JSONArray dc = lightObj.getJSONArray("diffuseColour");
                LightData light = new LightData();

                if (dc.length() == 3) {
                    // Channels arrive as 0–255 integers and are scaled to 0–1, so 255 gives 1.0
                    // and 128 gives about 0.502. An array of any other length leaves LightData's
                    // defaults.
                    light.diffuseRed = ((float) dc.getInt(0)) / 255;
                    light.diffuseGreen = ((float) dc.getInt(1)) / 255;
                    light.diffuseBlue = ((float) dc.getInt(2)) / 255;
                }

                JSONArray sc = lightObj.getJSONArray("specularColour");
                if (sc.length() == 3) {
                    light.specularRed = ((float) sc.getInt(0)) / 255;
                    light.specularGreen = ((float) sc.getInt(1)) / 255;
                    light.specularBlue = ((float) sc.getInt(2)) / 255;
                }

                light.specularExponent = Float.parseFloat(lightObj.getString("specularExponent"));
                light.name = j;

                colourCard.lights.add(light);
            }
        }


        JSONObject materialParametersObj = result.optJSONObject("materialParameters");
        if (materialParametersObj != null) {
            // -1.0f marks an absent metalized value, both when the key is missing here and when
            // materialParameters is missing entirely.
            if (materialParametersObj.has("metalizedStrength")) {
                colourCard.metalizedStrength = Float.parseFloat(materialParametersObj.getString("metalizedStrength"));
            } else {
                colourCard.metalizedStrength = -1.0f;
            }

            if (materialParametersObj.has("metalizedDistortion")) {
                colourCard.metalizedDistortion = Float.parseFloat(materialParametersObj.getString("metalizedDistortion"));
            } else {
                colourCard.metalizedDistortion = -1.0f;
            }

            JSONArray glitterDiffuseArray = materialParametersObj.optJSONArray("glitterDiffuseColour");
            // The glitter colour is scaled the same way; a missing or wrongly sized array falls
            // back to white (1, 1, 1).
            if (glitterDiffuseArray != null && glitterDiffuseArray.length() == 3) {
                colourCard.glitterColourRed = ((float) glitterDiffuseArray.getInt(0)) / 255;
                colourCard.glitterColourGreen = ((float) glitterDiffuseArray.getInt(1)) / 255;
                colourCard.glitterColourBlue = ((float) glitterDiffuseArray.getInt(2)) / 255;
            } else {
                colourCard.glitterColourRed = 1.0f;
                colourCard.glitterColourGreen = 1.0f;
                colourCard.glitterColourBlue = 1.0f;
            }
        } else {
            colourCard.metalizedStrength = -1.0f;
            colourCard.metalizedDistortion = -1.0f;
            colourCard.glitterColourRed = 1.0f;
            colourCard.glitterColourGreen = 1.0f;
            colourCard.glitterColourBlue = 1.0f;
        }

        return colourCard;
    }
}
