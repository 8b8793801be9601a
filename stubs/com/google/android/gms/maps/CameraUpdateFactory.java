/*
 * Stand-in for com.google.android.gms.maps.CameraUpdateFactory (Google Maps Android API, not served
 * in a support-library version): the camera moves the code asks for, computed in Web-Mercator
 * world coordinates as the real map does.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate((current, width, height, density) ->
                new CameraPosition(latLng, GoogleMap.clampZoom(zoom), current.tilt, current.bearing));
    }

    /**
     * Centres the bounds and takes the largest zoom at which they fit in the view less padding on
     * every side. Like the real one it needs a laid-out map view.
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate((current, width, height, density) -> {
            if (width == 0 || height == 0) {
                throw new IllegalStateException("Error using newLatLngBounds(LatLngBounds, int): Map size can't be 0. "
                        + "Most likely, layout has not yet occured for the map view.");
            }
            double west = Projection.worldX(bounds.southwest.longitude);
            double spanX = Projection.worldX(bounds.northeast.longitude) - west;
            if (spanX < 0) {
                spanX += 1;
            }
            double north = Projection.worldY(bounds.northeast.latitude);
            double spanY = Projection.worldY(bounds.southwest.latitude) - north;

            double availableWidth = Math.max(1, width - 2 * padding);
            double availableHeight = Math.max(1, height - 2 * padding);
            double zoom = GoogleMap.MAX_ZOOM;
            double worldSizeAtZoom0 = Projection.worldSize(0, density);
            if (spanX > 0) {
                zoom = Math.min(zoom, log2(availableWidth / (spanX * worldSizeAtZoom0)));
            }
            if (spanY > 0) {
                zoom = Math.min(zoom, log2(availableHeight / (spanY * worldSizeAtZoom0)));
            }
            LatLng center = new LatLng(Projection.latitude(north + spanY / 2), Projection.longitude(west + spanX / 2));
            return new CameraPosition(center, GoogleMap.clampZoom((float) zoom), current.tilt, current.bearing);
        });
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
