/*
 * Models a post comment stored flat under postsRoot/comment, with index entries under
 * postsRoot/postComments/<postId> and postsRoot/userComments/<userId> linking it to its post and
 * author. insert takes a push key and writes the comment through update. Only if that write
 * succeeds does it add both index entries before reporting back.
 */
package com.calrabex.pursuitapp.android.firebase.models;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Exclude;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.IgnoreExtraProperties;
import com.calrabex.pursuitapp.android.firebase.Utils;
import com.calrabex.pursuitapp.android.utils.UserSingleton;

@IgnoreExtraProperties
public class Comment {

    @Exclude
    public String id;

    public String content, datecreated, userID;

    @Exclude
    @Nullable
    public static Comment fromDataSnapshot(DataSnapshot dataSnapshot) {
        // The key is not stored in the node, so it is copied from the snapshot; a snapshot with no
        // data gives null.
        Comment comment = dataSnapshot.getValue(Comment.class);
        if(comment != null) comment.id = dataSnapshot.getKey();
        return comment;
    }

    @Exclude
    public static String getNewId() {
        return getReference().push().getKey();
    }

    @Exclude
    public static void insert(@NonNull String postId, @NonNull Comment comment, @NonNull OnInsertListener listener) throws Exception {
        comment.id = getNewId();
        update(comment, isSuccessful -> {
            if(isSuccessful) {
                DatabaseReference root = FirebaseDatabase.getInstance().getReference("postsRoot");
                // The index writes are not awaited, so the listener reports the result of the
                // comment write alone; requires a signed-in user in UserSingleton.
                root.child("postComments").child(postId).child(comment.id).setValue(true);
                root.child("userComments").child(UserSingleton.getInstance().user.id).child(comment.id).setValue(true);
            }
            listener.onInsert(isSuccessful, isSuccessful ? comment.id : null);
        });
    }

    @Exclude
    public static void update(@NonNull Comment comment, @NonNull Utils.OnCompleteListener listener) throws Exception {
        // Refuses to write without an id.
        if(comment.id == null) throw new Exception("No comment id");
        getReference().child(comment.id).setValue(comment).addOnCompleteListener((Task<Void> task) -> {
            listener.onComplete(task.isSuccessful());
        });
    }

    @Exclude
    public static DatabaseReference getReference() {
        return FirebaseDatabase.getInstance().getReference("postsRoot/comment");
    }

    public interface OnInsertListener { void onInsert(boolean isSuccessful, @Nullable String commentId); }

}
