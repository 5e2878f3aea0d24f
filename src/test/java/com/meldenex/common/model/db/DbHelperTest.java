package com.meldenex.common.model.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.meldenex.carwrapper.android.App;
import com.meldenex.common.model.dao.Dao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DbHelperTest {
    private final App app = (App) RuntimeEnvironment.getApplication();
    private final File file = app.getFileManager().getDatabase();

    /**
     * A file as an older version left it: the news, foil and car tables without the later columns.
     */
    private void storeOldDatabase(int version) {
        try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null)) {
            db.execSQL("CREATE TABLE news (id INTEGER PRIMARY KEY AUTOINCREMENT, serverId INTEGER UNIQUE, subject TEXT)");
            db.execSQL("CREATE TABLE foil (id INTEGER PRIMARY KEY, selector_id INTEGER NOT NULL)");
            db.execSQL("CREATE TABLE car (id INTEGER PRIMARY KEY, brand_name TEXT)");
            db.execSQL("INSERT INTO car (id, brand_name) VALUES (3, 'Kept')");
            db.setVersion(version);
        }
        prefs().edit().putLong("lastServerDataUpdateDate", 1234).apply();
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    private boolean hasColumn(String table, String column) {
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = db.rawQuery("SELECT * FROM " + table + " LIMIT 0", null)) {
            return cursor.getColumnIndex(column) >= 0;
        }
    }

    @Test
    public void anUpgradeRunsTheUpdateScriptsFromTheStoredVersion() {
        storeOldDatabase(10);
        new Dao(app, app.getAppSettings()).getNewsDao().getAllNews();

        assertTrue(hasColumn("news", "pictures"));
        assertTrue(hasColumn("foil", "url_shop"));
        assertTrue(hasColumn("foil", "calibratable"));
        assertTrue(hasColumn("car", "is_favourite"));
        assertFalse(hasColumn("news", "release_as_showcase"));
        assertEquals(0, prefs().getLong("lastServerDataUpdateDate", -1));
    }

    @Test
    public void aDatabaseOlderThanTheBaseIsRecreated() {
        storeOldDatabase(7);
        Dao dao = new Dao(app, app.getAppSettings());

        assertNull(dao.getCarDao().getCar(3, false));
        assertTrue(dao.getSelectorDao().getAllSwatches().isEmpty());
        assertTrue(hasColumn("news", "release_as_showcase"));
    }
}
