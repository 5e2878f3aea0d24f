/*
 * Stores one favourite status per selector and reads back the selectors holding a given status,
 * built and sorted like every other selector list.
 */
package com.meldenex.common.model.dao;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;

import com.meldenex.common.IAppSettings;
import com.meldenex.common.model.FavouriteStatus;
import com.meldenex.common.model.SelectorData;

import java.util.List;

/**
 * Which selectors the user marked as favourites.
 */
public class FavouriteSelectorDao extends DaoBase {

    public FavouriteSelectorDao(Context context, Dao dao, SQLiteOpenHelper dbh, IAppSettings settings) {
        super(context, dao, dbh, settings);
    }

    /**
     * The stored selectors whose mark is status.
     */
    public List<SelectorData> getFavoriteSelectors(FavouriteStatus status) {
        // The clause fills the WHERE slot of SelectorDao's query, so results are sorted by brand,
        // then series. Status is matched by enum name, so renaming a FavouriteStatus constant
        // strands rows stored under the old name.
        return dao.getSelectorDao().getSelectors(
                "WHERE id IN (SELECT selector_id FROM favourite_selector WHERE status = ?)", status.name());
    }

    /**
     * selector_id is the table's primary key, so a new status replaces the old one.
     */
    public void setFavoriteSelector(long selectorId, FavouriteStatus status) {
        db().execSQL("INSERT OR REPLACE INTO favourite_selector (selector_id, status) VALUES (?, ?)",
                new Object[]{selectorId, status.name()});
    }
}
