/*
 * Manages the app's SQLite database file: it can seed the file from bundled assets, builds the
 * full schema on first open and upgrades older files one version at a time. create copies the
 * bundled database and the default car models into private storage when they are absent, then
 * builds the helper on the path FileManager gives. SQLiteOpenHelper then calls onConfigure, then
 * onCreate or onUpgrade as the stored version requires. Files below version 7 have every table
 * dropped and recreated. Later files run the update scripts in order, and each shown script also
 * clears the last server data update date so server data loads again.
 */
package com.meldenex.common.model.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.meldenex.common.IAppSettings;
import com.meldenex.common.api.io.Files;
import com.meldenex.common.utils.FileManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DbHelper extends SQLiteOpenHelper {
    private static final Logger LOG = Logger.getLogger(DbHelper.class.getName());

    //databases older than this version are dropped and recreated instead of upgraded
    private static final int BASE_DB_VERSION = 7;
    /**
     * Kept so that onUpgrade can hand it to each update script.
     */
    private final Context context;

    /**
     * Update scripts; the script at index i upgrades the database from version BASE_DB_VERSION + i to the next one.
     */
    private static final DbUpdateScript[] UPDATE_SCRIPTS = new DbUpdateScript[]{

            new UpdateScriptV7ToV8_DropAndCreatePlaceMarkerTable(),

            new UpdateScriptV8ToV9_CreateColumnsInNewsTable(),

            new UpdateScriptV9ToV10_CreateColumnsInNewsTable(),

            new UpdateScriptV10ToV11_CreateColumnsInFoilTable(),

            new UpdateScriptV11ToV12_CreateColumnsInCarTable(),

            new UpdateScriptV12ToV13_CreateColumnsInFoilsTable(),
    };

    /**
     * Here 7 + 6 = 13. Appending a script raises the version by one. Scripts must only be
     * appended, never reordered, because an entry's position fixes the version it upgrades from.
     */
    private static final int DATABASE_VERSION = BASE_DB_VERSION + UPDATE_SCRIPTS.length;
    /**
     * Set only in the constructor; onUpgrade passes it to every script's runMiscUpdate.
     */
    private IAppSettings appSettings;

    @Deprecated
    public static DbHelper create(Context context, IAppSettings appSettings) {
        // Assumes a bundled database exists, so the assets are always copied when their files are
        // missing.
        return create(context, appSettings, true);
    }

    @Deprecated
    public static DbHelper create(Context context, IAppSettings appSettings, boolean isBundledDbFile) {
        // The copy runs before the helper is returned, so the first open works on the bundled file
        // instead of creating an empty one.
        if (isBundledDbFile) copyDatabaseFile(context);
        // Only the default cars' models are copied; other car models are not handled here.
        if (isBundledDbFile) copyDefaultCarModels(context, appSettings);
        return new DbHelper(context, appSettings);
    }

    private DbHelper(Context context, IAppSettings appSettings) {
        // The FileManager path is passed as the name, so the helper opens the same file that
        // copyDatabaseFile writes; null selects the default cursor factory.
        super(context, new FileManager(context).getDatabase().getPath(), null, DATABASE_VERSION);
        this.context = context;
        this.appSettings = appSettings;
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLiteOpenHelper calls this only for a database that has no stored version yet, such as
        // when no bundled file was copied.
        createDatabase(db);
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        // SQLite leaves foreign keys off by default; onConfigure runs on each open before onCreate
        // or onUpgrade, so schema steps run with the constraints on.
        db.setForeignKeyConstraintsEnabled(true);
    }

    private static void createDatabase(SQLiteDatabase db) {
        LOG.info("Creating database");
        // Statements run in the listed order, and all of them use the current schema, so a fresh
        // database needs no update scripts.
        executeCreateTables(db,
                DatabaseContract.Car.SQL_CREATE,
                DatabaseContract.CarLocalization.SQL_CREATE,
                DatabaseContract.CarBlob.SQL_CREATE,

                DatabaseContract.Foil.SQL_CREATE,
                DatabaseContract.FoilLocalization.SQL_CREATE,

                DatabaseContract.Selector.SQL_CREATE,
                DatabaseContract.SelectorLocalization.SQL_CREATE,

                DatabaseContract.Light.SQL_CREATE,
                DatabaseContract.FavouriteSelector.SQL_CREATE,
                DatabaseContract.Distributor.SQL_CREATE,
                DatabaseContract.DownloadProgress.SQL_CREATE,
                DatabaseContract.DownloadProgressBlob.SQL_CREATE,
                DatabaseContract.PlaceMarker.SQL_CREATE,
                DatabaseContract.NewsItem.SQL_CREATE
        );
    }

    /**
     * Each argument holds one table's statements; they run in argument order, then array order,
     * and the first failing statement throws and stops the rest.
     */
    private static void executeCreateTables(SQLiteDatabase db, String[]... args) {
        for (String[] sqlCommands : args) {
            for (String sql : sqlCommands) {
                db.execSQL(sql);
            }
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Files stored below version 7 lose all table data here, and no update scripts run for
        // them.
        if (oldVersion < BASE_DB_VERSION)
            recreateDatabase(context, db);
        else {
            // Once a script's runDbUpdate returns false, later scripts skip their schema part but
            // still run their misc part. Every shown script returns true, so the flag stays true.
            boolean isRegularScript = true;
            for (int i = oldVersion; i < newVersion; i++) {
                // For example, oldVersion 10 gives index 3, the fourth entry, which moves the file
                // from V10 to V11.
                int scriptIdx = i - BASE_DB_VERSION;
                // Throws instead of leaving a file with no way forward; with 6 scripts, i = 13
                // gives index 6, which is out of range. SQLiteOpenHelper runs onUpgrade in a
                // transaction, so a throw rolls back the earlier steps and the stored version
                // stays unchanged.
                if (scriptIdx < 0 || scriptIdx >= UPDATE_SCRIPTS.length) {
                    throw new RuntimeException("Missing update script to upgrade database from V" + i + " to V" + (i + 1));
                }
                DbUpdateScript script = UPDATE_SCRIPTS[scriptIdx];
                LOG.finer(String.format(
                        Locale.US,
                        "Updating database from V%d to V%d - %s",
                        i,
                        i + 1,
                        script.getDescription()));
                // The misc step runs before the schema step and runs for every version step, even
                // after schema updates have stopped.
                script.runMiscUpdate(context, appSettings);
                if (isRegularScript) {
                    isRegularScript = script.runDbUpdate(context, db);
                }
            }
        }
    }

    private static void recreateDatabase(Context context, SQLiteDatabase db) {
        // IF EXISTS keeps a file that lacks some of these tables from failing here.
        db.execSQL("DROP TABLE IF EXISTS car");
        db.execSQL("DROP TABLE IF EXISTS car_localization");
        db.execSQL("DROP TABLE IF EXISTS car_blob");

        db.execSQL("DROP TABLE IF EXISTS foil");
        db.execSQL("DROP TABLE IF EXISTS foil_localization");

        db.execSQL("DROP TABLE IF EXISTS selector");
        db.execSQL("DROP TABLE IF EXISTS selector_localization");

        db.execSQL("DROP TABLE IF EXISTS light");
        db.execSQL("DROP TABLE IF EXISTS favourite_selector");
        db.execSQL("DROP TABLE IF EXISTS distributor");
        db.execSQL("DROP TABLE IF EXISTS download_progress");
        db.execSQL("DROP TABLE IF EXISTS download_progress_blob");
        db.execSQL("DROP TABLE IF EXISTS place_marker");
        db.execSQL("DROP TABLE IF EXISTS news");

        // The tables are rebuilt at the current schema, so an old file goes straight to the newest
        // layout with no data in it.
        createDatabase(db);
    }

    private static boolean copyDatabaseFile(Context context) {
        // The result is false only when the copy failed; create does not read it.
        return copyAsset(context, "database/database.db", new FileManager(context).getDatabase());
    }

    /**
     * The default cars are downloaded in the bundled database, and their models ship beside it in
     * the assets, as cars/<id>.cw3d.
     */
    private static void copyDefaultCarModels(Context context, IAppSettings appSettings) {
        // Each id maps to one asset and one target file; a model file that already exists is left
        // as it is.
        for (long carId : appSettings.getDefaultCars()) {
            copyAsset(context, "cars/" + carId + ".cw3d", new FileManager(context).getCarModel(carId));
        }
    }

    /**
     * Copies only when no such file exists yet, so an existing file and its data are never
     * overwritten. On an IOException the partly written file is deleted, so the next start copies
     * again, the error is logged and false is returned; create ignores the result.
     */
    private static boolean copyAsset(Context context, String asset, File f) {
        // Stays true when the file already exists, so true means the file was already there or was
        // copied.
        boolean result = true;
        if (!f.exists()) {
            try (InputStream is = context.getAssets().open(asset);
                 OutputStream os = new FileOutputStream(f)
            ) {
                Files.copy(is, os, null);
            } catch (IOException e) {
                result = false;
                // Deleting the partial file keeps a truncated file from passing the exists check
                // on the next start.
                f.delete();
                LOG.log(Level.SEVERE, "Can't copy " + asset + " from assets to private dir", e);
            }
        }
        return result;
    }

    /**
     * A version step has two parts: runDbUpdate changes the schema and returns whether later
     * scripts should still run theirs, and runMiscUpdate changes state outside the database.
     */
    protected interface DbUpdateScript {
        boolean runDbUpdate(Context context, SQLiteDatabase db);

        void runMiscUpdate(Context context, IAppSettings appSettings);

        String getDescription();
    }


    /**
     * Any rows in place_marker are lost. The table is rebuilt from the current SQL_CREATE, so it
     * already has the newest layout.
     */
    private static class UpdateScriptV7ToV8_DropAndCreatePlaceMarkerTable implements DbUpdateScript {

        @Override
        public boolean runDbUpdate(Context context, SQLiteDatabase db) {
            //recreates the place marker table
            db.execSQL("DROP TABLE IF EXISTS place_marker");
            // The same statements that createDatabase uses for this table.
            String[] createSQLCommand = DatabaseContract.PlaceMarker.SQL_CREATE;
            for (String sql : createSQLCommand) {
                db.execSQL(sql);
            }
            return true;
        }

        @Override
        public void runMiscUpdate(Context context, IAppSettings appSettings) {
            // server data must reload after this script run
            appSettings.setLastServerDataUpdateDate(null);
        }

        @Override
        public String getDescription() {
            return "Drop and create placemarker table";
        }
    }

    /**
     * Adds three news columns for the V8 to V9 step.
     */
    private static class UpdateScriptV8ToV9_CreateColumnsInNewsTable implements DbUpdateScript {

        @Override
        public boolean runDbUpdate(Context context, SQLiteDatabase db) {
            // If a column cannot be added, for example because it already exists, the
            // SQLiteException is logged at info level and the step still reports success, so the
            // upgrade carries on.
            try {
                // DEFAULT 0 gives rows that already exist a value of 0 instead of NULL.
                db.execSQL("ALTER TABLE news ADD COLUMN release_as_showcase  INTEGER DEFAULT 0;");
                // Existing rows get an empty string, not NULL, for both event date columns.
                db.execSQL("ALTER TABLE news ADD COLUMN eventDateFrom  TEXT DEFAULT '';");
                db.execSQL("ALTER TABLE news ADD COLUMN eventDateTo  TEXT DEFAULT '';");
            } catch (SQLiteException sqlEx) {
                LOG.info(getDescription() + " (" + sqlEx.getMessage() + ")");
            }
            return true;
        }

        @Override
        public void runMiscUpdate(Context context, IAppSettings appSettings) {
            // server data must reload after this script run
            appSettings.setLastServerDataUpdateDate(null);
        }

        @Override
        public String getDescription() {
            return "Create columns: release_as_showcase, eventDateFrom, eventDateTo";
        }
    }

    /**
     * Adds the pictures column to news for the V9 to V10 step.
     */
    private static class UpdateScriptV9ToV10_CreateColumnsInNewsTable implements DbUpdateScript {

        @Override
        public boolean runDbUpdate(Context context, SQLiteDatabase db) {
            try {
                // With no default, rows that already exist hold NULL in this column.
                db.execSQL("ALTER TABLE news ADD COLUMN pictures  TEXT");
            } catch (SQLiteException sqlEx) {
                LOG.info(getDescription() + " (" + sqlEx.getMessage() + ")");
            }
            return true;
        }

        @Override
        public void runMiscUpdate(Context context, IAppSettings appSettings) {
            // server data must reload after this script run
            appSettings.setLastServerDataUpdateDate(null);
        }

        @Override
        public String getDescription() {
            return "Create columns: pictures";
        }
    }

    /**
     * Adds url_shop to foil for the V10 to V11 step.
     */
    private static class UpdateScriptV10ToV11_CreateColumnsInFoilTable implements DbUpdateScript {
        @Override
        public boolean runDbUpdate(Context context, SQLiteDatabase db) {
            try {
                // A failure here is logged and treated as success, as in the other column scripts.
                db.execSQL("ALTER TABLE foil ADD COLUMN url_shop  TEXT");
            } catch (SQLiteException sqlEx) {
                LOG.info(getDescription() + " (" + sqlEx.getMessage() + ")");
            }
            return true;
        }

        @Override
        public void runMiscUpdate(Context context, IAppSettings appSettings) {
            // server data must reload after this script run
            appSettings.setLastServerDataUpdateDate(null);
        }

        @Override
        public String getDescription() {
            return "Create columns: url_shop";
        }
    }

    /**
     * Adds is_favourite to car for the V11 to V12 step.
     */
    private static class UpdateScriptV11ToV12_CreateColumnsInCarTable implements DbUpdateScript {
        @Override
        public boolean runDbUpdate(Context context, SQLiteDatabase db) {
            try {
                // With no default, cars that already exist hold NULL rather than 0 in this column.
                db.execSQL("ALTER TABLE car ADD COLUMN is_favourite  INTEGER");
            } catch (SQLiteException sqlEx) {
                LOG.info(getDescription() + " (" + sqlEx.getMessage() + ")");
            }
            return true;
        }

        @Override
        public void runMiscUpdate(Context context, IAppSettings appSettings) {
            // server data must reload after this script run
            appSettings.setLastServerDataUpdateDate(null);
        }

        @Override
        public String getDescription() {
            return "Create columns: is_favourite";
        }
    }

    /**
     * Adds calibratable to foil for the V12 to V13 step; as the last entry it sets
     * DATABASE_VERSION to 13.
     */
    private static class UpdateScriptV12ToV13_CreateColumnsInFoilsTable implements DbUpdateScript {
        @Override
        public boolean runDbUpdate(Context context, SQLiteDatabase db) {
            try {
                // Rows that already exist hold NULL here until server data reloads them.
                db.execSQL("ALTER TABLE foil ADD COLUMN calibratable  INTEGER");
            } catch (SQLiteException sqlEx) {
                LOG.info(getDescription() + " (" + sqlEx.getMessage() + ")");
            }
            return true;
        }

        @Override
        public void runMiscUpdate(Context context, IAppSettings appSettings) {
            // server data must reload after this script run
            appSettings.setLastServerDataUpdateDate(null);
        }

        @Override
        public String getDescription() {
            return "Create columns: calibratable";
        }
    }
}
