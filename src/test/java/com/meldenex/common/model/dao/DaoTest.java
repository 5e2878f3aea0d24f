/*
 * Checks the DAO layer against the database the app copies on first start. It covers the default
 * selector's foils and car, localized texts, the car and selector tables across a logout,
 * thumbnail images, and news by type. The counts of one selector, five foils and one car rely on
 * each test starting from that bundled copy.
 */
package com.meldenex.common.model.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.meldenex.carwrapper.android.App;
import com.meldenex.carwrapper.android.Consts;
import com.meldenex.carwrapper.android.utils.SessionManager;
import com.meldenex.common.enums.FileDownloadType;
import com.meldenex.common.enums.MaterialType;
import com.meldenex.common.enums.NewsType;
import com.meldenex.common.model.Car;
import com.meldenex.common.model.ColourCard;
import com.meldenex.common.model.MarkerItem;
import com.meldenex.common.model.NewsItem;
import com.meldenex.common.model.SelectorData;
import com.meldenex.common.model.parsers.PlacesParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DaoTest {
    private final App app = (App) RuntimeEnvironment.getApplication();
    private final Dao dao = app.getDao();

    @Test
    public void firstStartCopiesTheBundledDatabaseWithTheDefaultSelectorsFoils() {
        // The database file is already present once the DAO has been obtained, before any query.
        assertTrue(app.getFileManager().getDatabase().exists());
        List<SelectorData> selectors = dao.getSelectorDao().getAllSwatches();
        assertEquals(1, selectors.size());
        assertEquals(Consts.DEFAULT_SELECTORS[0], selectors.get(0).id);

        List<ColourCard> foils = dao.getFoilDao().getFoilForSelectorId(selectors.get(0).id);
        // Foils come back in this fixed order. Indexes 2, 3 and 4 here and in later tests
        // therefore mean Racing Red, Ocean Blue and Silver Metallic.
        assertEquals(Arrays.asList("Gloss White", "Gloss Black", "Racing Red", "Ocean Blue", "Silver Metallic"),
                Arrays.asList(foils.get(0).title, foils.get(1).title, foils.get(2).title, foils.get(3).title, foils.get(4).title));
        ColourCard red = foils.get(2);
        assertEquals("Car Wrapper", red.brandName);
        // The colour is checked as a range rather than an exact value: a strong red channel and a
        // weak green one.
        assertTrue(Color.red(red.getColor()) > 150 && Color.green(red.getColor()) < 80);
        assertNotNull(red.image);
        assertEquals(MaterialType.Metalized, foils.get(4).materialType);
        assertEquals(60f, foils.get(4).lights.get(0).specularExponent, 0);
        // The current car id from fresh prefs resolves to the first default car.
        assertEquals(Consts.DEFAULT_CARS[0], dao.getCarDao().getCar(app.getPrefs().getCurrentCarId(), true).id);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aDownloadedFanThumbnailIsTheFoilsImage() throws Exception {
        long selectorId = Consts.DEFAULT_SELECTORS[0];
        // Native graphics mode makes the bitmap real, so it can be encoded as PNG and decoded
        // again with actual pixels.
        Bitmap green = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        green.eraseColor(Color.GREEN);
        // This id is Racing Red's, as the language test shows, so it is foil index 2 below.
        try (FileOutputStream out = new FileOutputStream(app.getFileManager().getFoilFile(selectorId, 5668254768955403L, Consts.COLOR_FAN_THUMBNAIL))) {
            green.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        List<ColourCard> foils = dao.getFoilDao().getFoilForSelectorId(selectorId);
        // The written thumbnail becomes Racing Red's image. Ocean Blue, which has no file, gets an
        // image whose inner pixel (20, 20) is its own colour.
        assertEquals(Color.GREEN, foils.get(2).image.getPixel(20, 20));
        assertEquals(foils.get(3).getColor(), foils.get(3).image.getPixel(20, 20));
    }

    @Test
    public void textsComeInTheContentLanguageElseTheDefaultOne() {
        // The content language is applied per query, so switching it between queries changes the
        // texts returned.
        app.getPrefs().setContentLanguage("de");
        assertEquals("Rennrot", dao.getFoilDao().getFoilForSelectorId(Consts.DEFAULT_SELECTORS[0]).get(2).name);
        assertEquals("Ein zweitüriges Coupé zum Ausprobieren.", dao.getCarDao().getAllCars(true).get(0).aboutLocalized);
        app.getPrefs().setContentLanguage("fr");
        // With French, the same foil's name falls back to the default English one.
        assertEquals("Racing Red", dao.getFoilDao().getFoil(5668254768955403L, false).name);
    }

    @Test
    public void carsSortByBrandAndLogoutKeepsOnlyTheDefaults() {
        Car car = new Car();
        car.id = 7;
        car.brandName = "Alpha";
        car.carSeries = "Roadster";
        dao.getCarDao().saveCar(car);
        SelectorData selector = new SelectorData();
        selector.id = 8;
        dao.getSelectorDao().saveSelector(selector);
        dao.getCarDao().setFavorite(7, true);
        // The brand starting with A sorts ahead of the default car, so the saved car comes first.
        assertEquals(7, dao.getCarDao().getAllCars(false).get(0).id);
        assertEquals(7, dao.getCarDao().getFavouriteCars().get(0).id);

        // Logout deletes the saved car and selector but keeps the bundled defaults, leaving one of
        // each.
        new SessionManager(app).logout();

        assertNull(dao.getCarDao().getCar(7, false));
        assertNull(dao.getSelectorDao().getSwatchForSwatchId(8));
        assertEquals(1, dao.getCarDao().getAllCars(false).size());
        assertEquals(1, dao.getSelectorDao().getAllSwatches().size());
    }

    @Test
    public void newsAreSavedAndReadByTypeOncePublished() {
        NewsItem event = news(1, "2020-01-02T10:00:00.000");
        // The release flags decide which type's list an item appears in.
        event.isReleaseAsEvents = true;
        NewsItem tutorial = news(2, "2020-01-03T10:00:00.000");
        tutorial.isReleaseAsTutorials = true;
        // Dated far in the future, so it is saved but not yet published, and it is left out of the
        // events list.
        NewsItem later = news(3, "2999-01-01T10:00:00.000");
        later.isReleaseAsEvents = true;
        dao.getNewsDao().saveNews(Arrays.asList(event, tutorial, later));

        List<NewsItem> events = dao.getNewsDao().getAllNews(NewsType.EVENTS.getCode());
        assertEquals(1, events.size());
        assertEquals("News 1", events.get(0).subject);
        assertEquals(2, dao.getNewsDao().getAllNews(NewsType.TUTORIALS.getCode()).get(0).serverId);
        // No item is flagged for showcase, so that list is empty.
        assertTrue(dao.getNewsDao().getAllNews(NewsType.SHOWCASE.getCode()).isEmpty());
    }

    private static NewsItem news(long serverId, String publishDate) {
        NewsItem item = new NewsItem();
        item.serverId = serverId;
        item.subject = "News " + serverId;
        item.publishDate = publishDate;
        return item;
    }

}
