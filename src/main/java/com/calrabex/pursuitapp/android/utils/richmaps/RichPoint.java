package com.calrabex.pursuitapp.android.utils.richmaps;

import com.google.android.gms.maps.model.LatLng;

/**
 * A position of a rich shape with its own color; a null color means the shape's stroke color.
 */
public class RichPoint {
    private LatLng position;
    private Integer color;

    public RichPoint(LatLng position) {
        this.position = position;
    }

    public RichPoint color(Integer color) {
        this.color = color;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }

    public Integer getColor() {
        return color;
    }
}
