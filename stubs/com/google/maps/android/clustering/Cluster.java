/*
 * Stand-in for maps-utils' Cluster (com.google.maps.android.clustering, the pre-1.0 API): items
 * that lie close together at the camera's zoom, drawn as one marker at their mean position.
 * It works on the Maps SDK's map, whose renderer runs in Play services, which isn't here.
 */
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public class Cluster<T extends ClusterItem> {
    private final List<T> items;

    public Cluster(List<T> items) {
        this.items = items;
    }

    public LatLng getPosition() {
        double latitude = 0;
        double longitude = 0;
        for (T item : items) {
            latitude += item.getPosition().latitude;
            longitude += item.getPosition().longitude;
        }
        return new LatLng(latitude / items.size(), longitude / items.size());
    }

    public List<T> getItems() {
        return items;
    }

    public int getSize() {
        return items.size();
    }
}
