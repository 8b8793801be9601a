/*
 * Models a post that follows an event. It is stored through the shared Post paths and also indexed
 * at postsRoot/events/<eventID>/<postId>. insert writes the post through Post.insert first and
 * adds the event index entry only inside that write's callback. delete removes the post through
 * Post.delete and, if that succeeds, removes the index entry. Neither index change is awaited, so
 * callers only learn how the post write went.
 */
package com.calrabex.pursuitapp.android.firebase.models;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.Exclude;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.IgnoreExtraProperties;
import com.calrabex.pursuitapp.android.firebase.Utils;

@IgnoreExtraProperties
public class EventPost extends Post {

  public String eventID;

  public EventPost() {
    super();
    // Set after super() so new event posts default to TYPE_EVENT_FOLLOW. When the database
    // deserializer uses this constructor, a stored type value replaces it.
    type = TYPE_EVENT_FOLLOW;
  }

  public EventPost(String eventID) {
    this();
    this.eventID = eventID;
  }

  @Exclude
  @Nullable
  public static EventPost fromDataSnapshot(DataSnapshot dataSnapshot) {
    EventPost post = dataSnapshot.getValue(EventPost.class);

    if (post != null) {
      // Post excludes id from serialization, so the id is restored from the snapshot key.
      post.id = dataSnapshot.getKey();
    }

    return post;
  }

  @Exclude
  public static void insert(
      @NonNull EventPost eventPost,
      @NonNull final OnInsertListener onInsertListener
  ) throws Exception {
    insert(eventPost, EventPost.class, new OnInsertListener() {

      @Override
      public void onInsert(boolean success, final String id) {
        // id is null when the post write failed, so the index entry is written only for a
        // successful insert.
        if (success && id != null) {
          FirebaseDatabase database = FirebaseDatabase.getInstance();
          database
              .getReference("postsRoot/events")
              .child(eventPost.eventID)
              .child(id)
              .setValue(true);
        }

        // Called without waiting for the index write, so it reports only the outcome of the post
        // write.
        onInsertListener.onInsert(success, id);
      }
    });
  }

  @Exclude
  public static void delete(@NonNull final String id, @NonNull final String eventId) {
    Post.delete(id, new Utils.OnCompleteListener() {

      @Override
      public void onComplete(boolean success) {
        // The index entry is removed only after the post node itself was removed. No result
        // reaches the caller either way.
        if (success) {
          FirebaseDatabase database = FirebaseDatabase.getInstance();

          database
              .getReference("postsRoot/events")
              .child(eventId)
              .child(id)
              .removeValue();
        }
      }
    });
  }
}
