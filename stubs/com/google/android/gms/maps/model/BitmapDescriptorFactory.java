/*
 * Stand-in for the Google Maps SDK's BitmapDescriptorFactory (com.google.android.gms.maps.model),
 * which Play services ships: marker images from the app's drawables.
 * The SDK's map renderer runs in Play services, which isn't here.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    /**
     * Needs no initialized maps here, unlike the SDK's factory, which throws otherwise.
     */
    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
