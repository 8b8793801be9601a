/*
 * Gathers a polyline's settings through chained setters that each return this. Until a setter
 * changes them, a polyline has zIndex 0, a stroke width of 1, a black stroke and no gradient.
 */
package com.calrabex.pursuitapp.android.utils.richmaps;

import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the points and stroke settings of a RichPolyline and builds it.
 */
public class RichPolylineOptions {
    /**
     * The constructor copies the caller's points into this list, so later changes to the caller's
     * list are not seen; a null list starts it empty.
     */
    private List<RichPoint> points = new ArrayList<>();
    private int zIndex = 0;
    private int strokeWidth = 1;
    /**
     * Integer, so null can be passed; points without their own colour fall back to this value.
     */
    private Integer strokeColor = Color.BLACK;
    private boolean linearGradient = false;

    public RichPolylineOptions(List<RichPoint> points) {
        if (points != null) this.points.addAll(points);
    }

    public RichPolylineOptions add(RichPoint point) {
        points.add(point);
        return this;
    }

    /**
     * In a RichLayer, lower zIndex is drawn first, and equal values keep the order they were added
     * in.
     */
    public RichPolylineOptions zIndex(int zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    public RichPolylineOptions strokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
        return this;
    }

    public RichPolylineOptions strokeColor(Integer strokeColor) {
        this.strokeColor = strokeColor;
        return this;
    }

    public RichPolylineOptions linearGradient(boolean linearGradient) {
        this.linearGradient = linearGradient;
        return this;
    }

    /**
     * Round caps, so consecutive segments of a thick line join without gaps; antialiased, open.
     */
    public RichPolyline build() {
        // Passes null for the path effect, mask filter and shader, and false for closed.
        return new RichPolyline(zIndex, points, strokeWidth, Paint.Cap.ROUND, Paint.Join.ROUND, null,
                null, null, false, strokeColor, true, linearGradient);
    }
}
