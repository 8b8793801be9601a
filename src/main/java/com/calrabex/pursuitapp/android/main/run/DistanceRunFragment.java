/*
 * Lets the user set a target run distance, stored in metres. It can be stepped with minus and plus
 * buttons that repeat while held, or typed into a dialog in kilometres or miles. Every change goes
 * through sendNewValue, which broadcasts the metre value, refreshes the label and saves it for the
 * logged user. unitsOfMeasure is loaded in onResume. A positive value means kilometres and
 * anything else means miles, and it picks the step size, the label format and the conversion
 * factor. Pending repeats are cancelled when the finger lifts and in onDestroyView.
 */
package com.calrabex.pursuitapp.android.main.run;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.InputType;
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

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.elvishew.xlog.XLog;
import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.firebase.models.User;
import com.calrabex.pursuitapp.android.utils.Functions;
import com.calrabex.pursuitapp.android.utils.UserSingleton;
import com.calrabex.pursuitapp.android.utils.UserUtils;

import java.text.DecimalFormat;
import java.util.Locale;

public class DistanceRunFragment extends Fragment {

    private Unbinder unbinder;
    @BindView(R.id.tvValue)
    TextView tvValue;

    /**
     * Distance in metres, as the dialog conversion shows: kilometres times 1000 or miles times
     * 1609.344.
     */
    private long selectedDistance;

    /**
     * These count the steps in the current hold. After more than four steps the repeat delay drops
     * from 300 ms to 100 ms.
     */
    private int subtractIterations = 0;
    private int addIterations = 0;
    /**
     * Stays 0 (miles) until onResume reads the saved preference.
     */
    private int unitsOfMeasure = 0;
    private Handler subtractHandler = new Handler();
    private Runnable subtractRunnable = new Runnable() {
        @Override
        public void run() {
            subtractDistance();
            // Trace: the press makes step one and posts after 300 ms. Steps two to four keep 300
            // ms, and from step five on the delay is 100 ms. At the lower limit subtractDistance
            // does nothing but this keeps reposting until release.
            subtractHandler.postDelayed(subtractRunnable, subtractIterations > 4 ? 100 : 300);
        }
    };

    private Handler addHandler = new Handler();
    private Runnable addRunnable = new Runnable() {
        @Override
        public void run() {
            addDistance();
            addHandler.postDelayed(addRunnable, addIterations > 4 ? 100 : 300);
        }
    };

