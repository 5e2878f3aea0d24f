/*
 * Builds one database helper and the eight DAOs when constructed. Each DAO shares that helper and
 * holds a back-reference to this Dao, so one DAO can reach another. The getters only return those
 * instances.
 */
package com.meldenex.common.model.dao;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;

import com.meldenex.common.IAppSettings;
import com.meldenex.common.model.db.DbHelper;

/**
 * The app's database: opens it through DbHelper (copying the bundled one on a first start) and
 * hands out one DAO of each kind.
 */
public class Dao {
    private final CarDao carDao;
    private final SelectorDao selectorDao;
    private final FoilDao foilDao;
    private final FavouriteSelectorDao favouriteSelectorDao;
    private final DownloadDao downloadDao;
    private final DistributorDao distributorDao;
    private final MarkerPlaceDao markerPlaceDao;
    private final NewsDao newsDao;

    @SuppressWarnings("deprecation")
    public Dao(Context context, IAppSettings appSettings) {
        // One helper serves every DAO, so they share one database connection and its transactions.
        SQLiteOpenHelper dbh = DbHelper.create(context, appSettings);
        // this is handed out before the constructor ends. A DAO must not call a getter here during
        // its own construction, because the later fields are still null.
        carDao = new CarDao(context, this, dbh, appSettings);
        selectorDao = new SelectorDao(context, this, dbh, appSettings);
        foilDao = new FoilDao(context, this, dbh, appSettings);
        favouriteSelectorDao = new FavouriteSelectorDao(context, this, dbh, appSettings);
        downloadDao = new DownloadDao(context, this, dbh, appSettings);
        distributorDao = new DistributorDao(context, this, dbh, appSettings);
        markerPlaceDao = new MarkerPlaceDao(context, this, dbh, appSettings);
        newsDao = new NewsDao(context, this, dbh, appSettings);
    }

    public CarDao getCarDao() {
        return carDao;
    }

    public SelectorDao getSelectorDao() {
        return selectorDao;
    }

    public FoilDao getFoilDao() {
        return foilDao;
    }

    public FavouriteSelectorDao getFavouriteSelectorDao() {
        return favouriteSelectorDao;
    }

    public DownloadDao getDownloadDao() {
        return downloadDao;
    }

    public DistributorDao getDistributorDao() {
        return distributorDao;
    }

    public MarkerPlaceDao getMarkerPlaceDao() {
        return markerPlaceDao;
    }

    public NewsDao getNewsDao() {
        return newsDao;
    }
}
