/*
 * Maps one run record to and from the Firebase Realtime Database at
 * usersRoot/runs/<userId>/<runId>, and wraps the calls that read, write and delete it. The
 * serializer stores the public fields that are not marked @Exclude. id and userId come from the
 * path instead, and getById and getList fill them in after each read. Writes need both ids: insert
 * makes a fresh push key and then hands off to update, and getReference(), setCheers and
 * updateField build the path from those two fields. Reads are one-shot listeners that report a
 * missing record as null or as an empty list.
 */
package com.calrabex.pursuitapp.android.firebase.models;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.elvishew.xlog.XLog;
import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Exclude;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.IgnoreExtraProperties;
import com.google.firebase.database.ValueEventListener;
import com.calrabex.pursuitapp.android.utils.Functions;

import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@IgnoreExtraProperties
@SuppressWarnings("WeakerAccess")
public class Run {
    @Exclude
    public final static long LOCATION_OUTDOOR = 0;
    @Exclude
    public final static long LOCATION_INDOOR = 1;
    @Exclude
    public final static int TYPE_TIMED = 0;
    @Exclude
    public final static int TYPE_DISTANCE = 1;
    @Exclude
    public final static int TYPE_OPEN = 2;
    @Exclude
    public final static int TYPE_CROSS = 3;
    @Exclude
    public final static int TYPE_MANUAL = 4;
    /**
     * Not stored inside the record, because the run id is the node's key and userId is its parent
     * key.
     */
    @Exclude
    public String id, userId;
    /**
     * These defaults stay in place for any property missing from a stored record, since the
     * serializer only overwrites keys that are present.
     */
    public Long calories = 0L;
    public String date = "1970-01-01 00:00:00";
    public Double distance = 0d;
    public Boolean hidden = false;
    public Long location = LOCATION_OUTDOOR;
    public String notes = "";
    public Double pace = 0d;
    public Long rating = 0L;
    /**
     * Stored as a list of RunSplit child objects, so each split is written with its duration,
     * endIndex and startIndex.
     */
    public List<RunSplit> splits = new ArrayList<>();
    public Long time = 0L;
    /**
     * Defaults to TYPE_OPEN, and location to LOCATION_OUTDOOR; stored as Long because the
     * database returns whole numbers as longs.
     */
    public Long type = (long) TYPE_OPEN;

    /**
     * The database's getValue(Run.class) needs this no-argument constructor.
     */
    public Run() {
    }

    /**
     * Throws rather than building a path that contains "null" when the run has not been inserted
     * or read yet.
     */
    @Exclude
    public DatabaseReference getReference() throws Exception {
        if (id == null) throw new Exception("No run id");
        if (userId == null) throw new Exception("No user id");
        return getReference(userId, id);
    }

    @Exclude
    public static DatabaseReference getReference(@NonNull String userId) {
        return FirebaseDatabase.getInstance().getReference("usersRoot/runs/" + userId);
    }

    @Exclude
    public static DatabaseReference getReference(@NonNull String userId, @NonNull String id) {
        return FirebaseDatabase.getInstance().getReference("usersRoot/runs/" + userId + "/" + id);
    }

    /**
     * push() makes a unique, time-ordered key on the client without writing anything, so the id is
     * known before the data is saved.
     */
    @Exclude
    public static String getNewId(@NonNull String userId) {
        return getReference(userId).push().getKey();
    }

    @Exclude
    public static void insert(@NonNull Run run, @NonNull OnInsertListener onInsertListener) throws Exception {
        if (run.userId == null) throw new Exception("No user id");
        run.id = getNewId(run.userId);
        // The listener gets the new id only on success; on failure it gets (false, null), although
        // run.id keeps the unused key.
        update(run, success -> onInsertListener.onInsert(success, success ? run.id : null));
    }

    @Exclude
    public static void update(@NonNull Run run, OnUpdateListener onUpdateListener) throws Exception {
        if (run.id == null) throw new Exception("No run id");
        if (run.userId == null) throw new Exception("No user id");
        // With a null listener the write is fire-and-forget, and its outcome is never reported.
        if (onUpdateListener != null) {
            getReference(run.userId, run.id)
                    .setValue(run)
                    .addOnCompleteListener(task -> onUpdateListener.onUpdate(task.isSuccessful()));
        } else {
            getReference(run.userId, run.id).setValue(run);
        }
    }

