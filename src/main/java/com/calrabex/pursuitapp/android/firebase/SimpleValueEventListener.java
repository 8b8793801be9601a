package com.calrabex.pursuitapp.android.firebase;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

/**
 * No-op ValueEventListener so subclasses override only the callback they need; errors are silently
 * dropped unless onCancelled is overridden.
 */
public class SimpleValueEventListener implements ValueEventListener {
    @Override
    public void onDataChange(DataSnapshot pDataSnapshot) {
        // child classes override only if they need it
    }

    @Override
    public void onCancelled(DatabaseError pDatabaseError) {
        // child classes override only if they need it
    }
}
