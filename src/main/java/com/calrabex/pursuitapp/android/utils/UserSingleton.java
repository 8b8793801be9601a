/*
 * Keeps the signed-in user's data cached in one process-wide instance and mirrors it from the
 * Firebase Realtime Database. startListeners attaches one listener per user path (runs, friends,
 * incoming and outgoing requests, notifications, followed events) plus the chat recipients
 * listener. Each callback updates the matching public list and sends a broadcast Intent whose
 * action names the list that changed. Except for runs, each path is first read once to fill its
 * list, and only then is a child listener attached for later changes. stopListeners detaches
 * everything and bumps a generation counter so late one-shot reads are dropped, while signOut also
 * clears every cached list and flag.
 */
package com.calrabex.pursuitapp.android.utils;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.calrabex.pursuitapp.android.api.ApiCallback;
import com.calrabex.pursuitapp.android.api.ApiService;
import com.calrabex.pursuitapp.android.api.Event;
import com.calrabex.pursuitapp.android.api.SingleEventResponse;
import com.calrabex.pursuitapp.android.firebase.ChatUtils;
import com.calrabex.pursuitapp.android.firebase.EventUtil;
import com.calrabex.pursuitapp.android.firebase.LiveRunListener;
import com.calrabex.pursuitapp.android.firebase.SimpleChildEventListener;
import com.calrabex.pursuitapp.android.firebase.SimpleValueEventListener;
import com.calrabex.pursuitapp.android.firebase.models.ChatGroup;
import com.calrabex.pursuitapp.android.firebase.models.Notification;
import com.calrabex.pursuitapp.android.firebase.models.Run;
import com.calrabex.pursuitapp.android.firebase.models.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Fields are public and read directly by callers. The Firebase callbacks change the lists in
 * place, so a held reference to a list stays the live cache; the exception is followEvents, which
 * is created lazily and set back to null by signOut.
 */
public class UserSingleton {

    /**
     * Intent actions broadcast when the matching cached list changes. The runs broadcast carries
     * no extras, while the broadcasts sent through onChanged carry "action" and "key" extras.
     */
    public static final String RUNS_CHANGED_ACTION = "com.calrabex.pursuitapp.android.RUNSCHANGED";
    public static final String FRIENDS_CHANGED_ACTION = "com.calrabex.pursuitapp.android.FRIENDSCHANGED";
    public static final String INCOMING_FRIENDS_CHANGED_ACTION = "com.calrabex.pursuitapp.android.INCOMINGFRIENDSCHANGED";
    public static final String OUTGOING_FRIENDS_CHANGED_ACTION = "com.calrabex.pursuitapp.android.OUTGOINGFRIENDSCHANGED";
    public static final String NOTIFICATIONS_CHANGED_ACTION = "com.calrabex.pursuitapp.android.NOTIFICATIONSCHANGED";
    public static final String FOLLOW_EVENTS_CHANGED_ACTION = "com.calrabex.pursuitapp.android.FOLLOWEVENTSCHANGED";
    public static final String RECIPIENTS_CHANGED_ACTION = "com.calrabex.pursuitapp.android.RECIPIENTSCHANGED";

    private static final UserSingleton ourInstance = new UserSingleton();

    /**
     * True only after a startListeners call that went through, and false again after stopListeners
     * or signOut.
     */
    private boolean areListenersActive = false;

    public User user;
    public String userToken;

    public List<Run> runs = new ArrayList<>();
    public List<String> friendsIds = new ArrayList<>();
    public List<String> incomingFriendsIds = new ArrayList<>();
    public List<String> outgoingFriendsIds = new ArrayList<>();
    public List<Notification> notifications = new ArrayList<>();
    public List<String> followEventsIds = new ArrayList<>();
    /**
     * Unlike the other lists this starts as null. The follow-events callbacks create it on first
     * need and signOut resets it to null, so readers must handle null.
     */
    public List<Event> followEvents;
    public List<String> recipients = new ArrayList<>();
    public List<String> syncedChatGroups = new ArrayList<>();
    public List<ChatGroup> chatGroups = new ArrayList<>();
    /**
     * stopListeners calls stopListeners on every value but leaves the entries in place; only
     * signOut empties the map.
     */
    public Map<String, LiveRunListener> liveRunListeners = new HashMap<>();
    /**
     * Recomputed from runs on every runs change, and replaced with a fresh instance by signOut.
     */
    public RunsStats runsStats = new RunsStats();

