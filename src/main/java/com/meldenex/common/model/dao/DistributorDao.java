/*
 * Keeps the distributor table in step with the account. saveDistributors clears the table and
 * writes the new list in one transaction, so readers never see a half-replaced list.
 */
package com.meldenex.common.model.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;

import com.meldenex.common.IAppSettings;
import com.meldenex.common.model.DistributorData;

import java.util.List;

/**
 * The distributors of the logged-in account.
 */
public class DistributorDao extends DaoBase {

    public DistributorDao(Context context, Dao dao, SQLiteOpenHelper dbh, IAppSettings settings) {
        super(context, dao, dbh, settings);
    }

    /**
     * Replaces the stored distributors with the account's; a logged-out account keeps none.
     */
    public void saveDistributors(List<DistributorData> distributors, boolean isLoggedIn) {
        inTransaction(() -> {
            // Cleared first in every case, so a logged-out call or a null list leaves the table
            // empty.
            removeDistributors();
            if (isLoggedIn && distributors != null) {
                for (DistributorData distributor : distributors) {
                    ContentValues values = new ContentValues();
                    values.put("id", distributor.id);
                    values.put("name", distributor.name);
                    // insertOrThrow: a failing row throws, and the transaction rolls back to the
                    // old list.
                    db().insertOrThrow("distributor", null, values);
                }
            }
        });
    }

    public void removeDistributors() {
        db().delete("distributor", null, null);
    }
}
