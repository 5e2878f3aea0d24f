/*
 * Stand-in for maps-utils' DefaultClusterRenderer (com.google.maps.android.clustering.view, the
 * pre-1.0 API): draws each cluster of two or more items as one marker titled with its size, and
 * each lone item as its own marker, which onBeforeClusterItemRendered may dress. It routes a
 * cluster marker's click and an item marker's info-window click to the cluster manager's
 * listeners with the cluster or item behind the marker.
 * It works on the Maps SDK's map, whose renderer runs in Play services, which isn't here.
 */
package com.google.maps.android.clustering.view;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DefaultClusterRenderer<T extends ClusterItem> {
    private final ClusterManager<T> clusterManager;
    private final Map<Marker, Cluster<T>> clusters = new HashMap<>();
    private final Map<Marker, T> items = new HashMap<>();
    private ClusterManager.OnClusterClickListener<T> onClusterClickListener;
    private ClusterManager.OnClusterItemInfoWindowClickListener<T> onClusterItemInfoWindowClickListener;

    /** The context and map are the drawing's, which is Play services' renderer's. */
    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        this.clusterManager = clusterManager;
    }

    /** Called by the cluster manager when this renderer becomes its own. */
    public void onAdd() {
        clusterManager.getClusterMarkerCollection().setOnMarkerClickListener(marker ->
                onClusterClickListener != null && onClusterClickListener.onClusterClick(clusters.get(marker)));
        clusterManager.getMarkerCollection().setOnInfoWindowClickListener(marker -> {
            if (onClusterItemInfoWindowClickListener != null) {
                onClusterItemInfoWindowClickListener.onClusterItemInfoWindowClick(items.get(marker));
            }
        });
    }

    public void setOnClusterClickListener(ClusterManager.OnClusterClickListener<T> listener) {
        onClusterClickListener = listener;
    }

    public void setOnClusterItemInfoWindowClickListener(ClusterManager.OnClusterItemInfoWindowClickListener<T> listener) {
        onClusterItemInfoWindowClickListener = listener;
    }

    /** Replaces the markers drawn before with these clusters'. */
    public void render(List<Cluster<T>> clusters) {
        // All markers are removed and redrawn at once, with no animation, unlike maps-utils, which
        // reuses and animates markers in the background.
        clusterManager.getMarkerCollection().clear();
        clusterManager.getClusterMarkerCollection().clear();
        this.clusters.clear();
        items.clear();
        for (Cluster<T> cluster : clusters) {
            // Two items already make a cluster marker here, whereas the maps-utils renderer by
            // default draws clusters of up to four as separate item markers.
            if (cluster.getSize() > 1) {
                // The size becomes the marker's title, whereas the real renderer draws it into the
                // marker's icon.
                MarkerOptions options = new MarkerOptions().position(cluster.getPosition()).title(String.valueOf(cluster.getSize()));
                this.clusters.put(clusterManager.getClusterMarkerCollection().addMarker(options), cluster);
            } else {
                T item = cluster.getItems().get(0);
                MarkerOptions options = new MarkerOptions().position(item.getPosition()).title(item.getTitle());
                onBeforeClusterItemRendered(item, options);
                items.put(clusterManager.getMarkerCollection().addMarker(options), item);
            }
        }
    }

    /** Lets a subclass change an item's marker before it is added, e.g. its icon. */
    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
    }
}
