/*
 * Base model for feed posts, stored at postsRoot/posts/<id> and copied into several index branches
 * under postsRoot. insert stamps id, originalID, owner and creation time, then hands off to
 * insertCompletePost. insertCompletePost writes the post through update. Only if that succeeds
 * does it write a date under the author's profile and under the wall of each friend and the
 * author, recording each recipient in postUserReferences. delete removes the post, reads
 * postUserReferences to clear each recipient's wall, bump and flag entries, then clears the post's
 * comments. Index writes are not awaited, and listeners report only the main write or removal.
 */
package com.calrabex.pursuitapp.android.firebase.models;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.elvishew.xlog.XLog;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Exclude;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.IgnoreExtraProperties;
import com.google.gson.internal.Primitives;
import com.calrabex.pursuitapp.android.firebase.SimpleValueEventListener;
import com.calrabex.pursuitapp.android.firebase.Utils;
import com.calrabex.pursuitapp.android.utils.Functions;
import com.calrabex.pursuitapp.android.utils.UserSingleton;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalDateTime;

@IgnoreExtraProperties
public class Post {

  /**
   * These codes are stored in the type field; EventPost sets TYPE_EVENT_FOLLOW.
   */
  @Exclude
  public static final long TYPE_SHARED_RUN = 0L;

  @Exclude
  public static final long TYPE_EVENT_FOLLOW = 1L;

  @Exclude
  public static final long TYPE_EVENT_RESULT = 2L;

  @Exclude
  public static final long TYPE_BROADCASTED_RUN = 3L;

  /**
   * Excluded, so the id is stored only as the node key.
   */
  @Exclude
  public String id;
  public Long type;
  public String userID;
  public String datecreated = "1970-01-01 00:00:00";
  public String originalID;

  @Exclude
  public static DatabaseReference getReference() {
    FirebaseDatabase database = FirebaseDatabase.getInstance();
    return database.getReference("postsRoot/posts");
  }

  @Exclude
  public static DatabaseReference getReference(@NonNull String postId) {
    return getReference().child(postId);
  }

  @Exclude
  public static String getNewId() {
    return getReference().push().getKey();
  }

  @Exclude
  public static void insert(
      @NonNull Post post,
      Class<? extends Post> postClass,
      @NonNull final OnInsertListener onInsertListener
  ) throws Exception {
    // These stamps overwrite whatever id, originalID, userID and datecreated the caller had set.
    // The singleton's user must already be loaded, or reading user.id throws.
    post.id = getNewId();
    post.originalID = post.id;
    post.userID = UserSingleton.getInstance().user.id;
    post.datecreated = Functions.convertToTorontoDateTime(LocalDateTime.now());

    // Callers that already set every field can call insertCompletePost directly and skip these
    // stamps.
    insertCompletePost(post, postClass, onInsertListener);
  }

  @Exclude
  public static void insertCompletePost(
      @NonNull Post post,
      Class<? extends Post> postClass,
      @NonNull final OnInsertListener onInsertListener
  ) throws Exception {
    if (post.id == null) {
      throw new Exception("No post id");
    }
    update(post, postClass, new Utils.OnCompleteListener() {

      @Override
      public void onComplete(boolean success) {
        if (success) {
          // Computed once, so the profile entry and every wall entry get the same value.
          Double date = Functions.convertToNegativeDoubleTimestamp(LocalDateTime.now().toDate());
          DatabaseReference postsRootReference =
              FirebaseDatabase.getInstance().getReference("postsRoot");
          // Keyed by post.userID, the author recorded on the post.
          postsRootReference
              .child("profiles")
              .child(post.userID)
              .child(post.id)
              .child("date")
              .setValue(date);

          // Copied so adding the author leaves the singleton's list unchanged. For example,
          // friends [a, b] and author u give recipients [a, b, u].
          List<String> friendsIds = new ArrayList<>(UserSingleton.getInstance().friendsIds);
          friendsIds.add(post.userID);

          String path = "walls";
          String postUserReferencePath = "postUserReferences";

          for (String uid : friendsIds) {
            DatabaseReference reference = postsRootReference
                .child(path)
                .child(uid)
                .child(post.id)
                .child("date");

            reference.setValue(date);
            // postUserReferences/<postId>/<uid> = true records every wall that received the post;
            // delete reads this list to find them.
            postsRootReference
                .child(postUserReferencePath)
                .child(post.id)
                .child(uid)
                .setValue(true);
          }
        }

        // Runs once the index writes have been started, without waiting for them. On failure the
        // id passed is null.
        onInsertListener.onInsert(success, success ? post.id : null);
      }
    });
  }

  @Exclude
  public static void update(
      @NonNull Post post,
      Class<? extends Post> postClass,
      @NonNull final Utils.OnCompleteListener onCompleteListener
  ) throws Exception {
    if (post.id == null) {
      throw new Exception("No post id");
    }
    // Primitives.wrap returns non-primitive classes unchanged, so this is a checked cast to
    // postClass. It throws ClassCastException if post is not an instance of that class.
    getReference().child(post.id).setValue(Primitives.wrap(postClass).cast(post))
        .addOnCompleteListener(new OnCompleteListener<Void>() {

          @Override
          public void onComplete(@NonNull Task<Void> task) {
            onCompleteListener.onComplete(task.isSuccessful());
          }
        });
  }