    @Exclude
    public static void getById(@NonNull String userId, @NonNull String runId, @NonNull OnSingleGetListener onSingleGetListener) {
        getReference(userId, runId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // A missing node and a record that cannot be deserialized both reach the caller as
                // null.
                if (!snapshot.exists()) {
                    onSingleGetListener.onGet(null);
                } else {
                    Run run = snapshot.getValue(Run.class);
                    if (run != null) {
                        run.id = runId;
                        run.userId = userId;
                    }
                    onSingleGetListener.onGet(run);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                onSingleGetListener.onGet(null);
            }
        });
    }

    @Exclude
    public static void getList(@NonNull String userId, @NonNull OnListGetListener onListGetListener) {
        // Created outside the listener so that a cancelled read still returns a list, which is
        // empty in that case.
        List<Run> runs = new ArrayList<>();
        getReference(userId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    for (DataSnapshot runSnap : snapshot.getChildren()) {
                        Run run = runSnap.getValue(Run.class);
                        if (run != null) {
                            // The child key becomes the run's id, matching the path that
                            // getReference(userId, id) builds.
                            run.id = runSnap.getKey();
                            run.userId = userId;
                            runs.add(run);
                        }
                    }
                }
                onListGetListener.onGet(runs);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // On cancellation the caller gets the same empty list as for a user with no runs,
                // so the two cases cannot be told apart.
                onListGetListener.onGet(runs);
            }
        });
    }

    @Exclude
    public static void delete(@NonNull String userId, @NonNull String id) {
        // No completion is reported. Removing the node also removes every child under it, cheers
        // included.
        getReference(userId, id).removeValue();
    }

    @Exclude
    public void setCheers(@Nullable List<Cheer> cheers) throws Exception {
        DatabaseReference cheersRef = getReference().child("cheers");
        // Clearing first makes any cheer left out of the new list disappear; a null or empty list
        // leaves no cheers at all.
        cheersRef.removeValue();
        if (cheers == null || cheers.isEmpty()) return;
        final SimpleDateFormat sdf = Functions.getTorontoDateFormat();
        // Sorting only sets the order of the setValue calls. A date that fails to parse is logged
        // and treated as equal to the other date, so the pair keeps its relative order.
        Collections.sort(cheers, (c1, c2) -> {
            try {
                return sdf.parse(c1.date).compareTo(sdf.parse(c2.date));
            } catch (ParseException pe) {
                XLog.e(pe.getMessage(), pe);
                FirebaseCrash.report(pe);
                return 0;
            }
        });
        for (Cheer c : cheers) {
            // A cheer without an id is skipped, because the id is its child key.
            if (c.id == null) continue;
            cheersRef.child(c.id).setValue(c);
        }
    }

    public void getCheers(@NonNull OnGetCheersListener onGetCheersListener) {
        getCheers(userId, id, onGetCheersListener);
    }

    /**
     * Each child key is copied into the Cheer's id. Missing data and a cancelled read both deliver
     * an empty list rather than null.
     */
    public static void getCheers(@NonNull String uid, @NonNull String rid, @NonNull OnGetCheersListener onGetCheersListener) {
        List<Cheer> cheers = new ArrayList<>();
        getReference(uid, rid).child("cheers").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (!snapshot.exists()) {
                    onGetCheersListener.onGetCheers(cheers);
                } else {
                    for (DataSnapshot s : snapshot.getChildren()) {
                        Cheer c = s.getValue(Cheer.class);
                        if (c == null) continue;
                        c.id = s.getKey();
                        cheers.add(c);
                    }
                    onGetCheersListener.onGetCheers(cheers);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                onGetCheersListener.onGetCheers(cheers);
            }
        });
    }

    @Exclude
    public void updateField(@NonNull String fieldName, Object value) {
        try {
            Field field = getClass().getField(fieldName);
            field.setAccessible(true);
            field.set(this, value);
            getReference(userId, id).child(fieldName).setValue(value);
        } catch (Exception e) {
            XLog.e(e.getMessage(), e);
            FirebaseCrash.report(e);
        }
    }

    /**
     * Interface definition for a callback to be invoked when data is inserted.
     */
    public interface OnInsertListener {
        /**
         * Called when run data is inserted into Firebase.
         *
         * @param success Whether the operation was successful.
         * @param id      The id for the inserted run.
         */
        void onInsert(boolean success, @Nullable String id);
    }

    /**
     * Interface definition for a callback to be invoked when data is updated.
     */
    public interface OnUpdateListener {
        /**
         * Called when run data is updated in Firebase.
         *
         * @param success Whether the operation was successful.
         */
        void onUpdate(boolean success);
    }

    /**
     * Interface definition for a callback to be invoked when a list of data is retrieved.
     */
    public interface OnListGetListener {
        /**
         * Called when the list is retrieved.
         *
         * @param runs List of runs.
         */
        void onGet(List<Run> runs);
    }

    /**
     * Interface definition for a callback to be invoked when a run is retrieved.
     */
    public interface OnSingleGetListener {
        /**
         * Called when the run is retrieved.
         *
         * @param run Run for the user and id. Null is possible.
         */
        void onGet(@Nullable Run run);
    }

    /**
     * Interface definition for a callback to be invoked when data is retrieved.
     */
    public interface OnGetCheersListener {
        /**
         * Called when the data is retrieved.
         *
         * @param cheers The cheers.
         */
        void onGetCheers(@NonNull List<Cheer> cheers);
    }
}
