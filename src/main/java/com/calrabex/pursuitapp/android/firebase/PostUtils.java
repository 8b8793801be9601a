/*
 * Reads feed posts from the Firebase Realtime Database, turns them into typed post objects and
 * then into feed list items, and records or withdraws the current user's star on a post. A raw
 * snapshot flows from getPostSnapshot through convertDataSnapshotToPost to
 * convertPostToFeedListItem. Starring first sends a notification to the post's owner and only then
 * writes the star under two mirrored paths, while unstarring deletes those paths directly. Both
 * star paths read the signed-in user from UserSingleton and adjust that user's numBumps count and
 * its two bump achievements.
 */
package com.calrabex.pursuitapp.android.firebase;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.afollestad.materialdialogs.MaterialDialog;
import com.elvishew.xlog.XLog;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.api.ApiClient;
import com.calrabex.pursuitapp.android.firebase.models.BroadcastedRunPost;
import com.calrabex.pursuitapp.android.firebase.models.EventPost;
import com.calrabex.pursuitapp.android.firebase.models.Notification;
import com.calrabex.pursuitapp.android.firebase.models.Post;
import com.calrabex.pursuitapp.android.firebase.models.RunPost;
import com.calrabex.pursuitapp.android.firebase.models.User;
import com.calrabex.pursuitapp.android.main.feed.utils.feed.ListItem;
import com.calrabex.pursuitapp.android.main.feed.utils.feed.items.BroadcastedRunItem;
import com.calrabex.pursuitapp.android.main.feed.utils.feed.items.EventItem;
import com.calrabex.pursuitapp.android.main.feed.utils.feed.items.RunItem;
import com.calrabex.pursuitapp.android.utils.Achievements;
import com.calrabex.pursuitapp.android.utils.Functions;
import com.calrabex.pursuitapp.android.utils.UserSingleton;

import org.joda.time.LocalDateTime;

public class PostUtils {

    /**
     * Delivers the snapshot at most once to pListener, then detaches. With pSingleListener true a
     * missing post yields null right away. With it false a missing post is ignored and the
     * listener stays attached, so the callback fires only once the post appears, or with null if
     * the read is cancelled.
     */
    public static void getPostSnapshot(@NonNull String pPostID, final boolean pSingleListener,
        @NonNull final Utils.OnGetDataSnapshotListener pListener) {

        final DatabaseReference postRef = Post.getReference(pPostID);

        // Keeps this post's path cached and synced locally, and nothing here turns that off again.
        postRef.keepSynced(true);

        ValueEventListener postListener = new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot pDataSnapshot) {
                if (!pDataSnapshot.exists()) {
                    if (pSingleListener) {
                        // post doesn't exist anymore. Return null
                        pListener.onGetDataSnapshot(null);
                        postRef.removeEventListener(this);
                    }
                    // In the persistent mode this returns without detaching, so the next change at
                    // the path is checked again.
                    return;
                }
                pListener.onGetDataSnapshot(pDataSnapshot);
                postRef.removeEventListener(this); // we found our post, remove listener now
            }

