/*
 * Keeps the map's wrap-shop markers in a single table that is replaced wholesale on each save and
 * read back in full. List-valued fields pass through MarkerItem's string setters and getters on
 * the way in and out.
 */
package com.meldenex.common.model.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import com.meldenex.common.IAppSettings;
import com.meldenex.common.model.MarkerItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The wrap shops shown on the map. Their lists are stored as MarkerItem's comma-joined strings.
 */
public class MarkerPlaceDao extends DaoBase {

    public MarkerPlaceDao(Context context, Dao dao, SQLiteOpenHelper dbh, IAppSettings settings) {
        super(context, dao, dbh, settings);
    }

    /**
     * Returns every stored marker in no set order, since the query has no ORDER BY; an empty table
     * gives an empty list.
     */
    public List<MarkerItem> getAllMarkers() {
        List<MarkerItem> markers = new ArrayList<>();
        try (Cursor cursor = query("SELECT * FROM place_marker")) {
            while (cursor.moveToNext()) {
                MarkerItem marker = new MarkerItem();
                marker.id = getLong(cursor, "id");
                marker.name = getString(cursor, "name");
                marker.address = getString(cursor, "address");
                marker.email = getString(cursor, "email");
                marker.phone = getString(cursor, "phone");
                marker.web = getString(cursor, "web");
                marker.lat = cursor.getDouble(cursor.getColumnIndexOrThrow("lat"));
                marker.lng = cursor.getDouble(cursor.getColumnIndexOrThrow("lng"));
                marker.isPremium = getBoolean(cursor, "is_premium");
                // Each setter takes the stored joined text back into MarkerItem's form;
                // saveMarkers writes it with the matching get…String method.
                marker.setCertifications(getString(cursor, "certifications"));
                marker.setServices(getString(cursor, "services"));
                marker.setPhotos(getString(cursor, "photos"));
                markers.add(marker);
            }
        }
        return markers;
    }

    /**
     * Replaces all stored markers with these.
     */
    public void saveMarkers(List<MarkerItem> markers) {
        // Every row is deleted before the inserts, so an empty list clears the map and markers
        // missing from the new list disappear.
        inTransaction(() -> {
            db().delete("place_marker", null, null);
            for (MarkerItem marker : markers) {
                ContentValues values = new ContentValues();
                values.put("id", marker.id);
                values.put("name", marker.name);
                values.put("address", marker.address);
                values.put("email", marker.email);
                values.put("phone", marker.phone);
                values.put("web", marker.web);
                values.put("lat", marker.lat);
                values.put("lng", marker.lng);
                values.put("is_premium", marker.isPremium);
                values.put("certifications", marker.getCertificationsString());
                values.put("services", marker.getServicesString());
                values.put("photos", marker.getPhotoString());
                // id is the primary key, so two markers with the same id in one list make
                // insertOrThrow throw.
                db().insertOrThrow("place_marker", null, values);
            }
        });
    }
}
