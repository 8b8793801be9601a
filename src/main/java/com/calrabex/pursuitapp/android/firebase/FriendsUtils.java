/*
 * Maintains the signed-in user's friend graph under usersRoot in the Firebase Realtime Database. A
 * pending request is kept in two places: friendRequests/{recipient}/{sender} and
 * outgoingRequests/{sender}/{recipient}. A friendship is written in both directions under friends.
 * add writes a request and notifies the recipient. accept clears every request between the two
 * users through discardRequest and then writes the friendship. getSuggestedFriendsApiCall chains
 * two one-shot reads (outgoing requests, then ignored suggestions) to build a comma-separated
 * exclusion list for the suggestions API. Most operations first check that UserSingleton holds a
 * user and that the other id resolves through User.getById.
 */
package com.calrabex.pursuitapp.android.firebase;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.elvishew.xlog.XLog;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.api.ApiClient;
import com.calrabex.pursuitapp.android.api.UsersResponse;
import com.calrabex.pursuitapp.android.firebase.models.Notification;
import com.calrabex.pursuitapp.android.firebase.models.User;
import com.calrabex.pursuitapp.android.utils.Achievements;
import com.calrabex.pursuitapp.android.utils.Functions;
import com.calrabex.pursuitapp.android.utils.UserSingleton;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalDateTime;

import retrofit2.Call;

public class FriendsUtils {

