/*
 * Stand-in for the Google Maps SDK's MarkerOptions (com.google.android.gms.maps.model), which Play
 * services ships: what a new marker is to be.
 * The SDK's map renderer runs in Play services, which isn't here.
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    private LatLng position;
    private String title;
    private BitmapDescriptor icon;

    /**
     * Null is kept here, whereas the SDK's position throws, since every marker needs a position.
     */
    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    /** Null keeps the map's default pin. */
    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }
}
