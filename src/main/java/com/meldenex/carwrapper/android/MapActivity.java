/*
 * Shows stored markers on a Google map, grouped into clusters, and lets the user keep only those
 * within a radius of either a geocoded address or the device's location. onCreate builds a
 * three-row search menu (address, my location, radius) whose SearchMenuItem objects hold the
 * shared filter state, then asks for location permission and for the map. onMapReady makes the
 * ClusterManager the map's listener, loads markers from the DAO through a loader, starts a marker
 * download that reloads them on response, and centers on the last known location. Each marker list
 * passes through filterMarksByFlagsAndRadius into applyMarkers, which keeps the cluster items and
 * markersForDisplay in step so info windows can find the item behind a marker.
 */
package com.meldenex.carwrapper.android;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.meldenex.carwrapper.R;
import com.meldenex.carwrapper.android.utils.SizeUnit;
import com.meldenex.common.api.Api;
import com.meldenex.common.api.Response;
import com.meldenex.common.api.model.DaoLoader;
import com.meldenex.common.model.MarkerItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static com.meldenex.carwrapper.android.utils.SizeUnit.KILOMETER;
import static com.meldenex.carwrapper.android.utils.SizeUnit.METER;
import static com.meldenex.carwrapper.android.utils.SizeUnit.MILE;

