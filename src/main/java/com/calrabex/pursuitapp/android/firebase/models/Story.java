/*
 * Reads and writes a user's story settings at usersRoot/stories/<userId>. getForUser builds the
 * object by hand rather than with getValue, because categories is a SparseBooleanArray stored as
 * child keys with true values. updateField and updateCategory change the object in memory and then
 * write only the matching child. Both need userId set, and both log failures instead of throwing
 * them.
 */
package com.calrabex.pursuitapp.android.firebase.models;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.SparseBooleanArray;

import com.elvishew.xlog.XLog;
import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Exclude;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.IgnoreExtraProperties;
import com.google.firebase.database.ValueEventListener;

import java.lang.reflect.Field;

/*
Represents a user's preferences for their personal story.
 */
@IgnoreExtraProperties
public class Story {
    /**
     * Each stored category number maps to true; a category that is not present is unselected.
     */
    public SparseBooleanArray categories;
    public int field;
    public boolean isPublic;
    @Exclude
    public String userId;

    public Story() {
    }

    @Exclude
    public static DatabaseReference getReference(@NonNull String userId) throws Exception {
        // TextUtils.isEmpty rejects both a null and an empty id.
        if (TextUtils.isEmpty(userId)) throw new Exception("No user id");
        return FirebaseDatabase.getInstance().getReference("usersRoot/stories/" + userId);
    }

    @Exclude
    public static void getForUser(@NonNull String userId, @NonNull OnGetListener onGetListener) throws Exception {
        getReference(userId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // A missing node yields a default story that carries the userId. A null story is
                // delivered only on cancellation.
                Story story = new Story();
                story.userId = userId;
                if (!snapshot.exists()) {
                    onGetListener.onGet(story);
                } else {
                    if (snapshot.hasChild("categories")) {
                        DataSnapshot cats = snapshot.child("categories");
                        if (cats.exists()) {
                            story.categories = new SparseBooleanArray((int) cats.getChildrenCount());
                            for (DataSnapshot s : cats.getChildren()) {
                                if (!s.exists()) continue;
                                // Each key must be an integer string; for example, key "3" sets
                                // category 3 to true.
                                story.categories.put(Integer.parseInt(s.getKey()), true);
                            }
                        }
                    }
                    if (snapshot.hasChild("field")) {
                        story.field = snapshot.child("field").getValue(Integer.class);
                    }
                    if (snapshot.hasChild("isPublic")) {
                        story.isPublic = snapshot.child("isPublic").getValue(Boolean.class);
                    }
                    onGetListener.onGet(story);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                onGetListener.onGet(null);
            }
        });
    }

    @Exclude
    public void updateField(@NonNull String fieldName, Object value) {
        try {
            Field field = getClass().getField(fieldName);
            field.setAccessible(true);
            field.set(this, value);
            getReference(userId).child(fieldName).setValue(value);
        } catch (Exception e) {
            XLog.e(e.getMessage(), e);
            FirebaseCrash.report(e);
        }
    }

    @Exclude
    public void updateCategory(int category, boolean toggle) {
        try {
            // Created on demand so that a category can be toggled before any read has filled the
            // array.
            if (categories == null) categories = new SparseBooleanArray(0);
            DatabaseReference ref = getReference(userId).child("categories");
            ref = ref.child(String.valueOf(category));
            // True writes true under categories/<n>; false removes that child, which matches
            // getForUser recording only the keys that are present.
            if (toggle) {
                ref.setValue(true);
                categories.put(category, true);
            } else {
                ref.removeValue();
                categories.delete(category);
            }
        } catch (Exception e) {
            XLog.e(e.getMessage(), e);
            FirebaseCrash.report(e);
        }
    }

    public interface OnGetListener {
        /**
         * Called when the story is retrieved.
         *
         * @param story Story for the user id. Might be null.
         */
        void onGet(@Nullable Story story);
    }
}
