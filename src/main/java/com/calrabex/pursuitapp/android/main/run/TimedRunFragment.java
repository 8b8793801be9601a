/*
 * Lets the user choose a run duration in seconds, shown as formatted time and changed by 15-second
 * steps from the minus and plus buttons or set exactly in an hour/minute/second picker. Every
 * change goes through sendNewValue, which refreshes the label, broadcasts the TIME_CHANGE action
 * with the new value, and saves it when a user is loaded. Holding a button repeats the step with a
 * Handler whose Runnable reposts itself, first every 300 ms and then every 100 ms. Lifting the
 * finger, a cancelled gesture or destroying the view removes the pending Runnables and resets the
 * step counts.
 */
package com.calrabex.pursuitapp.android.main.run;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnTouch;
import butterknife.Unbinder;

import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.firebase.models.User;
import com.calrabex.pursuitapp.android.utils.Functions;
import com.calrabex.pursuitapp.android.utils.UserSingleton;
import com.calrabex.pursuitapp.android.utils.UserUtils;
import com.calrabex.pursuitapp.android.utils.views.NumberPickerDialog;

public class TimedRunFragment extends Fragment {

  @BindView(R.id.tvValue)
  TextView tvValue;

  private Unbinder unbinder;

  /**
   * Duration in seconds, read from the arguments when the view is created and then changed only in
   * this object; changes are not written back to the arguments.
   */
  private long selectedTime;

  /**
   * Stores the time under "selectedTime", the key onCreateView reads back.
   */
  public static Fragment newInstance(Context context, long time) {
    Bundle bundle = new Bundle();
    bundle.putLong("selectedTime", time);
    return Fragment.instantiate(context, TimedRunFragment.class.getName(), bundle);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // 300 is used when the key is absent; because the arguments are never updated, a recreated
    // view starts again from the value given at creation.
    selectedTime = getArguments().getLong("selectedTime", 300);
    View view = inflater.inflate(R.layout.fragment_main_run_timed_run, container, false);

    unbinder = ButterKnife.bind(this, view);

    return view;
  }

  @Override
  public void onResume() {
    super.onResume();
    tvValue.setText(Functions.secondsToHoursStringFormat(selectedTime));
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Pending repeats must be removed before unbinding, since a later step would call setText on
    // the cleared tvValue.
    stopValueAdjustments();
    unbinder.unbind();
  }

  private void subtractTime() {
    // A step is taken only above 15, so stepping never reaches zero: 20 becomes 5, and 5 is then
    // left unchanged.
    if (selectedTime > 15) {
      subtractIterations++;
      selectedTime -= 15;
      sendNewValue();
    }
  }

  /**
   * Stepping up has no upper limit here, unlike the picker, whose top value is 23:59:59.
   */
  private void addTime() {
    addIterations++;
    selectedTime += 15;
    sendNewValue();
  }

  private void sendNewValue() {
    tvValue.setText(Functions.secondsToHoursStringFormat(selectedTime));

    Intent intent = new Intent();
    intent.setAction("com.calrabex.pursuitapp.android.TIME_CHANGE");
    intent.putExtra("TIME_CHANGE", selectedTime);
    getContext().sendBroadcast(intent);

    // The value is saved only when a user is loaded; the broadcast is sent either way.
    User currentUser = UserSingleton.getInstance().user;
    if (currentUser != null) {
      UserUtils.saveRunSelectedTime(getContext(), currentUser.id, selectedTime);
    }
  }

  @OnClick(R.id.flChangeTime)
  public void changeTime() {
    // The three parts become the starting values of the hour (0–23), minute and second (0–59)
    // pickers.
    int[] values = Functions.secondsToHoursMinutesSeconds(selectedTime);
    final NumberPickerDialog.PickerSettings hoursSettings = new NumberPickerDialog.PickerSettings(0, 23, values[0], "%02d");
    final NumberPickerDialog.PickerSettings minutesSettings = new NumberPickerDialog.PickerSettings(0, 59, values[1], "%02d");
    final NumberPickerDialog.PickerSettings secondsSettings = new NumberPickerDialog.PickerSettings(0, 59, values[2], "%02d");
    new NumberPickerDialog(getContext(), R.string.time, () -> {
      // For example, 1 h 2 min 3 s gives 3600 + 120 + 3 = 3723 seconds.
      selectedTime = hoursSettings.getValue() * 3600 + minutesSettings.getValue() * 60 + secondsSettings.getValue();
      sendNewValue();
    }, new NumberPickerDialog.PickerSettings[]{hoursSettings, minutesSettings, secondsSettings});
  }

  /**
   * Steps taken in the current hold; once more than four have been taken, the repeat delay drops
   * from 300 to 100 ms.
   */
  private int subtractIterations = 0;
  private int addIterations = 0;
  private Handler subtractHandler = new Handler();
  /**
   * Each run takes one step and posts itself again. A hold gives steps 1 to 5 at 300 ms apart,
   * counting the one from ACTION_DOWN, and 100 ms apart after that.
   */
  private Runnable subtractRunnable = new Runnable() {
    @Override
    public void run() {
      subtractTime();
      subtractHandler.postDelayed(subtractRunnable, subtractIterations > 4 ? 100 : 300);
    }
  };

  private Handler addHandler = new Handler();
  private Runnable addRunnable = new Runnable() {
    @Override
    public void run() {
      addTime();
      addHandler.postDelayed(addRunnable, addIterations > 4 ? 100 : 300);
    }
  };

  @OnTouch(R.id.ibMinus)
  public boolean subtractTimeHold(MotionEvent motionEvent) {
    // Returning true for every action keeps this view receiving the rest of the gesture, so
    // ACTION_UP arrives and stops the repeat.
    switch (motionEvent.getAction()) {
      case MotionEvent.ACTION_DOWN:
        subtractTime();
        // The first step happens at once on touch, and the repeats start only if the finger is
        // still down after 300 ms.
        subtractHandler.postDelayed(subtractRunnable, 300);
        break;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        // ACTION_UP or ACTION_CANCEL stops the repeat.
        subtractHandler.removeCallbacks(subtractRunnable);
        // Resetting the count makes the next hold start at the slow rate again.
        subtractIterations = 0;
        break;
    }

    return true;
  }

  @OnTouch(R.id.ibPlus)
  public boolean addTimeHold(MotionEvent motionEvent) {
    switch (motionEvent.getAction()) {
      case MotionEvent.ACTION_DOWN:
        addTime();
        addHandler.postDelayed(addRunnable, 300);
        break;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        // Same stop rule as the minus button: lifting or a cancelled gesture ends the repeat, and
        // the count resets.
        addHandler.removeCallbacks(addRunnable);
        addIterations = 0;
        break;
    }

    return true;
  }

  /**
   * Stops both repeats at once; onDestroyView calls it, and it is public so other code can end a
   * hold as well.
   */
  public void stopValueAdjustments() {
    addHandler.removeCallbacks(addRunnable);
    subtractHandler.removeCallbacks(subtractRunnable);
    addIterations = 0;
    subtractIterations = 0;
  }
}
