/*
 * Fetches followers for events, joins them with the signed-in user's friend list and follow list
 * from UserSingleton, and follows or unfollows events in the Firebase Realtime Database. Following
 * is stored as two mirrored entries: eventsRoot/followers/{eventId}/{userId} = true and
 * eventsRoot/follows/{userId}/{eventId} = the key of an EventPost. Unfollowing reads that post key
 * back to delete the post and both entries. downloadAllFollowEvents pages through the events API
 * for every followed id on a background AsyncTask and stores the result in
 * UserSingleton.followEvents. It then runs loadAdditionalInfo over those events before reporting
 * success.
 */
package com.calrabex.pursuitapp.android.firebase;

import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.elvishew.xlog.XLog;
import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.calrabex.pursuitapp.android.api.ApiService;
import com.calrabex.pursuitapp.android.api.Event;
import com.calrabex.pursuitapp.android.api.EventsRequest;
import com.calrabex.pursuitapp.android.api.EventsResponse;
import com.calrabex.pursuitapp.android.api.Pagination;
import com.calrabex.pursuitapp.android.firebase.models.EventPost;
import com.calrabex.pursuitapp.android.firebase.models.User;
import com.calrabex.pursuitapp.android.utils.UserSingleton;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

public class EventUtil {

    /**
     * Callback for getFollowerList; it receives a non-null list of follower user ids, which may be
     * empty.
     */
    public interface OnGetFollowerListListener {
        void onGet(List<String> followerList);
    }

