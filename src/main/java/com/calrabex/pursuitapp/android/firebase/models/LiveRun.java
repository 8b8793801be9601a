/*
 * Addresses live runs stored under usersRoot/liveRuns, each node keyed by a push id. Each run
 * holds a stats child, and LiveRunPoint writes a points child beside it. The outer class supplies
 * the root reference, new ids and whole-run deletion. The nested Stats class reads, overwrites or
 * patches usersRoot/liveRuns/<id>/stats. Stats.liveRunId is excluded and never filled in by
 * fromDataSnapshot, so callers must set it before calling updateField.
 */
package com.calrabex.pursuitapp.android.firebase.models;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.elvishew.xlog.XLog;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Exclude;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.IgnoreExtraProperties;
import com.calrabex.pursuitapp.android.firebase.Utils;

import java.lang.reflect.Field;
import java.util.List;

@IgnoreExtraProperties
public class LiveRun {

  @Exclude
  public String id;
  public Stats stats;
  @Exclude
  public List<LiveRunPoint> points;

  @Exclude
  public static DatabaseReference getReference() {
    FirebaseDatabase database = FirebaseDatabase.getInstance();
    return database.getReference("usersRoot/liveRuns");
  }

  @Exclude
  public static String getNewId() {
    // push() only generates a unique key on the client; nothing is written until something is
    // stored under it.
    return getReference().push().getKey();
  }

  @Exclude
  public static void delete(@NonNull String id) {
    // Removing the run node also removes the stats and points children stored beneath it.
    getReference().child(id).removeValue();
  }

  @IgnoreExtraProperties
  public static class Stats {

    /**
     * This is the only link from a Stats object back to its run node. updateField builds its path
     * from it.
     */
    @Exclude
    public String liveRunId;

    public String postID;
    public String date;
    /**
     * These defaults remain for any field that is missing from the stored data.
     */
    public Long cheerCount = 0L;
    public Double distance = 0.0;
    public Long duration = 0L;
    public Boolean paused = false;

    @Exclude
    @Nullable
    public static Stats fromDataSnapshot(@NonNull DataSnapshot dataSnapshot) {
      if (!dataSnapshot.exists()) {
        // The returned Stats has liveRunId unset, even when the node exists.
        return null;
      }
      return dataSnapshot.getValue(Stats.class);
    }

    @Exclude
    public static DatabaseReference getReference(@NonNull String liveRunId) throws Exception {
      // TextUtils.isEmpty is true for both null and "", so neither value can build a path like
      // usersRoot/liveRuns//stats.
      if (TextUtils.isEmpty(liveRunId)) {
        throw new Exception("No live run id");
      }
      FirebaseDatabase database = FirebaseDatabase.getInstance();
      return database.getReference("usersRoot/liveRuns/" + liveRunId + "/stats");
    }

    /**
     * Writes the live run stats parameter into firebase.
     * @param liveRunId The live run id.
     * @param stats The live run stats.
     * @param onCompleteListener the on complete listener.
     * @throws Exception if the live run id is empty.
     */
    @Exclude
    public static void update(
        @NonNull String liveRunId,
        @NonNull Stats stats,
        @NonNull final Utils.OnCompleteListener onCompleteListener
    ) throws Exception {
      // Overwrites the whole stats node with the given object. The listener gets only whether the
      // write task succeeded.
      getReference(liveRunId).setValue(stats).addOnCompleteListener(new OnCompleteListener<Void>() {
        @Override
        public void onComplete(@NonNull Task<Void> task) {
          onCompleteListener.onComplete(task.isSuccessful());
        }
      });
    }

    @Exclude
    public void updateField(@NonNull String field, Object value) {
      try {
        // getField finds only public fields. An unknown name throws NoSuchFieldException, and a
        // value of the wrong type makes set throw. In both cases the error is logged and reported,
        // and nothing changes locally or remotely.
        Field f = this.getClass().getField(field);
        f.setAccessible(true);
        f.set(this, value);

        // Runs after the local field has already changed. If liveRunId is empty, getReference
        // throws here, leaving the local value changed but the database untouched. The remote
        // write is not awaited.
        getReference(liveRunId).child(field).setValue(value);

      } catch (Exception e) {
        XLog.e(e.getMessage(), e);
        FirebaseCrash.report(e);
      }
    }
  }
}