  /**
   * Deletes the post, its comments, bumps, tags and user references.
   * @param id The post id.
   */
  @Exclude
  public static void delete(
      @NonNull final String id,
      @Nullable final Utils.OnCompleteListener onCompleteListener
  ) {
    // The cleanup in this callback runs whether or not the post node was removed; only the
    // listener sees that outcome.
    getReference().child(id).removeValue().addOnCompleteListener(new OnCompleteListener<Void>() {

      @Override
      public void onComplete(@NonNull Task<Void> task) {
        // The authenticated user.
        String userID = UserSingleton.getInstance().user.id;
        DatabaseReference reference = FirebaseDatabase.getInstance().getReference("postsRoot");

        reference.child("profiles")
            .child(userID).child(id).removeValue();
        reference.child("postBumps").child(id).removeValue();
        reference.child("tags").child(id).removeValue();

        final String postUserReferencePath = "postUserReferences";
        final String wallsPath = "walls";
        final String userBumpsPath = "userBumps";
        final String flaggedPostsPath = "flaggedPosts";

        final DatabaseReference postUserRefDatabaseReference =
            reference.child(postUserReferencePath).child(id);

        // A one-time read of the recipient list. The removals happen later in this asynchronous
        // callback, possibly after the listener below has already run.
        postUserRefDatabaseReference.addListenerForSingleValueEvent(new SimpleValueEventListener() {

          @Override
          public void onDataChange(DataSnapshot dataSnapshot) {

            if (dataSnapshot.exists()) {
              List<String> userIds = new ArrayList<>();

              for (DataSnapshot usersDataSnapshot : dataSnapshot.getChildren()) {
                String userId = usersDataSnapshot.getKey();

                userIds.add(userId);

                // Flags live at flaggedPosts/<uid>/<postId>, as written by hide, so only users
                // listed in postUserReferences have theirs cleared.
                reference.child(flaggedPostsPath).child(userId).child(id)
                    .removeValue();
                reference.child(userBumpsPath).child(userId).child(id)
                    .removeValue();
                reference.child(wallsPath).child(userId).child(id)
                    .removeValue();
              }

              // Comments are cleared only when the reference list exists. The ids are passed along
              // so each recipient's userComments entries can be removed too.
              removeComments(userIds, id);
            }

            // Removed after its children were read, so the loop above could still use it.
            postUserRefDatabaseReference.removeValue();

          }
        });

        // Runs as soon as the read is started, before the cleanup it triggers has finished.
        if (onCompleteListener != null) {
          onCompleteListener.onComplete(task.isSuccessful());
        }
      }
    });
  }

  @Exclude
  private static void removeComments(
      @NonNull final List<String> userIds,
      @NonNull String postId
  ) {
    FirebaseDatabase database = FirebaseDatabase.getInstance();
    final DatabaseReference commentRef =
        database.getReference("postsRoot/postComments").child(postId);

    commentRef.addListenerForSingleValueEvent(new SimpleValueEventListener() {

      @Override
      public void onDataChange(DataSnapshot dataSnapshot) {
        if (!dataSnapshot.exists()) {
          return;
        }

        for (DataSnapshot commentsDataSnapshot : dataSnapshot.getChildren()) {
          String commentId = commentsDataSnapshot.getKey();

          FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
          // The post's postComments list supplies the ids of the comment nodes under
          // postsRoot/comment.
          firebaseDatabase.getReference("postsRoot/comment").child(commentId).removeValue();

          // The comment's author is not read here, so removal is tried for every recipient. For
          // example, 3 recipients and 2 comments give 6 removals.
          if (!userIds.isEmpty()) {
            for (String userId : userIds) {
              firebaseDatabase.getReference("postsRoot/userComments").child(userId)
                  .child(commentId).removeValue();
            }
          }
        }

        // Removed last, once its ids have been used.
        commentRef.removeValue();
      }
    });
  }

  @Exclude
  public static void hide(@NonNull String id, @NonNull final Utils.OnCompleteListener onCompleteListener) {
    User user = UserSingleton.getInstance().user;
    // Only flags the post for the current user; the post itself is left in place.
    String path = "postsRoot/flaggedPosts/" + user.id;

    FirebaseDatabase.getInstance().getReference(path)
        .child(id).setValue(true).addOnCompleteListener(new OnCompleteListener<Void>() {

      @Override
      public void onComplete(@NonNull Task<Void> task) {
        onCompleteListener.onComplete(task.isSuccessful());
      }
    });
  }

  @Exclude
  public void updateField(@NonNull String field, Object value) {
    try {
      // getClass() is the runtime class, so subclass fields such as EventPost's eventID can be
      // updated. An unknown name or a mistyped value is caught, logged and reported.
      Field f = this.getClass().getField(field);
      f.setAccessible(true);
      f.set(this, value);

      // Not awaited. The local field has already changed even if this write fails.
      getReference().child(id).child(field).setValue(value);

    } catch (Exception e) {
      XLog.e(e.getMessage(), e);
      FirebaseCrash.report(e);
    }
  }

  public interface OnInsertListener {
    void onInsert(boolean success, @Nullable String id);
  }
}
