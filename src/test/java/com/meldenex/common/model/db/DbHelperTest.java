/*
 * Checks how the app brings an old database file up to date. Each test writes a small old-style
 * file with storeOldDatabase and makes a Dao call so the app opens that file. It then reads the
 * outcome back over separate read-only connections: hasColumn for added columns, a direct query
 * for kept rows, and schema for the full set of table and index statements. All tests share the
 * file that the app's file manager names and the "prefs" shared preferences.
 */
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
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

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
            // Row 3 lets the version 7 test see the data kept and the version 6 test see it gone.
            db.execSQL("INSERT INTO car (id, brand_name) VALUES (3, 'Kept')");
            // The app's upgrade is expected to start from the user version stored here.
            db.setVersion(version);
        }
        // A nonzero date, so the first test can see the upgrade reset it to 0.
        prefs().edit().putLong("lastServerDataUpdateDate", 1234).apply();
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    private boolean hasColumn(String table, String column) {
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = db.rawQuery("SELECT * FROM " + table + " LIMIT 0", null)) {
            // LIMIT 0 returns no rows, but the cursor still knows the table's columns, so the
            // index is -1 only for a missing column.
            return cursor.getColumnIndex(column) >= 0;
        }
    }

    @Test
    public void anUpgradeRunsTheUpdateScriptsFromTheStoredVersion() {
        storeOldDatabase(9);
        new Dao(app, app.getAppSettings()).getNewsDao().getAllNews();

        assertTrue(hasColumn("news", "pictures"));
        assertTrue(hasColumn("foil", "url_shop"));
        assertTrue(hasColumn("foil", "calibratable"));
        assertTrue(hasColumn("car", "is_favourite"));
        // release_as_showcase appears when upgrading from version 7 (next test), so starting from
        // 9 must skip the scripts that add it.
        assertFalse(hasColumn("news", "release_as_showcase"));
        assertEquals(0, prefs().getLong("lastServerDataUpdateDate", -1));
    }

    @Test
    public void aVersion7DatabaseIsUpgradedWithItsData() {
        storeOldDatabase(7);
        new Dao(app, app.getAppSettings()).getNewsDao().getAllNews();

        assertTrue(hasColumn("news", "release_as_showcase"));
        assertTrue(hasColumn("place_marker", "photos"));
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = db.rawQuery("SELECT brand_name FROM car WHERE id = 3", null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("Kept", cursor.getString(0));
        }
    }

    /**
     * The statements that made each table and index of the database file.
     */
    private static List<String> schema(File database) {
        List<String> statements = new ArrayList<>();
        // Rows with null sql, such as the indexes SQLite makes for UNIQUE columns, are left out,
        // as are the tables that Android and AUTOINCREMENT create. Sorting by name makes two files
        // comparable whatever order they were built in.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(database.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = db.rawQuery("SELECT sql FROM sqlite_master WHERE name NOT IN ('android_metadata', "
                     + "'sqlite_sequence') AND sql IS NOT NULL ORDER BY name", null)) {
            while (cursor.moveToNext()) {
                statements.add(cursor.getString(0));
            }
        }
        return statements;
    }

    @Test
    public void aDatabaseOlderThanTheBaseIsRecreatedWithTheBundledSchema() throws Exception {
        storeOldDatabase(6);
        Dao dao = new Dao(app, app.getAppSettings());

        // From version 6 the file is expected to be replaced rather than upgraded: the old car row
        // is gone, no swatches are found and the schema matches the bundled asset.
        assertNull(dao.getCarDao().getCar(3, false));
        assertTrue(dao.getSelectorDao().getAllSwatches().isEmpty());
        File bundled = new File(app.getCacheDir(), "bundled.db");
        // SQLiteDatabase opens only a file path, so the asset is copied out before its schema can
        // be read.
        try (InputStream in = app.getAssets().open("database/database.db")) {
            Files.copy(in, bundled.toPath());
        }
        assertEquals(schema(bundled), schema(file));
    }
}
