/*
 * Loads foils with their per-language texts and light rows, and writes a selector's whole foil set
 * back. Reading runs one joined query for the foil rows, then two more queries for each row: one
 * for its localizations and one for its lights. The displayed RGB is computed from the stored Lab
 * values at read time and is never stored. Writing deletes every foil of the selector together
 * with its texts and lights, then inserts the new list, so the stored set mirrors the last list
 * saved.
 */
package com.meldenex.common.model.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import com.meldenex.common.IAppSettings;
import com.meldenex.common.enums.MaterialType;
import com.meldenex.common.model.ColourCard;
import com.meldenex.common.model.LightData;
import com.meldenex.common.utils.ColorManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The foils of the selectors, with their names, lights and selector names. The colour comes from
 * the foil's Lab values through the colour manager.
 */
public class FoilDao extends DaoBase {
    /**
     * The LEFT JOIN keeps foils whose selector row is missing, with selector_brand and
     * selector_series then null. %s takes a bare condition, since WHERE is already in the
     * template.
     */
    private static final String SQL_FOILS = "SELECT foil.*, selector.brand_name AS selector_brand, "
            + "selector.selector_series AS selector_series FROM foil LEFT JOIN selector ON selector.id = foil.selector_id "
            + "WHERE %s ORDER BY foil.sort_order";

    /**
     * One converter per DAO instance, shared by every readFoil call.
     */
    @SuppressWarnings("deprecation")
    private final ColorManager colorManager = new ColorManager();

    public FoilDao(Context context, Dao dao, SQLiteOpenHelper dbh, IAppSettings settings) {
        super(context, dao, dbh, settings);
    }

    /**
     * The selector's foils in their card order, each with its thumbnail made.
     */
    public List<ColourCard> getFoilForSelectorId(long selectorId) {
        // Thumbnails are always made here, so loading a large selector pays one createThumbnail
        // per foil.
        return getFoils("foil.selector_id = ?", true, selectorId);
    }

    /**
     * The foil with this id, or null when there is none.
     */
    public ColourCard getFoil(long id, boolean withThumbnail) {
        // id is the primary key, so the list has at most one entry.
        List<ColourCard> foils = getFoils("foil.id = ?", withThumbnail, id);
        return foils.isEmpty() ? null : foils.get(0);
    }

    private List<ColourCard> getFoils(String where, boolean withThumbnails, Object... args) {
        List<ColourCard> foils = new ArrayList<>();
        // args bind in order to the ? placeholders of the condition. Try-with-resources closes the
        // cursor even when reading a row throws.
        try (Cursor cursor = query(String.format(SQL_FOILS, where), args)) {
            while (cursor.moveToNext()) {
                ColourCard foil = readFoil(cursor);
                if (withThumbnails) {
                    foil.createThumbnail(context);
                }
                foils.add(foil);
            }
        }
        return foils;
    }

    private ColourCard readFoil(Cursor cursor) {
        long id = getLong(cursor, "id");
        String defaultLanguage = getString(cursor, "default_language");
        Map<String, String> names = new HashMap<>();
        Map<String, String> seriesSubcategory = new HashMap<>();
        Map<String, String> customInfo = new HashMap<>();
        // foil_localization's key is (foil_id, language), so there is one row per language. A foil
        // with no rows gets three empty maps.
        try (Cursor texts = query("SELECT * FROM foil_localization WHERE foil_id = ?", id)) {
            while (texts.moveToNext()) {
                String language = getString(texts, "language");
                names.put(language, getString(texts, "name"));
                seriesSubcategory.put(language, getString(texts, "series_subcategory"));
                customInfo.put(language, getString(texts, "custom_info"));
            }
        }
        String name = localized(names, defaultLanguage);
        float labL = getFloat(cursor, "lab_l");
        float labA = getFloat(cursor, "lab_a");
        float labB = getFloat(cursor, "lab_b");
        int[] rgb = new int[3];
        // Fills rgb with 0–255 channels and returns whether the colour fell inside the output
        // gamut; the flag is kept on the card as isInGamut.
        boolean inGamut = colorManager.convertLab2RGB(labL, labA, labB, rgb, true);

        // Channels are scaled to 0–1 floats, e.g. 255 becomes 1.0 and 128 about 0.502.
        ColourCard foil = new ColourCard(settings, id, rgb[0] / 255f, rgb[1] / 255f, rgb[2] / 255f, name,
                getString(cursor, "code"), null, MaterialType.values()[(int) getLong(cursor, "material_type") - 1]);
        foil.isInGamut = inGamut;
        foil.colorLabL = labL;
        foil.colorLabA = labA;
        foil.colorLabB = labB;
        foil.name = name;
        foil.names = names;
        foil.seriesSubcategory = seriesSubcategory;
        foil.localizedSeriesSubcategory = localized(seriesSubcategory, defaultLanguage);
        foil.customInfo = customInfo;
        foil.localizedCustomInfo = localized(customInfo, defaultLanguage);
        foil.defaultLanguage = defaultLanguage;
        foil.selectorId = getLong(cursor, "selector_id");
        foil.brandName = getString(cursor, "selector_brand");
        foil.seriesName = getString(cursor, "selector_series");
        foil.ralCode = getString(cursor, "ral_code");
        foil.pantone = getString(cursor, "pantone");
        foil.order = (int) getLong(cursor, "sort_order");
        foil.search = getString(cursor, "search");
        foil.searchMagicWheel = getString(cursor, "search_magic_wheel");
        // textures and checksums are stored as JSON text and rebuilt into maps here; saveFoil
        // writes them with toJson.
        foil.textures = mapFromJson(getString(cursor, "textures"));
        foil.checksums = mapFromJson(getString(cursor, "checksums"));
        foil.colorFanThumbnailBlobKey = getString(cursor, "color_fan_thumbnail_blob_key");
        foil.metalizedStrength = getFloat(cursor, "metalized_strength");
        foil.metalizedDistortion = getFloat(cursor, "metalized_distortion");
        foil.glitterColourRed = getFloat(cursor, "glitter_red");
        foil.glitterColourGreen = getFloat(cursor, "glitter_green");
        foil.glitterColourBlue = getFloat(cursor, "glitter_blue");
        foil.setUrlShop(getString(cursor, "url_shop"));
        foil.calibratable = getBoolean(cursor, "calibratable");
        // Lights come back sorted by their integer name, so the list order is the same on every
        // load whatever the insert order was.
        try (Cursor lights = query("SELECT * FROM light WHERE foil_id = ? ORDER BY name", id)) {
            while (lights.moveToNext()) {
                LightData light = new LightData();
                light.name = (int) getLong(lights, "name");
                light.diffuseRed = getFloat(lights, "diffuse_red");
                light.diffuseGreen = getFloat(lights, "diffuse_green");
                light.diffuseBlue = getFloat(lights, "diffuse_blue");
                light.specularRed = getFloat(lights, "specular_red");
                light.specularGreen = getFloat(lights, "specular_green");
                light.specularBlue = getFloat(lights, "specular_blue");
                light.specularExponent = getFloat(lights, "specular_exponent");
                foil.lights.add(light);
            }
        }
        return foil;
    }