    /**
     * A non-null listener field means that listener is attached: the start methods return early
     * when it is set, and the stop methods detach it and null it. For the child listeners the
     * field is only set once the initial one-shot read has returned.
     */
    private ValueEventListener runsListener;
    private ChildEventListener friendsListener;
    private ChildEventListener incomingFriendsListener;
    private ChildEventListener outgoingFriendsListener;
    private ChildEventListener notificationsListener;
    public ChildEventListener recipientsListener;
    private ChildEventListener followEventsListener;

    /**
     * Each ...Added flag records that the initial snapshot was already copied into its list.
     * Because stopListeners keeps the lists and these flags, a restart skips the copy and relies
     * on the child listener's duplicate checks; only signOut resets the flags.
     */
    public boolean friendsListenerAdded = false;
    public boolean incomingFriendsListenerAdded = false;
    private boolean outgoingFriendsListenerAdded = false;
    private boolean notificationsListenerAdded = false;
    private boolean followEventsListenerAdded = false;
    /**
     * Passed by reference to ChatUtils.startRecipientsListener, and signOut resets its value field
     * to false.
     */
    private MutableBoolean recipientsListenerAdded = new MutableBoolean(false);
    // Changes each time listeners are stopped, so one-shot reads started earlier are ignored.
    private volatile int listenersGeneration = 0;

    private UserSingleton() {}

    public static UserSingleton getInstance() {
        return ourInstance;
    }

    /**
     * Requires user to be set, since every path is built from user.id. The start methods are
     * called in a fixed order, but each finishes asynchronously, so the broadcasts of the
     * different lists have no fixed order.
     */
    public void startListeners(Context context) {
        // With no user nothing starts. A call while already active also starts nothing, but it
        // clears the flag, so the next call goes through; each start method then skips itself if
        // its listener field is still set.
        if (areListenersActive || user == null) {
            areListenersActive = false;
            return;
        }

        startRunsListener(context);
        startFriendsListener(context);
        startIncomingFriendsListener(context);
        startOutgoingFriendsListener(context);
        startNotificationsListener(context);
        startFollowEventsListener(context);
        ChatUtils.startRecipientsListener(context, recipientsListenerAdded);

        areListenersActive = true;
    }

