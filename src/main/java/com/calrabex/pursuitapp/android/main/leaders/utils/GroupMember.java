/*
 * Loads one group member from the Firebase Realtime Database in stages. getGroupMemberById listens
 * on the user node. On each valid user snapshot it starts listeners on that user's runs and story.
 * Each of those reports back when it finishes, and a shared counter sets fullyDownloaded and fires
 * onDownloadingCompleteDataFinished when the second report arrives. All three are value listeners,
 * so they stay attached and keep firing on remote changes until stopDownloading removes them
 * through the stored listener fields.
 */
package com.calrabex.pursuitapp.android.main.leaders.utils;

import android.support.annotation.NonNull;
import android.util.SparseBooleanArray;

import com.elvishew.xlog.XLog;
import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.calrabex.pursuitapp.android.firebase.SimpleValueEventListener;
import com.calrabex.pursuitapp.android.firebase.models.Run;
import com.calrabex.pursuitapp.android.firebase.models.Story;
import com.calrabex.pursuitapp.android.firebase.models.User;
import com.calrabex.pursuitapp.android.utils.RunsStats;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class GroupMember {

    /**
     * The number of sub-downloads (runs and story) that must report before the member counts as
     * complete.
     */
    private static final int ASYNC_TASKS_COUNT = 2;

    /**
     * Set to a placeholder with only the id and empty names when loading starts, then replaced by
     * the downloaded user once it arrives.
     */
    public User user;

    public RunsStats runsStats;
    public List<Integer> storyTags;
    public int rankingPosition = 0;

    public boolean fullyDownloaded = false;

    /**
     * Runs are only ever added in this class. Runs deleted remotely stay in the list, and
     * runsStats is built from the whole list.
     */
    private List<Run> runs = new ArrayList<>();
    public Story story;

    private ValueEventListener userValueEventListener;
    private ValueEventListener runsValueEventListener;
    private ValueEventListener storyValueEventListener;

    /**
     * Needs user to be non-null, which getGroupMemberById ensures. Each field is cleared after
     * removal, so a second call does nothing.
     */
    public void stopDownloading() {
        if (userValueEventListener != null) {
            User.getUserReference(user.id).removeEventListener(userValueEventListener);
            userValueEventListener = null;
        }

        if (runsValueEventListener != null) {
            Run.getReference(user.id).removeEventListener(runsValueEventListener);
            runsValueEventListener = null;
        }

        if (storyValueEventListener != null) {
            try {
                // Any exception while removing the story listener is logged and reported. The
                // field is cleared either way.
                Story.getReference(user.id).removeEventListener(storyValueEventListener);
            } catch (Exception e) {
                XLog.e(e.getMessage(), e);
                FirebaseCrash.report(e);
            }

            storyValueEventListener = null;
        }
    }

    public interface OnGetUserListener {
        void onUser(User user);

        void onDownloadFailed();

        void onCancelled();

        void onDownloadingCompleteDataFinished();
    }

    interface OnGetRunsListener {
        void onFinishDownloading();
    }

    interface OnGetStoryListener {
        void onFinishDownloading();
    }

    public void getGroupMemberById(final String userId, final OnGetUserListener onGetUserListener) {
        user = new User();
        user.id = userId;
        user.fname = "";
        user.lname = "";

        DatabaseReference userReference = User.getUserReference(userId);

        // A value listener fires once for the initial data and again on every change to the user
        // node. Each time, the runs and story listeners are re-registered.
        userValueEventListener = new ValueEventListener() {

            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // A missing or unparseable user calls onUser(null) and then onDownloadFailed,
                // always in that order.
                if (!dataSnapshot.exists()) {
                    onGetUserListener.onUser(null);
                    onGetUserListener.onDownloadFailed();
                } else {
                    User tempUser = dataSnapshot.getValue(User.class);

                    if (tempUser == null) {
                        onGetUserListener.onUser(null);
                        onGetUserListener.onDownloadFailed();
                    } else {
                        tempUser.id = userId;
                        user = tempUser;

                        // A new counter is created per user snapshot, and updateProgress tests
                        // with ==, so completion fires only once per snapshot. Runs done gives 1,
                        // story done gives 2 and fires completion; a later runs update gives 3 and
                        // fires nothing.
                        final AtomicInteger progress = new AtomicInteger(0);
                        // Removes the listener from an earlier user snapshot so repeated snapshots
                        // do not stack duplicate runs listeners.
                        if (runsValueEventListener != null) {
                            Run.getReference(user.id).removeEventListener(runsValueEventListener);
                        }
                        getRunsForUser(user.id, () -> updateProgress(progress.incrementAndGet()));
                        // If story setup throws, only the runs callback can advance the counter.
                        // It then stops at 1, and completion is not signalled for this snapshot.
                        try {
                            if (storyValueEventListener != null) {
                                Story.getReference(user.id).removeEventListener(storyValueEventListener);
                            }
                            getStoryForUser(user.id, () -> updateProgress(progress.incrementAndGet()));
                        } catch (Exception e) {
                            XLog.e(e.getMessage(), e);
                            FirebaseCrash.report(e);
                        }

                        // Called right after the listeners are registered, before the runs or
                        // story data arrive.
                        onGetUserListener.onUser(user);
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                onGetUserListener.onCancelled();
            }

            private void updateProgress(int progress) {
                if (progress == ASYNC_TASKS_COUNT) {
                    fullyDownloaded = true;
                    onGetUserListener.onDownloadingCompleteDataFinished();
                }
            }
        };
        userReference.addValueEventListener(userValueEventListener);
    }

    private void getRunsForUser(@NonNull final String userId, @NonNull final OnGetRunsListener onListGetListener) {
        DatabaseReference reference = Run.getReference(userId);

        runsValueEventListener = new SimpleValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // A missing runs node still recomputes stats from the accumulated list and signals
                // completion.
                if (dataSnapshot.exists()) {
                    for (DataSnapshot runSS : dataSnapshot.getChildren()) {
                        Run run = runSS.getValue(Run.class);

                        if(run != null) {
                            // Every snapshot delivers the full run list, so runs are matched by
                            // key to avoid adding the same run again on each update.
                            if (!isRunAlreadyDownloaded(runSS.getKey())) {
                                run.id = runSS.getKey();
                                run.userId = userId;
                                runs.add(run);
                            }
                        }
                    }
                }

                RunsStats stats = new RunsStats();
                stats.calculateStats(runs);
                runsStats = stats;

                onListGetListener.onFinishDownloading();
            }

            private boolean isRunAlreadyDownloaded(String runId) {
                int size = runs.size();

                for(int i = 0; i < size; i++) {
                    // Relies on every stored run having an id, which is set just before each add.
                    if (runs.get(i).id.equals(runId)) {
                        return true;
                    }
                }
                return false;
            }
        };
        reference.addValueEventListener(runsValueEventListener);
    }

    private void getStoryForUser(@NonNull final String userId, OnGetStoryListener onGetListener) throws Exception {
        DatabaseReference reference = Story.getReference(userId);

        storyValueEventListener = new SimpleValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // Story and storyTags are rebuilt on every snapshot, so children missing from the
                // latest data fall back to new-object defaults.
                story = new Story();
                story.userId = userId;
                storyTags = new ArrayList<>();

                if (dataSnapshot.exists()) {

                    //read categories
                    if (dataSnapshot.hasChild("categories")) {
                        DataSnapshot categoriesSnapshot = dataSnapshot.child(
                                "categories");

                        if (categoriesSnapshot.exists()) {
                            // The child count is used only as an initial capacity.
                            story.categories = new SparseBooleanArray(
                                    (int) categoriesSnapshot.getChildrenCount());

                            for (DataSnapshot categorySnapshot : categoriesSnapshot.getChildren()) {
                                if (categorySnapshot.exists()) {
                                    // Category keys must be integer strings, or parseInt throws
                                    // NumberFormatException. A key "4" sets categories[4] to true
                                    // and adds 4 to storyTags.
                                    story.categories.put(Integer.parseInt(categorySnapshot.getKey()), true);
                                    storyTags.add(Integer.parseInt(categorySnapshot.getKey()));
                                }
                            }
                        }
                    }

                    //read field
                    if (dataSnapshot.hasChild("field")) {
                        int field = dataSnapshot.child("field").getValue(Integer.class);
                        story.field = field;
                    }

                    //read isPublic
                    if (dataSnapshot.hasChild("isPublic")) {
                        boolean isPublic = dataSnapshot.child("isPublic").getValue(Boolean.class);
                        story.isPublic = isPublic;
                    }
                }

                // Reports completion even when the user has no story node, leaving a default
                // Story.
                onGetListener.onFinishDownloading();
            }
        };
        reference.addValueEventListener(storyValueEventListener);
    }
}
