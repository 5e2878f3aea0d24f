/*
 * Stand-in for the Google Maps SDK's MapFragment (com.google.android.gms.maps), the framework
 * fragment that Play services ships. Its view is blank; it holds one map and hands it over on the
 * main thread, as the real one does once the map is ready.
 * The SDK's map renderer runs in Play services, which isn't here.
 */
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A blank view, unlike the SDK's MapFragment, whose view shows the rendered map.
        return new View(inflater.getContext());
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }
}
