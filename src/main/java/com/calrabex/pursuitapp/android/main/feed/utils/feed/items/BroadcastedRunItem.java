/*
 * Shows a live broadcast run as a feed card with its stats, pause badge, cheer count, date and a
 * small map of the route. A LiveRunListener for the post's live run id, kept in UserSingleton's
 * shared map, supplies the current stats and points. The change listener installed at bind time
 * writes its updates into this item's fields and refreshes the matching views. Binding stores the
 * holder and activity, reads the current values and then runs init, which fills the text, wires
 * clicks and starts async map creation. Once the map is ready, updateMap draws the route and a
 * marker, and the host must forward onResume, onPause and onDestroy so the MapView follows the
 * lifecycle.
 */
package com.calrabex.pursuitapp.android.main.feed.utils.feed.items;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvishew.xlog.XLog;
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
import com.google.firebase.database.DatabaseError;
import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.firebase.LiveRunListener;
import com.calrabex.pursuitapp.android.firebase.models.BroadcastedRunPost;
import com.calrabex.pursuitapp.android.firebase.models.LiveRun;
import com.calrabex.pursuitapp.android.firebase.models.User;
import com.calrabex.pursuitapp.android.main.feed.LiveBroadcastActivity;
import com.calrabex.pursuitapp.android.main.feed.utils.feed.items.utils.PostItemAbstract;
import com.calrabex.pursuitapp.android.utils.BaseActivity;
import com.calrabex.pursuitapp.android.utils.Functions;
import com.calrabex.pursuitapp.android.utils.UserSingleton;
import com.calrabex.pursuitapp.android.utils.views.ClickableFrameLayout;

import io.nlopez.smartlocation.SmartLocation;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.joda.time.LocalDate;

public class BroadcastedRunItem extends PostItemAbstract {
    /**
     * Set on the first bind and null before it, and used for strings, drawables, colors and
     * starting activities.
     */
    private BaseActivity activity;

    /**
     * Assigned only inside the getMapAsync callback, so updateMap returns early until the map
     * exists.
     */
    private GoogleMap googleMap;
    /**
     * Only the most recent marker is kept, because addMarker removes the previous one before
     * adding a new one.
     */
    private Marker marker;

    /**
     * Looks up the card's views once and tints the spectate icon with colorPrimary and the
     * watermark white.
     */
    public static class ViewHolder extends PostItemAbstract.ViewHolder {
        ImageView ivWhiteWatermark;
        ClickableFrameLayout cflMapContainter;
        MapView mvMap;
        TextView tvPauseStatus;
        TextView tvDistance;
        TextView tvPace;
        TextView tvDuration;
        TextView tvDate;
        TextView tvCheers;
        TextView tvStartSpectating;

        public ViewHolder(BaseActivity activity, View view) {
            super(view);
            ivWhiteWatermark = view.findViewById(R.id.ivWhiteWatermark);
            tvPauseStatus = view.findViewById(R.id.tvPauseStatus);
            tvDistance = view.findViewById(R.id.tvDistance);
            tvPace = view.findViewById(R.id.tvPace);
            tvDuration = view.findViewById(R.id.tvDuration);
            tvDate = view.findViewById(R.id.tvDate);
            tvCheers = view.findViewById(R.id.tvCheers);
            tvStartSpectating = view.findViewById(R.id.tvStartSpectating);
            cflMapContainter = view.findViewById(R.id.cflMapContainter);

            mvMap = view.findViewById(R.id.mvMap);

            tvStartSpectating.setCompoundDrawablesWithIntrinsicBounds(
                    Functions.getDrawableWithColor(activity, R.drawable.ic_broadcasting_20dp, R.color.colorPrimary),
                    null, null, null);
            ivWhiteWatermark.setImageDrawable(
                    Functions.getDrawableWithColor(activity, R.drawable.ic_pursuit_horizontal_gray_24dp, android.R.color.white));
        }
    }

    /**
     * Null until the first bind, and setRunStats returns early while it is null.
     */
    private ViewHolder holder;
    private BroadcastedRunPost broadcastedRunPost;
    /**
     * Parses the post's datecreated string, while simpleDateFormat only supplies the locale's
     * long-date pattern for output.
     */
    private SimpleDateFormat jsonSimpleDateFormat = Functions.getTorontoDateFormat();
    private SimpleDateFormat simpleDateFormat;

    /**
     * Holds default values until a bind replaces it with the listener's stats, so setCheersNo can
     * read cheerCount before any update.
     */
    private LiveRun.Stats stats = new LiveRun.Stats();
    /**
     * The polylines now on the map, kept so drawPolyline can remove them before it redraws the
     * route.
     */
    private List<Polyline> polyLines = new ArrayList<>();

