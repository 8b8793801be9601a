/*
 * Callback interfaces for asynchronous Firebase work, delivering a nullable snapshot, a bare
 * signal, or a success flag.
 */
package com.calrabex.pursuitapp.android.firebase;

import android.support.annotation.Nullable;

import com.google.firebase.database.DataSnapshot;

public class Utils {
    public interface OnGetDataSnapshotListener {
        void onGetDataSnapshot(@Nullable DataSnapshot pDataSnapshot);
    }

    public interface OnAnyActionListener {
        void onAnyAction();
    }

    public interface OnCompleteListener {
        void onComplete(boolean success);
    }

}