    /**
     * Replaces the selector's foils with these, as FoilsParser reads them, in one transaction.
     */
    public void saveFoils(long selectorId, List<ColourCard> foils) {
        // Child rows are deleted first because their subqueries find the foils through
        // foil.selector_id. Deleting the foil rows first would leave this selector's texts and
        // lights behind with nothing left to reach them.
        inTransaction(() -> {
            Object[] selector = {selectorId};
            db().execSQL("DELETE FROM foil_localization WHERE foil_id IN (SELECT id FROM foil WHERE selector_id = ?)", selector);
            db().execSQL("DELETE FROM light WHERE foil_id IN (SELECT id FROM foil WHERE selector_id = ?)", selector);
            db().execSQL("DELETE FROM foil WHERE selector_id = ?", selector);
            // An empty list leaves the selector with no foils.
            for (ColourCard foil : foils) {
                saveFoil(selectorId, foil);
            }
        });
    }

    /**
     * Writes one foil row, then its texts and lights. insertOrThrow throws when the foil id is
     * already stored, e.g. under another selector, since id is the primary key.
     */
    private void saveFoil(long selectorId, ColourCard foil) {
        ContentValues values = new ContentValues();
        values.put("id", foil.id);
        values.put("selector_id", selectorId);
        values.put("default_language", foil.defaultLanguage);
        values.put("code", foil.code);
        values.put("ral_code", foil.ralCode);
        values.put("pantone", foil.pantone);
        // Stored as ordinal plus one, the inverse of the read in readFoil.
        values.put("material_type", foil.materialType.ordinal() + 1);
        values.put("sort_order", foil.order);
        values.put("lab_l", foil.colorLabL);
        values.put("lab_a", foil.colorLabA);
        values.put("lab_b", foil.colorLabB);
        values.put("search", foil.search);
        values.put("search_magic_wheel", foil.searchMagicWheel);
        values.put("textures", toJson(foil.textures));
        values.put("checksums", toJson(foil.checksums));
        values.put("color_fan_thumbnail_blob_key", foil.colorFanThumbnailBlobKey);
        values.put("metalized_strength", foil.metalizedStrength);
        values.put("metalized_distortion", foil.metalizedDistortion);
        values.put("glitter_red", foil.glitterColourRed);
        values.put("glitter_green", foil.glitterColourGreen);
        values.put("glitter_blue", foil.glitterColourBlue);
        values.put("url_shop", foil.getUrlShop());
        values.put("calibratable", foil.calibratable);
        db().insertOrThrow("foil", null, values);

        // The column names pair by position with the maps that follow.
        saveLocalization("foil_localization", "foil_id", foil.id, new String[]{"name", "series_subcategory", "custom_info"},
                foil.names, foil.seriesSubcategory, foil.customInfo);
        // Each light is inserted as its own row keyed only by foil_id. light has no primary key,
        // so duplicates are not rejected; saveFoils clears a selector's lights before writing them
        // again.
        for (LightData light : foil.lights) {
            ContentValues row = new ContentValues();
            row.put("foil_id", foil.id);
            row.put("name", light.name);
            row.put("diffuse_red", light.diffuseRed);
            row.put("diffuse_green", light.diffuseGreen);
            row.put("diffuse_blue", light.diffuseBlue);
            row.put("specular_red", light.specularRed);
            row.put("specular_green", light.specularGreen);
            row.put("specular_blue", light.specularBlue);
            row.put("specular_exponent", light.specularExponent);
            db().insertOrThrow("light", null, row);
        }
    }
}
