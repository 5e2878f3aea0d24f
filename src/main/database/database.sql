-- The bundled database (assets/database/database.db), which DbHelper copies on a first start.
-- scripts/android-build.sh makes it from this file with sqlite3. The schema is DatabaseContract's
-- at DbHelper's version (user_version); the rows are the default selector and car of Consts.
PRAGMA user_version = 13;

CREATE TABLE car (id INTEGER PRIMARY KEY, default_language TEXT, brand_name TEXT, car_series TEXT, year TEXT, flags TEXT, icon_blob_key TEXT, brand_logo_blob_key TEXT, model_blob_key TEXT, download_server_id TEXT, length INTEGER DEFAULT 0, is_favourite INTEGER, price REAL DEFAULT 0, price_txt TEXT, size INTEGER DEFAULT 0, version INTEGER DEFAULT 0, version_db INTEGER DEFAULT 0, version_server INTEGER DEFAULT 0, is_new INTEGER DEFAULT 0, is_downloaded INTEGER DEFAULT 0, is_deleting INTEGER DEFAULT 0, is_purchased INTEGER DEFAULT 0, iap_status INTEGER DEFAULT 0, iap_change_time INTEGER DEFAULT 0);
CREATE TABLE car_localization (car_id INTEGER NOT NULL, language TEXT NOT NULL, about TEXT, how_to TEXT, PRIMARY KEY (car_id, language));
CREATE TABLE car_blob (car_id INTEGER NOT NULL, type TEXT NOT NULL, blob_key TEXT, sort INTEGER);
CREATE TABLE foil (id INTEGER PRIMARY KEY, selector_id INTEGER NOT NULL, default_language TEXT, code TEXT, ral_code TEXT, pantone TEXT, material_type INTEGER, sort_order INTEGER, lab_l REAL, lab_a REAL, lab_b REAL, search TEXT, search_magic_wheel TEXT, textures TEXT, checksums TEXT, color_fan_thumbnail_blob_key TEXT, metalized_strength REAL, metalized_distortion REAL, glitter_red REAL, glitter_green REAL, glitter_blue REAL, url_shop TEXT, calibratable INTEGER);
CREATE INDEX foil_selector ON foil (selector_id);
CREATE TABLE foil_localization (foil_id INTEGER NOT NULL, language TEXT NOT NULL, name TEXT, series_subcategory TEXT, custom_info TEXT, PRIMARY KEY (foil_id, language));
CREATE TABLE selector (id INTEGER PRIMARY KEY, default_language TEXT, brand_name TEXT, selector_series TEXT, image_logo_blob_key TEXT, flags TEXT, search TEXT, price REAL DEFAULT 0, price_txt TEXT, size INTEGER DEFAULT 0, version INTEGER DEFAULT 0, version_db INTEGER DEFAULT 0, version_server INTEGER DEFAULT 0, is_new INTEGER DEFAULT 0, is_downloaded INTEGER DEFAULT 0, is_deleting INTEGER DEFAULT 0, is_purchased INTEGER DEFAULT 0, iap_status INTEGER DEFAULT 0, iap_change_time INTEGER DEFAULT 0);
CREATE TABLE selector_localization (selector_id INTEGER NOT NULL, language TEXT NOT NULL, series_description TEXT, description_marketing TEXT, description_technical TEXT, use_how TEXT, technical_pdf_blob_key TEXT, PRIMARY KEY (selector_id, language));
CREATE TABLE light (foil_id INTEGER NOT NULL, name INTEGER, diffuse_red REAL, diffuse_green REAL, diffuse_blue REAL, specular_red REAL, specular_green REAL, specular_blue REAL, specular_exponent REAL);
CREATE TABLE favourite_selector (selector_id INTEGER PRIMARY KEY, status TEXT NOT NULL);
CREATE TABLE distributor (id INTEGER PRIMARY KEY, name TEXT);
CREATE TABLE download_progress (id INTEGER PRIMARY KEY AUTOINCREMENT, server_id INTEGER NOT NULL, type TEXT NOT NULL, UNIQUE (server_id, type));
CREATE TABLE download_progress_blob (progress_id INTEGER NOT NULL, blob_key TEXT NOT NULL, file TEXT, PRIMARY KEY (progress_id, blob_key));
CREATE TABLE place_marker (id INTEGER PRIMARY KEY, name TEXT, address TEXT, email TEXT, phone TEXT, web TEXT, lat REAL, lng REAL, is_premium INTEGER, certifications TEXT, services TEXT, photos TEXT);
CREATE TABLE news (id INTEGER PRIMARY KEY AUTOINCREMENT, serverId INTEGER UNIQUE, adId TEXT, thumbnail TEXT, picture TEXT, pictures TEXT, video TEXT, hyperlink TEXT, subject TEXT, message TEXT, publisher TEXT, publish_date TEXT, eventDateFrom TEXT DEFAULT '', eventDateTo TEXT DEFAULT '', release_as_events INTEGER, release_as_news INTEGER, release_as_tutorials INTEGER, release_as_showcase INTEGER DEFAULT 0, release_in_side_menu INTEGER, isReleaseInFullScreen INTEGER, releaseInSelectors TEXT);

