/*
 * Exercises the car store end to end under Robolectric with native graphics, so images are real
 * bitmaps whose pixel colours can be compared. Each test starts from the app's bundled database
 * and the seeded server lists, and may edit those lists before opening the store. openStore waits
 * for the database rows, refresh calls the menu fragment's onRefresh and waits for more rows, and
 * row and priceText find rows by their visible name. A connected Wi-Fi network is reported before
 * every test, and MainThread.runUntil is the only wait.
 */
package com.meldenex.carwrapper.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.meldenex.carwrapper.R;
import com.meldenex.carwrapper.android.fragments.CarDetailFragment;
import com.meldenex.carwrapper.android.fragments.CarsMenuFragment;
import com.meldenex.common.enums.FileDownloadType;
import com.meldenex.common.model.AccountData;
import com.meldenex.common.model.dao.CarDao;
import com.meldenex.server.TestApiServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * The car store, its car detail and pull to refresh against the server stand-in's cars: the
 * bundled database holds the Coupe, the server adds the Hatchback (also a sample car) and the
 * Roadster of another brand.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CarsActivityTest {
    /**
     * COUPE is whatever Consts.DEFAULT_CARS puts first, so the tests follow that array.
     */
    private static final long COUPE = Consts.DEFAULT_CARS[0];
    /**
     * Car ids as the seeded server data gives them; carDao lookups use them.
     */
    private static final long HATCHBACK = 5752959711314000L;
    private static final long ROADSTER = 5752959711314100L;
    /**
     * Opaque ARGB values compared with what Ui.colour or getPixel(0, 0) returns for the shown
     * images.
     */
    private static final int YELLOW = 0xFFF0D228, RED = 0xFFD23C3C, COUPE_RED = 0xFFC82828, ROADSTER_ICON = 0xFFE6C81E;

    @Rule
    public TestApiServer api = new TestApiServer();

    private final App app = (App) RuntimeEnvironment.getApplication();
    private final CarDao carDao = app.getDao().getCarDao();
    /**
     * openStore sets these and every helper reads them, so each test must open the store before it
     * uses row, rows or priceText.
     */
    private CarsActivity store;
    private RecyclerView list;

    @Before
    public void onWifi() {
        // Runs before each test, so the app sees a connected Wi-Fi network through the shadow
        // ConnectivityManager.
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void theListShowsTheDatabasesCarsAndPullToRefreshAddsTheServersOnesWithTheirIcons() throws Exception {
        // Version 12 on the first server car, the Coupe, makes it show Updated after the pull. The
        // second car, the Hatchback, gets the Coupe's icon key, so both rows should end up with
        // the same icon.
        api.server.list("cars").get(0).getAsJsonObject().addProperty("version", 12);
        api.server.list("cars").get(1).getAsJsonObject().addProperty("iconBlobKey", "car-coupe-icon.png");
        openStore();
        // Before the pull, only the bundled car is listed, and it has no label.
        assertEquals(Arrays.asList("Coupe 2020 -"), rows());
        MainThread.runUntil("the bundled car's icon", () -> Ui.colour(row("Coupe").findViewById(R.id.image_view)) == COUPE_RED);

        refresh();

        // After the pull, the other brand's Roadster comes first, then the sample cars; cars the
        // database did not hold are labelled New.
        assertEquals(Arrays.asList("Roadster Co Roadster 2022 New", "Coupe 2020 Updated", "Hatchback 2021 New"), rows());
        MainThread.runUntil("the icon the two cars share", () -> Ui.colour(row("Coupe").findViewById(R.id.image_view)) == COUPE_RED
                && Ui.colour(row("Hatchback").findViewById(R.id.image_view)) == COUPE_RED);
    }

    @Test
    public void aReusedRowKeepsItsOwnIconWhenTheIconOfItsFormerCarComesLate() throws Exception {
        // SlowBlobs holds back blobs matching car-coupe-icon until it is closed, and the later
        // wait for the held icon depends on that.
        try (MaterialsActivityTest.SlowBlobs network = new MaterialsActivityTest.SlowBlobs("car-coupe-icon")) {
            // The first row showed the Coupe, the database's one car; after the pull it shows the
            // Roadster
            openAndRefreshStore();
            // The Roadster's icon has arrived while the Coupe's is still held back.
            MainThread.runUntil("the first row's icon", () -> Ui.colour(row("Roadster Co Roadster").findViewById(R.id.image_view)) == ROADSTER_ICON);
        }
        MainThread.runUntil("the held icon in its row", () -> Ui.colour(row("Coupe").findViewById(R.id.image_view)) == COUPE_RED);

        // Once the late Coupe icon lands in the Coupe's row, the reused first row must still show
        // the Roadster's icon.
        assertEquals(ROADSTER_ICON, Ui.colour(row("Roadster Co Roadster").findViewById(R.id.image_view)));
    }

    @Test
    public void aNonProUserIsSentToBecomeProForACarThatIsNoSample() throws Exception {
        openAndRefreshStore();
        // A user who is not pro sees Go Pro on a car outside the sample brand.
        assertEquals("Go Pro", priceText("Roadster Co Roadster"));

        row("Roadster Co Roadster").findViewById(R.id.button_price).performClick();

        assertEquals(BecomeProActivity.class.getName(), shadowOf(store).getNextStartedActivity().getComponent().getClassName());
        // The tap opens BecomeProActivity and downloads nothing.
        assertFalse(carDao.getCar(ROADSTER, false).isDownloaded);
    }

    @Test
    public void theBundledCarDeletedBeforeAnyPullDownloadsAgainWithItsProgressShown() throws Exception {
        // Puts the bundled Coupe back in its initial, not-downloaded state, so it lists as Free
        // without any server pull.
        carDao.setToInitialState(COUPE);
        openStore();
        assertEquals("Free", priceText("Coupe"));

        row("Coupe").findViewById(R.id.button_price).performClick();

        // The button turns to Stop and the progress bar shows at once, before the download
        // finishes in the background.
        assertEquals("Stop", priceText("Coupe"));
        assertEquals(View.VISIBLE, row("Coupe").findViewById(R.id.progress_bar_horizontal).getVisibility());
        MainThread.runUntil("downloaded", () -> "Open".equals(priceText("Coupe")));
        assertTrue(carDao.getCar(COUPE, false).isDownloaded);
        assertTrue(app.getFileManager().getCarModel(COUPE).exists());
        assertEquals(View.INVISIBLE, row("Coupe").findViewById(R.id.progress_bar_horizontal).getVisibility());
    }

    @Test
    public void aStartedDownloadCanBeStopped() throws Exception {
        openAndRefreshStore();
        List<Runnable> notYetRun = new ArrayList<>();
        // Every AsyncTask started after this is queued in notYetRun instead of running, so the
        // second click lands before the download has begun. Running the queue afterwards lets that
        // work run only after the stop.
        ShadowPausedAsyncTask.overrideExecutor(notYetRun::add);

        row("Hatchback").findViewById(R.id.button_price).performClick();
        assertEquals("Stop", priceText("Hatchback"));
        row("Hatchback").findViewById(R.id.button_price).performClick();
        notYetRun.forEach(Runnable::run);
        MainThread.runUntil("stopped", () -> "Free".equals(priceText("Hatchback")));

        assertFalse(carDao.getCar(HATCHBACK, false).isDownloaded);
        // Stopping also leaves no download progress rows for the Hatchback.
        assertTrue(app.getDao().getDownloadDao().getFilesDownloadProgress(HATCHBACK, FileDownloadType.Car).isEmpty());
    }

    @Test
    public void aDownloadedCarBecomesTheCurrentCarAndTheStoreCloses() throws Exception {
        // The Hatchback is made current first, so choosing the Coupe visibly changes the
        // preference.
        app.getPrefs().setCurrentCarId(HATCHBACK);
        openStore();

        // The bundled Coupe is already downloaded, so its button opens it instead of downloading
        // it.
        row("Coupe").findViewById(R.id.button_price).performClick();

        assertEquals(COUPE, app.getPrefs().getCurrentCarId());
        assertTrue(store.isFinishing());
        // The store finishes with RESULT_OK once the current car is set.
        assertEquals(Activity.RESULT_OK, shadowOf(store).getResultCode());
    }

    @Test
    public void theCarDetailShowsTheServersTextsAndPicturesAndATappedThumbnailBig() throws Exception {
        openAndRefreshStore();
        row("Roadster Co Roadster").performClick();
        // On a phone-sized screen, tapping the row starts CarDetailActivity for a result; the
        // intent is taken from the shadow and the activity is built here.
        Intent intent = shadowOf(store).getNextStartedActivityForResult().intent;
        assertEquals(CarDetailActivity.class.getName(), intent.getComponent().getClassName());

        View detail = Robolectric.buildActivity(CarDetailActivity.class, intent).setup().get().getWindow().getDecorView();
        // The car type text filling in is the sign that the server's car data reached the screen.
        MainThread.runUntil("detail filled", () -> "Roadster".equals(Ui.text(detail, R.id.text_view_car_type)));
        assertEquals("Roadster Co", Ui.text(detail, R.id.text_view_company));
        assertEquals("2022", Ui.text(detail, R.id.text_view_year));
        assertEquals("An open two-seater for pro members.", Ui.text(detail, R.id.text_view_detail_text));
        ImageView main = detail.findViewById(R.id.image_view_main);
        MainThread.runUntil("main image", () -> detail.findViewById(R.id.main_image_loader).getVisibility() == View.GONE);
        // Pixel (0, 0) of the main image has the first server picture's colour.
        assertEquals(YELLOW, ((BitmapDrawable) main.getDrawable()).getBitmap().getPixel(0, 0));
        LinearLayout gallery = detail.findViewById(R.id.linear_layout_galery_container);
        assertEquals(2, gallery.getChildCount());
        ImageView second = gallery.getChildAt(1).findViewById(R.id.galery_image);
        MainThread.runUntil("thumbnails", () -> second.getDrawable() != null
                && ((ImageView) gallery.getChildAt(0).findViewById(R.id.galery_image)).getDrawable() != null);
        // The thumbnail is 48 pixels wide, while the main image after the tap is 192 wide, so the
        // tap loads a bigger picture rather than reusing the thumbnail.
        assertEquals(48, ((BitmapDrawable) second.getDrawable()).getBitmap().getWidth());

        second.performClick();

        MainThread.runUntil("big picture", () -> ((BitmapDrawable) main.getDrawable()).getBitmap().getPixel(0, 0) == RED);
        assertEquals(192, ((BitmapDrawable) main.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void aCarChosenInItsDetailClosesTheStoreToo() throws Exception {
        openStore();
        row("Coupe").performClick();
        Intent intent = shadowOf(store).getNextStartedActivityForResult().intent;
        CarDetailActivity detail = Robolectric.buildActivity(CarDetailActivity.class, intent).setup().get();
        MainThread.runUntil("detail filled", () -> "Open".equals(Ui.text(detail.getWindow().getDecorView(), R.id.text_view_button_price)));

        detail.findViewById(R.id.button_price).performClick();

        assertTrue(detail.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        // Hands the detail screen's result to the store by hand, as the system would, and the
        // store closes on it.
        shadowOf(store).receiveResult(intent, Activity.RESULT_OK, null);
        assertTrue(store.isFinishing());
    }

    @Test
    public void aLongPressSelectsCarsToFavouriteOrDelete() throws Exception {
        app.getPrefs().setAccountData(AccountData.fromJson("{\"login\":\"jane@example.com\"}"));
        openAndRefreshStore();

        // A long press starts selection mode. Later plain taps add rows to the selection, and the
        // favourite action then applies to every selected car.
        row("Hatchback").performLongClick();
        row("Roadster Co Roadster").performClick();
        store.findViewById(R.id.action_favourite).performClick();

        MainThread.runUntil("stars shown", () -> row("Hatchback").findViewById(R.id.imageViewFavourite).getVisibility() == View.VISIBLE
                && row("Roadster Co Roadster").findViewById(R.id.imageViewFavourite).getVisibility() == View.VISIBLE);
        assertEquals(2, carDao.getFavouriteCars().size());
        assertEquals(View.GONE, row("Coupe").findViewById(R.id.imageViewFavourite).getVisibility());

        row("Hatchback").performLongClick();
        // With only the not-downloaded Hatchback selected, the delete action is absent, so
        // findViewById returns null for it.
        MainThread.runUntil("no delete for a car not downloaded", () -> store.findViewById(R.id.action_delete) == null);
        // Tapping the Hatchback again deselects it, and selecting the downloaded Coupe brings the
        // delete action back.
        row("Hatchback").performClick();
        row("Coupe").performClick();
        MainThread.runUntil("delete for a downloaded car", () -> store.findViewById(R.id.action_delete) != null);
        store.findViewById(R.id.action_delete).performClick();

        // Deleting returns the Coupe to Free and not downloaded.
        MainThread.runUntil("deleted", () -> "Free".equals(priceText("Coupe")));
        assertFalse(carDao.getCar(COUPE, false).isDownloaded);
    }

    @Test
    public void untickingABrandHidesItsCarsFromAProUser() throws Exception {
        app.getPrefs().setIsPro(true);
        openAndRefreshStore();

        ActivityController<CustomizeSettingsCarsActivity> customize = Robolectric.buildActivity(CustomizeSettingsCarsActivity.class).setup();
        ListView brands = customize.get().findViewById(R.id.settings_customization_list);
        // Brands are listed as Roadster Co, then Sample Cars, and both start ticked.
        assertEquals(2, brands.getChildCount());
        View roadsterCo = brands.getChildAt(0);
        assertEquals("Roadster Co", Ui.text(roadsterCo, R.id.name_text));
        assertEquals("Sample Cars", Ui.text(brands.getChildAt(1), R.id.name_text));
        MainThread.runUntil("logos", () -> ((ImageView) roadsterCo.findViewById(R.id.image_view)).getDrawable() != null
                && ((ImageView) brands.getChildAt(1).findViewById(R.id.image_view)).getDrawable() != null);
        assertTrue(((CheckBox) roadsterCo.findViewById(R.id.value_check_box)).isChecked());

        // Clicking the first item unticks Roadster Co. The settings screen is then destroyed
        // before the store opens a second time, and the helpers switch to that new store.
        shadowOf(brands).performItemClick(0);
        assertFalse(((CheckBox) roadsterCo.findViewById(R.id.value_check_box)).isChecked());
        customize.pause().stop().destroy();
        openStore();

        // The second store runs no pull; the Hatchback is still listed because the first store's
        // pull saved it to the database, while the unticked brand's Roadster is hidden.
        assertEquals(Arrays.asList("Coupe 2020 -", "Hatchback 2021 New"), rows());
    }

    @Test
    @Config(qualifiers = "w1024dp-h768dp")
    public void onATabletTheDetailPaneShowsTheCurrentCarThenTheTappedOneAlsoAfterAReload() throws Exception {
        openStore();
        View pane = store.findViewById(R.id.frame_layout_detail);
        // On a wide screen the store has frame_layout_detail, which first shows the current car,
        // the Coupe.
        MainThread.runUntil("current car shown", () -> "Coupe".equals(Ui.text(pane, R.id.text_view_car_type)));

        refresh();
        row("Hatchback").performClick();
        // On a wide screen, a tap fills the pane synchronously instead of starting
        // CarDetailActivity.
        assertEquals("Hatchback", Ui.text(pane, R.id.text_view_car_type));
        api.server.list("cars").get(0).getAsJsonObject().addProperty("version", 12);
        // A second pull with a newer Coupe version reloads the list. It calls onRefresh directly
        // because refresh waits for more rows, and this pull only changes a label. The pane must
        // keep the Hatchback, and no activity is started at any point.
        menuFragment().onRefresh();

        MainThread.runUntil("reloaded", () -> rows().contains("Coupe 2020 Updated"));
        assertEquals("Hatchback", Ui.text(pane, R.id.text_view_car_type));
        assertNull(shadowOf(store).getNextStartedActivity());
    }

    @Test
    public void theBrandChoiceHidesNothingFromAUserWhoIsNotPro() throws Exception {
        // Sample Cars is marked as hidden, yet for a user who is not pro all three cars still
        // list.
        app.getPrefs().setVisibleCarBrands(new CustomizeSettingsCarsActivity.InvisibleCarBrands(new HashSet<>(Arrays.asList("Sample Cars"))));

        openAndRefreshStore();

        assertEquals(3, list.getChildCount());
    }

    @Test
    public void aProUserDownloadsACarOfAnyBrand() throws Exception {
        app.getPrefs().setIsPro(true);
        openAndRefreshStore();
        // Pro status turns the Roadster's Go Pro into Free, and its button downloads in place
        // without starting another screen.
        assertEquals("Free", priceText("Roadster Co Roadster"));

        row("Roadster Co Roadster").findViewById(R.id.button_price).performClick();

        assertNull(shadowOf(store).getNextStartedActivity());
        MainThread.runUntil("downloaded", () -> "Open".equals(priceText("Roadster Co Roadster")));
        assertTrue(carDao.getCar(ROADSTER, false).isDownloaded);
    }

    @Test
    public void anUpdatedCarAsksBeforeItDownloadsTheNewVersion() throws Exception {
        // Version 12 on the server marks the Coupe as updated, so its button asks before it
        // downloads.
        api.server.list("cars").get(0).getAsJsonObject().addProperty("version", 12);
        openAndRefreshStore();

        row("Coupe").findViewById(R.id.button_price).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.updateIsAvailableMessageCarScreen), shadowOf(dialog).getMessage().toString());
        // Confirming downloads the new version. version_db reaching 12 and the label disappearing
        // show the update, and the store stays open, unlike when a car is chosen.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        MainThread.runUntil("updated", () -> carDao.getCar(COUPE, false).version_db == 12);
        MainThread.runUntil("label gone", () -> rows().contains("Coupe 2020 -"));
        assertFalse(store.isFinishing());
    }

    @Test
    @Config(qualifiers = "w1024dp-h768dp")
    public void theDetailPaneTakenOffAndPutBackLetsTheStoreClose() throws Exception {
        ActivityController<CarsActivity> controller = Robolectric.buildActivity(CarsActivity.class).setup();
        FragmentManager fragments = controller.get().getSupportFragmentManager();
        Fragment pane = fragments.findFragmentByTag(CarDetailFragment.class.getName());
        // Detaching and reattaching the tablet's detail fragment, then destroying the store, must
        // complete without throwing.
        fragments.beginTransaction().detach(pane).commitNow();
        fragments.beginTransaction().attach(pane).commitNow();

        controller.pause().stop().destroy();
        assertTrue(controller.get().isDestroyed());
    }

    private void openStore() throws InterruptedException {
        // Reassigns store and list, so a test that opens the store twice reads the newer one.
        store = Robolectric.buildActivity(CarsActivity.class).setup().get();
        list = store.findViewById(R.id.recyclerView_cars);
        MainThread.runUntil("database cars listed", () -> list.getChildCount() > 0);
    }

    private void refresh() throws InterruptedException {
        // The row count before the pull is the baseline, and the wait ends only when the count
        // grows, so a pull that changes rows only in place never ends it.
        int before = list.getChildCount();
        menuFragment().onRefresh();
        MainThread.runUntil("server cars listed", () -> list.getChildCount() > before);
    }

    private void openAndRefreshStore() throws InterruptedException {
        openStore();
        refresh();
    }

    private CarsMenuFragment menuFragment() {
        // Fragments are looked up by their class name, used as the tag.
        return (CarsMenuFragment) store.getSupportFragmentManager().findFragmentByTag(CarsMenuFragment.class.getName());
    }

    /** Each row as "name year label", "-" for no label. */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView label = row.findViewById(R.id.text_view_label);
            // The bundled Coupe with its label hidden gives "Coupe 2020 -"; after an update, the
            // label text replaces the dash.
            rows.add(Ui.text(row, R.id.text_view_name) + " " + Ui.text(row, R.id.text_view_year) + " "
                    + (label.getVisibility() == View.VISIBLE ? label.getText() : "-"));
        }
        return rows;
    }

    private View row(String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(Ui.text(list.getChildAt(i), R.id.text_view_name))) {
                return list.getChildAt(i);
            }
        }
        // The failure message lists every row, showing what was on screen.
        throw new AssertionError("No row " + name + " in " + rows());
    }

    private String priceText(String name) {
        return Ui.text(row(name), R.id.text_view_button_price);
    }
}
