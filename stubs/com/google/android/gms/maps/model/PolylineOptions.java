/*
 * Stand-in for com.google.android.gms.maps.model.PolylineOptions (Google Maps Android API, not
 * served in a support-library version): stroke width (screen pixels) and colour of a new polyline.
 */
package com.google.android.gms.maps.model;

import android.graphics.Color;

public final class PolylineOptions {

    // The real defaults: 10 px wide, black.
    float width = 10;
    int color = Color.BLACK;

    public PolylineOptions width(float width) {
        this.width = width;
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }
}