-- The default selector (Consts.DEFAULT_SELECTORS, version Consts.DEFAULT_SELECTOR_DB_VERSION), free and downloaded
INSERT INTO selector (id, default_language, brand_name, selector_series, image_logo_blob_key, search, version, version_db, version_server, is_downloaded)
VALUES (5668254768955392, 'en', 'Car Wrapper', 'Starter Colours', 'logo-starter-colours.png', ',car wrapper,starter colours,', 90, 90, 90, 1);
INSERT INTO selector_localization VALUES
(5668254768955392, 'en', 'Five gloss and metallic colours to start wrapping with.', 'A small card of popular wrap colours, free for everyone.', 'Cast vinyl film, 1.52 m wide.', 'Clean the surface, lay the film on and squeegee from the centre out.', NULL),
(5668254768955392, 'de', 'Fünf Glanz- und Metallicfarben für den Anfang.', 'Eine kleine Karte beliebter Folienfarben, für alle frei.', 'Gegossene Vinylfolie, 1,52 m breit.', 'Fläche reinigen, Folie auflegen und von der Mitte aus rakeln.', NULL);

-- Its foils: id, code, RAL, material type (1-based MaterialType), order, Lab
INSERT INTO foil (id, selector_id, default_language, code, ral_code, pantone, material_type, sort_order, lab_l, lab_a, lab_b, search, search_magic_wheel, textures, checksums, metalized_strength, metalized_distortion, glitter_red, glitter_green, glitter_blue, calibratable) VALUES
(5668254768955401, 5668254768955392, 'en', 'CW-101', '9016', '', 1, 1, 95.0, -0.5, 2.0, ',cw-101,9016,gloss white,', ',white,', '{}', '{}', -1, 1, 1, 1, 1, 1),
(5668254768955402, 5668254768955392, 'en', 'CW-102', '9005', '', 1, 2, 12.0, 0.0, -0.5, ',cw-102,9005,gloss black,', ',black,', '{}', '{}', -1, 1, 1, 1, 1, 1),
(5668254768955403, 5668254768955392, 'en', 'CW-103', '3020', '', 1, 3, 45.0, 65.0, 45.0, ',cw-103,3020,racing red,', ',red,', '{}', '{}', -1, 1, 1, 1, 1, 1),
(5668254768955404, 5668254768955392, 'en', 'CW-104', '5017', '', 1, 4, 35.0, 5.0, -45.0, ',cw-104,5017,ocean blue,', ',blue,', '{}', '{}', -1, 1, 1, 1, 1, 1),
(5668254768955405, 5668254768955392, 'en', 'CW-105', '9006', '', 9, 5, 70.0, -0.5, -2.0, ',cw-105,9006,silver metallic,', ',grey,', '{}', '{}', 0.8, 0.2, 1, 1, 1, 0);
INSERT INTO foil_localization (foil_id, language, name, series_subcategory) VALUES
(5668254768955401, 'en', 'Gloss White', 'Gloss'), (5668254768955401, 'de', 'Glanz Weiß', 'Glanz'),
(5668254768955402, 'en', 'Gloss Black', 'Gloss'), (5668254768955402, 'de', 'Glanz Schwarz', 'Glanz'),
(5668254768955403, 'en', 'Racing Red', 'Gloss'), (5668254768955403, 'de', 'Rennrot', 'Glanz'),
(5668254768955404, 'en', 'Ocean Blue', 'Gloss'), (5668254768955404, 'de', 'Ozeanblau', 'Glanz'),
(5668254768955405, 'en', 'Silver Metallic', 'Metallic'), (5668254768955405, 'de', 'Silbermetallic', 'Metallic');
INSERT INTO light VALUES
(5668254768955401, 0, 1, 1, 1, 1, 1, 1, 20),
(5668254768955402, 0, 1, 1, 1, 1, 1, 1, 20),
(5668254768955403, 0, 1, 1, 1, 1, 1, 1, 20),
(5668254768955404, 0, 1, 1, 1, 1, 1, 1, 20),
(5668254768955405, 0, 1, 1, 1, 0.9, 0.9, 0.9, 60);

-- The default car (Consts.DEFAULT_CARS, version Consts.DEFAULT_CAR_DB_VERSION), free and downloaded
INSERT INTO car (id, default_language, brand_name, car_series, year, icon_blob_key, brand_logo_blob_key, model_blob_key, length, version, version_db, version_server, is_downloaded)
VALUES (5752959711313920, 'en', 'Sample Cars', 'Coupe', '2020', 'car-coupe-icon.png', 'brand-sample-cars.png', 'default-car-model', 4658, 11, 11, 11, 1);
INSERT INTO car_localization VALUES
(5752959711313920, 'en', 'A two-door coupe to try wraps on.', 'Drag a foil from the bar onto the car.'),
(5752959711313920, 'de', 'Ein zweitüriges Coupé zum Ausprobieren.', 'Ziehe eine Folie aus der Leiste auf das Auto.');
