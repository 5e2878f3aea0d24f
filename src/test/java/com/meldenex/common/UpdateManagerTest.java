package com.meldenex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.meldenex.carwrapper.android.App;
import com.meldenex.carwrapper.android.Consts;
import com.meldenex.common.api.Api;
import com.meldenex.common.api.Response;
import com.meldenex.common.enums.FileDownloadType;
import com.meldenex.common.enums.NewsType;
import com.meldenex.common.model.NewsItem;
import com.meldenex.common.model.SelectorData;
import com.meldenex.common.model.dao.Dao;
import com.meldenex.server.TestApiServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {
    private static final long MATTE_AND_CARBON = 5668254768955500L;
    private static final long CARBON_BLACK = 5668254768955502L;
    private static final long SATIN_SERIES = 5668254768955600L;
    private static final long HATCHBACK = 5752959711314000L;

    @Rule
    public TestApiServer api = new TestApiServer();

    private final App app = (App) RuntimeEnvironment.getApplication();
    private final Dao dao = app.getDao();
    private final UpdateManager updateManager = app.getUpdateManager();

    @Test
    public void updatingSelectorsAddsTheServersSelectorsAndKeepsWhatIsDownloaded() throws Exception {
        updateManager.updateSwatchesWithSwatchId(null, false, null);

        assertEquals(UpdateManager.EXTRA_ERROR_CODE_OK, awaitBroadcast(UpdateManager.TYPE_SELECTOR_RESPONSE).getStringExtra(UpdateManager.EXTRA_ERROR_CODE));
        SelectorData satin = dao.getSelectorDao().getSwatchForSwatchId(SATIN_SERIES);
        assertEquals("Vinyl Works", satin.brandName);
        assertEquals("Three satin colours for pro wrappers.", satin.seriesDesc);
        assertEquals(5, satin.version_server);
        assertTrue(satin.isNew);
        assertFalse(satin.isDownloaded);
        SelectorData starter = dao.getSelectorDao().getSwatchForSwatchId(Consts.DEFAULT_SELECTORS[0]);
        assertTrue(starter.isDownloaded);
        assertFalse(starter.isNew);
        assertEquals(3, dao.getSelectorDao().getAllSwatches().size());
    }

    @Test
    public void downloadingASelectorStoresItsFoilsAndTexturesAndReportsProgress() throws Exception {
        List<Float> progress = new ArrayList<>();
        updateManager.registerSelectorListener(MATTE_AND_CARBON, progress::add, this);

        updateManager.updateSwatchesWithSwatchId(MATTE_AND_CARBON, true, null);

        awaitBroadcast(UpdateManager.TYPE_FOIL_START_DOWNLOADING);
        assertEquals(UpdateManager.EXTRA_ERROR_CODE_OK, awaitBroadcast(UpdateManager.TYPE_FOIL_RESPONSE).getStringExtra(UpdateManager.EXTRA_ERROR_CODE));
        assertEquals(3, dao.getFoilDao().getFoilForSelectorId(MATTE_AND_CARBON).size());
        assertTrue(app.getFileManager().getFoilFile(MATTE_AND_CARBON, CARBON_BLACK, "weave").exists());
        SelectorData selector = dao.getSelectorDao().getSwatchForSwatchId(MATTE_AND_CARBON);
        assertTrue(selector.isDownloaded);
        assertEquals(selector.version_server, selector.version_db);
        assertTrue(dao.getDownloadDao().getFilesDownloadProgress(MATTE_AND_CARBON, FileDownloadType.Selector).isEmpty());
        assertFalse(progress.isEmpty());
        assertEquals(1f, progress.get(progress.size() - 1), 0);
    }

    @Test
    public void downloadingACarWritesItsModelFile() throws Exception {
        updateManager.updateCarsMetadata(null);
        awaitBroadcast(UpdateManager.TYPE_CARS_RESPONSE);

        updateManager.downloadCar(HATCHBACK, null);

        assertEquals(UpdateManager.EXTRA_ERROR_CODE_OK, awaitBroadcast(UpdateManager.TYPE_CAR_RESPONSE).getStringExtra(UpdateManager.EXTRA_ERROR_CODE));
        File model = app.getFileManager().getCarModel(HATCHBACK);
        assertEquals(new File("stubs/server-data/blobs/default-car-model").length(), model.length());
        assertTrue(dao.getCarDao().getCar(HATCHBACK, false).isDownloaded);
        assertEquals(2, dao.getCarDao().getCar(HATCHBACK, true).blobData.size());
    }

    @Test
    public void aServerErrorIsBroadcastWithItsCodeAndEndsTheDownload() throws Exception {
        updateManager.updateSwatchesWithSwatchId(42L, true, null);

        Intent intent = awaitBroadcast(UpdateManager.TYPE_FOIL_RESPONSE);
        assertEquals("-1", intent.getStringExtra(UpdateManager.EXTRA_ERROR_CODE));
        assertEquals("No selector 42", intent.getStringExtra(UpdateManager.EXTRA_ERROR_MESSAGE));
        assertTrue(dao.getDownloadDao().getFilesDownloadProgress(42, FileDownloadType.Selector).isEmpty());
    }

    @Test
    public void deletingASelectorsDataRemovesItsFoilsAndFiles() throws Exception {
        long selectorId = Consts.DEFAULT_SELECTORS[0];
        long foilId = dao.getFoilDao().getFoilForSelectorId(selectorId).get(0).id;
        File texture = app.getFileManager().getFoilFile(selectorId, foilId, "color_fan_thumbnail");
        assertTrue(texture.createNewFile());

        assertTrue(updateManager.deleteSelectorData(selectorId));

        assertTrue(dao.getFoilDao().getFoilForSelectorId(selectorId).isEmpty());
        assertFalse(texture.exists());
        assertFalse(dao.getSelectorDao().getSwatchForSwatchId(selectorId).isDownloaded);
        assertFalse(updateManager.deleteSelectorData(selectorId));
    }

    @Test
    public void downloadingNewsFillsTheNewsTable() throws Exception {
        updateManager.downloadNews();

        awaitBroadcast(UpdateManager.TYPE_BADGE_CHANGED);
        assertEquals(8, dao.getNewsDao().getAllNews().size());
        assertEquals(2, dao.getNewsDao().getAllNews(NewsType.EVENTS.getCode()).size());
        NewsItem showcase = dao.getNewsDao().getNewsItem(1007);
        assertEquals(2, showcase.pictureBlobKeys.length);
        assertEquals(2, dao.getNewsDao().getAllNewsForSelector(MATTE_AND_CARBON).size());
    }

    @Test
    public void downloadingMarkersStoresTheListedCompanies() throws Exception {
        List<Integer> errorCodes = new ArrayList<>();
        updateManager.downloadMarkers(new Api.ListenerAdapter() {
            @Override
            public void onApiResponse(Response response) {
                errorCodes.add(response.errorCode);
            }
        });

        for (int i = 0; i < 500 && errorCodes.isEmpty(); i++) {
            idle();
        }
        assertEquals(List.of(0), errorCodes);
        assertEquals(3, dao.getMarkerPlaceDao().getAllMarkers().size());
    }

    /**
     * Runs the main looper, where AsyncTask results land, until the update manager has broadcast
     * this type.
     */
    private Intent awaitBroadcast(String type) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            for (Intent intent : shadowOf(app).getBroadcastIntents()) {
                if (UpdateManager.ACTION_INFO.equals(intent.getAction()) && type.equals(intent.getStringExtra(UpdateManager.EXTRA_TYPE))) {
                    return intent;
                }
            }
            idle();
        }
        throw new AssertionError("No broadcast of " + type);
    }

    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(20);
    }
}
