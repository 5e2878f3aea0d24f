/*
 * Stand-in for maps-utils' ClusterItem (com.google.maps.android.clustering, the pre-1.0 API): an
 * item that a cluster manager places on the map.
 * It works on the Maps SDK's map, whose renderer runs in Play services, which isn't here.
 */
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

public interface ClusterItem {
    LatLng getPosition();

    String getTitle();

    String getSnippet();
}
