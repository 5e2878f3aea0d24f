/*
 * Stand-in for the Google Maps SDK's LatLng (com.google.android.gms.maps.model), which Play
 * services ships: a point given by latitude and longitude in degrees.
 * The SDK's map renderer runs in Play services, which isn't here.
 */
package com.google.android.gms.maps.model;

public final class LatLng {
    public final double latitude;
    public final double longitude;

    /**
     * Both values are stored as given, unlike the SDK's LatLng, which clamps latitude to ±90 and
     * wraps longitude into −180 to 180.
     */
    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LatLng && ((LatLng) o).latitude == latitude && ((LatLng) o).longitude == longitude;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(latitude) * 31 + Double.hashCode(longitude);
    }
}