    /**
     * The distance travels in the fragment arguments and is read back in onCreateView.
     */
    public static Fragment newInstance(Context context, long selectedDistance) {
        Bundle bundle = new Bundle();
        bundle.putLong("selectedDistance", selectedDistance);
        return Fragment.instantiate(context, DistanceRunFragment.class.getName(), bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 1000 m is used only when the argument is absent.
        selectedDistance = getArguments().getLong("selectedDistance", 1000);
        View v = inflater.inflate(R.layout.fragment_main_run_distance_run, container, false);
        unbinder = ButterKnife.bind(this, v);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        User loggedUser = UserSingleton.getInstance().user;
        // With no logged user the unit keeps its previous value and the label is not refreshed
        // here.
        if(loggedUser != null) {
            unitsOfMeasure = UserUtils.getUnitsOfMeasure(getContext(), loggedUser.id);
            updateTextView();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        stopValueAdjustments();
        // Repeats are stopped before unbinding, because a pending runnable would otherwise call
        // updateTextView on a cleared `tvValue`.
        unbinder.unbind();
    }

    private void updateTextView() {
        double distance = Functions.convertDistanceToKmOrMi(selectedDistance, unitsOfMeasure);
        tvValue.setText(String.format(Locale.getDefault(), getString(unitsOfMeasure > 0 ? R.string.km_format : R.string.mi_format), distance));
    }

    public void subtractDistance() {
        // Steps are 100 m in kilometre mode and 161 m in mile mode. Example in miles: 200 becomes
        // 39 and is accepted, but 39 minus 161 is negative and is rejected. So the value never
        // reaches zero but can sit below one step.
        long distance = selectedDistance - (unitsOfMeasure > 0 ? 100 : 161);
        if(distance > 0) {
            subtractIterations++;
            selectedDistance = distance;
            sendNewValue();
        }
    }

    public void addDistance() {
        // Adding has no upper bound.
        addIterations++;
        selectedDistance += (unitsOfMeasure > 0 ? 100 : 161);
        sendNewValue();
    }

    private void sendNewValue() {
        Intent intent=new Intent();
        intent.setAction("com.calrabex.pursuitapp.android.DISTANCE_CHANGE");
        // Receivers get the distance in metres as a long under this extra key.
        intent.putExtra("DISTANCE_CHANGE", selectedDistance);
        getContext().sendBroadcast(intent);
        updateTextView();

        User loggedUser = UserSingleton.getInstance().user;
        if(loggedUser != null) {
            UserUtils.saveRunSelectedDistance(getContext(), loggedUser.id, selectedDistance);
        }
    }

    @OnClick(R.id.flChangeDistance)
    public void changeDistance() {
        // The default-locale format may use a comma, so it is swapped for a point to match the
        // parsing below.
        DecimalFormat decimalFormat = new DecimalFormat("####0.00");
        String value = decimalFormat.format(Functions.convertDistanceToKmOrMi(selectedDistance, unitsOfMeasure)).replace(",", ".");

        int message = unitsOfMeasure > 0 ? R.string.enter_distance_in_kilometres_to_run : R.string.enter_distance_in_miles_to_run;
        new MaterialDialog.Builder(getActivity())
                .title(R.string.distance)
                .content(message)
                .alwaysCallInputCallback()
                .inputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL)
                .input(value, value, false, (dialog, input) -> {
                    String val = input.toString().trim();
                    if(val.isEmpty())
                        return;

                    try {
                        double distance = Double.valueOf(val.replace(",", "."));
                        // The positive button is enabled only for a parseable value above zero.
                        dialog.getActionButton(DialogAction.POSITIVE).setEnabled(distance > 0);

                    } catch (NumberFormatException err) {
                        XLog.e(err.getMessage(), err);
                        dialog.getActionButton(DialogAction.POSITIVE).setEnabled(false);
                    }
                })
                .onPositive((dialog, which) -> {

                    if(dialog.getInputEditText() == null)
                        return;

                    String val = dialog.getInputEditText().getText().toString().trim();
                    if(val.isEmpty())
                        return;

                    double distance = Double.valueOf(val.replace(",", "."));
                    if(distance <= 0)
                        return;

                    // The value is truncated to whole metres. Examples: 5.5 km gives 5500, and 3
                    // mi gives 4828.032, which becomes 4828.
                    long resultDistance = (long) (distance * (unitsOfMeasure > 0 ? 1000 : 1609.344));
                    selectedDistance = resultDistance;
                    sendNewValue();
                }).show();
    }

    @OnTouch(R.id.ibMinus)
    public boolean subtractDistanceHold(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                subtractDistance();
                // The press takes one step at once, and repeating starts only if the finger is
                // still down 300 ms later.
                subtractHandler.postDelayed(subtractRunnable, 300);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                subtractHandler.removeCallbacks(subtractRunnable);
                // Resetting the count makes the next hold start at the slow rate again.
                subtractIterations = 0;
                break;
        }
        // Consuming every event keeps the later up and cancel events coming to this view.
        return true;
    }

    @OnTouch(R.id.ibPlus)
    public boolean addDistanceHold(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                addDistance();
                addHandler.postDelayed(addRunnable, 300);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                addHandler.removeCallbacks(addRunnable);
                addIterations = 0;
                break;
        }
        return true;
    }

    /**
     * Cancels both repeat loops and resets their counts, so no step runs after this returns.
     */
    public void stopValueAdjustments() {
        addHandler.removeCallbacks(addRunnable);
        subtractHandler.removeCallbacks(subtractRunnable);
        addIterations = 0;
        subtractIterations = 0;
    }

}
