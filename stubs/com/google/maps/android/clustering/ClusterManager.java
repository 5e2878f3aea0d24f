/*
 * Stand-in for maps-utils' ClusterManager (com.google.maps.android.clustering, the pre-1.0 API):
 * keeps the items, groups those closer on screen than CLUSTER_DISTANCE at the camera's zoom, and
 * hands the groups to its renderer, at once (the real one clusters in the background). As the
 * map's camera-idle, marker-click and info-window-click listener it reclusters after each camera
 * move and passes the clicks to its marker collections: one for item markers, one for clusters.
 * It works on the Maps SDK's map, whose renderer runs in Play services, which isn't here.
 */
package com.google.maps.android.clustering;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.MarkerManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnCameraIdleListener, GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener {
    /** In dp, as the map's world is 256 dp wide at zoom 0. */
    private static final double CLUSTER_DISTANCE = 100;

    private final GoogleMap map;
    private final MarkerManager markerManager;
    private final MarkerManager.Collection markers;
    private final MarkerManager.Collection clusterMarkers;
    private final List<T> items = new ArrayList<>();
    private DefaultClusterRenderer<T> renderer;
    private OnClusterItemInfoWindowClickListener<T> onClusterItemInfoWindowClickListener;

    public interface OnClusterClickListener<T extends ClusterItem> {
        /** True when the click is consumed. */
        boolean onClusterClick(Cluster<T> cluster);
    }

    public interface OnClusterItemInfoWindowClickListener<T extends ClusterItem> {
        void onClusterItemInfoWindowClick(T item);
    }

    public ClusterManager(Context context, GoogleMap map) {
        this.map = map;
        markerManager = new MarkerManager(map);
        markers = markerManager.newCollection();
        clusterMarkers = markerManager.newCollection();
        setRenderer(new DefaultClusterRenderer<>(context, map, this));
    }

    /** The renderer draws the clusters from now on; no cluster click listener is handed to it. */
    public void setRenderer(DefaultClusterRenderer<T> renderer) {
        this.renderer = renderer;
        renderer.onAdd();
        renderer.setOnClusterClickListener(null);
        renderer.setOnClusterItemInfoWindowClickListener(onClusterItemInfoWindowClickListener);
        cluster();
    }

    public void setOnClusterItemInfoWindowClickListener(OnClusterItemInfoWindowClickListener<T> listener) {
        onClusterItemInfoWindowClickListener = listener;
        renderer.setOnClusterItemInfoWindowClickListener(listener);
    }

    public MarkerManager getMarkerManager() {
        return markerManager;
    }

    public MarkerManager.Collection getMarkerCollection() {
        return markers;
    }

    public MarkerManager.Collection getClusterMarkerCollection() {
        return clusterMarkers;
    }

    public void addItems(Collection<T> items) {
        this.items.addAll(items);
    }

    public void clearItems() {
        items.clear();
    }

    /** Groups the items around the first one not yet grouped, and renders the groups. */
    public void cluster() {
        // The zoom keeps its fraction here, whereas the maps-utils algorithm truncates it to a
        // whole level.
        float zoom = map.getCameraPosition().zoom;
        List<T> left = new ArrayList<>(items);
        List<Cluster<T>> clusters = new ArrayList<>();
        while (!left.isEmpty()) {
            double[] first = toScreen(left.get(0).getPosition(), zoom);
            List<T> near = new ArrayList<>();
            for (Iterator<T> it = left.iterator(); it.hasNext(); ) {
                T item = it.next();
                double[] point = toScreen(item.getPosition(), zoom);
                // This uses a circle of radius CLUSTER_DISTANCE around the first item, with items
                // taken in list order, whereas the default maps-utils algorithm searches a square
                // and moves an item to its nearest cluster.
                if (Math.hypot(point[0] - first[0], point[1] - first[1]) < CLUSTER_DISTANCE) {
                    near.add(item);
                    it.remove();
                }
            }
            clusters.add(new Cluster<>(near));
        }
        renderer.render(clusters);
    }

    /** The point in dp on the Web Mercator world of this zoom. */
    private static double[] toScreen(LatLng position, float zoom) {
        double size = 256 * Math.pow(2, zoom);
        double sin = Math.sin(Math.toRadians(position.latitude));
        return new double[]{(position.longitude / 360 + 0.5) * size, (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size};
    }

    @Override
    public void onCameraIdle() {
        // Reclusters after any camera move, even a pan, whereas the real manager skips
        // reclustering when the zoom has not changed.
        cluster();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        return markerManager.onMarkerClick(marker);
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        markerManager.onInfoWindowClick(marker);
    }
}