    /**
     * A value above 0 selects the km label and is also passed to the distance and pace
     * conversions, and any other value shows mi.
     */
    private int unitsOfMeasure = 0;

    /**
     * isMapLoaded becomes true only in the map callback, and isMapInitializing stops a second
     * initMap call while that callback is still pending.
     */
    private boolean isMapLoaded = false;
    private boolean isMapInitializing = false;

    /**
     * Route points in order, where a null entry marks a break that splits the route into separate
     * polylines.
     */
    private List<LatLng> latLngs = new ArrayList<>();
    /**
     * How many of the latest points get a marker when the map is updated.
     */
    private int MAX_POINT_COUNT = 15;

    /**
     * Casts the context's long date format to SimpleDateFormat so that init can reuse its pattern
     * with Joda.
     */
    public BroadcastedRunItem(Context context, BroadcastedRunPost broadcastedRunPost) {
        super(broadcastedRunPost);
        this.broadcastedRunPost = broadcastedRunPost;
        simpleDateFormat = (SimpleDateFormat) DateFormat.getLongDateFormat(context);
    }

    public void onBindViewHolder(ViewHolder viewHolder, BaseActivity activity) {
        super.onBindViewHolder(viewHolder, activity);

        LiveRunListener liveRunListener = getLiveRunListener();

        // Each callback writes into this item's fields and refreshes only the related views, and
        // onRunFinished drops the listener from the shared map so a later bind creates a new one.
        LiveRunListener.LiveRunChangeListener liveRunChangeListener = new LiveRunListener.LiveRunChangeListener() {
            @Override
            public void onStatsChanged(@NonNull LiveRun.Stats stats) {
                BroadcastedRunItem.this.stats = stats;
                setRunStats();
            }

            @Override
            public void onPointsChanged(@NonNull List<LatLng> points) {
                latLngs = points;
                updateMap();
            }

            @Override
            public void onPausedChanged(boolean isPaused) {
                // Changes the flag on the current stats object instead of replacing the object, so
                // the other stat values stay as they are.
                stats.paused = isPaused;
                setPausedValue();
            }

            @Override
            public void onRunFinished() {
                UserSingleton.getInstance().liveRunListeners.remove(broadcastedRunPost.liveRunID);
            }
        };
        liveRunListener.setLiveRunFeedChangeListener(liveRunChangeListener);
        this.holder = viewHolder;
        this.activity = activity;

        // Copies the listener's latest values before init runs, so a rebound card starts from the
        // current state and not from defaults.
        stats = liveRunListener.getStats();
        latLngs = liveRunListener.getPoints();

        // init() runs after stats and points are read from the listener, so the first map draw
        // uses the current values.
        init();

        // On a rebind after the map has loaded, the MapView is resumed here, while on the first
        // bind isMapLoaded is still false and initMap handles the map.
        if (isMapLoaded && viewHolder != null && viewHolder.mvMap != null) {
            viewHolder.mvMap.onResume();
        }
    }

    /**
     * Returns the listener registered under liveRunID, or creates and registers one, so every item
     * for the same live run shares a single listener.
     */
    private LiveRunListener getLiveRunListener() {
        Map<String, LiveRunListener> liveRunListeners = UserSingleton.getInstance().liveRunListeners;
        if (liveRunListeners.containsKey(broadcastedRunPost.liveRunID)) {
            return liveRunListeners.get(broadcastedRunPost.liveRunID);
        }

        LiveRunListener liveRunListener = new LiveRunListener(broadcastedRunPost.liveRunID);
        liveRunListeners.put(broadcastedRunPost.liveRunID, liveRunListener);

        return liveRunListener;
    }

    /**
     * Redraws the stats right away with the new unit, and before the first bind setRunStats
     * returns because holder is null.
     */
    public void setUnitsOfMeasure(int unitsOfMeasure) {
        this.unitsOfMeasure = unitsOfMeasure;
        setRunStats();
    }

