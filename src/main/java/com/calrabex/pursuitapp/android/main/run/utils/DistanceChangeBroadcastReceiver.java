/*
 * Reads a distance as a long extra under DISTANCE_CHANGE_KEY and passes it to the listener, using
 * DEFAULT_DISTANCE when the extra is absent. The action is not checked, so the registration filter
 * decides which broadcasts arrive.
 */
package com.calrabex.pursuitapp.android.main.run.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DistanceChangeBroadcastReceiver extends BroadcastReceiver {

  public static final String DISCANCE_CHANGE_INTENT = "com.calrabex.pursuitapp.android.DISTANCE_CHANGE";
  public static final String DISTANCE_CHANGE_KEY = "DISTANCE_CHANGE";
  /**
   * Value passed on when the DISTANCE_CHANGE_KEY extra is missing.
   */
  public static final long DEFAULT_DISTANCE = 1000;

  private OnDistanceChangedListener onDistanceChangedListener;

  public DistanceChangeBroadcastReceiver(OnDistanceChangedListener onDistanceChangedListener) {
    this.onDistanceChangedListener = onDistanceChangedListener;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    // With a null listener, nothing happens.
    if (this.onDistanceChangedListener != null) {
      this.onDistanceChangedListener.onDistanceChanged(intent.getLongExtra(DISTANCE_CHANGE_KEY, DEFAULT_DISTANCE));
    }
  }

  public interface OnDistanceChangedListener {
    void onDistanceChanged(long distance);
  }
}
