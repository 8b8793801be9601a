/*
 * Extends Post with the data for a shared run, and adds image handling and storage work around
 * Post's insert, delete and update. The serializer stores the plain fields. The images list is
 * built by hand from a snapshot's images child, as key and type pairs sorted by key. Insert
 * uploads the image bytes to images/posts/<post id> only after the post write succeeds, and delete
 * removes that storage path only after the post is deleted.
 */
package com.calrabex.pursuitapp.android.firebase.models;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Exclude;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;
import com.calrabex.pursuitapp.android.firebase.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RunPost extends Post {
    public Double distance = 0d, speed = 0d;
    public Long time = 0L;
    public String title = "", content = "";
    public boolean picFlag = false, overlayVisible = false;
    public String overlayColour = "#22a3d8";
    /**
     * These have no default and stay null unless they are set or stored.
     */
    public String runID, runDate;
    /**
     * Excluded from serialization and filled by setImages, because each stored image is a bare key
     * with a numeric type value rather than an object.
     */
    @Exclude
    public List<Image> images = new ArrayList<>();

    public RunPost() {
        // Marks this post subtype in the shared post data.
        type = TYPE_SHARED_RUN;
    }

    @Exclude
    @Nullable
    public static RunPost fromDataSnapshot(DataSnapshot snapshot) {
        // Returns null when the snapshot cannot be deserialized; otherwise the key becomes the
        // post id.
        RunPost post = snapshot.getValue(RunPost.class);
        if (post != null) {
            post.id = snapshot.getKey();
            setImages(post, snapshot);
        }
        return post;
    }

    @Exclude
    private static void setImages(RunPost post, DataSnapshot snapshot) {
        if (!snapshot.hasChild("images")) return;
        DataSnapshot imagesSnap = snapshot.child("images");
        // An absent or empty images child leaves the list empty.
        if (imagesSnap.getChildrenCount() <= 0) return;
        for (DataSnapshot s : imagesSnap.getChildren()) {
            post.images.add(new Image(s));
        }
        // Keys are compared as strings, so "10" sorts before "9".
        Collections.sort(post.images, (i1, i2) -> i1.key.compareTo(i2.key));
    }

    @Exclude
    public static void insert(@NonNull RunPost post, @NonNull byte[] imageBytes, @NonNull OnInsertListener onInsertListener) throws Exception {
        // The upload starts only on a successful insert with a non-null path, and nothing waits
        // for it. The listener gets Post's result right away, whatever happens to the upload.
        insert(post, RunPost.class, (success, path) -> {
            if (success && path != null) {
                FirebaseStorage.getInstance().getReference().child("images/posts/" + post.id)
                        .putBytes(imageBytes, new StorageMetadata.Builder().setContentType("application/octet-stream").build());
            }
            onInsertListener.onInsert(success, path);
        });
    }

    @Exclude
    public static void delete(@NonNull String id, @NonNull Utils.OnCompleteListener onCompleteListener) {
        Post.delete(id, success -> {
            // The storage file is deleted only when the database delete succeeded, and its own
            // result is not checked.
            if (success) FirebaseStorage.getInstance().getReference().child("images/posts/" + id).delete();
            onCompleteListener.onComplete(success);
        });
    }

    @Exclude
    public static void getById(@NonNull String id, @NonNull OnGetRunPostListener onGetPostListener) {
        DatabaseReference userRef = getReference();
        // keepSynced applies to the whole reference returned by getReference(), not just the one
        // child being read.
        userRef.keepSynced(true);
        userRef.child(id).addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot snapshot) {
                if (!snapshot.exists()) {
                    onGetPostListener.onRunPost(null);
                } else {
                    onGetPostListener.onRunPost(RunPost.fromDataSnapshot(snapshot));
                }
            }

            public void onCancelled(DatabaseError databaseError) {
                // Unlike Run.getById, a cancellation goes to its own callback instead of being
                // reported as a null post.
                onGetPostListener.onCancelled(databaseError);
            }
        });
    }

    @Exclude
    public static void update(@NonNull RunPost post, @NonNull Utils.OnCompleteListener onCompleteListener) throws Exception {
        update(post, RunPost.class, onCompleteListener);
    }

    public interface OnGetRunPostListener {
        /**
         * Called when post data is retrieved.
         *
         * @param runPost RunPost for the id.
         */
        void onRunPost(RunPost runPost);

        void onCancelled(DatabaseError error);
    }

    /**
     * One stored image entry: the child key names the image and the numeric value is TYPE_IMAGE
     * (0) or TYPE_MAP (1).
     */
    public static class Image {
        @Exclude
        public final static long TYPE_IMAGE = 0L, TYPE_MAP = 1L;
        public String key;
        public long type;

        Image(DataSnapshot snapshot) {
            key = snapshot.getKey();
            // The stored value must be a number, since it is unboxed into the primitive type
            // field.
            type = snapshot.getValue(Long.class);
        }
    }
}
