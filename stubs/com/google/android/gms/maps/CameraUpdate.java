/*
 * Stand-in for com.google.android.gms.maps.CameraUpdate (Google Maps Android API, not served in a
 * support-library version): a camera move made by CameraUpdateFactory, worked out against the
 * map's current camera and view size when the map applies it.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

    interface Move {
        CameraPosition apply(CameraPosition current, int width, int height, float density);
    }

    final Move move;

    CameraUpdate(Move move) {
        this.move = move;
    }
}
