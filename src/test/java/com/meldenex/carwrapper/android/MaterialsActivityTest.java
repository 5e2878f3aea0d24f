/*
 * Drives the selector store under Robolectric against the test server and the app's database. It
 * covers listing, reloading, searching, downloading and stopping downloads, updates, favourites,
 * deletion and the tablet's two panes. Helpers open the store and wait for its first load, find
 * rows by name among the list's laid-out children, and read or tap a row's price button. SlowBlobs
 * replaces the JVM-wide proxy selector to hold chosen blob downloads until the test releases them,
 * so tests can watch a download mid-way and see late answers land. Several static helpers are
 * reused by MaterialDetailActivityTest.
 */
package com.meldenex.carwrapper.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldenex.carwrapper.R;
import com.meldenex.common.enums.FileDownloadType;
import com.meldenex.common.model.AccountData;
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
import org.robolectric.util.ReflectionHelpers;

import java.io.Closeable;
import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * The store against the server stand-in, whose seed lists the bundled Starter Colours (free and
 * downloaded), Matte &amp; Carbon (free, with a PDF and five textures) and Vinyl Works' Satin
 * Series (for pro users).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class MaterialsActivityTest {

    /**
     * These are the row names as the list shows them. The two ids are those the database and the
     * server hold for the first two selectors.
     */
    static final String STARTER = "Car Wrapper Starter Colours";
    static final String MATTE = "Car Wrapper Matte & Carbon";
    static final String SATIN = "Vinyl Works Satin Series";
    static final long STARTER_ID = 5668254768955392L;
    static final long MATTE_ID = 5668254768955500L;
    /**
     * These are the colours Ui.colour reads from a row's image view once that selector's logo is
     * shown.
     */
    static final int STARTER_LOGO = 0xFFC81E1E, MATTE_LOGO = 0xFF282828;

    @Rule
    public TestApiServer api = new TestApiServer();

    private final App app = (App) RuntimeEnvironment.getApplication();

    /**
     * Before each test, the connectivity service reports a connected Wi-Fi network.
     */
    @Before
    public void onWifi() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    static MaterialsActivity open() throws InterruptedException {
        MaterialsActivity activity = Robolectric.buildActivity(MaterialsActivity.class).setup().get();
        SwipeRefreshLayout refresh = activity.findViewById(R.id.swipe_refresh_layout);
        // The refresh spinner stops when the first load ends, which signals that the list is
        // ready.
        MainThread.runUntil("the list loaded", () -> !refresh.isRefreshing());
        Ui.settle();
        return activity;
    }

    static View row(MaterialsActivity activity, String name) {
        ListView list = activity.findViewById(R.id.list_view);
        // Only laid-out children are searched. A row scrolled out of view and a row filtered away
        // both give null, and the tests rely on null to mean absent.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Ui.text(list.getChildAt(i), R.id.text_view_name).equals(name)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    static int rows(MaterialsActivity activity) {
        // The adapter's count covers every row, shown or not, unlike row().
        return ((ListView) activity.findViewById(R.id.list_view)).getAdapter().getCount();
    }

    static String price(MaterialsActivity activity, String name) {
        return Ui.text(row(activity, name), R.id.text_view_button_price);
    }

    static void tapPrice(MaterialsActivity activity, String name) {
        // This throws NullPointerException if the row isn't laid out.
        row(activity, name).findViewById(R.id.button_price).performClick();
    }

    /** A selector of the server stand-in. */
    JsonObject selector(long id) {
        return selectorOf(api, id);
    }

    static JsonObject selectorOf(TestApiServer api, long id) {
        // Searches the server's selector list by id. Tests change the returned object before
        // opening the store to alter what the server lists.
        for (JsonElement selector : api.server.list("selectors")) {
            if (selector.getAsJsonObject().get("id").getAsLong() == id) {
                return selector.getAsJsonObject();
            }
        }
        throw new AssertionError("no selector " + id);
    }

    /** Tells the server stand-in of a newer version of the bundled selector. */
    void updateStarterOnTheServer() {
        // A version above the bundled one makes the store label the selector Updated and ask
        // before downloading it again.
        selector(STARTER_ID).addProperty("version", 91);
    }

    /**
     * Holds the downloads of the blobs whose keys start so, as a slow network would, each until it
     * is let through.
     */
    static class SlowBlobs extends ProxySelector implements Closeable {
        /**
         * The semaphore starts at zero, so every matching request blocks. Each release lets
         * exactly one request through.
         */
        final Semaphore passes = new Semaphore(0);
        /**
         * This is the JVM-wide selector that was in place when this one was made; close() puts it
         * back.
         */
        private final ProxySelector previous = ProxySelector.getDefault();
        private final String keys;

        SlowBlobs(String keys) {
            this.keys = keys;
            // Installing itself in the constructor affects every URL connection in the JVM, so
            // instances belong in try-with-resources.
            ProxySelector.setDefault(this);
        }

        @Override
        public List<Proxy> select(URI uri) {
            // select() runs on the thread that opens the connection, so only that download waits.
            // Other paths go through at once.
            if (uri.getPath().startsWith("/api/blobs/" + keys)) {
                passes.acquireUninterruptibly();
            }
            // The connection is made directly, as with no proxy at all.
            return List.of(Proxy.NO_PROXY);
        }

        @Override
        public void connectFailed(URI uri, SocketAddress address, IOException e) {
        }

        @Override
        public void close() {
            // Restoring the previous selector first means new requests bypass this one. The 100
            // permits then free any request still waiting, more than any test holds back.
            ProxySelector.setDefault(previous);
            passes.release(100);
        }
    }

    static void longPress(MaterialsActivity activity, String name) {
        View row = row(activity, name);
        // The press lands a third of the way across the row and halfway down it. These are the
        // list's own coordinates, because getTop is relative to the list.
        Ui.longPress(activity.findViewById(R.id.list_view), row.getWidth() / 3f, row.getTop() + row.getHeight() / 2f);
    }

    /** Where the view's top is in the window. */
    static int top(View view) {
        // getLocationInWindow fills in x and then y; y is the value returned.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return at[1];
    }

    /** Whether the row shows its selector's download under way, its files being fetched. */
    boolean downloading(MaterialsActivity activity, String name, long id) {
        View row = row(activity, name);
        // All three must hold: download progress rows exist in the database, the button reads
        // Stop, and the horizontal bar is visible.
        return !app.getDao().getDownloadDao().getFilesDownloadProgress(id, FileDownloadType.Selector).isEmpty()
                && Ui.text(row, R.id.text_view_button_price).equals("Stop")
                && row.findViewById(R.id.progress_bar_horizontal).getVisibility() == View.VISIBLE;
    }

    @Test
    public void storeListsTheSelectorsOfTheDatabaseAndTheServer() throws Exception {
        // The update is set before opening so that the server's first answer already carries it.
        updateStarterOnTheServer();
        MaterialsActivity activity = open();

        View starter = row(activity, STARTER);
        assertEquals("Five gloss and metallic colours to start wrapping with.", Ui.text(starter, R.id.text_view_detail));
        assertEquals("Open", Ui.text(starter, R.id.text_view_button_price));
        // A downloaded selector with a newer version on the server reads Open and carries the
        // Updated label.
        assertEquals("Updated", Ui.text(starter, R.id.text_view_label));
        View matte = row(activity, MATTE);
        assertEquals("Free", Ui.text(matte, R.id.text_view_button_price));
        assertEquals("New", Ui.text(matte, R.id.text_view_label));
        assertEquals(View.VISIBLE, matte.findViewById(R.id.text_view_label).getVisibility());
        // The new free selector's size shows as 0.0 MB.
        assertEquals("0.0 MB", Ui.text(matte, R.id.text_view_size));
        assertEquals("Go Pro", price(activity, SATIN));
    }

    @Test
    public void pullingTheListDownReloadsItFromTheServer() throws Exception {
        MaterialsActivity activity = open();
        // This is a copy of the matte selector with a new id, a new series and a size of 5,242,880
        // bytes, which shows as 5.0 MB.
        JsonObject pearl = selector(MATTE_ID).deepCopy();
        pearl.addProperty("id", 5668254768955700L);
        pearl.addProperty("selectorSeries", "Pearl Effects");
        pearl.addProperty("size", 5 * 1024 * 1024);
        api.server.list("selectors").add(pearl);

        SwipeRefreshLayout pull = activity.findViewById(R.id.swipe_refresh_layout);
        // Dragging from y 50 to y 900 down the middle of the layout pulls it far enough to start
        // the refresh.
        Ui.drag(activity, pull, pull.getWidth() / 2f, 50, pull.getWidth() / 2f, 900);
        assertTrue(pull.isRefreshing());
        // The spinner's animation tells its end to the layout through the view's onAnimationEnd,
        // which Robolectric's animations don't call (robolectric#5375): the test does
        ((Animation.AnimationListener) ReflectionHelpers.getField(pull, "mRefreshListener")).onAnimationEnd(null);
        MainThread.runUntil("the new selector listed", () -> row(activity, "Car Wrapper Pearl Effects") != null);

        assertEquals("5.0 MB", Ui.text(row(activity, "Car Wrapper Pearl Effects"), R.id.text_view_size));
        // Three seeded selectors plus the added one make four rows.
        assertEquals(4, rows(activity));
    }

    @Test
    public void theStoreLeftBeforeTheServerAnswersTakesTheAnswerQuietly() throws Exception {
        List<Runnable> notYetRun = new ArrayList<>();
        // AsyncTask work is collected instead of run, so nothing finishes while the store is
        // alive.
        ShadowPausedAsyncTask.overrideExecutor(notYetRun::add);
        Robolectric.buildActivity(MaterialsActivity.class).setup().pause().stop().destroy();

        // The collected tasks run only after destroy, and their answer must still be stored
        // without the activity.
        notYetRun.forEach(Runnable::run);
        MainThread.runUntil("the server's selectors stored", () -> app.getDao().getSelectorDao().getSwatchForSwatchId(MATTE_ID) != null);
    }

    @Test
    public void aReusedRowKeepsItsOwnLogoWhenTheLogoOfItsFormerSelectorComesLate() throws Exception {
        MaterialsActivity activity;
        // Only the downloads of the Starter logo are held.
        try (SlowBlobs network = new SlowBlobs("logo-starter")) {
            // The first row showed the database's one selector, Starter Colours; after the server's
            // answer it shows Matte & Carbon
            activity = open();
            // The matte logo arriving shows that the reused first row has moved on to the matte
            // selector.
            MainThread.runUntil("the first row's logo", () -> Ui.colour(row(activity, MATTE).findViewById(R.id.image_view)) == MATTE_LOGO);
        }
        // Leaving the try block released the held Starter logo. It must appear in the Starter row,
        // while the first row keeps the matte logo.
        MainThread.runUntil("the held logo in its row", () -> Ui.colour(row(activity, STARTER).findViewById(R.id.image_view)) == STARTER_LOGO);

        assertEquals(MATTE_LOGO, Ui.colour(row(activity, MATTE).findViewById(R.id.image_view)));
    }

    @Test
    public void searchFiltersTheList() throws Exception {
        MaterialsActivity activity = open();

        Ui.search(activity, "Satin");
        assertEquals(1, rows(activity));
        assertEquals("Go Pro", price(activity, SATIN));

        // Matching ignores case: both Car Wrapper selectors match and Satin does not.
        Ui.search(activity, "CAR WRAPPER");
        assertEquals(2, rows(activity));
        assertNull(row(activity, SATIN));

        // An empty query brings back all three rows.
        Ui.search(activity, "");
        assertEquals(3, rows(activity));
    }

    @Test
    public void mySelectorsShowsOnlyTheDownloadedOnesAndSearchesThem() throws Exception {
        MaterialsActivity activity = open();
        // The search is typed before switching, so the test sees what it does to the downloaded
        // list.
        Ui.search(activity, "Satin");

        // This menu item toggles between all selectors and the downloaded ones. With only Starter
        // downloaded, it shows one row despite the Satin search.
        shadowOf(activity).clickMenuItem(R.id.action_selectors);
        Ui.settle();
        assertEquals(1, rows(activity));
        assertEquals("Open", price(activity, STARTER));
        Ui.search(activity, "car wrapper");
        assertEquals(1, rows(activity));

        shadowOf(activity).clickMenuItem(R.id.action_selectors);
        Ui.settle();
        // Toggling again lists all three selectors.
        assertEquals(3, rows(activity));
    }

    @Test
    public void aNonProUserIsOfferedProForASelectorThatIsNotFree() throws Exception {
        MaterialsActivity activity = open();

        // Satin isn't free and the user isn't pro, so the tap starts BecomeProActivity and
        // downloads nothing.
        tapPrice(activity, SATIN);

        assertEquals(BecomeProActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        Ui.settle();
        assertEquals("Go Pro", price(activity, SATIN));
        assertTrue(app.getDao().getFoilDao().getFoilForSelectorId(5668254768955600L).isEmpty());
    }

    @Test
    public void aFreeSelectorDownloadsWithItsProgressShown() throws Exception {
        // Holding the foil blobs keeps the download mid-way while the test checks it.
        try (SlowBlobs network = new SlowBlobs("foil-")) {
            MaterialsActivity activity = open();

            tapPrice(activity, MATTE);
            MainThread.runUntil("downloading", () -> downloading(activity, MATTE, MATTE_ID));
            // Releasing one file of five gives 20 percent progress.
            network.passes.release();
            MainThread.runUntil("progress at 20", () -> ((android.widget.ProgressBar) row(activity, MATTE).findViewById(R.id.progress_bar_horizontal)).getProgress() == 20);
            // Releasing the other four lets the download finish and turns the button to Open.
            network.passes.release(4);
            MainThread.runUntil("downloaded", () -> price(activity, MATTE).equals("Open"));
        }
        // Three foils are stored for the matte selector after the download.
        assertEquals(3, app.getDao().getFoilDao().getFoilForSelectorId(MATTE_ID).size());
    }

    @Test
    public void aDownloadCanBeStopped() throws Exception {
        MaterialsActivity activity;
        try (SlowBlobs network = new SlowBlobs("foil-")) {
            activity = open();
            tapPrice(activity, MATTE);
            MainThread.runUntil("downloading", () -> downloading(activity, MATTE, MATTE_ID));

            // A second tap during the download stops it, and the button reads Free at once.
            tapPrice(activity, MATTE);
            assertEquals("Free", price(activity, MATTE));
        }
        // Once close() has let the held requests through, the stopped download must leave no
        // trace: the bar hidden, the selector not marked downloaded and no foils stored.
        Ui.settle();
        assertEquals("Free", price(activity, MATTE));
        assertEquals(View.INVISIBLE, row(activity, MATTE).findViewById(R.id.progress_bar_horizontal).getVisibility());
        assertFalse(app.getDao().getSelectorDao().getSwatchForSwatchId(MATTE_ID).isDownloaded);
        assertTrue(app.getDao().getFoilDao().getFoilForSelectorId(MATTE_ID).isEmpty());
    }

    @Test
    public void aDownloadStoppedBeforeTheServerAnsweredDoesNotRun() throws Exception {
        MaterialsActivity activity = open();

        // Two taps in a row, before the server answers the first, must cancel the download before
        // anything is fetched.
        tapPrice(activity, MATTE);
        tapPrice(activity, MATTE);
        Ui.settle();

        assertEquals("Free", price(activity, MATTE));
        assertTrue(app.getDao().getFoilDao().getFoilForSelectorId(MATTE_ID).isEmpty());
    }

    @Test
    public void aDownloadedSelectorOpensAsTheSelectedOne() throws Exception {
        // The matte selector is stored as selected first, so the tap on Starter's Open must
        // replace that choice and close the store.
        app.getPrefs().setSelectedSelector(MATTE_ID);
        MaterialsActivity activity = open();

        tapPrice(activity, STARTER);

        assertEquals(STARTER_ID, app.getPrefs().getSelectedSelector());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anUpdateAsksFirst() throws Exception {
        updateStarterOnTheServer();
        MaterialsActivity activity = open();

        tapPrice(activity, STARTER);
        // Tapping Open on an updated selector asks first and leaves the store open.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("A newer version of this selector is available. Download it now?", shadowOf(dialog).getMessage().toString());
        assertFalse(activity.isFinishing());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Either an empty label or a hidden one counts as cleared.
        MainThread.runUntil("the label cleared", () -> Ui.text(row(activity, STARTER), R.id.text_view_label).isEmpty()
                || row(activity, STARTER).findViewById(R.id.text_view_label).getVisibility() != View.VISIBLE);
        // After the confirmed download, the database holds the server's version.
        assertEquals(91, app.getDao().getSelectorDao().getSwatchForSwatchId(STARTER_ID).version_db);
    }

    @Test
    public void longPressSelectsRowsToMarkAsFavourites() throws Exception {
        app.getPrefs().setAccountData(new AccountData());
        MaterialsActivity activity = open();
        ListView list = activity.findViewById(R.id.list_view);
        int listTop = top(list);

        longPress(activity, MATTE);
        Ui.settle();
        // The action mode's bar lies over the toolbar, the list stays where it was
        assertEquals(top(activity.findViewById(R.id.toolBar)), top(activity.findViewById(androidx.appcompat.R.id.action_mode_bar)));
        assertEquals(listTop, top(list));
        // A plain click while the action mode is open adds Satin to the selection.
        list.performItemClick(row(activity, SATIN), list.indexOfChild(row(activity, SATIN)), 0);
        // The action mode's items live in the decor view, outside the activity's content.
        activity.getWindow().getDecorView().findViewById(R.id.action_favourite).performClick();
        Ui.settle();

        // Both selected rows show the favourite mark. Starter was never selected, so its mark is
        // GONE.
        assertEquals(View.VISIBLE, row(activity, MATTE).findViewById(R.id.imageViewFavourite).getVisibility());
        assertEquals(View.VISIBLE, row(activity, SATIN).findViewById(R.id.imageViewFavourite).getVisibility());
        assertEquals(View.GONE, row(activity, STARTER).findViewById(R.id.imageViewFavourite).getVisibility());
    }

    @Test
    public void longPressSelectsDownloadedRowsToDelete() throws Exception {
        app.getPrefs().setAccountData(new AccountData());
        MaterialsActivity activity = open();
        ListView list = activity.findViewById(R.id.list_view);

        // Only the downloaded Starter is selected. Deleting it turns its button back to Free and
        // removes its foils.
        longPress(activity, STARTER);
        activity.getWindow().getDecorView().findViewById(R.id.action_delete).performClick();
        Ui.settle();

        assertEquals("Free", price(activity, STARTER));
        assertTrue(app.getDao().getFoilDao().getFoilForSelectorId(STARTER_ID).isEmpty());
    }

    @Test
    public void theSelectorsChosenInTheSettingsLimitOnlyAProUsersStore() throws Exception {
        // CustomizeSettingsSelectorsActivityTest shows a pro user's store keeping to the choice
        app.getPrefs().setVisibleSelectors(new CustomizeSettingsSelectorsActivity.VisibleSelectors(new HashSet<>(List.of(STARTER_ID))));

        // A non-pro store lists all three selectors despite the stored choice of Starter only.
        assertEquals(3, rows(open()));
    }

    @Test
    @Config(qualifiers = "sw720dp-w1280dp-h800dp-land-mdpi")
    public void panesTakenOffAndPutBackStillFollowADownloadAndClose() throws Exception {
        // The tablet qualifiers give the store both its list pane and its detail pane.
        ActivityController<MaterialsActivity> store = Robolectric.buildActivity(MaterialsActivity.class).setup();
        FragmentManager fragments = store.get().getSupportFragmentManager();
        // Each pane is detached and attached again with commitNow, so its views are rebuilt before
        // the list finishes loading.
        for (Fragment pane : fragments.getFragments()) {
            fragments.beginTransaction().detach(pane).commitNow();
            fragments.beginTransaction().attach(pane).commitNow();
        }
        SwipeRefreshLayout refresh = store.get().findViewById(R.id.swipe_refresh_layout);
        // The rebuilt list must still load and show the matte row.
        MainThread.runUntil("the list loaded", () -> !refresh.isRefreshing() && row(store.get(), MATTE) != null);

        tapPrice(store.get(), MATTE);
        // The download must still reach Open before the store goes through pause, stop and
        // destroy.
        MainThread.runUntil("downloaded", () -> price(store.get(), MATTE).equals("Open"));
        store.pause().stop().destroy();
    }

    @Test
    @Config(qualifiers = "sw720dp-w1280dp-h800dp-land-mdpi")
    public void onATabletTheChosenSelectorsDetailShowsBesideTheList() throws Exception {
        MaterialsActivity activity = open();
        // Before any tap, the detail pane shows the first selector, Starter.
        TextView detailName = activity.findViewById(R.id.frame_layout_detail).findViewById(R.id.text_view_name);
        assertEquals("Car Wrapper Starter Colours", detailName.getText().toString());

        ListView list = activity.findViewById(R.id.list_view);
        // Clicking a row updates the pane in place with that selector's name and overview text.
        list.performItemClick(row(activity, MATTE), list.indexOfChild(row(activity, MATTE)), 0);

        assertEquals("Car Wrapper Matte & Carbon", detailName.getText().toString());
        assertEquals("Structured looks for bonnets, roofs and mirrors.",
                Ui.text(activity.findViewById(R.id.frame_layout_detail), R.id.text_view_selector_detail));
    }
}
