/*
 * Gives each DAO the shared database and its helpers: typed column readers, a query with bound
 * parameters, a transaction wrapper, localisation read and write, JSON maps, and the store columns
 * that cars and selectors have in common. Subclasses combine them. A read fills an object through
 * the getters and readPurchasable; a save builds ContentValues with putPurchasable and writes them
 * inside inTransaction.
 */
package com.meldenex.common.model.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.meldenex.common.IAppSettings;
import com.meldenex.common.model.PurchasableItem;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * What every DAO shares: the open database and cursor readers by column name. A NULL column
 * reads as 0, null or false.
 */
public class DaoBase {
    protected final Context context;
    protected final Dao dao;
    protected final IAppSettings settings;
    /**
     * Kept private, so subclasses reach the database only through db().
     */
    private final SQLiteOpenHelper dbh;

    public DaoBase(Context context, Dao dao, SQLiteOpenHelper dbh, IAppSettings settings) {
        this.context = context;
        this.dao = dao;
        this.dbh = dbh;
        this.settings = settings;
    }

    protected SQLiteDatabase db() {
        // Asked for on every call. The helper hands back its already open database, so repeated
        // calls share one connection.
        return dbh.getWritableDatabase();
    }

    protected long getLong(Cursor cursor, String column) {
        // getColumnIndexOrThrow throws on a misspelt or missing column instead of reading from
        // index -1.
        return cursor.getLong(cursor.getColumnIndexOrThrow(column));
    }

    protected float getFloat(Cursor cursor, String column) {
        return cursor.getFloat(cursor.getColumnIndexOrThrow(column));
    }

    protected String getString(Cursor cursor, String column) {
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }

    protected boolean getBoolean(Cursor cursor, String column) {
        // Any non-zero value is true, e.g. 1 or 2. NULL reads as 0 and therefore as false.
        return getLong(cursor, column) != 0;
    }

    /**
     * Runs a query with ? parameters and returns its cursor; the caller closes it.
     */
    protected Cursor query(String sql, Object... args) {
        String[] values = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            // Each argument is bound as its String.valueOf text, e.g. id 42 as "42", and a null
            // argument as "null".
            values[i] = String.valueOf(args[i]);
        }
        return db().rawQuery(sql, values);
    }

    /**
     * Runs the work in one transaction: all of it is kept, or none when it throws.
     */
    protected void inTransaction(Runnable work) {
        // Android nests a transaction begun inside another, so work may call other inTransaction
        // methods. Only the outermost transaction commits.
        db().beginTransaction();
        try {
            work.run();
            // Reached only when work returns normally. A throw skips it, so endTransaction rolls
            // back and the exception still propagates.
            db().setTransactionSuccessful();
        } finally {
            db().endTransaction();
        }
    }

    /**
     * The text in the content language, else in the item's default language, else null.
     */
    protected String localized(Map<String, String> texts, String defaultLanguage) {
        String text = texts.get(settings.getContentLanguage());
        // E.g. with content language "de", texts {en, fr} and default "en", the English text comes
        // back. When neither language matches, the result is null.
        return text != null ? text : texts.get(defaultLanguage);
    }

    /**
     * Writes one row of the localisation table for each language that any of the texts has: the
     * owner's id, the language, and each column's text in that language.
     */
    @SafeVarargs
    protected final void saveLocalization(String table, String idColumn, long id, String[] columns, Map<String, String>... texts) {
        // A set, so a language present in both maps yields one row, not two.
        Set<String> languages = new HashSet<>();
        for (Map<String, String> columnTexts : texts) {
            languages.addAll(columnTexts.keySet());
        }
        for (String language : languages) {
            ContentValues row = new ContentValues();
            row.put(idColumn, id);
            row.put("language", language);
            for (int i = 0; i < columns.length; i++) {
                // texts[i] pairs with columns[i], so there must be at least as many maps as
                // columns. A language missing from one map stores NULL in that column.
                row.put(columns[i], texts[i].get(language));
            }
            db().insertOrThrow(table, null, row);
        }
    }

    protected static String toJson(Map<String, String> map) {
        // A new Gson is created on each call, so no state is kept between calls.
        return new Gson().toJson(map);
    }

    protected static Map<String, String> mapFromJson(String json) {
        Map<String, String> map = new Gson().fromJson(json, new TypeToken<Map<String, String>>() {}.getType());
        // Gson gives null for null or empty json, so callers always get a map.
        return map == null ? new HashMap<>() : map;
    }

    /**
     * The store columns that car and selector rows share.
     */
    protected static void putPurchasable(ContentValues values, PurchasableItem item) {
        values.put("price", item.price);
        values.put("price_txt", item.price_txt);
        values.put("size", item.size);
        values.put("version", item.version);
        values.put("version_db", item.version_db);
        values.put("version_server", item.version_server);
        values.put("is_new", item.isNew);
        values.put("is_downloaded", item.isDownloaded);
        values.put("is_deleting", item.isDeleting);
        values.put("is_purchased", item.isPurchased);
        values.put("iap_status", item.iapProductData.status);
        values.put("iap_change_time", item.iapProductData.changeDateTime);
    }

    /**
     * Reads back the same columns that putPurchasable writes, so the two must change together.
     */
    protected void readPurchasable(Cursor cursor, PurchasableItem item) {
        item.price = getFloat(cursor, "price");
        item.price_txt = getString(cursor, "price_txt");
        item.size = getLong(cursor, "size");
        item.version = getLong(cursor, "version");
        item.version_db = getLong(cursor, "version_db");
        item.version_server = getLong(cursor, "version_server");
        item.isNew = getBoolean(cursor, "is_new");
        item.isDownloaded = getBoolean(cursor, "is_downloaded");
        item.isDeleting = getBoolean(cursor, "is_deleting");
        item.isPurchased = getBoolean(cursor, "is_purchased");
        item.iapProductData.status = (int) getLong(cursor, "iap_status");
        item.iapProductData.changeDateTime = getLong(cursor, "iap_change_time");
    }
}