    /**
     * Reads eventsRoot/followers/{eventId} once and collects its child keys, which are the ids of
     * the users following the event. The listener fires exactly once. A missing node and a
     * cancelled read both deliver an empty list, so callers cannot tell a failure from an event
     * with no followers.
     */
    public static void getFollowerList(@NonNull String eventId, @NonNull OnGetFollowerListListener listener) {
        final List<String> followerList = new ArrayList<>();

        FirebaseDatabase.getInstance()
                .getReference("eventsRoot/followers")
                .child(eventId)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists()) {
                            for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                                followerList.add(snapshot.getKey());
                            }
                        }

                        listener.onGet(followerList);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        listener.onGet(followerList);
                    }
                });
    }

    /**
     * Enriches every event in the list and calls the listener once, after the last per-event
     * callback. The count lives in a one-element array so the anonymous callbacks can increment
     * it. Example: with 3 events, the listener fires when count[0] reaches 3. The friend and
     * follow id lists are read from UserSingleton once and shared by all events.
     */
    public static void loadAdditionalInfo(@NonNull List<Event> events,
                                          @NonNull final Utils.OnAnyActionListener listener) {
        final int[] count = new int[]{0};
        final List<String> myFriendsIds = UserSingleton.getInstance().friendsIds;
        final List<String> myFollowEventsIds = UserSingleton.getInstance().followEventsIds;
        for (Event event : events) {
            loadAdditionalInfo(event, myFriendsIds, myFollowEventsIds, new Utils.OnAnyActionListener() {
                @Override
                public void onAnyAction() {
                    count[0]++;
                    if (count[0] == events.size()) {
                        listener.onAnyAction();
                    }
                }
            });
        }
    }

    /**
     * Single-event variant that reads the friend and follow id lists from UserSingleton for this
     * one call.
     */
    public static void loadAdditionalInfo(@NonNull Event event,
                                          @NonNull final Utils.OnAnyActionListener listener) {
        loadAdditionalInfo(event,
                UserSingleton.getInstance().friendsIds,
                UserSingleton.getInstance().followEventsIds,
                listener);
    }

    /**
     * Sets three derived fields on the event from its fetched followers. friendsWhoFollowing is
     * the followers that are also in myFriendIds, in follower order. followers is the full list.
     * following is true when the event id is in myFollowEventIds, not in the fetched list. The
     * listener fires once, after getFollowerList answers.
     */
    private static void loadAdditionalInfo(@NonNull final Event event,
                                           @NonNull final List<String> myFriendIds,
                                           @NonNull final List<String> myFollowEventIds,
                                           @NonNull final Utils.OnAnyActionListener listener) {
        getFollowerList(event.getId(), new OnGetFollowerListListener() {
            @Override
            public void onGet(List<String> followerList) {
                List<String> friendsWhoFollowing = new ArrayList<>();
                // Skips the scan when the user has no friends; the result is then an empty list.
                if (myFriendIds.size() > 0) {
                    for (String followerId : followerList) {
                        if (myFriendIds.contains(followerId)) {
                            friendsWhoFollowing.add(followerId);
                        }
                    }
                }
                event.setFriendsWhoFollowing(friendsWhoFollowing);
                event.setFollowers(followerList);

                event.setFollowing(myFollowEventIds.contains(event.getId()));

                listener.onAnyAction();
            }
        });
    }

    /**
     * Creates an EventPost for the event, then writes the two mirrored follow entries using the
     * returned post key. The listener receives false when there is no signed-in user or the insert
     * fails. Both setValue calls are not awaited, so true is reported before the writes are
     * confirmed.
     */
    public static void followEvent(@NonNull final String eventId, @NonNull final Utils.OnCompleteListener listener) {
        User user = UserSingleton.getInstance().user;
        if (user == null) {
            listener.onComplete(false);
            return;
        }

        EventPost eventPost = new EventPost(eventId);

        try {
            EventPost.insert(eventPost, (success, postKey) -> {
                // When the insert fails or returns no key, the listener gets false.
                if (!success || postKey == null) {
                    listener.onComplete(false);
                    return;
                }

                DatabaseReference rootReference = FirebaseDatabase.getInstance().getReference();
                // Mark the user under the event's followers node; getFollowerList reads these
                // keys.
                rootReference.child("eventsRoot")
                        .child("followers")
                        .child(eventId)
                        .child(user.id)
                        .setValue(true);
                // Stores the post key under the user's follows node so stopFollowingEvent can find
                // and delete the post.
                rootReference.child("eventsRoot")
                        .child("follows")
                        .child(user.id)
                        .child(eventId)
                        .setValue(postKey);

                listener.onComplete(true);
            });
        } catch (Exception e) {
            // The catch covers exceptions thrown while starting the insert. The lambda runs later,
            // outside this try.
            XLog.e(e.getMessage(), e);
            FirebaseCrash.report(e);
            listener.onComplete(false);
        }
    }

    /**
     * Reads the post key stored by followEvent, deletes that post and removes both mirrored
     * entries. When the follows entry is absent, nothing is removed and the listener still gets
     * true. Only a cancelled read reports false. The removals are not awaited.
     */
    public static void stopFollowingEvent(@NonNull final String eventId, @NonNull final Utils.OnCompleteListener listener) {
        User user = UserSingleton.getInstance().user;
        if (user == null) {
            listener.onComplete(false);
            return;
        }

        final DatabaseReference rootReference = FirebaseDatabase.getInstance().getReference();

        rootReference.child("eventsRoot")
                .child("follows")
                .child(user.id)
                .child(eventId)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists()) {
                            String postKey = dataSnapshot.getValue(String.class);
                            EventPost.delete(postKey, eventId);
                            rootReference.child("eventsRoot")
                                    .child("followers")
                                    .child(eventId)
                                    .child(user.id)
                                    .removeValue();
                            rootReference.child("eventsRoot")
                                    .child("follows")
                                    .child(user.id)
                                    .child(eventId)
                                    .removeValue();
                        }

                        listener.onComplete(true);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        listener.onComplete(false);
                    }
                });
    }

    /**
     * Loads every followed event from the API into UserSingleton.followEvents, then enriches them
     * with loadAdditionalInfo. The listener receives false when no API client is available, a
     * request fails or no events come back.
     */
    public static void downloadAllFollowEvents(@NonNull final Utils.OnCompleteListener listener) {
        // A holder array so the latest pagination can be replaced inside the anonymous task.
        final Pagination[] pagination = new Pagination[1];
        final EventsRequest eventsRequest = new EventsRequest();
        eventsRequest.addAllEventsIdsToData(UserSingleton.getInstance().followEventsIds);
        eventsRequest.initMetaForMyEvents();

        ApiService.getService(apiClient -> {
            if (apiClient == null) {
                listener.onComplete(false);
                return;
            }

            new AsyncTask<Void, Void, Boolean>() {

                @Override
                protected Boolean doInBackground(Void... params) {
                    try {
                        // The first request passes null as the page; later pages are requested by
                        // number.
                        Response<EventsResponse> response = apiClient.searchEvents(eventsRequest, null).execute();
                        if (response.code() == 200 && response.body() != null && response.body().getEvents() != null) {
                            EventsResponse eventsResponse = response.body();

                            List<Event> events = new ArrayList<>();

                            // Without pagination metadata the list stays empty, even when the body
                            // holds events.
                            if (eventsResponse != null && eventsResponse.getMeta() != null && eventsResponse.getMeta().getPagination() != null) {
                                events.addAll(eventsResponse.getEvents());
                                pagination[0] = eventsResponse.getMeta().getPagination();

                                // Requests pages 2 through totalPages. Example: totalPages 3 runs
                                // i = 1 and 2 and fetches pages 2 and 3. The bound is re-read each
                                // pass, so an updated total from a later page changes how far the
                                // loop goes. A non-200 reply stops paging and keeps the events
                                // gathered so far.
                                for (int i = 1; i < pagination[0].getTotalPages(); i++) {
                                    response = apiClient.searchEvents(eventsRequest, i + 1).execute();
                                    if (response.code() == 200 && response.body() != null) {
                                        eventsResponse = response.body();
                                        if (eventsResponse.getMeta() != null && eventsResponse.getMeta().getPagination() != null) {
                                            pagination[0] = eventsResponse.getMeta().getPagination();
                                        }
                                        events.addAll(eventsResponse.getEvents());
                                    } else {
                                        break;
                                    }
                                }
                            }

                            // Publishes the list before onPostExecute runs, because onPostExecute
                            // reads it back from the singleton.
                            UserSingleton.getInstance().followEvents = events;

                            return UserSingleton.getInstance().followEvents != null;
                        }
                    } catch (Exception e) {
                        XLog.e(e.getMessage(), e);
                    }
                    return false;
                }

                @Override
                protected void onPostExecute(Boolean success) {
                    List<Event> events = UserSingleton.getInstance().followEvents;

                    if (!success || events.size() == 0) {
                        listener.onComplete(false);
                        return;
                    }

                    loadAdditionalInfo(events, new Utils.OnAnyActionListener() {
                        @Override
                        public void onAnyAction() {
                            listener.onComplete(true);
                        }
                    });
                }
            }.execute();
        });
    }

}
