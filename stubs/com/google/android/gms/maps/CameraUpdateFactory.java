/*
 * Stand-in for the Google Maps SDK's CameraUpdateFactory (com.google.android.gms.maps), which Play
 * services ships: the camera moves that the app asks for.
 * The SDK's map renderer runs in Play services, which isn't here.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    /** Centres on the point, keeping the zoom. */
    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate(position -> new CameraPosition(latLng, position.zoom));
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(position -> new CameraPosition(latLng, zoom));
    }

    /** One zoom level closer, around the same centre. */
    public static CameraUpdate zoomIn() {
        return new CameraUpdate(position -> new CameraPosition(position.target, position.zoom + 1));
    }
}