public class MapActivity extends AppCompatActivity implements OnMapReadyCallback, LoaderManager.LoaderCallbacks<List<MarkerItem>>, LocationListener {
    /**
     * Request code passed to requestPermissions and checked in onRequestPermissionsResult to
     * recognize the answer to this request.
     */
    private static final int PERMISSIONS_REQUEST_LOCATION = 99;
    /**
     * Filled only by setLastKnownLocation and only while still null, so once set it keeps that
     * last known fix; onLocationChanged moves the camera but does not update it.
     */
    private Location myLocation;
    /**
     * First geocoder match from moveToAddress; it becomes the search center while the address row
     * is selected.
     */
    private Address address;
    /**
     * Null until onMapReady runs.
     */
    private GoogleMap map;
    private ClusterManager<MarkerItem> clusterManager;
    private List<SearchMenuItem> searchMenuItems;
    private LocationManager locationManager;
    private RelativeLayout menuLayout;
    /**
     * Mirror of the items held by clusterManager, searched by position when an info window is
     * built.
     */
    private final List<MarkerItem> markersForDisplay = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);

        Toolbar toolBar = findViewById(R.id.toolBar);
        setSupportActionBar(toolBar);

        ActionBar actionBar = getSupportActionBar();

        actionBar.setDisplayHomeAsUpEnabled(true);

        menuLayout = findViewById(R.id.menu_layout);

        ListView listView = findViewById(R.id.list_view);
        // Rows are read back by index (0 address, 1 my location, 2 radius) in filterMarkers,
        // filterMarksByFlagsAndRadius and the adapter, so this order must not change. "Use my
        // location" starts selected, and every radio handler sets one of the first two rows and
        // clears the other, so exactly one of them is selected at any time.
        searchMenuItems = new ArrayList<>();
        searchMenuItems.add(new SearchMenuItem(getString(R.string.mapAddress), SEARCH_MENU_TYPE.Address, false));
        searchMenuItems.add(new SearchMenuItem(getString(R.string.mapUseMyLocation), SEARCH_MENU_TYPE.UseMyLocation, true));
        searchMenuItems.add(new SearchMenuItem(null, SEARCH_MENU_TYPE.Radius, true));
        listView.setAdapter(new SearchMenuAdapter(searchMenuItems));
        listView.setDividerHeight(0);

        View searchButton = findViewById(R.id.search_button);
        // The search button runs filterMarkers: a geocode for the address row, or a recenter for
        // the location row.
        searchButton.setOnClickListener(v -> filterMarkers());

        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        // onMapReady is called later, once the map is available.
        mapFragment.getMapAsync(this);

        // Without the permission, location updates start only after the user grants it in
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    PERMISSIONS_REQUEST_LOCATION);
        } else {
            loadLocationManager();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSIONS_REQUEST_LOCATION) {
            // An empty result array means the request was interrupted; it is treated as not
            // granted.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                loadLocationManager();
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;

        clusterManager = new ClusterManager<>(this, googleMap);
        // Tapping an info window opens the marker's web page, but only for premium markers that
        // have a non-empty web value.
        clusterManager.setOnClusterItemInfoWindowClickListener(markerItem -> {
            if (markerItem.isPremium && !TextUtils.isEmpty(markerItem.web)) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(markerItem.web));
                startActivity(browserIntent);
            }
        });

        // The my-location layer needs the permission; if it is granted later, loadLocationManager
        // turns the layer on.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            map.setMyLocationEnabled(true);
        }

        // The ClusterManager takes camera-idle events so it can re-cluster at the new zoom, and it
        // passes marker clicks, info window clicks and info window requests on to its marker
        // collections.
        map.setOnCameraIdleListener(clusterManager);
        map.setOnMarkerClickListener(clusterManager);
        map.setOnInfoWindowClickListener(clusterManager);
        map.setInfoWindowAdapter(clusterManager.getMarkerManager());
        clusterManager.setRenderer(new CustomRenderer(getApplicationContext(), map, clusterManager));

        // Returning true consumes the click, so the map's default handling is skipped and only the
        // info window is shown.
        clusterManager.getMarkerCollection().setOnMarkerClickListener(marker -> {
            marker.showInfoWindow();
            return true;
        });

        clusterManager.getMarkerCollection().setOnInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

            @Override
            public View getInfoWindow(Marker marker) {
                // getInfoWindow supplies the whole window frame, which is why getInfoContents
                // returns null.
                View view = View.inflate(MapActivity.this, R.layout.item_marker, null);
                MarkerItem markerItem = null;

                // The item is matched by position alone, so when markers share coordinates the
                // first one in markersForDisplay is used.
                for (MarkerItem item : markersForDisplay) {
                    if (item.getPosition().equals(marker.getPosition())) {
                        markerItem = item;
                        break;
                    }
                }

                TextView name = view.findViewById(R.id.marker_name);
                TextView address = view.findViewById(R.id.marker_address);
                TextView web = view.findViewById(R.id.marker_web);
                TextView phone = view.findViewById(R.id.marker_phone);
                TextView email = view.findViewById(R.id.marker_email);

                if (markerItem != null) {
                    if (markerItem.name != null) {
                        name.setText(Html.fromHtml(markerItem.name));
                    } else {
                        name.setText("");
                    }

                    if (markerItem.isPremium) {
                        address.setText(markerItem.address != null ? markerItem.address : "");
                    } else {
                        if (markerItem.address != null) {
                            // Non-premium markers show only the second comma-separated part of the
                            // address, e.g. "12 Main St, Springfield, IL" gives " Springfield"
                            // with its leading space. With no comma the field stays empty.
                            String[] split = markerItem.address.split(",");
                            if (split.length > 1) {
                                address.setText(split[1]);
                            }
                        }
                    }

                    // Web, phone and email are filled only for premium markers; for others they
                    // stay empty and are hidden below.
                    if (markerItem.isPremium) {
                        web.setText(markerItem.web != null ? markerItem.web : "");
                        phone.setText(markerItem.phone != null ? markerItem.phone : "");
                        email.setText(markerItem.email != null ? markerItem.email : "");
                    }
                }

                // Each field left with empty text is hidden. If no item matched the marker, all
                // fields are hidden.
                name.setVisibility(name.getText().equals("") ? View.GONE : View.VISIBLE);
                address.setVisibility(address.getText().equals("") ? View.GONE : View.VISIBLE);
                web.setVisibility(web.getText().equals("") ? View.GONE : View.VISIBLE);
                phone.setVisibility(phone.getText().equals("") ? View.GONE : View.VISIBLE);
                email.setVisibility(email.getText().equals("") ? View.GONE : View.VISIBLE);

                return view;
            }

            @Override
            public View getInfoContents(Marker marker) {
                return null;
            }
        });

        // Loader 0 reads the stored markers in the background; syncMarkers then downloads fresh
        // ones and restarts the same loader.
        getSupportLoaderManager().initLoader(0, null, this);
        syncMarkers();

        moveToMyLocation();
    }

    @Override
    public void onLocationChanged(Location location) {
        // A live fix zooms to 15, closer than the 12 used for the last known location and for
        // addresses.
        CameraUpdate center = CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 15.0f);
        // A fix before the map is ready is the last known location that onMapReady moves to.
        if (map != null) {
            map.animateCamera(center);
        }
        // Updates stop after the first fix from either provider, so the camera follows the device
        // only once.
        locationManager.removeUpdates(this);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    private void loadLocationManager() {
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Both providers are asked with zero minimum time and distance; whichever delivers first
        // ends both subscriptions in onLocationChanged.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);

        // When GPS is off, a dialog offers the system location settings. Network updates stay
        // requested either way.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            new AlertDialog.Builder(MapActivity.this)
                    .setMessage(String.format("Allow \"%s\" to access your location while you use the app?", App.get(getBaseContext()).getAppSettings().getAppName()))
                    .setPositiveButton(R.string.alertOkBtn, (dialog, which) -> startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS)))
                    .setNegativeButton(R.string.alertCancel, null)
                    .setCancelable(true)
                    .show();
        }

        // Covers a map that became ready before the permission was granted, when onMapReady could
        // not enable the layer.
        if (map != null) {
            map.setMyLocationEnabled(true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without a fix the updates still run; they end with the screen.
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.action_bar_map, menu);
        return true;
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_map_fullscreen) {
            // Hides or shows the search panel so the map can take the full screen.
            menuLayout.setVisibility(menuLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public Loader<List<MarkerItem>> onCreateLoader(int id, Bundle args) {
        return new DaoLoader<List<MarkerItem>>(this) {
            @Override
            public List<MarkerItem> loadInBackground() {
                // Runs on the loader's background thread and returns every stored marker,
                // unfiltered.
                return App.get(MapActivity.this).getDao().getMarkerPlaceDao().getAllMarkers();
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<List<MarkerItem>> loader, List<MarkerItem> data) {
        // Loaded markers are filtered by the current search settings before they reach the map.
        filterMarksByFlagsAndRadius(data);
    }

    @Override
    public void onLoaderReset(Loader<List<MarkerItem>> loader) {
    }

    private void moveToMyLocation() {
        // Does nothing when neither provider has a known location; otherwise centers there and
        // filters against that point.
        setLastKnownLocation();

        if (myLocation != null) {
            CameraUpdate center = CameraUpdateFactory.newLatLngZoom(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()), 12.0f);
            map.animateCamera(center);

            // The no-argument overload reads the markers from the DAO on the calling thread.
            filterMarksByFlagsAndRadius();
        }
    }

    private void setLastKnownLocation() {
        if (locationManager == null) {
            return;
        }

        if (myLocation == null) {
            Location locationFromGps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            Location locationFromNetwork = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

            // A GPS fix is preferred over a network fix even if it is older; network is used only
            // when GPS has none.
            if (locationFromGps != null) {
                myLocation = locationFromGps;
            } else {
                myLocation = locationFromNetwork;
            }
        }
    }

    private void filterMarkers() {
        SearchMenuItem addressItem = searchMenuItems.get(0);
        SearchMenuItem myLocationItem = searchMenuItems.get(1);

        // The address row takes precedence; a blank address string is still passed to the
        // geocoder.
        if (addressItem.getBoolValue()) {
            moveToAddress(addressItem.getStringValue());
        } else if (myLocationItem.getBoolValue()) {
            moveToMyLocation();
        }
    }

    private void filterMarksByFlagsAndRadius() {
        // Reads all markers synchronously; callers run it on the UI thread.
        filterMarksByFlagsAndRadius(App.get(this).getDao().getMarkerPlaceDao().getAllMarkers());
    }

    private void filterMarksByFlagsAndRadius(List<MarkerItem> allMarkers) {
        SearchMenuItem addressItem = searchMenuItems.get(0);
        SearchMenuItem myLocationItem = searchMenuItems.get(1);
        SearchMenuItem radiusItem = searchMenuItems.get(2);
        List<MarkerItem> markers = new ArrayList<>();

        Location findLocation = null;

        // If the address row is selected but nothing has been geocoded yet, the else branch does
        // not apply either, so findLocation stays null and every marker is shown.
        if (addressItem.getBoolValue() && address != null) {
            findLocation = new Location("Address location");
            findLocation.setLatitude(address.getLatitude());
            findLocation.setLongitude(address.getLongitude());
        } else if (myLocationItem.getBoolValue()) {

            // Likewise, with "my location" selected but no known fix, no radius filter applies.
            if (myLocation != null) {
                findLocation = myLocation;
            }
        }

        for (MarkerItem markerItem : allMarkers) {

            if (findLocation != null) {
                Location markerItemLocation = new Location("Marker location");
                markerItemLocation.setLatitude(markerItem.lat);
                markerItemLocation.setLongitude(markerItem.lng);

                // distanceTo returns metres, which are converted to the unit set in prefs
                // (kilometres or miles) so they compare with the slider value shown in that unit.
                // For example, with kilometres and the default radius of 100, a marker 150,000 m
                // away gives 150 and is left out.
                double distance = App.get(this).getPrefs().getUnits().getEither(KILOMETER, MILE).convert(findLocation.distanceTo(markerItemLocation), METER);

                // The comparison includes the edge, so a marker exactly one radius away is kept.
                if (distance <= radiusItem.getIntValue()) {
                    markers.add(markerItem);
                }

            } else {
                markers.add(markerItem);
            }
        }

        applyMarkers(markers);
    }

    private void moveToAddress(final String address) {
        // Geocoding can block on network I/O, so it runs off the UI thread; camera and marker
        // changes are posted back with runOnUiThread.
        AsyncTask<Void, Void, Void> geocodeTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                Geocoder geocoder = new Geocoder(getApplicationContext());
                List<Address> addresses = null;

                try {
                    // At most one result is requested; only the first is used.
                    addresses = geocoder.getFromLocationName(address, 1);

                    if (addresses != null && !addresses.isEmpty()) {
                        // The activity's address field is replaced only on a match, so a failed
                        // lookup keeps the previous address as the search center.
                        MapActivity.this.address = addresses.get(0);
                        final CameraUpdate center = CameraUpdateFactory.newLatLngZoom(new LatLng(MapActivity.this.address.getLatitude(), MapActivity.this.address.getLongitude()), 12.0f);

                        runOnUiThread(() -> {
                            map.animateCamera(center);
                            filterMarksByFlagsAndRadius();
                        });
                    }
                } catch (IOException ignored) {
                }
                return null;
            }
        };

        // Runs on the shared thread pool rather than AsyncTask's default serial executor.
        geocodeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void syncMarkers() {
        App.get(getBaseContext()).getUpdateManager().downloadMarkers(new Api.ListenerAdapter() {
            @Override
            public void onApiProgress(float progress) {

            }

            @Override
            public void onApiResponse(Response response) {
                // Any response restarts the loader, so the map reloads whatever the DAO holds
                // after the download.
                getSupportLoaderManager().restartLoader(0, null, MapActivity.this);
            }
        });
    }

    private void applyMarkers(List<MarkerItem> data) {
        // Both collections are cleared and refilled together so info window lookups see the same
        // items the clusters show; cluster() then redraws.
        clusterManager.clearItems();
        markersForDisplay.clear();
        clusterManager.addItems(data);
        markersForDisplay.addAll(data);
        clusterManager.cluster();
    }

    private enum SEARCH_MENU_TYPE {
        Address,
        UseMyLocation,
        Radius
    }

    /**
     * State for one search menu row. boolValue marks a radio row as selected, intValue holds the
     * radius (default 100, in the preference unit), and stringValue holds the typed address.
     */
    public static class SearchMenuItem {
        private String name;
        private boolean boolValue = false;
        private int intValue = 100;
        private String stringValue = "";
        private SEARCH_MENU_TYPE type;

        public SearchMenuItem(String name, SEARCH_MENU_TYPE type, boolean boolValue) {

            this.name = name;
            this.type = type;
            this.boolValue = boolValue;
        }

        public String getName() {

            return name;
        }

        public SEARCH_MENU_TYPE getType() {

            return type;
        }

        public boolean getBoolValue() {

            return boolValue;
        }

        public void setBoolValue(boolean boolValue) {

            this.boolValue = boolValue;
        }

        public void setIntValue(int intValue) {

            this.intValue = intValue;
        }

        public int getIntValue() {

            return intValue;
        }

        public void setStringValue(String stringValue) {

            this.stringValue = stringValue;
        }

        public String getStringValue() {

            return stringValue;
        }
    }

    /**
     * Reads and writes the activity's shared SearchMenuItem list. getView inflates a new row each
     * time and never reuses convertView, so notifyDataSetChanged rebuilds every row from the
     * items' state.
     */
    private class SearchMenuAdapter extends BaseAdapter {

        private List<SearchMenuItem> searchMenuItems;

        public SearchMenuAdapter(List<SearchMenuItem> searchMenuItems) {

            this.searchMenuItems = searchMenuItems;
        }

        @Override
        public int getCount() {

            return searchMenuItems.size();
        }

        @Override
        public Object getItem(int position) {

            return searchMenuItems.get(position);
        }

        @Override
        public long getItemId(int position) {

            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SearchMenuItem searchMenuItem = searchMenuItems.get(position);
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View currentView = null;

            if (searchMenuItem.getType() == SEARCH_MENU_TYPE.Address) {
                currentView = inflater.inflate(R.layout.item_map_address, parent, false);
                RadioButton radioButton = currentView.findViewById(R.id.radio_button_address);
                radioButton.setChecked(searchMenuItem.getBoolValue());
                radioButton.setText(searchMenuItem.getName());

                TextView editText = currentView.findViewById(R.id.edit_text_address);
                editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
                editText.setText(searchMenuItem.getStringValue());

                // The search key saves the typed text, selects the address row, clears "my
                // location", hides the keyboard and searches at once. Returning false lets the
                // default editor handling continue.
                editText.setOnEditorActionListener((v, actionId, event) -> {
                    SearchMenuItem addressItem = (SearchMenuItem) getItem(0);
                    addressItem.setStringValue(v.getText().toString());
                    addressItem.setBoolValue(true);
                    SearchMenuItem myLocationItem = (SearchMenuItem) getItem(1);
                    myLocationItem.setBoolValue(false);
                    notifyDataSetChanged();

                    InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

                    filterMarkers();
                    return false;
                });

                // Tapping the address radio only selects it; the search itself waits for the
                // search key or the search button.
                radioButton.setOnClickListener(v -> {
                    SearchMenuItem addressItem = (SearchMenuItem) getItem(0);
                    addressItem.setBoolValue(true);
                    SearchMenuItem myLocationItem = (SearchMenuItem) getItem(1);
                    myLocationItem.setBoolValue(false);
                    notifyDataSetChanged();
                });
            } else if (searchMenuItem.getType() == SEARCH_MENU_TYPE.UseMyLocation) {
                currentView = inflater.inflate(R.layout.item_map_my_location, parent, false);
                RadioButton radioButton = currentView.findViewById(R.id.radio_button_use_my_location);
                radioButton.setChecked(searchMenuItem.getBoolValue());
                radioButton.setText(searchMenuItem.getName());
                // Tapping "my location" selects it and recenters at once, without the search
                // button.
                radioButton.setOnClickListener(v -> {
                    SearchMenuItem myLocationItem = (SearchMenuItem) getItem(1);
                    myLocationItem.setBoolValue(true);
                    SearchMenuItem addressItem = (SearchMenuItem) getItem(0);
                    addressItem.setBoolValue(false);
                    notifyDataSetChanged();

                    moveToMyLocation();
                });
            } else if (searchMenuItem.getType() == SEARCH_MENU_TYPE.Radius) {
                currentView = inflater.inflate(R.layout.item_map_radius, parent, false);

                final TextView seekBarValue = currentView.findViewById(R.id.seek_bar_value);
                seekBarValue.setText(getRadius(searchMenuItem.getIntValue()));

                SeekBar seekBar = currentView.findViewById(R.id.slider);
                // The slider runs from 0 to 100 in the preference unit; the listener turns 0 into
                // 1.
                seekBar.setMax(100);
                seekBar.setProgress(searchMenuItem.getIntValue());
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // The radius never drops below one unit
                        if (progress == 0) {
                            progress = 1;
                        }
                        seekBarValue.setText(getRadius(progress));

                        SearchMenuItem radiusItem = (SearchMenuItem) getItem(2);
                        // Only the stored radius changes while dragging; markers are filtered
                        // again when the touch ends.
                        radiusItem.setIntValue(progress);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Filtering once on release avoids a full DAO read and redraw for every
                        // step of the drag.
                        filterMarksByFlagsAndRadius();
                    }
                });
            }
            return currentView;
        }
    }

    /**
     * Formats the radius with the unit string of the preferred distance unit, e.g. 25 becomes "25"
     * followed by a space and that unit's string.
     */
    private String getRadius(int radius) {
        SizeUnit distanceUnit = App.get(this).getPrefs().getUnits().getEither(KILOMETER, MILE);
        String unitString = distanceUnit.getUnitString();
        return String.format(Locale.getDefault(), "%d %s", radius, unitString);
    }

    private class CustomRenderer extends DefaultClusterRenderer<MarkerItem> {
        /**
         * Each pin descriptor is created once per renderer and shared by all markers.
         */
        private BitmapDescriptor bluePin = BitmapDescriptorFactory.fromResource(R.drawable.map_pin_blue);
        private BitmapDescriptor redPin = BitmapDescriptorFactory.fromResource(R.drawable.map_pin_red);

        public CustomRenderer(Context context, GoogleMap map, ClusterManager<MarkerItem> clusterManager) {
            super(context, map, clusterManager);
        }

        @Override
        protected void onBeforeClusterItemRendered(@NonNull MarkerItem item, @NonNull MarkerOptions markerOptions) {
            super.onBeforeClusterItemRendered(item, markerOptions);

            // Premium markers get the blue pin and all others the red one.
            if (item.isPremium) {
                markerOptions.icon(bluePin);
            } else {
                markerOptions.icon(redPin);
            }
        }

        @Override
        public void setOnClusterClickListener(ClusterManager.OnClusterClickListener<MarkerItem> listener) {
            // The given listener is replaced by one that centers on the cluster and zooms in
            super.setOnClusterClickListener(new ClusterManager.OnClusterClickListener<MarkerItem>() {
                @Override
                public boolean onClusterClick(Cluster<MarkerItem> cluster) {
                    // The camera first centers on the cluster, then zooms in one level, without
                    // animation.
                    map.moveCamera(CameraUpdateFactory.newLatLng(cluster.getPosition()));
                    map.moveCamera(CameraUpdateFactory.zoomIn());
                    return true;
                }
            });
        }
    }
}
