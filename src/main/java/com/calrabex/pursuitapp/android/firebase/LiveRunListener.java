/*
 * Follows one live run in the Firebase Realtime Database and fans each change out to two optional
 * callbacks, one for a feed and one for an activity. The constructor syncs three locations: the
 * run's stats node, its points (ordered by index, last 1000) and the paused flag inside stats. It
 * then attaches a listener to each. The latest stats and the growing point list are kept here, and
 * both callbacks receive these same objects. When the stats cannot be parsed, the run is treated
 * as finished, all listeners are detached and both callbacks get onRunFinished. stopListeners
 * detaches everything and runs only once.
 */
package com.calrabex.pursuitapp.android.firebase;

import android.support.annotation.NonNull;

import com.elvishew.xlog.XLog;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.calrabex.pursuitapp.android.firebase.models.LiveRun;
import com.calrabex.pursuitapp.android.firebase.models.LiveRunPoint;

import java.util.ArrayList;
import java.util.List;

public class LiveRunListener {

    /**
     * Each method may be called on either registered callback. onPointsChanged receives the
     * internal point list itself, so the callback sees later additions.
     */
    public interface LiveRunChangeListener {
        void onStatsChanged(@NonNull LiveRun.Stats stats);
        void onPointsChanged(@NonNull List<LatLng> points);
        void onRunFinished();
        void onPausedChanged(boolean paused);
    }

    private DatabaseReference statsReference;
    private DatabaseReference pointsReference;
    private Query pointsQuery;
    private DatabaseReference pausedReference;

    private ValueEventListener statsListener;
    private ChildEventListener pointsListener;
    private ValueEventListener pausedListener;

    private LiveRun.Stats stats = new LiveRun.Stats();
    /**
     * Holds a null entry for each pause marker and a position for each normal point, in arrival
     * order.
     */
    private List<LatLng> points = new ArrayList<>();

    private LiveRunChangeListener liveRunFeedChangeListener;
    private LiveRunChangeListener liveRunActivityChangeListener;

    /**
     * Makes stopListeners idempotent. It can be reached from the stats listener and from outside.
     */
    private boolean listenersStopped = false;

    /**
     * If any step throws, the error is logged and reported, and the listener fields stay null.
     * stopListeners null-checks those fields, so it still works in that case.
     */
    public LiveRunListener(@NonNull String runId) {
        try {
            statsReference = LiveRun.Stats.getReference(runId);
            statsReference.keepSynced(true);

            pointsReference = LiveRun.getReference()
                    .child(runId)
                    .child("points");
            pointsReference.keepSynced(true);

            // Only the last 1000 points by index are delivered, so earlier points of a long run
            // never reach the list.
            pointsQuery = pointsReference.orderByChild("index").limitToLast(1000);

            pausedReference = statsReference.child("paused");
            pausedReference.keepSynced(true);

            listenForStats();
            listenForPoints();
            listenForPaused();
        } catch (Exception e) {
            XLog.e(e.getMessage(), e);
            FirebaseCrash.report(e);
        }
    }

    public void setLiveRunFeedChangeListener(LiveRunChangeListener liveRunFeedChangeListener) {
        this.liveRunFeedChangeListener = liveRunFeedChangeListener;
    }

    public void setLiveRunActivityChangeListener(LiveRunChangeListener liveRunActivityChangeListener) {
        this.liveRunActivityChangeListener = liveRunActivityChangeListener;
    }

    /**
     * Returns the live object; it is replaced on each stats update and mutated by the paused
     * listener.
     */
    public LiveRun.Stats getStats() {
        return stats;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    private void listenForStats() {
        statsListener = new SimpleValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                LiveRun.Stats statsNew = LiveRun.Stats.fromDataSnapshot(dataSnapshot);
                if (statsNew == null) {
                    stopListeners();
                    if (liveRunFeedChangeListener != null)
                        liveRunFeedChangeListener.onRunFinished();
                    if (liveRunActivityChangeListener != null)
                        liveRunActivityChangeListener.onRunFinished();
                    return;
                }

                stats = statsNew;
                // The id is not stored in the stats node; the cheer count is written back through it.
                stats.liveRunId = statsReference.getParent().getKey();

                if (liveRunFeedChangeListener != null)
                    liveRunFeedChangeListener.onStatsChanged(stats);
                if (liveRunActivityChangeListener != null)
                    liveRunActivityChangeListener.onStatsChanged(stats);
            }
        };
        statsReference.addValueEventListener(statsListener);
    }

    private void listenForPoints() {
        pointsListener = new SimpleChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String previousChildKey) {
                LiveRunPoint point = LiveRunPoint.fromDataSnapshot(dataSnapshot);
                if (point == null)
                    return;

                DataSnapshot pausedSnapshot = dataSnapshot.child("paused");
                if (pausedSnapshot.getValue() != null) {
                    points.add(null);
                } else {
                    points.add(new LatLng(point.pLat, point.pLong));
                    if (liveRunFeedChangeListener != null)
                        liveRunFeedChangeListener.onPointsChanged(points);
                    if (liveRunActivityChangeListener != null)
                        liveRunActivityChangeListener.onPointsChanged(points);
                }
            }
        };
        pointsQuery.addChildEventListener(pointsListener);
    }

    private void listenForPaused() {
        pausedListener = new SimpleValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Ignores a missing paused node, so the last known paused state is kept. A
                // non-boolean or null value counts as not paused.
                if (!dataSnapshot.exists())
                    return;

                Boolean pPaused = dataSnapshot.getValue(Boolean.class);
                boolean paused = pPaused != null ? pPaused : false;

                // Writes into the current stats object; a later stats update replaces that object
                // with one parsed from the database.
                stats.paused = paused;

                if (liveRunFeedChangeListener != null)
                    liveRunFeedChangeListener.onPausedChanged(paused);
                if (liveRunActivityChangeListener != null)
                    liveRunActivityChangeListener.onPausedChanged(paused);
            }
        };
        pausedReference.addValueEventListener(pausedListener);
    }

    /**
     * Removes each attached listener and turns off keepSynced for its location, then nulls it. A
     * non-null pointsQuery implies pointsReference was set, since the query is built from it.
     */
    public void stopListeners() {
        if (listenersStopped)
            return;

        if (statsReference != null && statsListener != null) {
            statsReference.removeEventListener(statsListener);
            statsReference.keepSynced(false);
            statsListener = null;
        }

        if (pointsQuery != null && pointsListener != null) {
            pointsQuery.removeEventListener(pointsListener);
            pointsReference.keepSynced(false);
            pointsListener = null;
        }

        if (pausedReference != null && pausedListener != null) {
            pausedReference.removeEventListener(pausedListener);
            pausedReference.keepSynced(false);
            pausedListener = null;
        }

        listenersStopped = true;
    }

}
