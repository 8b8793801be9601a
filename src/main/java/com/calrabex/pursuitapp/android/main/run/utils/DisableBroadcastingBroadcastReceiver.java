/*
 * Forwards every broadcast it receives to the listener's onDisable, without checking the action,
 * so the IntentFilter it is registered with decides what triggers it.
 */
package com.calrabex.pursuitapp.android.main.run.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DisableBroadcastingBroadcastReceiver extends BroadcastReceiver {

  /**
   * Action string for registering this receiver and for sending the broadcast it reacts to.
   */
  public static final String DISABLE_BROADCASTING_ACTION = "com.calrabex.pursuitapp.android.DISABLE_BROADCASTING";

  private OnDisableBroadcastingListener onDisableBroadcastingListener;

  public DisableBroadcastingBroadcastReceiver(OnDisableBroadcastingListener onDisableBroadcastingListener) {
    this.onDisableBroadcastingListener = onDisableBroadcastingListener;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    // With a null listener, broadcasts are ignored.
    if (this.onDisableBroadcastingListener != null) {
      this.onDisableBroadcastingListener.onDisable();
    }
  }

  interface OnDisableBroadcastingListener {
    void onDisable();
  }
}
