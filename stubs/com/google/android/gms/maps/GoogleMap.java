/*
 * Stand-in for com.google.android.gms.maps.GoogleMap (Google Maps Android API, not served in a
 * support-library version; the real one renders map tiles from Google's servers). This map keeps
 * its markers, polylines, camera and listeners and is drawn by its MapView onto a plain land-coloured
 * background: polylines, the device's last known location (when my-location is on) and markers,
 * positioned with the Web-Mercator Projection. No tiles, labels or roads are drawn.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    static final float MIN_ZOOM = 2;
    static final float MAX_ZOOM = 21;

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    private final MapView mapView;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
    private boolean myLocationEnabled;
    private OnCameraMoveStartedListener onCameraMoveStartedListener;
    private OnCameraChangeListener onCameraChangeListener;
    private OnMapClickListener onMapClickListener;

    GoogleMap(MapView mapView) {
        this.mapView = mapView;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers, mapView);
        markers.add(marker);
        mapView.postInvalidate();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, polylines, mapView);
        polylines.add(polyline);
        mapView.postInvalidate();
        return polyline;
    }

    /** Moves the camera at once; the camera-change listener hears of it straight away. */
    public void moveCamera(CameraUpdate update) {
        CameraPosition position = update.move.apply(cameraPosition, mapView.getWidth(), mapView.getHeight(), density());
        notifyMoveStarted(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
        setCamera(position);
        notifyCameraChanged();
    }

    /**
     * The target is worked out now (so a bad update fails here, as on the real map), and the
     * camera gets there when the main looper next runs, where the real animation would end; the
     * camera-change listener is told then.
     */
    public void animateCamera(CameraUpdate update) {
        CameraPosition position = update.move.apply(cameraPosition, mapView.getWidth(), mapView.getHeight(), density());
        notifyMoveStarted(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
        mainHandler.post(() -> {
            setCamera(position);
            notifyCameraChanged();
        });
    }

    /** The projection for the current camera and view size. */
    public Projection getProjection() {
        return new Projection(cameraPosition, mapView.getWidth(), mapView.getHeight(), density());
    }

    /**
     * Shows the device's last known location as a blue dot. The real map needs a location
     * permission for this; here a missing permission only means no dot.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        mapView.postInvalidate();
    }

    /** Hands back, on the main looper, a bitmap of the map view as it draws now. */
    public void snapshot(SnapshotReadyCallback callback) {
        mainHandler.post(() -> {
            Bitmap bitmap = Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888);
            mapView.draw(new Canvas(bitmap));
            callback.onSnapshotReady(bitmap);
        });
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        onCameraMoveStartedListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        onCameraChangeListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    // --- used by MapView ---

    CameraPosition getCamera() {
        return cameraPosition;
    }

    void setCamera(CameraPosition position) {
        cameraPosition = position;
        mapView.postInvalidate();
    }

    boolean hasMapClickListener() {
        return onMapClickListener != null;
    }

    void notifyMapClick(float x, float y) {
        if (onMapClickListener != null) {
            onMapClickListener.onMapClick(getProjection().fromScreenLocation(new Point(Math.round(x), Math.round(y))));
        }
    }

    void notifyMoveStarted(int reason) {
        if (onCameraMoveStartedListener != null) {
            onCameraMoveStartedListener.onCameraMoveStarted(reason);
        }
    }

    void notifyCameraChanged() {
        if (onCameraChangeListener != null) {
            onCameraChangeListener.onCameraChange(cameraPosition);
        }
    }

    /** Drags the map by a finger movement of (dx, dy) pixels. */
    void panBy(float dx, float dy) {
        Point center = new Point(Math.round(mapView.getWidth() / 2f - dx), Math.round(mapView.getHeight() / 2f - dy));
        LatLng target = getProjection().fromScreenLocation(center);
        setCamera(new CameraPosition(target, cameraPosition.zoom, cameraPosition.tilt, cameraPosition.bearing));
    }

    /** Pinch zoom around the view centre: a scale factor of 2 is one zoom level. */
    void zoomBy(float scaleFactor) {
        float zoom = clampZoom(cameraPosition.zoom + (float) (Math.log(scaleFactor) / Math.log(2)));
        setCamera(new CameraPosition(cameraPosition.target, zoom, cameraPosition.tilt, cameraPosition.bearing));
    }

    void draw(Canvas canvas) {
        Projection projection = getProjection();
        for (Polyline polyline : new ArrayList<>(polylines)) {
            polyline.draw(canvas, projection);
        }
        if (myLocationEnabled) {
            drawMyLocation(canvas, projection);
        }
        for (Marker marker : new ArrayList<>(markers)) {
            marker.draw(canvas, projection);
        }
    }

    private void drawMyLocation(Canvas canvas, Projection projection) {
        Location location = lastKnownLocation();
        if (location == null) {
            return;
        }
        Point point = projection.toScreenLocation(new LatLng(location.getLatitude(), location.getLongitude()));
        float density = density();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(point.x, point.y, 9 * density, paint);
        paint.setColor(Color.rgb(66, 133, 244));
        canvas.drawCircle(point.x, point.y, 7 * density, paint);
    }

    /** The newest last-known fix of the enabled providers, or null without one or without permission. */
    private Location lastKnownLocation() {
        LocationManager locationManager = (LocationManager) mapView.getContext().getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return null;
        }
        Location newest = null;
        for (String provider : locationManager.getProviders(true)) {
            try {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            } catch (SecurityException e) {
                return null;
            }
        }
        return newest;
    }

    private float density() {
        return mapView.getResources().getDisplayMetrics().density;
    }

    static float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }
}
