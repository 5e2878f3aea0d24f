/*
 * Stand-in for the Google Maps SDK's BitmapDescriptor (com.google.android.gms.maps.model), which
 * Play services ships: the image of a marker, here the drawable resource the renderer would draw.
 * The SDK's map renderer runs in Play services, which isn't here.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BitmapDescriptor && ((BitmapDescriptor) o).resourceId == resourceId;
    }

    @Override
    public int hashCode() {
        return resourceId;
    }
}
