/*
 * Reads selectors with all their per-language texts, writes them back, and prunes the store down
 * to one selector. Every read goes through getSelectors, which fills the WHERE slot of one shared
 * query, then runs a second query per selector for its texts. The default-language texts are
 * picked into the plain fields only after all languages are loaded. Writes and the prune run
 * inside inTransaction; the prune also clears the foil tables.
 */
package com.meldenex.common.model.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.meldenex.common.IAppSettings;
import com.meldenex.common.model.SelectorData;

import java.util.ArrayList;
import java.util.List;

/**
 * The selectors (colour cards) of the store, each with its texts in every language and the ones
 * in the content language picked out.
 */
public class SelectorDao extends DaoBase {
    /**
     * %s takes a whole clause, WHERE included, or an empty string for no filter; every list is
     * sorted by brand, then series.
     */
    private static final String SQL_SELECTORS = "SELECT * FROM selector %s ORDER BY brand_name, selector_series";

    public SelectorDao(Context context, Dao dao, SQLiteOpenHelper dbh, IAppSettings settings) {
        super(context, dao, dbh, settings);
    }

    /**
     * Every selector of the store, downloaded or not.
     */
    public List<SelectorData> getAllSwatches() {
        return getSelectors("");
    }

    /**
     * The selector with this id, or null when there is none.
     */
    public SelectorData getSwatchForSwatchId(long id) {
        // id is the primary key, so at most one row matches.
        List<SelectorData> selectors = getSelectors("WHERE id = ?", id);
        return selectors.isEmpty() ? null : selectors.get(0);
    }

    /**
     * Package-private so other DAOs can pass their own clause, as FavouriteSelectorDao does; args
     * bind in order to the clause's ? placeholders.
     */
    List<SelectorData> getSelectors(String where, Object... args) {
        List<SelectorData> selectors = new ArrayList<>();
        try (Cursor cursor = query(String.format(SQL_SELECTORS, where), args)) {
            while (cursor.moveToNext()) {
                selectors.add(readSelector(cursor));
            }
        }
        return selectors;
    }

    private SelectorData readSelector(Cursor cursor) {
        SelectorData selector = new SelectorData();
        selector.id = getLong(cursor, "id");
        selector.defaultLanguage = getString(cursor, "default_language");
        selector.brandName = getString(cursor, "brand_name");
        selector.selectorSeries = getString(cursor, "selector_series");
        selector.imageLogoBlobKey = getString(cursor, "image_logo_blob_key");
        selector.flags = getString(cursor, "flags");
        selector.search = getString(cursor, "search");
        readPurchasable(cursor, selector);
        try (Cursor texts = query("SELECT * FROM selector_localization WHERE selector_id = ?", selector.id)) {
            while (texts.moveToNext()) {
                String language = getString(texts, "language");
                selector.seriesDescriptionDict.put(language, getString(texts, "series_description"));
                selector.descriptionMarketing.put(language, getString(texts, "description_marketing"));
                selector.descriptionTechnical.put(language, getString(texts, "description_technical"));
                selector.useHow.put(language, getString(texts, "use_how"));
                // A PDF key is added only when present, so this map can hold fewer languages than
                // the description maps, which take every row even when its text is null.
                String pdf = getString(texts, "technical_pdf_blob_key");
                if (pdf != null) {
                    selector.technicalDescriptionPDFBlobKeyDict.put(language, pdf);
                }
            }
        }
        // The texts are picked only after every language row has been read, since the default
        // language's row can come at any position in the cursor.
        selector.seriesDesc = localized(selector.seriesDescriptionDict, selector.defaultLanguage);
        selector.descriptionMarketingTxt = localized(selector.descriptionMarketing, selector.defaultLanguage);
        selector.descriptionTechnicalTxt = localized(selector.descriptionTechnical, selector.defaultLanguage);
        selector.useHowTxt = localized(selector.useHow, selector.defaultLanguage);
        return selector;
    }

    /**
     * Writes the selector with its texts, replacing what was stored for its id. Its foils are
     * kept; FoilDao.saveFoils replaces them.
     */
    public void saveSelector(SelectorData selector) {
        ContentValues values = new ContentValues();
        values.put("id", selector.id);
        values.put("default_language", selector.defaultLanguage);
        values.put("brand_name", selector.brandName);
        values.put("selector_series", selector.selectorSeries);
        values.put("image_logo_blob_key", selector.imageLogoBlobKey);
        values.put("flags", selector.flags);
        values.put("search", selector.search);
        putPurchasable(values, selector);
        inTransaction(() -> {
            // CONFLICT_REPLACE overwrites a stored row with the same id, so saving works as insert
            // or update. Columns missing from values get their schema defaults, because a replace
            // removes the old row and inserts a new one.
            db().insertWithOnConflict("selector", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            // Old texts are deleted first, so languages absent from the new maps do not survive
            // the save.
            db().delete("selector_localization", "selector_id = ?", new String[]{Long.toString(selector.id)});
            saveLocalization("selector_localization", "selector_id", selector.id,
                    new String[]{"series_description", "description_marketing", "description_technical", "use_how", "technical_pdf_blob_key"},
                    selector.seriesDescriptionDict, selector.descriptionMarketing, selector.descriptionTechnical,
                    selector.useHow, selector.technicalDescriptionPDFBlobKeyDict);
        });
    }

    /**
     * Removes every selector but the one with keptSelectorId, with their texts and foils.
     */
    public void removeAllSelectors(long keptSelectorId) {
        // Children are deleted before their parents because the foil subqueries reach texts and
        // lights through foil rows. With keptSelectorId 5, only selector 5 and its foils remain;
        // an id that is not stored removes everything.
        inTransaction(() -> {
            Object[] kept = {keptSelectorId};
            db().execSQL("DELETE FROM foil_localization WHERE foil_id IN (SELECT id FROM foil WHERE selector_id <> ?)", kept);
            db().execSQL("DELETE FROM light WHERE foil_id IN (SELECT id FROM foil WHERE selector_id <> ?)", kept);
            db().execSQL("DELETE FROM foil WHERE selector_id <> ?", kept);
            db().execSQL("DELETE FROM selector_localization WHERE selector_id <> ?", kept);
            db().execSQL("DELETE FROM selector WHERE id <> ?", kept);
        });
    }
}
