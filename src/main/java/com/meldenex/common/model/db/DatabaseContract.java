/*
 * Holds the CREATE statements for every table of the local store, grouped by table into nested
 * holders that are never instantiated. Parent and child tables are tied only by id columns, with
 * no foreign keys, so the DAOs delete child rows themselves before or alongside their parents.
 * Per-language texts live in separate tables ending in _localization, keyed by owner id and
 * language.
 */
package com.meldenex.common.model.db;

/**
 * The schema at DbHelper's current version, one nested class a table. Each SQL_CREATE holds the
 * statements that create the table. Booleans are INTEGER 0/1, maps and lists are JSON TEXT.
 */
public final class DatabaseContract {

    /**
     * Appended to both car and selector, so those two tables carry the same price, version and
     * purchase-state columns. Every numeric one defaults to 0, so a row inserted without them
     * reads 0 there.
     */
    private static final String PURCHASABLE_COLUMNS = "price REAL DEFAULT 0, price_txt TEXT, size INTEGER DEFAULT 0, "
            + "version INTEGER DEFAULT 0, version_db INTEGER DEFAULT 0, version_server INTEGER DEFAULT 0, "
            + "is_new INTEGER DEFAULT 0, is_downloaded INTEGER DEFAULT 0, is_deleting INTEGER DEFAULT 0, "
            + "is_purchased INTEGER DEFAULT 0, iap_status INTEGER DEFAULT 0, iap_change_time INTEGER DEFAULT 0";

    public static final class Car {
        /**
         * Each SQL_CREATE is an array so every statement can be run by itself, as
         * SQLiteDatabase.execSQL takes a single statement per call.
         */
        public static final String[] SQL_CREATE = {"CREATE TABLE car (id INTEGER PRIMARY KEY, "
                + "default_language TEXT, brand_name TEXT, car_series TEXT, year TEXT, flags TEXT, "
                + "icon_blob_key TEXT, brand_logo_blob_key TEXT, model_blob_key TEXT, download_server_id TEXT, "
                + "length INTEGER DEFAULT 0, is_favourite INTEGER, " + PURCHASABLE_COLUMNS + ")"};
    }

    public static final class CarLocalization {
        public static final String[] SQL_CREATE = {"CREATE TABLE car_localization (car_id INTEGER NOT NULL, "
                + "language TEXT NOT NULL, about TEXT, how_to TEXT, PRIMARY KEY (car_id, language))"};
    }

    public static final class CarBlob {
        /**
         * car_blob has no key, so one car and type can hold several rows, each with its own sort
         * value.
         */
        public static final String[] SQL_CREATE = {"CREATE TABLE car_blob (car_id INTEGER NOT NULL, "
                + "type TEXT NOT NULL, blob_key TEXT, sort INTEGER)"};
    }

    public static final class Foil {
        /**
         * id is written explicitly by FoilDao.saveFoil, not generated. The selector_id index
         * serves FoilDao's lookups and the per-selector deletes in FoilDao and SelectorDao.
         */
        public static final String[] SQL_CREATE = {"CREATE TABLE foil (id INTEGER PRIMARY KEY, "
                + "selector_id INTEGER NOT NULL, default_language TEXT, code TEXT, ral_code TEXT, pantone TEXT, "
                + "material_type INTEGER, sort_order INTEGER, lab_l REAL, lab_a REAL, lab_b REAL, "
                + "search TEXT, search_magic_wheel TEXT, textures TEXT, checksums TEXT, "
                + "color_fan_thumbnail_blob_key TEXT, metalized_strength REAL, metalized_distortion REAL, "
                + "glitter_red REAL, glitter_green REAL, glitter_blue REAL, url_shop TEXT, calibratable INTEGER)",
                "CREATE INDEX foil_selector ON foil (selector_id)"};
    }

    public static final class FoilLocalization {
        /**
         * The composite key allows one row of texts per foil and language.
         */
        public static final String[] SQL_CREATE = {"CREATE TABLE foil_localization (foil_id INTEGER NOT NULL, "
                + "language TEXT NOT NULL, name TEXT, series_subcategory TEXT, custom_info TEXT, "
                + "PRIMARY KEY (foil_id, language))"};
    }

