/*
 * Forwards a pause broadcast to a listener: onReceive reads the boolean extra "pause", defaulting
 * to false when it is absent, and passes it to OnPauseListener. With no listener the broadcast is
 * ignored.
 */
package com.calrabex.pursuitapp.android.main.run.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PauseRunBroadcastReceiver extends BroadcastReceiver {
    public static final String PAUSE_RUN_BROADCAST_ACTION = "com.calrabex.pursuitapp.android.PAUSE_RUN";
    private OnPauseListener onPauseListener;

    public interface OnPauseListener {
        void onPause(boolean isPause);
    }

    public PauseRunBroadcastReceiver(OnPauseListener onPauseListener) {
        this.onPauseListener = onPauseListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (onPauseListener != null) {
            onPauseListener.onPause(intent.getBooleanExtra("pause", false));
        }
    }
}
