/*
 * Displays one live run, picked by the liveRunId extra, with the runner's name and photo,
 * distance, duration, pace, pause state and cheer count, and draws the route and current position
 * on a map. Updates come from a LiveRunListener kept in UserSingleton.liveRunListeners. Its
 * callbacks replace the stats or the point list and then call setStats or updateMap. The map draws
 * nothing until getMapAsync sets isMapLoaded, and then it draws the points that arrived earlier.
 * Text and voice cheers are sent from overlay panels behind a cover view, and both are refused
 * once the run has finished.
 */
package com.calrabex.pursuitapp.android.main.feed;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.signature.StringSignature;
import com.elvishew.xlog.XLog;
import com.firebase.ui.storage.images.FirebaseImageLoader;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.firebase.CheersUtils;
import com.calrabex.pursuitapp.android.firebase.LiveRunListener;
import com.calrabex.pursuitapp.android.firebase.models.LiveRun;
import com.calrabex.pursuitapp.android.main.feed.utils.VoiceRecordingView;
import com.calrabex.pursuitapp.android.main.profile.ProfileActivity;
import com.calrabex.pursuitapp.android.utils.AuthActivity;
import com.calrabex.pursuitapp.android.utils.Functions;
import com.calrabex.pursuitapp.android.utils.UserSingleton;
import com.calrabex.pursuitapp.android.utils.UserUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import io.nlopez.smartlocation.SmartLocation;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.joda.time.LocalDate;

public class LiveBroadcastActivity extends AuthActivity {

    @BindView(R.id.tvTitle) TextView tvTitle;
    @BindView(R.id.tvUserName) TextView tvUserName;
    @BindView(R.id.civPhoto) CircleImageView civPhoto;
    @BindView(R.id.tvDistance) TextView tvDistance;
    @BindView(R.id.tvDuration) TextView tvDuration;
    @BindView(R.id.tvPace) TextView tvPace;
    @BindView(R.id.tvCheers) TextView tvCheers;
    @BindView(R.id.etMessage) EditText etMessage;
    @BindView(R.id.vCover) View vCover;
    @BindView(R.id.rlCompose) RelativeLayout rlCompose;
    @BindView(R.id.ibSend) ImageButton ibSend;
    @BindView(R.id.lToolbar) View lToolbar;
    @BindView(R.id.tvPauseStatus) TextView tvPauseStatus;
    @BindView(R.id.mvMap) MapView mvMap;
    @BindView(R.id.flRecord) FrameLayout flRecord;
    @BindView(R.id.ivMoveCamera) ImageView ivMoveCamera;

    /**
     * Built in onCreate. Its callback raises the local cheer count after a voice cheer is sent and
     * always closes the input panels.
     */
    private VoiceRecordingView voiceRecordingView;
    private GoogleMap googleMap;
    private Marker marker;
    /**
     * Icon for the position marker. It is first rendered with the default picture and rendered
     * again once the runner's photo loads.
     */
    private Bitmap markerBitmap;
    private Bitmap photoBitmap;
    private String liveRunId;
    /**
     * Starts as an empty Stats so setStats has an object before the first snapshot. It is replaced
     * by the listener snapshot and by each onStatsChanged call.
     */
    private LiveRun.Stats stats = new LiveRun.Stats();
    /**
     * With the default 0, setStats labels distance and pace in miles. Only a value above 0 selects
     * kilometres.
     */
    private int unitsOfMeasure = 0;
    private boolean runFinished = false;
    /**
     * Set once and never cleared, so initMap runs its MapView setup at most once.
     */
    private boolean isMapInitializing = false;
    private boolean isMapLoaded = false;
    /**
     * True while the camera follows the latest point. A user gesture on the map or a tap on
     * ivMoveCamera flips it.
     */
    private boolean moveCamera = true;
    private boolean isTextInputVisible = false;
    private boolean isVoiceInputVisible = false;

