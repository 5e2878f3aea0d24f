/*
 * Reads and writes cars in the car table, with their texts in car_localization and their gallery
 * images in car_blob, all keyed by car id. Every read goes through getCars, which fills the WHERE
 * part of one SQL template and turns each row into a Car via readCar. With withDetails, readCar
 * runs two more queries for each car. saveCar and removeAllCars change all three tables inside one
 * transaction, so a car never keeps texts or images from an older save.
 */
package com.meldenex.common.model.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.meldenex.common.IAppSettings;
import com.meldenex.common.enums.CarBlobType;
import com.meldenex.common.model.Car;
import com.meldenex.common.model.CarBlobData;
import com.meldenex.common.utils.FileManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The cars of the store. withDetails also reads a car's texts (about, how-to) and gallery images.
 */
public class CarDao extends DaoBase {
    /**
     * %s takes a WHERE clause or nothing. Values go in as ? parameters, never into the format
     * string.
     */
    private static final String SQL_CARS = "SELECT * FROM car %s ORDER BY brand_name, car_series";

    public CarDao(Context context, Dao dao, SQLiteOpenHelper dbh, IAppSettings settings) {
        super(context, dao, dbh, settings);
    }

    /**
     * Every car, sorted by brand and then series, so one brand's cars stand together.
     */
    public List<Car> getAllCars(boolean withDetails) {
        return getCars("", withDetails);
    }

    public List<Car> getFavouriteCars() {
        // Favourites are read without their texts or gallery images.
        return getCars("WHERE is_favourite = 1", false);
    }

    /**
     * The car with this id, or null when there is none.
     */
    public Car getCar(long id, boolean withDetails) {
        List<Car> cars = getCars("WHERE id = ?", withDetails, id);
        return cars.isEmpty() ? null : cars.get(0);
    }

    private List<Car> getCars(String where, boolean withDetails, Object... args) {
        List<Car> cars = new ArrayList<>();
        // The cursor closes when the loop ends or throws. The args are turned into strings by
        // query.
        try (Cursor cursor = query(String.format(SQL_CARS, where), args)) {
            while (cursor.moveToNext()) {
                cars.add(readCar(cursor, withDetails));
            }
        }
        return cars;
    }

    private Car readCar(Cursor cursor, boolean withDetails) {
        Car car = new Car();
        car.id = getLong(cursor, "id");
        car.defaultLanguage = getString(cursor, "default_language");
        car.brandName = getString(cursor, "brand_name");
        car.carSeries = getString(cursor, "car_series");
        car.year = getString(cursor, "year");
        car.flags = getString(cursor, "flags");
        car.iconBlobKey = getString(cursor, "icon_blob_key");
        car.brandLogoBlobKey = getString(cursor, "brand_logo_blob_key");
        car.modelBlobKey = getString(cursor, "model_blob_key");
        car.downloadServerId = getString(cursor, "download_server_id");
        car.length = (int) getLong(cursor, "length");
        car.isFavourite = getBoolean(cursor, "is_favourite");
        // Fills the store fields shared with selectors from the same row.
        readPurchasable(cursor, car);
        if (withDetails) {
            // One query for each car, so reading all cars with details costs two extra queries per
            // car.
            try (Cursor texts = query("SELECT * FROM car_localization WHERE car_id = ?", car.id)) {
                while (texts.moveToNext()) {
                    String language = getString(texts, "language");
                    // Each row holds one language for both texts. A language that lacks one of
                    // them maps that text to null.
                    car.about.put(language, getString(texts, "about"));
                    car.howTo.put(language, getString(texts, "how_to"));
                }
            }
            // Set only on the withDetails path, after all languages are read.
            car.aboutLocalized = localized(car.about, car.defaultLanguage);
            car.howToLocalized = localized(car.howTo, car.defaultLanguage);
            try (Cursor blobs = query("SELECT * FROM car_blob WHERE car_id = ? ORDER BY sort", car.id)) {
                while (blobs.moveToNext()) {
                    // valueOf throws on a type text that names no CarBlobType, which aborts the
                    // whole read.
                    car.blobData.add(new CarBlobData(CarBlobType.valueOf(getString(blobs, "type")),
                            getString(blobs, "blob_key"), (int) getLong(blobs, "sort")));
                }
            }
        }
        return car;
    }

    /**
     * Writes the car with its texts and gallery images, replacing what was stored for its id.
     */
    public void saveCar(Car car) {
        ContentValues values = new ContentValues();
        values.put("id", car.id);
        values.put("default_language", car.defaultLanguage);
        values.put("brand_name", car.brandName);
        values.put("car_series", car.carSeries);
        values.put("year", car.year);
        values.put("flags", car.flags);
        values.put("icon_blob_key", car.iconBlobKey);
        values.put("brand_logo_blob_key", car.brandLogoBlobKey);
        values.put("model_blob_key", car.modelBlobKey);
        values.put("download_server_id", car.downloadServerId);
        values.put("length", car.length);
        values.put("is_favourite", car.isFavourite);
        putPurchasable(values, car);
        // Replacing the row and the delete-then-insert of its texts and images land together, or
        // none of it does if an insert throws.
        inTransaction(() -> {
            // CONFLICT_REPLACE removes the conflicting row and inserts this one, so saving an
            // existing id overwrites all its columns, is_favourite and the store state included.
            db().insertWithOnConflict("car", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            // Old texts and images are cleared first. Without this, a language or image no longer
            // in the car would linger.
            db().delete("car_localization", "car_id = ?", new String[]{Long.toString(car.id)});
            db().delete("car_blob", "car_id = ?", new String[]{Long.toString(car.id)});
            // The two maps become one row per language, filled in the same order as the column
            // names.
            saveLocalization("car_localization", "car_id", car.id, new String[]{"about", "how_to"}, car.about, car.howTo);
            for (CarBlobData blob : car.blobData) {
                ContentValues row = new ContentValues();
                row.put("car_id", car.id);
                row.put("type", blob.getType().name());
                row.put("blob_key", blob.getBlobKey());
                row.put("sort", blob.getSort());
                db().insertOrThrow("car_blob", null, row);
            }
        });
    }

    public void setFavorite(long id, boolean favourite) {
        // The boolean goes in as 1 or 0, which matches what getBoolean reads back.
        db().execSQL("UPDATE car SET is_favourite = ? WHERE id = ?", new Object[]{favourite ? 1 : 0, id});
    }

    /**
     * Deletes the car's model and marks it as not downloaded, as it was before its download.
     */
    public void setToInitialState(long id) {
        // The file is deleted first. The result of delete is not checked, so a missing model file
        // still resets the row.
        new FileManager(context).getCarModel(id).delete();
        // Price, purchase and favourite columns are left as they are.
        db().execSQL("UPDATE car SET is_downloaded = 0, is_deleting = 0, version_db = 0 WHERE id = ?", new Object[]{id});
    }

    /**
     * Removes every car but the one with keptCarId, with their texts and images.
     */
    public void removeAllCars(String keptCarId) {
        inTransaction(() -> {
            // The three deletes commit together, so no texts or images are left behind for a
            // removed car.
            db().execSQL("DELETE FROM car WHERE id <> ?", new Object[]{keptCarId});
            db().execSQL("DELETE FROM car_localization WHERE car_id <> ?", new Object[]{keptCarId});
            db().execSQL("DELETE FROM car_blob WHERE car_id <> ?", new Object[]{keptCarId});
        });
    }
}