    /**
     * Sends a friend request from the current user to friendId. It queues a notification for the
     * recipient, writes the two request entries and sends the ACHIEVEMENT_BETTERWITHFRIENDS
     * achievement. The listener is optional and gets false when there is no current user, the
     * target user is not found or the lookup is cancelled. None of the writes are awaited, so true
     * means they were issued, not confirmed.
     */
    public static void add(@NonNull final Context context,
                           @NonNull final String friendId,
                           @Nullable final Utils.OnCompleteListener listener) {
        User currentUser = UserSingleton.getInstance().user;
        if (currentUser == null) {
            if (listener != null)
                listener.onComplete(false);
            return;
        }

        User.getById(friendId, new User.OnGetUserListener() {
            @Override
            public void onUser(User user) {
                if (user == null) {
                    if (listener != null)
                        listener.onComplete(false);
                    return;
                }

                try {
                    Notification notification = new Notification();
                    notification.boldedText = currentUser.fname + " " + currentUser.lname;
                    notification.date = Functions.convertToTorontoDateTime(LocalDateTime.now());
                    notification.read = false;
                    notification.targetID = currentUser.id;
                    // The leading space separates the bolded sender name from this text when the
                    // two are shown together.
                    notification.text = " " + context.getString(R.string.added_you_as_a_friend);
                    notification.type = "profile";
                    notification.userID = currentUser.id;

                    // Passing null as the callback means the outcome of the notification insert is
                    // not observed here.
                    Notification.insert(friendId, notification, null);

                    DatabaseReference rootReference = FirebaseDatabase.getInstance().getReference().child("usersRoot");
                    // The recipient-side entry is keyed by recipient, then sender; discardRequest
                    // removes it together with the three other request paths.
                    rootReference.child("friendRequests")
                            .child(friendId)
                            .child(currentUser.id)
                            .setValue(true);
                    rootReference.child("outgoingRequests")
                            .child(currentUser.id)
                            .child(friendId)
                            .setValue(true);

                    Achievements.sendFirebaseAchievement(currentUser.id,
                            Achievements.ACHIEVEMENT_BETTERWITHFRIENDS);

                    if (listener != null)
                        listener.onComplete(true);
                } catch (Exception e) {
                    XLog.e(e.getMessage(), e);
                    FirebaseCrash.report(e);
                    if (listener != null)
                        listener.onComplete(false);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                if (listener != null)
                    listener.onComplete(false);
            }
        });
    }

    /**
     * Accepts a request from friendId. It first notifies the requester, then clears all request
     * entries between the two users. The friendship is written only if that clear succeeds, and
     * the listener receives the clear's result. The notification is queued before the clear, so it
     * is sent even when the later step fails.
     */
    public static void accept(@NonNull final Context context,
                              @NonNull final String friendId,
                              @NonNull final Utils.OnCompleteListener listener) {
        User currentUser = UserSingleton.getInstance().user;
        if (currentUser == null) {
            listener.onComplete(false);
            return;
        }

        User.getById(friendId, new User.OnGetUserListener() {
            @Override
            public void onUser(User user) {
                if (user == null) {
                    listener.onComplete(false);
                    return;
                }

                try {
                    Notification notification = new Notification();
                    notification.boldedText = currentUser.fname + " " + currentUser.lname;
                    notification.date = Functions.convertToTorontoDateTime(LocalDateTime.now());
                    notification.read = false;
                    notification.targetID = currentUser.id;
                    notification.text = " " + context.getString(R.string.accepted_your_friend_request);
                    notification.type = "profile";
                    notification.userID = currentUser.id;

                    Notification.insert(friendId, notification, null);

                    discardRequest(friendId, new Utils.OnCompleteListener() {
                        @Override
                        public void onComplete(boolean success) {
                            if (success) {
                                // Friendship is stored in both directions so each user's friends
                                // node lists the other.
                                DatabaseReference rootReference = FirebaseDatabase.getInstance().getReference().child("usersRoot");
                                rootReference.child("friends")
                                        .child(currentUser.id)
                                        .child(friendId)
                                        .setValue(true);
                                rootReference.child("friends")
                                        .child(friendId)
                                        .child(currentUser.id)
                                        .setValue(true);
                            }

                            listener.onComplete(success);
                        }
                    });
                } catch (Exception e) {
                    XLog.e(e.getMessage(), e);
                    FirebaseCrash.report(e);
                    listener.onComplete(false);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                listener.onComplete(false);
            }
        });
    }

    /**
     * Removes all four request entries between the current user and friendId, covering requests in
     * either direction. Removing a path that does not exist is harmless, so this also serves as
     * cancelling an outgoing request. The listener gets true whenever the other user exists,
     * without waiting for the removals.
     */
    public static void discardRequest(@NonNull final String friendId,
                                      @NonNull final Utils.OnCompleteListener listener) {
        User currentUser = UserSingleton.getInstance().user;
        if (currentUser == null) {
            listener.onComplete(false);
            return;
        }

        User.getById(friendId, new User.OnGetUserListener() {
            @Override
            public void onUser(User user) {
                if (user != null) {
                    DatabaseReference rootReference = FirebaseDatabase.getInstance()
                            .getReference()
                            .child("usersRoot");
                    rootReference.child("friendRequests")
                            .child(friendId)
                            .child(currentUser.id)
                            .removeValue();
                    rootReference.child("friendRequests")
                            .child(currentUser.id)
                            .child(friendId)
                            .removeValue();
                    rootReference.child("outgoingRequests")
                            .child(friendId)
                            .child(currentUser.id)
                            .removeValue();
                    rootReference.child("outgoingRequests")
                            .child(currentUser.id)
                            .child(friendId)
                            .removeValue();
                }

                listener.onComplete(user != null);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                listener.onComplete(false);
            }
        });
    }

    /**
     * Deletes both directions of the friendship. It reports whether the other user exists, not
     * whether the removals completed.
     */
    public static void remove(@NonNull final String friendId,
                              @NonNull final Utils.OnCompleteListener listener) {
        User currentUser = UserSingleton.getInstance().user;
        if (currentUser == null) {
            listener.onComplete(false);
            return;
        }

        User.getById(friendId, new User.OnGetUserListener() {
            @Override
            public void onUser(User user) {
                if (user != null) {
                    DatabaseReference rootReference = FirebaseDatabase.getInstance()
                            .getReference()
                            .child("usersRoot");
                    rootReference.child("friends")
                            .child(friendId)
                            .child(currentUser.id)
                            .removeValue();
                    rootReference.child("friends")
                            .child(currentUser.id)
                            .child(friendId)
                            .removeValue();
                }

                listener.onComplete(user != null);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                listener.onComplete(false);
            }
        });
    }

    /**
     * Records friendId as a suggestion to hide; getExcludedSuggestions reads these keys back.
     * Unlike the other operations, it reports the real completion status of the write.
     */
    public static void ignoreSuggestion(@NonNull final String friendId,
                                        @NonNull final Utils.OnCompleteListener listener) {
        User user = UserSingleton.getInstance().user;
        if (user == null) {
            listener.onComplete(false);
            return;
        }

        FirebaseDatabase.getInstance()
                .getReference()
                .child("usersRoot")
                .child("excludedSuggestions")
                .child(user.id)
                .child(friendId)
                .setValue(true)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        listener.onComplete(task.isSuccessful());
                    }
                });
    }

    /**
     * Receives an API call that has not been executed yet; the caller decides when to run it.
     */
    public interface OnGetSuggestedFriendsApiCallListener {
        void onGetSuggestedFriendsApiCall(@Nullable Call<UsersResponse> call);
    }

    /**
     * Receives a list of user ids, or null when the underlying read was cancelled.
     */
    public interface OnGetUserIdsListener {
        void onGetUserIds(@Nullable List<String> userIds);
    }

    /**
     * Builds the exclusion string in a fixed order: the extra ids, then outgoing requests, then
     * ignored suggestions. Example: extra [a], outgoing [b, c], ignored [] gives "a,b,c".
     * Duplicates are kept. When all three sources are empty or null, the API overload without
     * exclusions is used. The two Firebase reads run one after the other, and the listener fires
     * once, after the second read.
     */
    public static void getSuggestedFriendsApiCall(@NonNull String userId, @NonNull final ApiClient apiClient,
                                                  @NonNull final OnGetSuggestedFriendsApiCallListener listener,
                                                  @Nullable final List<String> additionalExcludedUserIds) {
        final StringBuilder userIdsToExclude = new StringBuilder();

        addToUserIdToExcluded(userIdsToExclude, additionalExcludedUserIds);

        getOutgoingRequests(userId, new OnGetUserIdsListener() {
            @Override
            public void onGetUserIds(@Nullable List<String> userIds) {
                addToUserIdToExcluded(userIdsToExclude, userIds);

                getExcludedSuggestions(userId, new OnGetUserIdsListener() {
                    @Override
                    public void onGetUserIds(@Nullable List<String> userIds) {
                        addToUserIdToExcluded(userIdsToExclude, userIds);

                        // Network call
                        if (TextUtils.isEmpty(userIdsToExclude)) {
                            listener.onGetSuggestedFriendsApiCall(apiClient.getSuggestedFriends(userId));
                        } else {
                            listener.onGetSuggestedFriendsApiCall(apiClient.getSuggestedFriends(userId, userIdsToExclude.toString()));
                        }
                    }
                });
            }
        });
    }

    /**
     * Appends each id in order; a null or empty list leaves the builder unchanged.
     */
    private static void addToUserIdToExcluded(@NonNull StringBuilder userIdsToExclude,
                                              @Nullable List<String> userIds) {
        if (userIds == null || userIds.isEmpty())
            return;

        for (String userId : userIds) {
            addToUserIdToExcluded(userIdsToExclude, userId);
        }
    }

    /**
     * Adds a comma only when the builder already has content, so there is never a leading comma.
     * Example: "" then "a" gives "a", then "b" gives "a,b".
     */
    private static void addToUserIdToExcluded(@NonNull StringBuilder userIdsToExclude,
                                              @NonNull String userId) {
        if (!TextUtils.isEmpty(userIdsToExclude))
            userIdsToExclude.append(",");
        userIdsToExclude.append(userId);
    }

    /**
     * One-shot read of outgoingRequests/{userId}. It returns the recipient ids as child keys, an
     * empty list when the node is missing, and null on cancellation.
     */
    private static void getOutgoingRequests(@NonNull String userId, @NonNull final OnGetUserIdsListener onGetUserIdsListener) {
        FirebaseDatabase.getInstance().getReference()
                .child("usersRoot")
                .child("outgoingRequests")
                .child(userId)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        List<String> userIds = new ArrayList<>();
                        if (dataSnapshot.exists()) {
                            for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                                userIds.add(snapshot.getKey());
                            }
                        }
                        onGetUserIdsListener.onGetUserIds(userIds);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        onGetUserIdsListener.onGetUserIds(null);
                    }
                });
    }

    /**
     * One-shot read of excludedSuggestions/{userId}, written by ignoreSuggestion. Same result
     * rules as getOutgoingRequests.
     */
    private static void getExcludedSuggestions(@NonNull String userId, @NonNull final OnGetUserIdsListener onGetUserIdsListener) {
        FirebaseDatabase.getInstance().getReference()
                .child("usersRoot")
                .child("excludedSuggestions")
                .child(userId)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        List<String> userIds = new ArrayList<>();
                        if (dataSnapshot.exists()) {
                            for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                                userIds.add(snapshot.getKey());
                            }
                        }
                        onGetUserIdsListener.onGetUserIds(userIds);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        onGetUserIdsListener.onGetUserIds(null);
                    }
                });
    }

}