            @Override
            public void onCancelled(DatabaseError pDatabaseError) {
                pListener.onGetDataSnapshot(null);
                postRef.removeEventListener(this); // error, remove listener
            }

        };

        if (pSingleListener) {
            postRef.addListenerForSingleValueEvent(postListener);
        } else {
            postRef.addValueEventListener(postListener);
        }
    }

    /**
     * Deserializes once as the base Post just to read its type, then deserializes again as the
     * matching subclass. Type 0 gives a RunPost, 1 an EventPost and 3 a BroadcastedRunPost; any
     * other type, including 2, yields null.
     */
    public static Post convertDataSnapshotToPost(DataSnapshot pDataSnapshot) {

        try {

            Post basePost = pDataSnapshot.getValue(Post.class);
            if (basePost == null) {
                return null;
            }

            // A null type makes intValue throw, which the catch below logs, so such a post also
            // comes back as null.
            switch (basePost.type.intValue()) {
                case 0:
                    return RunPost.fromDataSnapshot(pDataSnapshot);
                case 1:
                    return EventPost.fromDataSnapshot(pDataSnapshot);
                case 3:
                    return BroadcastedRunPost.fromDataSnapshot(pDataSnapshot);
                default:
                    // unknown type
                    break;
            }

        } catch (Exception error) {
            XLog.e(error.getMessage(), error);
        }

        return null;
    }

    /**
     * Both the type field and the runtime class must agree. For example, a post whose type is
     * TYPE_SHARED_RUN but which is a plain Post returns null, and callers must handle that. A null
     * type throws here, since nothing catches it.
     */
    public static ListItem convertPostToFeedListItem(@NonNull Context context, @NonNull Post post,
                                                     @NonNull ApiClient apiClient) {

        if (post.type.longValue() == Post.TYPE_EVENT_FOLLOW && post instanceof EventPost) {
            return new EventItem(apiClient, (EventPost) post);
        }

        if (post.type.longValue() == Post.TYPE_SHARED_RUN && post instanceof RunPost) {
            return new RunItem(context, (RunPost) post);
        }

        if (post.type.longValue() == Post.TYPE_BROADCASTED_RUN && post instanceof BroadcastedRunPost) {
            return new BroadcastedRunItem(context, (BroadcastedRunPost) post);
        }

        return null;
    }

    /**
     * Throws before any work if the post or the signed-in user has no id. The listener reports
     * whether the notification step succeeded; the two setValue writes are started but not
     * awaited.
     */
    public static void addStar(final Context pContext, @NonNull final Post pPost, @NonNull final Utils.OnCompleteListener pListener) throws Exception {

        if (pPost.id == null) {
            throw new Exception("No post id");
        }

        final User currentUser = UserSingleton.getInstance().user;
        if (currentUser == null || currentUser.id == null) {
            throw new Exception("No user id");
        }

        // The star is written only after the notification succeeds, so a failed notification
        // leaves no star and the listener gets false. On the user's own post the notification is
        // skipped and reported as success, so the star is still written.
        sendStarNotification(pContext, currentUser, pPost, pSuccess -> {

            if (pSuccess) {

                DatabaseReference postsRootRef = FirebaseDatabase.getInstance().getReference("postsRoot");
                // The star is stored twice, as postBumps/{postId}/{userId} and
                // userBumps/{userId}/{postId}, so it can be looked up by post or by user;
                // removeStar deletes both.
                DatabaseReference postBumpsRef = postsRootRef.child("postBumps").child(pPost.id);
                DatabaseReference postStarRef = postBumpsRef.child(currentUser.id);
                postStarRef.setValue(true);

                postBumpsRef = postsRootRef.child("userBumps").child(currentUser.id);
                postStarRef = postBumpsRef.child(pPost.id);
                postStarRef.setValue(true);

            }

            pListener.onComplete(pSuccess);
        });
    }

    /**
     * Starring one's own post does not touch numBumps or achievements. Otherwise the notification
     * is stored under the post owner's id, with the starring user's full name as bolded text and
     * the post id as its target.
     */
    private static void sendStarNotification(final Context context, @NonNull User currentUser, @NonNull Post pPost,
                                             @NonNull Utils.OnCompleteListener listener) throws Exception {

        if (TextUtils.equals(currentUser.id, pPost.userID)) {
            // liked own post, pretend it's successful and move on...
            listener.onComplete(true);
            return; // can't send a notification to our own user
        }

        Notification notification = new Notification();
        notification.boldedText = currentUser.fname + " " + currentUser.lname;
        notification.date = Functions.convertToTorontoDateTime(LocalDateTime.now());
        notification.read = false;
        notification.targetID = pPost.id;
        // The leading space separates the message from the bolded name shown before it.
        notification.text = " " + context.getString(R.string.liked_your_post);
        notification.type = "post";
        notification.userID = currentUser.id;

        Notification.insert(pPost.userID, notification, (successOfNotification, pData) -> {

            if (successOfNotification) {
                // numBumps belongs to the user giving the star, so it counts stars given. For
                // example, 9 becomes 10, which meets the first threshold below. A null numBumps
                // throws here.
                int newBumpCount = currentUser.numBumps.intValue() + 1;
                currentUser.updateField("numBumps", newBumpCount);

                // ACHIEVEMENT_GIVEMEPROPS unlocks at 10 bumps and ACHIEVEMENT_FISTSOFFURY at 100;
                // each is sent and shown only if not already held.
                Achievements.getFirebaseAchievements(currentUser.id, achievements -> {
                    if (!achievements.get(Achievements.ACHIEVEMENT_GIVEMEPROPS, false)) {
                        // user hasn't this achievement, check count
                        if (newBumpCount >= 10) {
                            // we've crossed the threshold, show achievement
                            Achievements.sendFirebaseAchievement(currentUser.id,
                                    Achievements.ACHIEVEMENT_GIVEMEPROPS);
                            showUnlockedAchievementDialog(context, Achievements.getById(
                                    Achievements.ACHIEVEMENT_GIVEMEPROPS));
                        }
                    }
                    if (!achievements.get(Achievements.ACHIEVEMENT_FISTSOFFURY, false)) {
                        // user hasn't this achievement, check count
                        if (newBumpCount >= 100) {
                            // we've crossed the threshold, show achievement
                            Achievements.sendFirebaseAchievement(currentUser.id,
                                    Achievements.ACHIEVEMENT_FISTSOFFURY);
                            showUnlockedAchievementDialog(context, Achievements.getById(
                                    Achievements.ACHIEVEMENT_FISTSOFFURY));
                        }
                    }
                });
            }

            // Called right after the achievement lookup is started, without waiting for its
            // result.
            listener.onComplete(successOfNotification);
        });
    }

    /**
     * Shows a dismissable dialog with the achievement's icon tinted in the primary color; the
     * context must still be able to show a dialog when the lookup's callback fires.
     */
    private static void showUnlockedAchievementDialog(Context context, Achievements.Achievement achievement) {

        new MaterialDialog.Builder(context)
                .icon(Functions.getDrawableWithColor(context, achievement.getIcon(), R.color.colorPrimary))
                .title(achievement.getTitle())
                .content(achievement.getDescription())
                .contentColor(ContextCompat.getColor(context, R.color.blackTransparent))
                .positiveText(R.string.dismiss)
                .build()
                .show();
    }

    /**
     * Unlike addStar, this removes the star at once, sends no notification and reports no result.
     * Both mirrored star paths are deleted even for the user's own post.
     */
    public static void removeStar(@NonNull final Post pPost) throws Exception {

        if (pPost.id == null) {
            throw new Exception("No post id");
        }

        final User currentUser = UserSingleton.getInstance().user;
        if (currentUser == null || currentUser.id == null) {
            throw new Exception("No user id");
        }

        DatabaseReference postsRootRef = FirebaseDatabase.getInstance().getReference("postsRoot");
        DatabaseReference postBumpsRef = postsRootRef.child("postBumps").child(pPost.id);
        DatabaseReference postStarRef = postBumpsRef.child(currentUser.id);
        postStarRef.removeValue();

        postBumpsRef = postsRootRef.child("userBumps").child(currentUser.id);
        postStarRef = postBumpsRef.child(pPost.id);
        postStarRef.removeValue();

        // don't update count if star removal was for user's own post.
        if (TextUtils.equals(currentUser.id, pPost.userID)) {
            return;
        }

        // Post star now removed. Update user ones!

        int finalNumBumps = currentUser.numBumps.intValue() - 1;
        // Clamped so that a count which was already 0 stays 0 instead of going to -1.
        if (finalNumBumps < 0) {
            finalNumBumps = 0; // no negative numbers
        }
        currentUser.updateField("numBumps", finalNumBumps);

        // if need to take back any achievement, do it now

        int newBumpCount = finalNumBumps;

        // newBumpCount is a separate copy because finalNumBumps is reassigned above and so cannot
        // be captured by this lambda. For example, a count of 10 drops to 9, so a held GIVEMEPROPS
        // is revoked; 100 dropping to 99 revokes FISTSOFFURY while GIVEMEPROPS stays.
        Achievements.getFirebaseAchievements(currentUser.id, achievements -> {

            // Mirrors addStar: ACHIEVEMENT_GIVEMEPROPS is revoked below 10 bumps and
            // ACHIEVEMENT_FISTSOFFURY below 100.
            if (achievements.get(Achievements.ACHIEVEMENT_GIVEMEPROPS, false)) {
                // user has this achievement, check count
                if (newBumpCount < 10) {
                    Achievements.removeFirebaseAchievement(currentUser.id,
                            Achievements.ACHIEVEMENT_GIVEMEPROPS);
                }
            }

            if (achievements.get(Achievements.ACHIEVEMENT_FISTSOFFURY, false)) {
                // user has this achievement, check count
                if (newBumpCount < 100) {
                    Achievements.removeFirebaseAchievement(currentUser.id,
                            Achievements.ACHIEVEMENT_FISTSOFFURY);
                }
            }
        });

    }

}
