/*
 * Passes a long value from a received broadcast Intent to the listener given at construction, and
 * keeps no other state.
 */
package com.calrabex.pursuitapp.android.main.run.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class TimeChangeBroadcastReceiver extends BroadcastReceiver {
	public static final String TIME_CHANGE_INTENT = "com.calrabex.pursuitapp.android.TIME_CHANGE";
	public static final String TIME_CHANGE_KEY = "TIME_CHANGE";
	
	public static final long DEFAULT_TIME = 300L;
	
	public interface OnTimeChangedListener {
		void onTimeChanged(long newTime);
	}
	
	private OnTimeChangedListener onTimeChangedListener;
	
	public TimeChangeBroadcastReceiver(OnTimeChangedListener onTimeChangedListener) {
		this.onTimeChangedListener = onTimeChangedListener;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// An intent without the TIME_CHANGE_KEY extra yields DEFAULT_TIME, so the listener always
		// receives a value. With a null listener every broadcast is ignored.
		if (onTimeChangedListener != null)
			onTimeChangedListener.onTimeChanged(intent.getLongExtra(TIME_CHANGE_KEY, DEFAULT_TIME));
	}
}
