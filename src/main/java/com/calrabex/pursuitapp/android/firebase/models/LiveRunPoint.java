/*
 * Stores the GPS points of a live run as children of usersRoot/liveRuns/<liveRunId>/points. Each
 * child is keyed by a push id and holds index, lat and long. insert reserves a new key, stores it
 * in the point's id, then writes through update, which refuses points without an id.
 * fromDataSnapshot reads the children "index", "lat" and "long" by name, so those keys must stay
 * in step with the PropertyName annotations.
 */
package com.calrabex.pursuitapp.android.firebase.models;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Exclude;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.IgnoreExtraProperties;
import com.google.firebase.database.PropertyName;
import com.calrabex.pursuitapp.android.firebase.Utils;

@IgnoreExtraProperties
public class LiveRunPoint {

  @Exclude
  public String id;
  /**
   * Nothing here assigns index except fromDataSnapshot; it is stored exactly as the caller sets
   * it.
   */
  public Long index;
  /**
   * In Java the fields are named pLat and pLong, but in the database they are "lat" and "long".
   */
  @PropertyName("lat")
  public Double pLat;
  @PropertyName("long")
  public Double pLong;

  @Exclude
  @Nullable
  public static LiveRunPoint fromDataSnapshot(@NonNull DataSnapshot dataSnapshot) {
    if (!dataSnapshot.exists()) {
      return null;
    }
    LiveRunPoint liveRunPoint = new LiveRunPoint();
    liveRunPoint.id = dataSnapshot.getKey();
    // Each child is read on its own rather than through getValue(LiveRunPoint.class). A missing
    // child leaves its field null.
    liveRunPoint.index = (Long) dataSnapshot.child("index").getValue();
    liveRunPoint.pLat = (Double) dataSnapshot.child("lat").getValue();
    liveRunPoint.pLong = (Double) dataSnapshot.child("long").getValue();
    return liveRunPoint;
  }

  @Exclude
  public static DatabaseReference getReference(@NonNull String liveRunId) throws Exception {
    // Rejects both null and empty ids before any path is built.
    if (TextUtils.isEmpty(liveRunId)) {
      throw new Exception("No live run id");
    }
    FirebaseDatabase database = FirebaseDatabase.getInstance();
    return database.getReference("usersRoot/liveRuns/" + liveRunId + "/points");
  }

  /**
   * Returns a new live run point id.
   * @return The new live run point id.
   * @throws Exception if the live run id is empty.
   */
  @Exclude
  public static String getNewId(
      @NonNull String liveRunId
  ) throws Exception {
    // The key is generated locally under this run's points node, and nothing is written yet.
    return getReference(liveRunId).push().getKey();
  }

  @Exclude
  public static void insert(
      @NonNull final String liveRunId,
      @NonNull final LiveRunPoint liveRunPoint,
      @Nullable final OnInsertListener onInsertListener
  ) throws Exception {
    // Overwrites any id already on the point, so insert always creates a new node. Rewriting an
    // existing point needs update.
    liveRunPoint.id = getNewId(liveRunId);

    update(liveRunId, liveRunPoint, new Utils.OnCompleteListener() {

      @Override
      public void onComplete(boolean success) {
        if (onInsertListener != null) {
          // On failure the listener gets null, although the point object keeps the reserved id.
          onInsertListener.onInsert(success, success ? liveRunPoint.id : null);
        }
      }
    });
  }

  @Exclude
  public static void update(
      @NonNull String liveRunId,
      @NonNull LiveRunPoint liveRunPoint,
      @NonNull final Utils.OnCompleteListener onCompleteListener
  ) throws Exception {
    // A point with no id has no child key to write to, so this fails before touching the database.
    if (liveRunPoint.id == null) {
      throw new Exception("No live run point id");
    }
    // Writes index, lat and long. id is excluded, so it exists only as the node key.
    getReference(liveRunId).child(liveRunPoint.id).setValue(liveRunPoint)
        .addOnCompleteListener(new OnCompleteListener<Void>() {
          @Override
          public void onComplete(@NonNull Task<Void> task) {
            onCompleteListener.onComplete(task.isSuccessful());
          }
        });
  }

  public interface OnInsertListener {

    /**
     * id is null whenever success is false.
     */
    void onInsert(boolean success, @Nullable String id);
  }
}
