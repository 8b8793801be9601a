/*
 * Stand-in for com.google.android.gms.maps.model.Polyline (Google Maps Android API, not served in
 * a support-library version): a line through a list of points on the stand-in map, drawn as
 * straight screen segments in its width and colour.
 */
package com.google.android.gms.maps.model;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.view.View;

import com.google.android.gms.maps.Projection;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

    private final PolylineOptions options;
    private final List<Polyline> polylines;
    private final View mapView;
    private List<LatLng> points = new ArrayList<>();

    /**
     * Made by GoogleMap.addPolyline: polylines is the map's list (already holding this line) and
     * mapView the view that draws it.
     */
    public Polyline(PolylineOptions options, List<Polyline> polylines, View mapView) {
        this.options = options;
        this.polylines = polylines;
        this.mapView = mapView;
    }

    /** Replaces the points; the list is copied, so the caller may reuse its own. */
    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<>(points);
        mapView.postInvalidate();
    }

    public void remove() {
        polylines.remove(this);
        mapView.postInvalidate();
    }

    public void draw(Canvas canvas, Projection projection) {
        if (points.size() < 2) {
            return;
        }
        Path path = new Path();
        for (int i = 0; i < points.size(); i++) {
            Point point = projection.toScreenLocation(points.get(i));
            if (i == 0) {
                path.moveTo(point.x, point.y);
            } else {
                path.lineTo(point.x, point.y);
            }
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(options.width);
        paint.setColor(options.color);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        canvas.drawPath(path, paint);
    }
}