    /**
     * A persistent value listener. Every change delivers the whole runs node, and the list is
     * rebuilt from it rather than patched.
     */
    private void startRunsListener(final Context context) {
        if (runsListener != null) return;
        final DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference()
                .child("usersRoot/runs/" + user.id);
        // Asks the Firebase client to keep this path cached locally; stopRunsListener turns this
        // off again.
        databaseReference.keepSynced(true);

        runsListener = new SimpleValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Cleared first because the snapshot holds the full set. A deleted or empty node
                // leaves the list empty, and the stats are then computed from an empty list.
                runs.clear();
                if (dataSnapshot.exists()) {
                    for (DataSnapshot runSnapshot: dataSnapshot.getChildren()) {
                        Run run = runSnapshot.getValue(Run.class);
                        if (run != null) {
                            // id comes from the node key and userId from the signed-in user, so
                            // getRunById can match cached runs on run.id.
                            run.id = runSnapshot.getKey();
                            run.userId = user.id;
                            runs.add(run);
                        }
                    }
                }
                // Stats are recomputed before the broadcast, so receivers see stats that match the
                // new list.
                runsStats.calculateStats(runs);
                Intent intent = new Intent();
                intent.setAction(RUNS_CHANGED_ACTION);
                context.sendBroadcast(intent);
            }
        };

        databaseReference.addValueEventListener(runsListener);
    }

    /**
     * Reads the friends path once to fill friendsIds, then attaches a child listener for later
     * changes. The child listener is created inside the one-shot callback, so it is never attached
     * before that read finishes.
     */
    private void startFriendsListener(final Context context) {
        if (friendsListener != null) return;
        final DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference()
                .child("usersRoot/friends/" + user.id);
        databaseReference.keepSynced(true);
        // Captured so that a read finishing after stopListeners returns without touching the lists
        // or attaching a listener.
        final int generation = listenersGeneration;

        databaseReference.addListenerForSingleValueEvent(new SimpleValueEventListener() {
            // A fresh flag exists for each startFriendsListener call, so after a restart the
            // achievement lookup can run once more.
            private boolean isSocialButterflyUnlocked = false;

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (generation != listenersGeneration) return;
                // The first read is copied only once per sign-in. On a restart the old ids are
                // still cached, and the child listener below adds only ids not yet present.
                if (!friendsListenerAdded) {
                    friendsListenerAdded = true;
                    if (dataSnapshot.exists()) {
                        for (DataSnapshot friendSnapshot: dataSnapshot.getChildren()) {
                            friendsIds.add(friendSnapshot.getKey());
                        }
                        // One broadcast covers the whole initial read, with a null key. An empty
                        // path sends no broadcast.
                        onChanged("onDataChange", null);
                        unlockSocialButterflyAchievement();
                    }
                }
                // Firebase calls onChildAdded for every existing child right after the listener is
                // attached, so the contains check is what keeps the ids already read once from
                // being added twice.
                friendsListener = new SimpleChildEventListener() {
                    @Override
                    public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                        if (!friendsIds.contains(dataSnapshot.getKey())) {
                            friendsIds.add(dataSnapshot.getKey());
                            onChanged("onChildAdded", dataSnapshot.getKey());
                            unlockSocialButterflyAchievement();
                        }
                    }

                    @Override
                    public void onChildRemoved(DataSnapshot dataSnapshot) {
                        // Removals of ids that are not cached are ignored and send no broadcast.
                        // The iterator removes only the first match and then returns.
                        if (!friendsIds.contains(dataSnapshot.getKey())) return;
                        for (Iterator<String> iterator = friendsIds.iterator(); iterator.hasNext();) {
                            String id = iterator.next();
                            if (id.equals(dataSnapshot.getKey())) {
                                iterator.remove();
                                onChanged("onChildRemoved", dataSnapshot.getKey());
                                return;
                            }
                        }
                    }
                };

                databaseReference.addChildEventListener(friendsListener);
            }

            private void onChanged(String action, String key) {
                UserSingleton.onChanged(context, FRIENDS_CHANGED_ACTION, action, key);
            }

            // Triggers only once at least 5 friends are cached. The achievement is sent only if
            // the fetched achievements do not already have ACHIEVEMENT_SOCIALBUTTERFLY set. Either
            // way the local flag stops further lookups from this instance.
            private void unlockSocialButterflyAchievement() {
                // With 4 cached friends nothing happens. The fifth id added makes the size 5 and
                // starts the lookup; for example, an initial read of 7 friends triggers it right
                // after the first broadcast.
                if (!isSocialButterflyUnlocked && friendsIds.size() >= 5) {
                    Achievements.getFirebaseAchievements(user.id, achievements -> {
                        if (!achievements.get(Achievements.ACHIEVEMENT_SOCIALBUTTERFLY, false)) {
                            Achievements.sendFirebaseAchievement(user.id,
                                    Achievements.ACHIEVEMENT_SOCIALBUTTERFLY);
                        }
                        isSocialButterflyUnlocked = true;
                    });
                }
            }
        });
    }

    /**
     * Same two-step pattern as the friends listener, applied to the friend requests path, without
     * the achievement check.
     */
    private void startIncomingFriendsListener(final Context context) {
        if (incomingFriendsListener != null) return;
        final DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference()
                .child("usersRoot/friendRequests/" + user.id);
        databaseReference.keepSynced(true);
        // Captured so that a read finishing after stopListeners is dropped.
        final int generation = listenersGeneration;

        databaseReference.addListenerForSingleValueEvent(new SimpleValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (generation != listenersGeneration) return;
                // Copied once per sign-in, and a restart relies on the duplicate check in
                // onChildAdded.
                if (!incomingFriendsListenerAdded) {
                    incomingFriendsListenerAdded = true;
                    if (dataSnapshot.exists()) {
                        for (DataSnapshot friendSnapshot: dataSnapshot.getChildren()) {
                            incomingFriendsIds.add(friendSnapshot.getKey());
                        }
                        onChanged("onDataChange", null);
                    }
                }
                incomingFriendsListener = new SimpleChildEventListener() {
                    @Override
                    public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                        // The existing children replayed after attaching are skipped here, because
                        // the initial read already added them.
                        if (!incomingFriendsIds.contains(dataSnapshot.getKey())) {
                            incomingFriendsIds.add(dataSnapshot.getKey());
                            onChanged("onChildAdded", dataSnapshot.getKey());
                        }
                    }

                    @Override
                    public void onChildRemoved(DataSnapshot dataSnapshot) {
                        // Unknown ids are ignored; only the first matching id is removed and
                        // broadcast.
                        if (!incomingFriendsIds.contains(dataSnapshot.getKey())) return;
                        for (Iterator<String> iterator = incomingFriendsIds.iterator(); iterator.hasNext();) {
                            String id = iterator.next();
                            if (id.equals(dataSnapshot.getKey())) {
                                iterator.remove();
                                onChanged("onChildRemoved", dataSnapshot.getKey());
                                return;
                            }
                        }
                    }
                };

                databaseReference.addChildEventListener(incomingFriendsListener);
            }

            private void onChanged(String action, String key) {
                UserSingleton.onChanged(context, INCOMING_FRIENDS_CHANGED_ACTION, action, key);
            }
        });
    }

    /**
     * Same two-step pattern for the outgoing requests path: an initial read fills
     * outgoingFriendsIds, then a child listener keeps it current.
     */
    private void startOutgoingFriendsListener(final Context context) {
        if (outgoingFriendsListener != null) return;
        final DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference()
                .child("usersRoot/outgoingRequests/" + user.id);
        databaseReference.keepSynced(true);
        // Captured so that a read finishing after stopListeners is dropped.
        final int generation = listenersGeneration;

        databaseReference.addListenerForSingleValueEvent(new SimpleValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (generation != listenersGeneration) return;
                if (!outgoingFriendsListenerAdded) {
                    outgoingFriendsListenerAdded = true;
                    if (dataSnapshot.exists()) {
                        for (DataSnapshot friendSnapshot : dataSnapshot.getChildren()) {
                            outgoingFriendsIds.add(friendSnapshot.getKey());
                        }
                        onChanged("onDataChange", null);
                    }
                }
                outgoingFriendsListener = new SimpleChildEventListener() {
                    @Override
                    public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                        // The duplicate check skips the existing children replayed after
                        // attaching.
                        if (!outgoingFriendsIds.contains(dataSnapshot.getKey())) {
                            outgoingFriendsIds.add(dataSnapshot.getKey());
                            onChanged("onChildAdded", dataSnapshot.getKey());
                        }
                    }

                    @Override
                    public void onChildRemoved(DataSnapshot dataSnapshot) {
                        // Unknown ids are ignored; only the first matching id is removed and
                        // broadcast.
                        if (!outgoingFriendsIds.contains(dataSnapshot.getKey())) return;
                        for (Iterator<String> iterator = outgoingFriendsIds.iterator(); iterator.hasNext();) {
                            String id = iterator.next();
                            if (id.equals(dataSnapshot.getKey())) {
                                iterator.remove();
                                onChanged("onChildRemoved", dataSnapshot.getKey());
                                return;
                            }
                        }
                    }
                };

                databaseReference.addChildEventListener(outgoingFriendsListener);
            }

            private void onChanged(String action, String key) {
                UserSingleton.onChanged(context, OUTGOING_FRIENDS_CHANGED_ACTION, action, key);
            }
        });
    }

    /**
     * Like the id lists, but it caches Notification objects and matches them by their id field
     * rather than by node key. It also handles onChildChanged, replacing the cached entry in
     * place.
     */
    private void startNotificationsListener(final Context context) {
        if (notificationsListener != null) return;
        final DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference()
                .child("notificationsRoot/" + user.id);
        databaseReference.keepSynced(true);
        // Captured so that a read finishing after stopListeners is dropped.
        final int generation = listenersGeneration;

        databaseReference.addListenerForSingleValueEvent(new SimpleValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (generation != listenersGeneration) return;
                if (!notificationsListenerAdded) {
                    notificationsListenerAdded = true;
                    if (dataSnapshot.exists()) {
                        // Cleared only when the path exists on the first read. On a restart the
                        // whole block is skipped because the flag is already true.
                        notifications.clear();
                        for (DataSnapshot notifSnapshot : dataSnapshot.getChildren()) {
                            Notification notification = notifSnapshot.getValue(Notification.class);
                            if (notification != null) {
                                notifications.add(notification);
                            }
                        }
                        onChanged("onDataChange", null);
                    }
                }
                notificationsListener = new SimpleChildEventListener() {
                    @Override
                    public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                        Notification notification = dataSnapshot.getValue(Notification.class);
                        // Entries that cannot be mapped to Notification are skipped. A
                        // notification whose id is already cached, such as one replayed after
                        // attaching, is not added again.
                        if (notification != null && listContains(notification) < 0) {
                            notifications.add(notification);
                            onChanged("onChildAdded", dataSnapshot.getKey());
                        }
                    }

                    @Override
                    public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                        // A change to a notification that is not cached is ignored, so it is not
                        // added as new.
                        Notification notification = dataSnapshot.getValue(Notification.class);
                        if (notification == null) return;
                        int position = listContains(notification);
                        if (position >= 0) {
                            notifications.set(position, notification);
                            onChanged("onChildChanged", dataSnapshot.getKey());
                        }
                    }

                    @Override
                    public void onChildRemoved(DataSnapshot dataSnapshot) {
                        // The removed value is parsed to get its id. A value that cannot be mapped
                        // returns early, and the list is left unchanged.
                        Notification notification = dataSnapshot.getValue(Notification.class);
                        if (notification == null) return;
                        int position = listContains(notification);
                        if (position >= 0) {
                            notifications.remove(position);
                            onChanged("onChildRemoved", dataSnapshot.getKey());
                        }
                    }

                    // Returns the index of the first cached notification with the same id, or -1.
                    // For example, with cached ids [a, b, c], a notification with id b gives 1.
                    private int listContains(Notification notification) {
                        if (notifications.isEmpty() || notification == null) return -1;
                        for (int i = 0; i < notifications.size(); i++) {
                            Notification check = notifications.get(i);
                            if (check != null && check.id.equals(notification.id)) {
                                return i;
                            }
                        }
                        return -1;
                    }
                };

                databaseReference.addChildEventListener(notificationsListener);
            }

            private void onChanged(String action, String key) {
                UserSingleton.onChanged(context, NOTIFICATIONS_CHANGED_ACTION, action, key);
            }
        });
    }

    /**
     * Shared by all the list callbacks. "action" names the kind of change, such as onDataChange
     * with a null key for the initial read or onChildAdded with the node key; for
     * onChildAddedAtPos the key is a list position. A null context sends nothing.
     */
    public static void onChanged(Context context, String broadcastAction, String action, String key) {
        if (context == null) return;
        Intent intent = new Intent();
        intent.setAction(broadcastAction);
        intent.putExtra("action", action);
        intent.putExtra("key", key);
        context.sendBroadcast(intent);
    }

    /**
     * Fills followEventsIds from the follows path, then hands the download of the Event objects to
     * EventUtil.downloadAllFollowEvents. Events followed later are fetched one at a time through
     * ApiService and inserted into followEvents in start-date order.
     */
    @SuppressWarnings("ConstantConditions")
    private void startFollowEventsListener(final Context context) {
        if (followEventsListener != null) return;
        final DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference()
                .child("eventsRoot/follows/" + user.id);
        databaseReference.keepSynced(true);
        // Captured so that a read finishing after stopListeners is dropped.
        final int generation = listenersGeneration;

        databaseReference.addListenerForSingleValueEvent(new SimpleValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (generation != listenersGeneration) return;
                if (!followEventsListenerAdded) {
                    followEventsListenerAdded = true;
                    // At least one child is required; a missing or empty path takes the else
                    // branch.
                    if (dataSnapshot.exists() && dataSnapshot.getChildrenCount() > 0) {
                        followEventsIds.clear();
                        for (DataSnapshot followEventSnapshot : dataSnapshot.getChildren()) {
                            followEventsIds.add(followEventSnapshot.getKey());
                        }
                        // Broadcasts onDataChange when gotData is true and onDataNotFound
                        // otherwise; both use FOLLOW_EVENTS_CHANGED_ACTION.
                        EventUtil.downloadAllFollowEvents(gotData -> {
                            if (gotData) {
                                UserSingleton.onChanged(context, FOLLOW_EVENTS_CHANGED_ACTION, "onDataChange", null);
                            } else {
                                onChanged("onDataNotFound", null);
                            }
                        });
                    } else {
                        // Initialize followEvents if not exists
                        followEvents = followEvents == null ? new ArrayList<>() : followEvents;
                        // followEvents is made non-null before onDataNotFound is sent, so a
                        // receiver sees an empty list.
                        onChanged("onDataNotFound", null);
                    }
                }
                followEventsListener = new SimpleChildEventListener() {
                    @Override
                    public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                        // Known ids, including those replayed after attaching, return before any
                        // API call, so those events are not fetched a second time.
                        if (followEventsIds.contains(dataSnapshot.getKey())) return;
                        followEventsIds.add(dataSnapshot.getKey());
                        // Sent before the event is fetched. A second broadcast, onChildAddedAtPos,
                        // follows once the fetch succeeds.
                        onChanged("onChildAdded", dataSnapshot.getKey());

                        // If no service is available, or the response has no event, the id stays
                        // in followEventsIds with no matching Event in followEvents, and no
                        // position broadcast is sent.
                        ApiService.getService(apiService -> {
                            if (apiService == null) return;
                            apiService.getEvent(dataSnapshot.getKey()).enqueue(new ApiCallback<SingleEventResponse>() {
                                @Override
                                public void onSuccess(@NonNull Call<SingleEventResponse> call,
                                                      @NonNull Response<SingleEventResponse> response) {
                                    SingleEventResponse responseBody = response.body();
                                    if (responseBody == null || responseBody.getEvent() == null) return;
                                    Event event = responseBody.getEvent();
                                    // Marked as followed before it is stored, since it arrives
                                    // through the follows path.
                                    event.setFollowing(true);
                                    // Initialize followEvents if not exists
                                    followEvents = followEvents == null ? new ArrayList<>() : followEvents;
                                    followEvents.add(event);
                                    // Sort followEvents by event start date
                                    Collections.sort(followEvents,
                                            (o1, o2) -> o1.getAttributes().getEventStartAt()
                                                    .compareTo(o2.getAttributes().getEventStartAt()));
                                    // Looked up after sorting, so the key is the final position;
                                    // in the example above it is "1".
                                    int newEventPos = followEvents.indexOf(event);
                                    onChanged("onChildAddedAtPos", String.valueOf(newEventPos));
                                }

                                @Override
                                public void onError(@NonNull Call<SingleEventResponse> call) {
                                    // do nothing
                                }
                            });
                        });
                    }

                    @Override
                    public void onChildRemoved(DataSnapshot dataSnapshot) {
                        // Unknown ids are ignored. The first matching id is removed, then the
                        // first Event whose getId matches, and the broadcast is sent even when no
                        // Event was cached.
                        if (!followEventsIds.contains(dataSnapshot.getKey())) return;
                        for (int i = 0; i < followEventsIds.size(); i++) {
                            String id = followEventsIds.get(i);
                            if (id.equals(dataSnapshot.getKey())) {
                                followEventsIds.remove(i);
                                break;
                            }
                        }
                        if (followEvents != null) {
                            for (int i = 0; i < followEvents.size(); i++) {
                                Event event = followEvents.get(i);
                                if (event.getId().equals(dataSnapshot.getKey())) {
                                    followEvents.remove(i);
                                    break;
                                }
                            }
                        }
                        onChanged("onChildRemoved", dataSnapshot.getKey());
                    }
                };

                databaseReference.addChildEventListener(followEventsListener);
            }

            private void onChanged(String action, String key) {
                UserSingleton.onChanged(context, FOLLOW_EVENTS_CHANGED_ACTION, action, key);
            }
        });
    }

    @SuppressWarnings("ConstantConditions")
    public void stopListeners() {
        if (user == null) return;
        // Bumped before detaching, so any initial read still in flight sees a different generation
        // and neither fills a list nor attaches a child listener.
        listenersGeneration++;

        stopRunsListener();
        stopFriendsListener();
        stopIncomingFriendsListener();
        stopOutgoingFriendsListener();
        stopNotificationsListener();
        ChatUtils.stopRecipientsListener();
        stopFollowEventsListener();
        // Chat group listeners and live-run listeners are stopped, but chatGroups and
        // liveRunListeners keep their entries.
        stopListenersInChatGroups();
        stopLiveRunListeners();

        areListenersActive = false;
    }

    /**
     * keepSynced is turned off even when no listener was attached, for example while the initial
     * read was still pending. A new reference to the same path is used to remove the stored
     * listener.
     */
    private void stopRunsListener() {
        DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference()
                .child("usersRoot/runs/" + user.id);
        databaseReference.keepSynced(false);
        if (runsListener != null) {
            databaseReference.removeEventListener(runsListener);
            runsListener = null;
        }
    }

    /**
     * Same steps as stopRunsListener for the friends path: turn off keepSynced, then detach and
     * null the listener if one was attached.
     */
    private void stopFriendsListener() {
        DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference()
                .child("usersRoot/friends/" + user.id);
        databaseReference.keepSynced(false);
        if (friendsListener != null) {
            databaseReference.removeEventListener(friendsListener);
            friendsListener = null;
        }
    }

    /**
     * Same steps for the friend requests path.
     */
    private void stopIncomingFriendsListener() {
        DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference()
                .child("usersRoot/friendRequests/" + user.id);
        databaseReference.keepSynced(false);
        if (incomingFriendsListener != null) {
            databaseReference.removeEventListener(incomingFriendsListener);
            incomingFriendsListener = null;
        }
    }

    /**
     * Same steps for the outgoing requests path.
     */
    private void stopOutgoingFriendsListener() {
        DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference()
                .child("usersRoot/outgoingRequests/" + user.id);
        databaseReference.keepSynced(false);
        if (outgoingFriendsListener != null) {
            databaseReference.removeEventListener(outgoingFriendsListener);
            outgoingFriendsListener = null;
        }
    }

    /**
     * Same steps for the notifications path.
     */
    private void stopNotificationsListener() {
        DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference()
                .child("notificationsRoot/" + user.id);
        databaseReference.keepSynced(false);
        if (notificationsListener != null) {
            databaseReference.removeEventListener(notificationsListener);
            notificationsListener = null;
        }
    }

    /**
     * Same steps for the follows path.
     */
    private void stopFollowEventsListener() {
        DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference()
                .child("eventsRoot/follows/" + user.id);
        databaseReference.keepSynced(false);
        if (followEventsListener != null) {
            databaseReference.removeEventListener(followEventsListener);
            followEventsListener = null;
        }
    }

    public void stopListenersInChatGroups() {
        if (chatGroups == null) return;
        for (ChatGroup chatGroup: chatGroups) {
            chatGroup.stopListeners();
        }
    }

    private void stopLiveRunListeners() {
        // Each value is stopped, but the map keeps its entries; signOut is what clears them.
        if (liveRunListeners.isEmpty()) return;
        for (Map.Entry<String, LiveRunListener> runListenerEntry: liveRunListeners.entrySet()) {
            runListenerEntry.getValue().stopListeners();
        }
    }

    /*
        Helper methods
     */

    public void getRunById(@NonNull String fullRunId, @NonNull Run.OnSingleGetListener listener) {
        // With no user, the listener gets null at once and no lookup is made.
        if (user == null) {
            listener.onGet(null);
            return;
        }

        boolean found = false;
        if (runs.size() > 0) {
            // A cache hit calls the listener synchronously with the cached Run. Matching relies on
            // run.id, which the runs listener fills from the node key.
            for (Run run: runs) {
                if (run.id.equals(fullRunId)) {
                    listener.onGet(run);
                    found = true;
                    break;
                }
            }
        }
        // On a miss the lookup goes to Run.getById, which answers through the same listener, so
        // the listener is reached from only one of the two paths.
        if (!found) {
            Run.getById(user.id, fullRunId, listener);
        }
    }

    /**
     * Firebase Auth signs out only when asked, and only after the local cache has been cleared.
     */
    public void signOut(boolean withFirebaseAuth) {
        signOut();
        if (withFirebaseAuth) FirebaseAuth.getInstance().signOut();
    }

    public void signOut() {
        // Must run before user is set to null, because stopListeners builds every path from
        // user.id and returns early when user is null.
        stopListeners();

        user = null;
        userToken = null;
        areListenersActive = false;
        runs.clear();
        friendsIds.clear();
        incomingFriendsIds.clear();
        outgoingFriendsIds.clear();
        notifications.clear();
        followEventsIds.clear();
        // followEvents returns to null and runsStats is replaced rather than cleared, which
        // restores the state before the first startListeners.
        followEvents = null;
        runsStats = new RunsStats();
        recipients.clear();
        syncedChatGroups.clear();
        chatGroups.clear();
        liveRunListeners.clear();
        // Resetting these flags lets the next sign-in copy its initial snapshots into the emptied
        // lists again.
        friendsListenerAdded = false;
        incomingFriendsListenerAdded = false;
        outgoingFriendsListenerAdded = false;
        notificationsListenerAdded = false;
        followEventsListenerAdded = false;
        // Only the value field is reset, because the same MutableBoolean object was handed to
        // ChatUtils.startRecipientsListener.
        recipientsListenerAdded.value = false;
    }
}
