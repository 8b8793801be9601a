package com.calrabex.pursuitapp.android.utils.richmaps;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.view.ViewCompat;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.Projection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Draws rich shapes over a MapView: on refresh every shape is painted, lowest zIndex first, into
 * a bitmap the size of the map view through the map's current projection, and the bitmap is shown
 * in a transparent image view laid over the map. Call refresh again after the camera moves.
 */
public class RichLayer {
    private MapView mapView;
    private GoogleMap map;
    private ImageView overlay;
    private Bitmap bitmap;
    private List<RichShape> shapes = new ArrayList<>();

    private RichLayer(MapView mapView, GoogleMap map, float zIndex) {
        this.mapView = mapView;
        this.map = map;

        overlay = new ImageView(mapView.getContext());
        overlay.setScaleType(ImageView.ScaleType.FIT_XY);
        ViewCompat.setZ(overlay, zIndex);
        mapView.addView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void addShape(RichShape shape) {
        shapes.add(shape);
        // Stable sort: shapes of equal zIndex keep the order they were added in.
        Collections.sort(shapes, (s1, s2) -> Integer.compare(s1.getZIndex(), s2.getZIndex()));
    }

    public void refresh() {
        int width = mapView.getWidth();
        int height = mapView.getHeight();
        // Not laid out yet: nothing to draw on.
        if (width == 0 || height == 0) return;

        if (bitmap == null || bitmap.getWidth() != width || bitmap.getHeight() != height) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        } else {
            bitmap.eraseColor(Color.TRANSPARENT);
        }

        Projection projection = map.getProjection();
        for (RichShape shape : shapes) {
            shape.draw(bitmap, projection, width, height);
        }

        // Also when the bitmap object is reused, setting it again redraws the overlay.
        overlay.setImageBitmap(bitmap);
    }

    public static class Builder {
        private MapView mapView;
        private GoogleMap map;
        private float zIndex = 0;

        public Builder(MapView mapView, GoogleMap map) {
            this.mapView = mapView;
            this.map = map;
        }

        public Builder zIndex(float zIndex) {
            this.zIndex = zIndex;
            return this;
        }

        public RichLayer build() {
            return new RichLayer(mapView, map, zIndex);
        }
    }
}
