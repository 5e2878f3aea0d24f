/*
 * Stand-in for the Google Maps SDK's CameraUpdate (com.google.android.gms.maps), which Play
 * services ships: a move of the camera, made by CameraUpdateFactory and applied by GoogleMap.
 * The SDK's map renderer runs in Play services, which isn't here.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

import java.util.function.UnaryOperator;

public final class CameraUpdate {
    final UnaryOperator<CameraPosition> move;

    CameraUpdate(UnaryOperator<CameraPosition> move) {
        this.move = move;
    }
}
