/*
 * Stand-in for com.google.android.gms.maps.UiSettings (Google Maps Android API, not served in a
 * support-library version). Scroll (drag to pan) and zoom (pinch) gestures are what the stand-in
 * map view acts on; it has no tilt or rotate gestures and draws no my-location button or map
 * toolbar, so the settings for those have nothing to switch.
 */
package com.google.android.gms.maps;

public final class UiSettings {

    private boolean scrollGesturesEnabled = true;
    private boolean zoomGesturesEnabled = true;

    UiSettings() {
    }

    public void setScrollGesturesEnabled(boolean enabled) {
        scrollGesturesEnabled = enabled;
    }

    public boolean isScrollGesturesEnabled() {
        return scrollGesturesEnabled;
    }

    public void setZoomGesturesEnabled(boolean enabled) {
        zoomGesturesEnabled = enabled;
    }

    public boolean isZoomGesturesEnabled() {
        return zoomGesturesEnabled;
    }

    public void setAllGesturesEnabled(boolean enabled) {
        scrollGesturesEnabled = enabled;
        zoomGesturesEnabled = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        // No my-location button is drawn by the stand-in.
    }

    public void setMapToolbarEnabled(boolean enabled) {
        // No map toolbar is drawn by the stand-in.
    }
}
