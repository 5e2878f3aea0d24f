/*
 * Drives the map screen under Robolectric against the test server and checks the shop markers,
 * their info windows, the address search, the device location and the radius slider. Helpers open
 * the activity and wait until the download and every reload it starts are finished, fetch the map
 * through its asynchronous callback, and read markers by title in sorted order. Tests that need a
 * location call useDeviceLocation before opening, because the permission and the last known fix
 * must already be in place when the activity starts.
 */
package com.meldenex.carwrapper.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.meldenex.carwrapper.R;
import com.meldenex.carwrapper.android.utils.Prefs;
import com.meldenex.carwrapper.android.utils.Units;
import com.meldenex.server.TestApiServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The map of wrap shops against the server stand-in, whose seed lists Wrapworks Studio (premium,
 * 48.2082/16.3738), Foil Factory (48.3069/14.2858) and Carbon Corner (47.0707/15.4395). From the
 * device location used here Wrapworks is 53 km away, Carbon Corner 91 km and Foil Factory 139 km.
 */
@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {
    /**
     * This point has the same coordinates as the third seeded shop. The geocoder shadow resolves
     * its one known address here, and tapShop centres the camera on it.
     */
    private static final LatLng HILLFORD = new LatLng(47.0707, 15.4395);

    @Rule
    public TestApiServer api = new TestApiServer();

    /**
     * No location permission is granted here, so no radius applies and all three seeded shops are
     * drawn. Only the premium shop gets the blue pin.
     */
    @Test
    public void opensWithTheListedShopsThePremiumOneInBlue() throws Exception {
        GoogleMap map = map(open());

        // Before the markers are read, the camera zooms in on HILLFORD the same way tapShop does.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(HILLFORD, 9));
        assertEquals(Arrays.asList("Carbon Corner", "Foil Factory", "Wrapworks Studio"), titles(map));
        assertEquals(BitmapDescriptorFactory.fromResource(R.drawable.map_pin_blue), marker(map, "Wrapworks Studio").getIcon());
        assertEquals(BitmapDescriptorFactory.fromResource(R.drawable.map_pin_red), marker(map, "Foil Factory").getIcon());
        assertEquals(BitmapDescriptorFactory.fromResource(R.drawable.map_pin_red), marker(map, "Carbon Corner").getIcon());
    }

    /**
     * text() also asserts that each field is visible, so a premium shop must show every contact
     * line.
     */
    @Test
    public void aPremiumShopsInfoWindowShowsItsContactsAndOpensItsWebLink() throws Exception {
        MapActivity activity = open();
        GoogleMap map = map(activity);

        View window = tapShop(map, "Wrapworks Studio");
        assertEquals("Wrapworks Studio", text(window, R.id.marker_name));
        assertEquals("Harbour Road 12, 1010 Portside, Land", text(window, R.id.marker_address));
        assertEquals("https://www.wrapworks.example", text(window, R.id.marker_web));
        assertEquals("+00 100 301", text(window, R.id.marker_phone));
        assertEquals("info@wrapworks.example", text(window, R.id.marker_email));

        // Tapping the premium shop's info window starts a VIEW intent on its web address. It is
        // the next started activity because open() cleared the permission request.
        map.clickInfoWindow();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.wrapworks.example", browser.getDataString());
    }

    @Test
    public void aPlainShopsInfoWindowShowsItsTownOnlyAndOpensNothing() throws Exception {
        MapActivity activity = open();
        GoogleMap map = map(activity);

        // A plain shop keeps only its name and address visible. Web, phone and email are set to
        // GONE, not INVISIBLE.
        View window = tapShop(map, "Foil Factory");
        assertEquals("Foil Factory", text(window, R.id.marker_name));
        assertEquals(" 2020 Riverton", text(window, R.id.marker_address));
        for (int id : new int[]{R.id.marker_web, R.id.marker_phone, R.id.marker_email}) {
            assertEquals(View.GONE, window.findViewById(id).getVisibility());
        }

        // With no web link the tap starts nothing. assertNull can see this only because open()
        // removed the earlier permission request.
        map.clickInfoWindow();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * The geocoder shadow answers the typed address with HILLFORD, which is where the third shop
     * stands.
     */
    @Test
    @Config(shadows = MapActivityTest.ShadowHillfordGeocoder.class)
    public void searchingAnAddressMovesThereAndKeepsTheShopsWithinTheRadius() throws Exception {
        MapActivity activity = open();
        GoogleMap map = map(activity);

        EditText address = activity.findViewById(R.id.edit_text_address);
        address.setText("Station Street 45, Hillford");
        // The search key starts the lookup. The camera moves only when the geocoder's answer
        // arrives, which is why the test waits for it.
        address.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        MainThread.runUntil("the camera at the address", () -> HILLFORD.equals(map.getCameraPosition().target));

        // After the search the map sits at zoom 12. Only the shop standing at HILLFORD itself
        // stays within the radius, and the other two fall outside it.
        assertEquals(12f, map.getCameraPosition().zoom, 0);
        assertEquals(Collections.singletonList("Carbon Corner"), titles(map));
    }

    @Test
    public void useMyLocationMovesThereAndKeepsTheShopsWithinTheRadius() throws Exception {
        // Granting the permission and setting a last known fix must come before open(), which
        // reads both when it starts.
        useDeviceLocation();
        MapActivity activity = open();
        GoogleMap map = map(activity);

        // The radio button moves the camera to the last known fix, 47.8/16.0. Within the stored
        // 100 km, the shops at 53 and 91 km stay and the one at 139 km is dropped.
        activity.findViewById(R.id.radio_button_use_my_location).performClick();

        assertEquals(new LatLng(47.8, 16.0), map.getCameraPosition().target);
        assertEquals(12f, map.getCameraPosition().zoom, 0);
        assertEquals(Arrays.asList("Carbon Corner", "Wrapworks Studio"), titles(map));
    }

    @Test
    public void opensWithTheShopsWithinTheStoredRadiusOnly() throws Exception {
        useDeviceLocation();
        MapActivity activity = open();

        // With a location and the slider untouched, the stored radius reads 100 Km, so the same
        // two shops at 53 and 91 km remain.
        assertEquals("100 Km", text(activity.getWindow().getDecorView(), R.id.seek_bar_value));
        assertEquals(Arrays.asList("Carbon Corner", "Wrapworks Studio"), titles(map(activity)));
    }

    @Test
    public void releasingTheRadiusSliderFiltersInKilometres() throws Exception {
        useDeviceLocation();
        MapActivity activity = open();

        // A radius of 60 km keeps only the shop 53 km away; the one at 91 km drops out.
        slide(activity, 60);

        assertEquals("60 Km", text(activity.getWindow().getDecorView(), R.id.seek_bar_value));
        assertEquals(Collections.singletonList("Wrapworks Studio"), titles(map(activity)));
    }

    @Test
    public void theRadiusIsInMilesWithImperialUnits() throws Exception {
        // The units are stored before open() so the activity reads them when it starts.
        Prefs.get(RuntimeEnvironment.getApplication()).setUnits(Units.IMPERIAL);
        useDeviceLocation();
        MapActivity activity = open();

        // 60 miles is about 96.6 km, so the shops at 53 and 91 km both stay, unlike the same
        // slider value in kilometres.
        slide(activity, 60);

        assertEquals("60 Mi", text(activity.getWindow().getDecorView(), R.id.seek_bar_value));
        assertEquals(Arrays.asList("Carbon Corner", "Wrapworks Studio"), titles(map(activity)));
    }

    @Test
    public void aFixBeforeTheMapIsReadyLeavesTheMapToOpenThere() throws Exception {
        useDeviceLocation();
        // create() alone leaves the activity before start and resume, with its map not yet
        // delivered.
        ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class).create();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(47.8);
        fix.setLongitude(16.0);

        // The device's first fix comes while the map is still on its way
        controller.get().onLocationChanged(fix);
        // Start, resume and visible come after the fix. The map must then open at the fix that was
        // kept rather than lose it.
        controller.start().resume().visible();

        assertEquals(new LatLng(47.8, 16.0), map(controller.get()).getCameraPosition().target);
    }

    @Test
    public void leavingBeforeAnyFixEndsTheLocationUpdates() {
        useDeviceLocation();
        // setup() runs the whole start-up. With the permission granted, it registers for location
        // updates.
        ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class).setup();
        LocationManager locations = (LocationManager) controller.get().getSystemService(Context.LOCATION_SERVICE);
        assertFalse(shadowOf(locations).getLocationUpdateListeners().isEmpty());

        // Leaving through pause, stop and destroy without ever receiving a fix must unregister
        // every location listener.
        controller.pause().stop().destroy();

        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void theFullscreenActionHidesAndShowsTheMenu() throws Exception {
        MapActivity activity = open();
        View menu = activity.findViewById(R.id.menu_layout);

        // Each click on the fullscreen action flips the menu between GONE and VISIBLE.
        shadowOf(activity).clickMenuItem(R.id.action_map_fullscreen);
        assertEquals(View.GONE, menu.getVisibility());
        shadowOf(activity).clickMenuItem(R.id.action_map_fullscreen);
        assertEquals(View.VISIBLE, menu.getVisibility());
    }

    /** The device's geocoder, which Robolectric leaves unanswered on SDK 35: it knows one address. */
    @Implements(Geocoder.class)
    public static class ShadowHillfordGeocoder {
        @Implementation
        protected List<Address> getFromLocationName(String locationName, int maxResults) {
            // Locale.UK only serves to construct the Address; just the coordinates are read.
            Address address = new Address(Locale.UK);
            address.setLatitude(HILLFORD.latitude);
            address.setLongitude(HILLFORD.longitude);
            // Only the exact string the test types resolves, to HILLFORD. Anything else gets an
            // empty list, and maxResults is never used.
            return locationName.equals("Station Street 45, Hillford") ? Collections.singletonList(address) : Collections.emptyList();
        }
    }

    /** A device that lets the app use its location, last known at 47.8/16.0. */
    private static void useDeviceLocation() {
        Context context = RuntimeEnvironment.getApplication();
        // The permission and a last known GPS fix at 47.8/16.0 are the device position from which
        // the class's distances are measured.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(47.8);
        location.setLongitude(16.0);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /**
     * Opens the map and waits until the shops that the server lists are drawn, and the reload that
     * the download's reply starts is done, so that it can't undo a filter afterwards.
     */
    private static MapActivity open() throws InterruptedException {
        // setup() takes the activity through create, start, resume and visible.
        MapActivity activity = Robolectric.buildActivity(MapActivity.class).setup().get();
        GoogleMap map = map(activity);
        // This is AsyncTask's shared pool. Its active count and its queue show whether any
        // background work is still pending.
        ThreadPoolExecutor background = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // All five conditions must hold at once: markers drawn, no AsyncTask running or queued, no
        // main-looper work pending and no loader running. Waiting for markers alone would let a
        // reload that is still running redraw the shops after a test has filtered them.
        MainThread.runUntil("the shops drawn and every reload done", () -> !map.getMarkers().isEmpty() && background.getActiveCount() == 0 && background.getQueue().isEmpty()
                && shadowOf(Looper.getMainLooper()).isIdle() && !LoaderManager.getInstance(activity).hasRunningLoaders());
        // Without the location permission, opening asked for it
        shadowOf(activity).clearNextStartedActivities();
        return activity;
    }

    private static GoogleMap map(MapActivity activity) {
        // A one-element array lets the callback lambda store the map. It stays null if no callback
        // has run.
        GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.map)).getMapAsync(googleMap -> map[0] = googleMap);
        // getMapAsync answers through the main looper, so idling the looper runs the callback
        // before the array is read.
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    /** Drags the radius slider to this value and lets go. */
    private static void slide(MapActivity activity, int radius) {
        SeekBar slider = activity.findViewById(R.id.slider);
        // The activity's own listener is taken from the shadow and called the way a touch drag
        // would call it: start, move, release.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(slider).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(slider);
        // The progress is the radius in the preferred unit, as the label shows it. For example, 60
        // gives 60 Km, or 60 Mi with imperial units.
        slider.setProgress(radius);
        listener.onStopTrackingTouch(slider);
    }

    /** Zooms in on the shops, taps this one's marker and returns the info window that opens. */
    private static View tapShop(GoogleMap map, String name) {
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(HILLFORD, 9));
        // clickMarker opens the marker's info window, which getInfoWindow then returns so its
        // fields can be read.
        map.clickMarker(marker(map, name));
        return map.getInfoWindow();
    }

    private static Marker marker(GoogleMap map, String title) {
        // The first marker with this title wins. A missing title fails with the list of titles
        // drawn, so the message shows what is on the map.
        for (Marker marker : map.getMarkers()) {
            if (marker.getTitle().equals(title)) {
                return marker;
            }
        }
        throw new AssertionError("no marker " + title + " in " + titles(map));
    }

    private static List<String> titles(GoogleMap map) {
        List<String> titles = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
            titles.add(marker.getTitle());
        }
        // The titles are sorted so that assertions don't depend on the order in which markers were
        // added.
        Collections.sort(titles);
        return titles;
    }

    private static String text(View view, int id) {
        TextView textView = view.findViewById(id);
        // A field must be visible to be read, so a test fails on a hidden field even when its text
        // matches.
        assertEquals(View.VISIBLE, textView.getVisibility());
        return textView.getText().toString();
    }
}