    public static final class Selector {
        public static final String[] SQL_CREATE = {"CREATE TABLE selector (id INTEGER PRIMARY KEY, "
                + "default_language TEXT, brand_name TEXT, selector_series TEXT, image_logo_blob_key TEXT, "
                + "flags TEXT, search TEXT, " + PURCHASABLE_COLUMNS + ")"};
    }

    public static final class SelectorLocalization {
        public static final String[] SQL_CREATE = {"CREATE TABLE selector_localization (selector_id INTEGER NOT NULL, "
                + "language TEXT NOT NULL, series_description TEXT, description_marketing TEXT, "
                + "description_technical TEXT, use_how TEXT, technical_pdf_blob_key TEXT, "
                + "PRIMARY KEY (selector_id, language))"};
    }

    public static final class Light {
        /**
         * light has no primary key; FoilDao.saveFoils clears a selector's lights and rewrites them
         * as a set.
         */
        public static final String[] SQL_CREATE = {"CREATE TABLE light (foil_id INTEGER NOT NULL, name INTEGER, "
                + "diffuse_red REAL, diffuse_green REAL, diffuse_blue REAL, "
                + "specular_red REAL, specular_green REAL, specular_blue REAL, specular_exponent REAL)"};
    }

    public static final class FavouriteSelector {
        /**
         * Keying on selector_id gives each selector at most one status, which the INSERT OR
         * REPLACE in FavouriteSelectorDao relies on.
         */
        public static final String[] SQL_CREATE = {"CREATE TABLE favourite_selector (selector_id INTEGER PRIMARY KEY, "
                + "status TEXT NOT NULL)"};
    }

    public static final class Distributor {
        public static final String[] SQL_CREATE = {"CREATE TABLE distributor (id INTEGER PRIMARY KEY, name TEXT)"};
    }

    public static final class DownloadProgress {
        /**
         * AUTOINCREMENT gives each progress row its own id for download_progress_blob rows to
         * point to. The UNIQUE pair allows one row per server id and type.
         */
        public static final String[] SQL_CREATE = {"CREATE TABLE download_progress (id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "server_id INTEGER NOT NULL, type TEXT NOT NULL, UNIQUE (server_id, type))"};
    }

    public static final class DownloadProgressBlob {
        /**
         * The key stops the same blob key from being recorded twice for one progress row.
         */
        public static final String[] SQL_CREATE = {"CREATE TABLE download_progress_blob (progress_id INTEGER NOT NULL, "
                + "blob_key TEXT NOT NULL, file TEXT, PRIMARY KEY (progress_id, blob_key))"};
    }

    public static final class PlaceMarker {
        public static final String[] SQL_CREATE = {"CREATE TABLE place_marker (id INTEGER PRIMARY KEY, name TEXT, "
                + "address TEXT, email TEXT, phone TEXT, web TEXT, lat REAL, lng REAL, is_premium INTEGER, "
                + "certifications TEXT, services TEXT, photos TEXT)"};
    }

    public static final class NewsItem {
        /**
         * id is local and autoincremented, while serverId is UNIQUE, so one server item is stored
         * at most once.
         */
        public static final String[] SQL_CREATE = {"CREATE TABLE news (id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "serverId INTEGER UNIQUE, adId TEXT, thumbnail TEXT, picture TEXT, pictures TEXT, video TEXT, "
                + "hyperlink TEXT, subject TEXT, message TEXT, publisher TEXT, publish_date TEXT, "
                + "eventDateFrom TEXT DEFAULT '', eventDateTo TEXT DEFAULT '', release_as_events INTEGER, "
                + "release_as_news INTEGER, release_as_tutorials INTEGER, release_as_showcase INTEGER DEFAULT 0, "
                + "release_in_side_menu INTEGER, isReleaseInFullScreen INTEGER, releaseInSelectors TEXT)"};
    }

    /**
     * Private so the holder is never instantiated.
     */
    private DatabaseContract() {
    }
}