    private List<Polyline> polyLines = new ArrayList<>();
    /**
     * Route points in order. A null entry marks a gap, which drawPolyline uses to split the route
     * into separate lines.
     */
    private List<LatLng> latLngs = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_feed_live_broadcast);

        Intent intent = getIntent();
        liveRunId = intent.getStringExtra("liveRunId");

        // Without an id there is no run to show, so the activity closes before any view is bound.
        // onDestroy still runs, which is why its fields are null-checked there.
        if (liveRunId == null) {
            Toast.makeText(this, R.string.unexpected_error_occured, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        if (UserSingleton.getInstance().user != null) {
            unitsOfMeasure = UserUtils.getUnitsOfMeasure(this, UserSingleton.getInstance().user.id);
        }

        // Binding must come before setToolbar and before any code below that touches the bound
        // views.
        ButterKnife.bind(this);

        setToolbar(R.string.live_broadcast, true);

        markerBitmap = getRenderedMarker();

        voiceRecordingView = new VoiceRecordingView(this, flRecord, liveRunId, cheerSent -> {
            if (cheerSent) {
                stats.updateField("cheerCount", stats.cheerCount + 1L);
            }
            hideInputs();
        });

        initMap(savedInstanceState);
        setUserData(intent);

        // The callback is attached before the snapshot is read below, so later changes reach this
        // screen through the callback.
        getLiveRunListener().setLiveRunActivityChangeListener(new LiveRunListener.LiveRunChangeListener() {
            @Override
            public void onStatsChanged(@NonNull LiveRun.Stats stats) {
                LiveBroadcastActivity.this.stats = stats;
                setStats();
            }

            @Override
            public void onPointsChanged(@NonNull List<LatLng> listLatLngs) {
                latLngs = listLatLngs;
                updateMap();
            }

            @Override
            public void onPausedChanged(boolean paused) {
                stats.paused = paused;
                setStats();
            }

            @Override
            public void onRunFinished() {
                runFinished = true;
                voiceRecordingView.setRunFinished(true);
                tvPauseStatus.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(LiveBroadcastActivity.this, R.drawable.live_run_circle_red), null, null, null);
                tvPauseStatus.setText(R.string.finished);
                // Removing the finished run's listener from the shared map means a later visit
                // with the same id creates a fresh listener.
                UserSingleton.getInstance().liveRunListeners.remove(liveRunId);
            }
        });

        // Loads the listener's current snapshot, so a reused listener shows its existing data at
        // once instead of waiting for the next change.
        stats = getLiveRunListener().getStats();
        latLngs = getLiveRunListener().getPoints();

        setStats();
        updateMap();
    }

    /**
     * Returns the listener for liveRunId from the shared map, creating and storing one if none
     * exists. Listeners therefore outlive this activity, and onDestroy only detaches the callback.
     */
    private LiveRunListener getLiveRunListener() {
        Map<String, LiveRunListener> listeners = UserSingleton.getInstance().liveRunListeners;
        if (listeners.containsKey(liveRunId)) {
            return listeners.get(liveRunId);
        }
        LiveRunListener listener = new LiveRunListener(liveRunId);
        listeners.put(liveRunId, listener);
        return listener;
    }

    private void initMap(@Nullable Bundle savedInstanceState) {
        if (isMapInitializing) {
            return;
        }

        isMapInitializing = true;
        mvMap.onCreate(savedInstanceState);
        // The map arrives asynchronously, so updateMap returns early until this callback sets
        // isMapLoaded.
        mvMap.getMapAsync(googleMap -> {
            LiveBroadcastActivity.this.googleMap = googleMap;
            // All gestures are turned off first and then only zoom and scroll are turned back on,
            // which leaves rotate and tilt disabled.
            LiveBroadcastActivity.this.googleMap.getUiSettings().setAllGesturesEnabled(false);
            LiveBroadcastActivity.this.googleMap.getUiSettings().setMapToolbarEnabled(false);
            LiveBroadcastActivity.this.googleMap.getUiSettings().setZoomGesturesEnabled(true);
            LiveBroadcastActivity.this.googleMap.getUiSettings().setScrollGesturesEnabled(true);
            LiveBroadcastActivity.this.googleMap.setOnCameraMoveStartedListener(reason -> {
                // Only a user gesture turns following off. Camera moves made by addMarker do not
                // count, so the view stops jumping back only after the user pans or zooms.
                if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE && moveCamera) {
                    toggleMoveCamera();
                }
            });

            try {
                // The viewer's last known position, if any, frames the map at zoom 5 until route
                // points are drawn. Any failure here is logged and ignored.
                Location location = SmartLocation.with(this)
                        .location()
                        .getLastLocation();
                if (location != null) {
                    CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 5);
                    LiveBroadcastActivity.this.googleMap.moveCamera(cu);
                }
            } catch (Exception e) {
                XLog.e(e.getMessage(), e);
            }
            MapsInitializer.initialize(this);
            isMapLoaded = true;
            // Draws any points that arrived before the map was ready.
            updateMap();
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        mvMap.onResume();
    }

    private void setUserData(Intent intent) {
        // The user name is escaped and embedded in HTML only to render it in bold.
        String html = "<b>" + TextUtils.htmlEncode(String.valueOf(intent.getStringExtra("userName"))) + "</b>";
        // Android N and later take the flags overload of fromHtml. Earlier versions use the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            tvTitle.setText(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY));
        } else {
            tvTitle.setText(Html.fromHtml(html));
        }
        tvUserName.setText("@" + intent.getStringExtra("userDisplayId"));

        loadUserPhoto(intent.getStringExtra("userId"));
    }

    private void loadUserPhoto(@Nullable String userId) {
        // With no user id there is neither a profile link nor a photo, and the default placeholder
        // stays in place.
        if (TextUtils.isEmpty(userId)) {
            return;
        }

        civPhoto.setOnClickListener(view -> {
            Intent intent = new Intent(this, ProfileActivity.class);
            intent.putExtra("userId", userId);
            startActivity(intent);
        });

        String lastProfilePictureUpdate = null;
        // A stored last update value is read only when the runner is the signed-in user. For
        // anyone else, the signature below ends in "null".
        if (UserSingleton.getInstance().user != null && TextUtils.equals(userId, UserSingleton.getInstance().user.id)) {
            lastProfilePictureUpdate = UserUtils.getLastProfilePictureUpdate(this, userId);
        }

        try {
            StorageReference storageRef = FirebaseStorage.getInstance().getReference("images/users/" + userId);
            Glide.clear(civPhoto);
            Glide.with(this)
                    .using(new FirebaseImageLoader())
                    .load(storageRef)
                    .asBitmap()
                    .fitCenter()
                    .signature(new StringSignature(storageRef.toString() + "_" + LocalDate.now().toString("yyyy-MM") + "_" + lastProfilePictureUpdate))
                    .placeholder(R.drawable.default_picture_74dp)
                    .error(R.drawable.default_picture_74dp)
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                            civPhoto.setImageBitmap(resource);
                            photoBitmap = resource;
                            // The marker icon is rendered again with the photo, and the marker is
                            // redrawn so it shows the photo.
                            markerBitmap = getRenderedMarker();
                            updateMap();
                        }
                    });
        } catch (IllegalArgumentException e) {
            XLog.e(e.getMessage(), e);
        }
    }

    private void setStats() {
        if (stats == null) {
            return;
        }

        // stats.distance is multiplied by 1000 to give meters. For example, 5.2 becomes 5200 m.
        // Over a duration of 1560 s that gives a speed of about 3.33 m/s, which is passed to
        // calculatePace.
        double meters = stats.distance.doubleValue() * 1000.0;
        double distance = Functions.convertDistanceToKmOrMi(meters, unitsOfMeasure);
        double speedMeterPerSecond = (meters / stats.duration.longValue());

        tvDistance.setText(new StringBuilder()
                .append(Functions.formatValue(distance).replace(',', '.'))
                .append(" ")
                .append(getString(unitsOfMeasure > 0 ? R.string.km : R.string.mi))
                .toString());
        tvDuration.setText(Functions.secondsToHoursStringFormat(stats.duration.longValue()));
        tvPace.setText(String.format(Locale.getDefault(), "%1$s/%2$s",
                Functions.secondsToHoursStringFormat(Functions.calculatePace(unitsOfMeasure, speedMeterPerSecond)),
                getString(unitsOfMeasure > 0 ? R.string.km : R.string.mi)));
        // The status dot is orange while paused and green while live. onRunFinished sets it red,
        // but a later stats or pause update would reset it here.
        tvPauseStatus.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(this, stats.paused ? R.drawable.live_run_circle_orange : R.drawable.live_run_circle_green), null, null, null);
        tvPauseStatus.setText(stats.paused ? R.string.paused : R.string.live);
        // The count selects the plural form and is also the value formatted into the string.
        tvCheers.setText(getResources().getQuantityString(R.plurals.format_cheers, stats.cheerCount.intValue(), Integer.valueOf(stats.cheerCount.intValue())));
    }

    private void updateMap() {
        // Nothing is drawn until the map is ready and at least one point exists.
        if (!isMapLoaded || googleMap == null || latLngs.isEmpty()) {
            return;
        }

        try {
            // The last point is the runner's current position. If it is a gap marker (null),
            // neither the route nor the marker is redrawn on this pass.
            LatLng latLng = latLngs.get(latLngs.size()-1);
            if (latLng != null) {
                drawPolyline();
                addMarker(latLng);
            }
        } catch (IndexOutOfBoundsException e) {
            XLog.e(e.getMessage(), e);
            FirebaseCrash.report(e);
        }
    }

    private void drawPolyline() {
        // The whole route is rebuilt on each call, so the previous lines are removed first to
        // avoid stacking duplicates.
        if (!polyLines.isEmpty()) {
            for (Polyline polyline : polyLines) {
                polyline.remove();
            }
            polyLines.clear();
        }
        List<LatLng> arrayList = new ArrayList<>();
        int itemCount = latLngs.size();
        // Points are split at each null. For example, [A, B, null, C, D] produces a line A–B and a
        // line C–D with no line joining B to C.
        for(int i = 0 ; i < itemCount ; i++) {
            LatLng latLng = latLngs.get(i);
            if (latLng != null) {
                arrayList.add(latLng);
            } else {
                // a null point ends the current segment
                Polyline polyline = googleMap.addPolyline(new PolylineOptions().width(14).color(ContextCompat.getColor(this, R.color.colorPrimary)));
                polyline.setPoints(arrayList);
                polyLines.add(polyline);
                arrayList.clear();
            }
        }

        // Draws the points after the last null. Without this step, the final stretch of the route
        // would never appear.
        if (arrayList.size() > 0) {
            Polyline polyline = googleMap.addPolyline(new PolylineOptions().width(14).color(ContextCompat.getColor(this, R.color.colorPrimary)));
            polyline.setPoints(arrayList);
            polyLines.add(polyline);
        }
    }

    private void addMarker(@Nullable LatLng latLng) {
        if (latLng == null) {
            return;
        }

        // Only one marker exists at a time. The old one is removed before the new one is added.
        if (marker != null) {
            marker.remove();
        }
        marker = googleMap.addMarker(new MarkerOptions()
                .position(latLng)
                .icon(BitmapDescriptorFactory.fromBitmap(markerBitmap))
                .anchor(0.5f, 0.88f));

        // While following, the camera jumps to the latest point at street-level zoom 17.
        if (moveCamera) {
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, 17);
            googleMap.moveCamera(cameraUpdate);
        }
    }

    /**
     * Renders the marker layout off-screen into a bitmap. Measuring with UNSPECIFIED gives the
     * layout its natural size, and layout and draw then paint it at that size. If photoBitmap is
     * already set, it goes into the layout's circle image.
     */
    private Bitmap getRenderedMarker() {
        View markerLayout = LayoutInflater.from(this).inflate(R.layout.view_live_broadcast_marker, null);

        if (photoBitmap != null) {
            ((CircleImageView) markerLayout.findViewById(R.id.civPhoto)).setImageBitmap(photoBitmap);
        }

        markerLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        markerLayout.layout(0, 0, markerLayout.getMeasuredWidth(), markerLayout.getMeasuredHeight());

        Bitmap bitmap = Bitmap.createBitmap(markerLayout.getMeasuredWidth(), markerLayout.getMeasuredHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        markerLayout.draw(canvas);

        return bitmap;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        colorizeMenuIcons(menu, ContextCompat.getColor(this, android.R.color.white));
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onPause() {
        // The MapView is paused before the activity's own pause, the reverse of onResume.
        mvMap.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Each check covers the early finish in onCreate, where binding and setup never ran.
        if (mvMap != null) {
            mvMap.onDestroy();
        }
        if (voiceRecordingView != null) {
            voiceRecordingView.onDestroy();
        }
        LiveRunListener listener = liveRunId != null ? UserSingleton.getInstance().liveRunListeners.get(liveRunId) : null;
        if (listener != null) {
            // Only the callback is detached. The listener stays in the shared map so another
            // screen for the same run can reuse it.
            listener.setLiveRunActivityChangeListener(null);
        }
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        mvMap.onLowMemory();
        super.onLowMemory();
    }

    @OnClick(R.id.ivMoveCamera)
    public void toggleMoveCamera() {
        moveCamera = !moveCamera;
        // The icon is white on a blue label while following and primary-coloured on the plain
        // label otherwise.
        ivMoveCamera.setImageDrawable(Functions.getDrawableWithColor(this, R.drawable.ic_location_white_24dp, moveCamera ? android.R.color.white : R.color.colorPrimary));
        ivMoveCamera.setBackground(ContextCompat.getDrawable(this, moveCamera ? R.drawable.live_run_live_label_blue : R.drawable.live_run_live_label));

        // Turning following back on redraws at once, so the camera returns to the latest point
        // without waiting for a new update.
        if (moveCamera) {
            updateMap();
        }
    }

    @OnClick(R.id.ivKeyboard)
    public void showTextInput() {
        if (runFinished) {
            showRunFinishedToast();
            return;
        } else if (isTextInputVisible) {
            return;
        }

        isTextInputVisible = true;
        vCover.setVisibility(View.VISIBLE);
        rlCompose.setVisibility(View.VISIBLE);
        // Focus and keyboard are requested in a post, after the compose panel has become visible.
        etMessage.post(() -> {
            etMessage.requestFocusFromTouch();
            Functions.showKeyboard(LiveBroadcastActivity.this, etMessage);
        });
    }

    @OnClick(R.id.ibSend)
    public void sendTextCheer() {
        if (runFinished) {
            showRunFinishedToast();
            return;
        }

        String message = etMessage.getText().toString().trim();
        if (TextUtils.isEmpty(message)) {
            return;
        }

        // The send button stays disabled until the callback fires, which prevents a second send of
        // the same message. It is re-enabled whether the send succeeded or failed.
        ibSend.setEnabled(false);
        CheersUtils.sendTextCheer(liveRunId, message, success -> {
            ibSend.setEnabled(true);
            if (!success) {
                Toast.makeText(LiveBroadcastActivity.this, R.string.unexpected_error_occured_cheer, Toast.LENGTH_LONG).show();
            } else {
                // The count is raised locally on success, so the viewer sees their cheer counted.
                // The text is cleared only on success, so a failed message can be resent.
                stats.updateField("cheerCount", stats.cheerCount + 1L);
                etMessage.setText(null);
                hideInputs();
            }
        });
    }

    @OnClick(R.id.ivMicrophone)
    public void showVoiceRecord() {
        if (runFinished) {
            showRunFinishedToast();
            return;
        }

        if (isVoiceInputVisible) {
            return;
        }

        isVoiceInputVisible = true;
        // The recorder is reset each time the panel opens, so it starts fresh.
        voiceRecordingView.reset();
        vCover.setVisibility(View.VISIBLE);
        flRecord.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open cheer panel and only leaves the activity when none is open.
        if (isTextInputVisible || isVoiceInputVisible) {
            hideInputs();
            return;
        }
        super.onBackPressed();
    }

    @OnClick(R.id.vCover)
    public void onCoverClick() {
        hideInputs();
    }

    /**
     * Clears each flag that was set. The keyboard is hidden in a post, mirroring how it was shown.
     * All three overlay views are hidden regardless of which panel was open.
     */
    private void hideInputs() {
        if (isTextInputVisible) {
            isTextInputVisible = false;
            etMessage.post(() -> {
                etMessage.clearFocus();
                Functions.hideKeyboard(this, etMessage);
            });
        }
        if (isVoiceInputVisible) {
            isVoiceInputVisible = false;
            voiceRecordingView.reset();
        }
        vCover.setVisibility(View.GONE);
        rlCompose.setVisibility(View.GONE);
        flRecord.setVisibility(View.GONE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results are passed to the voice recorder, which handles the request it made.
        voiceRecordingView.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void showRunFinishedToast() {
        Toast.makeText(this, R.string.finished_broadcast, Toast.LENGTH_LONG).show();
    }
}
