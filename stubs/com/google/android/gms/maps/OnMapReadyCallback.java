/*
 * Stand-in for the Google Maps SDK's OnMapReadyCallback (com.google.android.gms.maps), which Play
 * services ships: told when a map fragment's map can be used.
 * The SDK's map renderer runs in Play services, which isn't here.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
