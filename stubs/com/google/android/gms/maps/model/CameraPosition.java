/*
 * Stand-in for the Google Maps SDK's CameraPosition (com.google.android.gms.maps.model), which
 * Play services ships: where the camera looks and how close.
 * The SDK's map renderer runs in Play services, which isn't here.
 */
package com.google.android.gms.maps.model;

public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    /**
     * The target is not checked here, whereas the SDK's constructor rejects a null target.
     */
    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
