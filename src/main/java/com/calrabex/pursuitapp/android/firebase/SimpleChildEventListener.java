package com.calrabex.pursuitapp.android.firebase;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;

/**
 * No-op ChildEventListener so subclasses override only the callbacks they need; errors are
 * silently dropped unless onCancelled is overridden.
 */
public class SimpleChildEventListener implements ChildEventListener {
    @Override
    public void onChildAdded(DataSnapshot pDataSnapshot, String pPreviousChildName) {
        // child classes override only if they need it
    }

    @Override
    public void onChildChanged(DataSnapshot pDataSnapshot, String pPreviousChildName) {
        // child classes override only if they need it
    }

    @Override
    public void onChildRemoved(DataSnapshot pDataSnapshot) {
        // child classes override only if they need it
    }

    @Override
    public void onChildMoved(DataSnapshot pDataSnapshot, String pPreviousChildName) {
        // child classes override only if they need it
    }

    @Override
    public void onCancelled(DatabaseError pDatabaseError) {
        // child classes override only if they need it
    }
}
