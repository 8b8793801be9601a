/*
 * Stand-in for com.google.android.gms.maps.Projection (Google Maps Android API, not served in a
 * support-library version): converts between LatLng and pixels of the stand-in map view with the
 * Web-Mercator projection that Google Maps uses, for the camera and view size at the time
 * GoogleMap.getProjection() was called. The world is 256 dp wide at zoom 0 and doubles with each
 * zoom level; the camera target is at the view's centre (no tilt, no rotation).
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {

    private final double centerX;
    private final double centerY;
    private final double scale;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height, float density) {
        this.centerX = worldX(camera.target.longitude);
        this.centerY = worldY(camera.target.latitude);
        this.scale = worldSize(camera.zoom, density);
        this.width = width;
        this.height = height;
    }

    public Point toScreenLocation(LatLng location) {
        double dx = worldX(location.longitude) - centerX;
        // The shorter way round the world, so points across the 180th meridian stay near.
        if (dx > 0.5) {
            dx -= 1;
        } else if (dx < -0.5) {
            dx += 1;
        }
        double dy = worldY(location.latitude) - centerY;
        return new Point((int) Math.round(width / 2.0 + dx * scale), (int) Math.round(height / 2.0 + dy * scale));
    }

    public LatLng fromScreenLocation(Point point) {
        double x = centerX + (point.x - width / 2.0) / scale;
        double y = centerY + (point.y - height / 2.0) / scale;
        return new LatLng(latitude(y), longitude(x));
    }

    /** Pixels across the whole world at this zoom. */
    static double worldSize(float zoom, float density) {
        return 256.0 * density * Math.pow(2, zoom);
    }

    /** 0 at 180° W, 1 at 180° E. */
    static double worldX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    /** 0 at the Mercator top (about 85° N), 1 at the bottom. */
    static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        sin = Math.max(-0.9999, Math.min(0.9999, sin));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double longitude(double worldX) {
        return worldX * 360.0 - 180.0;
    }

    static double latitude(double worldY) {
        return 90.0 - 360.0 * Math.atan(Math.exp((worldY - 0.5) * 2 * Math.PI)) / Math.PI;
    }
}
