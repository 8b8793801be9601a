/*
 * Post subtype for a broadcasted run, holding the id of its live run; the constructor presets its
 * type.
 */
package com.calrabex.pursuitapp.android.firebase.models;

import android.support.annotation.Nullable;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.Exclude;
import com.google.firebase.database.IgnoreExtraProperties;

@IgnoreExtraProperties
public class BroadcastedRunPost extends Post {

    public String liveRunID;

    public BroadcastedRunPost() {
        // broadcasted run post type
        type = TYPE_BROADCASTED_RUN;
    }

    @Exclude
    @Nullable
    public static BroadcastedRunPost fromDataSnapshot(DataSnapshot pDataSnapshot) {
        BroadcastedRunPost post = pDataSnapshot.getValue(BroadcastedRunPost.class);
        if (post != null) {
            // The id is taken from the snapshot's key rather than from the stored value.
            post.id = pDataSnapshot.getKey();
        }
        return post;
    }
}
