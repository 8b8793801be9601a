/*
 * Stand-in for com.google.android.gms.maps.model.Marker (Google Maps Android API, not served in a
 * support-library version): a marker on the stand-in map. It draws its icon (or a plain red pin)
 * at its position and, while its info window is shown, its title in a white box above it.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.View;

import com.google.android.gms.maps.Projection;

import java.util.List;

public final class Marker {

    private final MarkerOptions options;
    private final List<Marker> markers;
    private final View mapView;
    private boolean infoWindowShown;

    /**
     * Made by GoogleMap.addMarker: markers is the map's list (already holding this marker) and
     * mapView the view that draws it.
     */
    public Marker(MarkerOptions options, List<Marker> markers, View mapView) {
        this.options = options;
        this.markers = markers;
        this.mapView = mapView;
    }

    /** Takes the marker off the map. */
    public void remove() {
        markers.remove(this);
        mapView.postInvalidate();
    }

    /** Shows this marker's title above it; as on the real map, at most one info window is open. */
    public void showInfoWindow() {
        if (options.title == null) {
            return;
        }
        for (Marker marker : markers) {
            marker.infoWindowShown = false;
        }
        infoWindowShown = true;
        mapView.postInvalidate();
    }

    /** Draws the marker where the projection puts its position. */
    public void draw(Canvas canvas, Projection projection) {
        if (options.position == null) {
            return;
        }
        Point point = projection.toScreenLocation(options.position);
        float density = mapView.getResources().getDisplayMetrics().density;
        float top;
        if (options.icon != null) {
            Bitmap icon = options.icon.getBitmap(mapView.getContext());
            float left = point.x - options.anchorU * icon.getWidth();
            top = point.y - options.anchorV * icon.getHeight();
            canvas.drawBitmap(icon, left, top, null);
        } else {
            top = drawDefaultPin(canvas, point, density);
        }
        if (infoWindowShown) {
            drawInfoWindow(canvas, point.x, top, density);
        }
    }

    /** A red pin whose tip is at the point; returns the pin's top edge. */
    private float drawDefaultPin(Canvas canvas, Point point, float density) {
        float radius = 9 * density;
        float centerY = point.y - 2.6f * radius;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.rgb(234, 67, 53));
        Path path = new Path();
        path.moveTo(point.x, point.y);
        path.lineTo(point.x - radius * 0.8f, centerY + radius * 0.6f);
        path.lineTo(point.x + radius * 0.8f, centerY + radius * 0.6f);
        path.close();
        canvas.drawPath(path, paint);
        canvas.drawCircle(point.x, centerY, radius, paint);
        paint.setColor(Color.rgb(165, 14, 14));
        canvas.drawCircle(point.x, centerY, radius * 0.35f, paint);
        return centerY - radius;
    }

    private void drawInfoWindow(Canvas canvas, float centerX, float markerTop, float density) {
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.rgb(33, 33, 33));
        textPaint.setTextSize(14 * density);
        float padding = 8 * density;
        float textWidth = textPaint.measureText(options.title);
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        float boxHeight = metrics.descent - metrics.ascent + 2 * padding;
        float bottom = markerTop - 4 * density;
        RectF box = new RectF(centerX - textWidth / 2 - padding, bottom - boxHeight, centerX + textWidth / 2 + padding, bottom);

        Paint boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        boxPaint.setColor(Color.WHITE);
        canvas.drawRoundRect(box, 3 * density, 3 * density, boxPaint);
        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setColor(Color.rgb(189, 189, 189));
        canvas.drawRoundRect(box, 3 * density, 3 * density, boxPaint);
        canvas.drawText(options.title, box.left + padding, box.top + padding - metrics.ascent, textPaint);
    }
}