    /**
     * Hides the map and the pause badge until the map has loaded, and the getMapAsync callback
     * makes both visible.
     */
    private void init() {
        setCheersNo();

        holder.mvMap.setVisibility(isMapLoaded ? View.VISIBLE : View.GONE);
        holder.tvPauseStatus.setVisibility(isMapLoaded ? View.VISIBLE : View.GONE);

        // Parses datecreated with the Toronto format, turns it into a Joda LocalDate and prints it
        // with the long-date pattern, and on a ParseException it logs, reports and shows the raw
        // string.
        try {
            holder.tvDate.setText(LocalDate.fromDateFields(jsonSimpleDateFormat.parse(broadcastedRunPost.datecreated))
                    .toString(simpleDateFormat.toPattern(), Locale.getDefault()));
        } catch (ParseException e) {
            XLog.e(e.getMessage(), e);
            FirebaseCrash.report(e);

            holder.tvDate.setText(broadcastedRunPost.datecreated);
        }

        // Resolves the post's user, then opens LiveBroadcastActivity with the live run id, user
        // id, full name and display id, and nothing happens if the user is null or the lookup is
        // cancelled.
        View.OnClickListener onClickListener = v -> getUser(new User.OnGetUserListener() {
            @Override
            public void onUser(User user) {
                if (user == null) {
                    return;
                }

                Intent intent = new Intent(activity, LiveBroadcastActivity.class);
                intent.putExtra("liveRunId", broadcastedRunPost.liveRunID);
                intent.putExtra("userId", user.id);
                intent.putExtra("userName", user.fname + " " + user.lname);
                intent.putExtra("userDisplayId", user.displayID);
                activity.startActivity(intent);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });

        // The map container and the spectate label share one listener, so both open the same
        // broadcast screen.
        holder.cflMapContainter.setOnClickListener(onClickListener);
        holder.tvStartSpectating.setOnClickListener(onClickListener);

        initMap();
    }

    /**
     * Answers at once with the cached user when the post's author is the signed-in user, and
     * otherwise asks getOtherUser to fetch the author.
     */
    private void getUser(@NonNull final User.OnGetUserListener onGetUserListener) {
        if (UserSingleton.getInstance().user != null && TextUtils.equals(post.userID, UserSingleton.getInstance().user.id)) {
            onGetUserListener.onUser(UserSingleton.getInstance().user);
        } else {
            getOtherUser(activity, onGetUserListener);
        }
    }

    /**
     * Does nothing until the map is loaded and points exist, then redraws the whole route and
     * places a marker on each of the last MAX_POINT_COUNT points in turn.
     */
    private void updateMap() {
        if (!isMapLoaded || googleMap == null || latLngs.isEmpty()) {
            return;
        }

        drawPolyline();

        // A view over the tail of the list, for example 40 points gives subList(25, 40) and 15
        // addMarker calls, so the marker and camera end on the last non-null point.
        List<LatLng> latLngs = this.latLngs.subList(Math.max(this.latLngs.size() - MAX_POINT_COUNT, 0), this.latLngs.size());

        try {
            for (int i = 0; i < latLngs.size(); i++) {
                addMarker(latLngs.get(i));
            }
        } catch (IndexOutOfBoundsException e) {
            XLog.e(e.getMessage(), e);
            FirebaseCrash.report(e);
        }
    }

    /**
     * Splits the route at null points into separate polylines, for example [A, B, null, C, D]
     * gives one line A-B and one line C-D, and a leading null or two nulls in a row add a polyline
     * with no points.
     */
    private void drawPolyline() {
        // Removes the polylines already on the map before clearing the list.
        if (!polyLines.isEmpty()) {
            for (Polyline polyLine : polyLines) {
                polyLine.remove();
            }
            polyLines.clear();
        }

        List<LatLng> subLatLngs = new ArrayList<>();

        for (int i = 0; i < latLngs.size(); i++) {
            LatLng latLng = latLngs.get(i);
            if (latLng != null) {
                subLatLngs.add(latLng);
            } else {
                Polyline polyLine = googleMap.addPolyline(new PolylineOptions()
                        .width(14)
                        .color(ContextCompat.getColor(activity, R.color.colorPrimary)));
                polyLine.setPoints(subLatLngs);
                polyLines.add(polyLine);

                subLatLngs.clear();
            }
        }

        // Draws the segment after the last null, which is the whole route when the list holds no
        // nulls.
        if (subLatLngs.size() > 0) {
            Polyline polyLine = googleMap.addPolyline(new PolylineOptions()
                    .width(14)
                    .color(ContextCompat.getColor(activity, R.color.colorPrimary)));
            polyLine.setPoints(subLatLngs);
            polyLines.add(polyLine);
        }
    }

    /**
     * Skips null points, replaces the previous marker, centres the icon on the point with a
     * 0.5/0.5 anchor and moves the camera there at zoom 17.
     */
    private void addMarker(@Nullable LatLng location) {
        if (location == null) {
            return;
        }

        if (marker != null) {
            marker.remove();
        }

        marker = googleMap.addMarker(new MarkerOptions()
                .position(location)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_live_run_marker_feed_16dp))
                .anchor(0.5f, 0.5f));

        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(location, 17);
        googleMap.moveCamera(cameraUpdate);
    }

    /**
     * The guard keeps repeated binds from creating the map twice, both before and after the async
     * callback, and onCreate gets null because no saved state is kept.
     */
    private void initMap() {
        if (isMapLoaded || isMapInitializing) {
            return;
        }
        isMapInitializing = true;

        holder.mvMap.onCreate(null);
        holder.mvMap.getMapAsync(googleMap -> {
            holder.mvMap.setVisibility(View.VISIBLE);
            holder.tvPauseStatus.setVisibility(View.VISIBLE);

            // Turns off all gestures and the map toolbar, so the small map only shows the route.
            googleMap.getUiSettings().setAllGesturesEnabled(false);
            googleMap.getUiSettings().setMapToolbarEnabled(false);
            BroadcastedRunItem.this.googleMap = googleMap;

            // When a last known device location exists, the camera first goes there at zoom 5, and
            // any failure is only logged and leaves the default camera.
            try {
                Location location = SmartLocation.with(activity).location().getLastLocation();
                if (location != null) {
                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(
                            new LatLng(location.getLatitude(), location.getLongitude()), 5);
                    BroadcastedRunItem.this.googleMap.moveCamera(cameraUpdate);
                }
            } catch (Exception e) {
                XLog.e(e.getMessage(), e);
            }

            MapsInitializer.initialize(activity.getApplicationContext());
            isMapLoaded = true;

            // Draws the points collected while the map was loading, which moves the camera onto
            // the route if there are any.
            updateMap();
        });
    }

    /**
     * Redraws before the null check, because updateMap has its own guards, and then resumes the
     * MapView once it has loaded.
     */
    public void onResume() {
        updateMap();

        if (holder == null || activity == null) {
            return;
        }

        if (isMapLoaded && holder.mvMap != null) {
            holder.mvMap.onResume();
        }
    }

    /**
     * Forwards the pause only after the map has loaded, since the MapView has not been created
     * before that.
     */
    public void onPause() {
        if (isMapLoaded && holder.mvMap != null) {
            holder.mvMap.onPause();
        }
    }

    public void onDestroy() {
        if (isMapLoaded && holder.mvMap != null) {
            holder.mvMap.onDestroy();
        }
    }

    /**
     * Treats stats.distance as kilometres, so with distance 5.0 and duration 1500 the speed is
     * 5000 / 1500 ≈ 3.33 m/s for calculatePace, and a duration of 0 gives Infinity, or NaN when
     * the distance is also 0.
     */
    private void setRunStats() {
        if (holder == null) {
            return;
        }

        double distance = Functions.convertDistanceToKmOrMi(stats.distance * 1000.0, unitsOfMeasure);

        double speedMeterPerSecond = stats.distance * 1000.0 / (double) stats.duration;

        // Replaces a comma with a dot so the number always shows a dot as its decimal mark, and
        // uses the km label when unitsOfMeasure > 0 and the mi label otherwise.
        String distanceText = Functions.formatValue(distance).replace(',', '.') + " " + activity.getString(unitsOfMeasure > 0 ? R.string.km : R.string.mi);

        holder.tvDistance.setText(distanceText);
        holder.tvDuration.setText(Functions.secondsToHoursStringFormat(stats.duration));
        holder.tvPace.setText(String.format(Locale.getDefault(),
                "%1$s/%2$s",
                Functions.secondsToHoursStringFormat(Functions.calculatePace(unitsOfMeasure, speedMeterPerSecond)),
                activity.getString(unitsOfMeasure > 0 ? R.string.km : R.string.mi)));

        // Also refreshes the pause badge and the cheer count, since all three read the same stats
        // object.
        setPausedValue();
        setCheersNo();
    }

    /**
     * Shows an orange circle with "paused" while paused, and a green circle with "live" otherwise.
     */
    private void setPausedValue() {
        holder.tvPauseStatus.setCompoundDrawablesWithIntrinsicBounds(
                ContextCompat.getDrawable(activity, stats.paused ? R.drawable.live_run_circle_orange : R.drawable.live_run_circle_green)
                , null, null, null);
        holder.tvPauseStatus.setText(stats.paused ? R.string.paused : R.string.live);
    }

    /**
     * Picks the plural form from the int value of cheerCount and inserts the count into the text.
     */
    private void setCheersNo() {
        holder.tvCheers.setText(activity.getResources().getQuantityString(R.plurals.format_cheers, stats.cheerCount.intValue(), stats.cheerCount));
    }

    /**
     * Returns the view type code for live broadcast run cards.
     */
    @Override
    public int getType() {
        return TYPE_BROADCASTED_RUN;
    }
}
