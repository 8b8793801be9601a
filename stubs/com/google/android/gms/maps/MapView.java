/*
 * Stand-in for com.google.android.gms.maps.MapView (Google Maps Android API, not served in a
 * support-library version; the real one renders Google's map tiles). A FrameLayout that owns one
 * GoogleMap and draws it (see GoogleMap) under its child views; dragging pans and pinching zooms
 * when the map's UI settings allow, and a tap goes to the map-click listener. The camera is kept in
 * onSaveInstanceState and restored in onCreate. There are no tiles to load or release, so the
 * other lifecycle calls have nothing to do.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public class MapView extends FrameLayout {

    private static final String CAMERA_STATE_KEY = "com.google.android.gms.maps.MapView.camera";
    private static final int LAND_COLOR = Color.rgb(232, 229, 216);

    private final GoogleMap map = new GoogleMap(this);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ScaleGestureDetector scaleDetector;
    private float downX;
    private float downY;
    private float lastX;
    private float lastY;
    private boolean gestureInProgress;

    public MapView(Context context) {
        super(context);
        init(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setWillNotDraw(false);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                startGesture();
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                map.zoomBy(detector.getScaleFactor());
                return true;
            }
        });
    }

    public void onCreate(Bundle savedInstanceState) {
        double[] camera = savedInstanceState == null ? null : savedInstanceState.getDoubleArray(CAMERA_STATE_KEY);
        if (camera != null) {
            map.setCamera(new CameraPosition(new LatLng(camera[0], camera[1]), (float) camera[2], 0, 0));
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        CameraPosition camera = map.getCamera();
        outState.putDoubleArray(CAMERA_STATE_KEY, new double[]{camera.target.latitude, camera.target.longitude, camera.zoom});
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onLowMemory() {
    }

    /** The map is handed over when the main looper next runs, as the real view does once ready. */
    public void getMapAsync(OnMapReadyCallback callback) {
        mainHandler.post(() -> callback.onMapReady(map));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(LAND_COLOR);
        map.draw(canvas);
    }

    /**
     * With every gesture off and no map-click listener the touch is left to the parent, so a
     * container's click listener still gets taps on the map.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        UiSettings settings = map.getUiSettings();
        boolean scroll = settings.isScrollGesturesEnabled();
        boolean zoom = settings.isZoomGesturesEnabled();
        if (!scroll && !zoom && !map.hasMapClickListener()) {
            return super.onTouchEvent(event);
        }
        if (zoom) {
            scaleDetector.onTouchEvent(event);
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                gestureInProgress = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (scroll && !scaleDetector.isInProgress()) {
                    int touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                    if (!gestureInProgress && Math.hypot(x - downX, y - downY) > touchSlop) {
                        startGesture();
                    }
                    if (gestureInProgress) {
                        map.panBy(x - lastX, y - lastY);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (gestureInProgress) {
                    map.notifyCameraChanged();
                } else {
                    map.notifyMapClick(x, y);
                    performClick();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (gestureInProgress) {
                    map.notifyCameraChanged();
                }
                break;
            default:
                break;
        }
        lastX = x;
        lastY = y;
        return true;
    }

    private void startGesture() {
        if (!gestureInProgress) {
            gestureInProgress = true;
            map.notifyMoveStarted(GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE);
        }
    }
}
