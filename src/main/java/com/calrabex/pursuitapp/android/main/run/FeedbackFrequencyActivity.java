/*
 * Settings screen for how often run feedback is given: every 0.25, 0.5, 1 or 2 distance units, in
 * kilometres or miles by the user's preference, or every 5, 10, 15 or 30 minutes. Eight radio rows
 * in two cards act as one exclusive group. Choosing a row clears all of them, checks it again and
 * writes the unit and value into the feedback options, then saves the run settings at once.
 * Initial checks come from the stored options, compared exactly with each row's value. A logged
 * user is required.
 */
package com.calrabex.pursuitapp.android.main.run;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.firebase.models.User;
import com.calrabex.pursuitapp.android.main.run.utils.RunSettings;
import com.calrabex.pursuitapp.android.utils.AuthActivity;
import com.calrabex.pursuitapp.android.utils.Functions;
import com.calrabex.pursuitapp.android.utils.UserSingleton;
import com.calrabex.pursuitapp.android.utils.UserUtils;
import com.calrabex.pursuitapp.android.utils.views.settings.Card;
import com.calrabex.pursuitapp.android.utils.views.settings.RadioButton;
import com.calrabex.pursuitapp.android.utils.views.settings.Title;

import java.util.LinkedList;
import java.util.List;

public class FeedbackFrequencyActivity extends AuthActivity {

    @BindView(R.id.lToolbar)
    public View lToolbar;
    @BindView(R.id.llContent)
    LinearLayout llContent;

    private User user;
    private RunSettings runSettings;

    /**
     * Holds all eight rows, both distance and time, so one selection can clear the other card too.
     */
    private List<RadioButton> radioButtons = new LinkedList<>();
    private RunSettings.FeedbackOptions feedbackOptions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_run_feedback_frequency);
        // Binding comes before the user check because the toolbar setup needs `lToolbar`.
        ButterKnife.bind(this);
        setStatusBarTranslucent(true, lToolbar);
        setToolbar(R.string.feedback_frequency, true);

        user = UserSingleton.getInstance().user;
        if(user == null) {
            Toast.makeText(this, R.string.unexpected_error_occured, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        runSettings = UserUtils.getRunSettings(this, user.id);
        // Edits are made on these options, but they are stored by saving `runSettings`.
        feedbackOptions = runSettings.getFeedbackOptions();

        int unitOfMeasure = UserUtils.getUnitsOfMeasure(this, user.id);
        // A positive unit setting picks kilometre plurals, and anything else picks miles.
        int plural = unitOfMeasure > 0 ? R.plurals.format_kilometers : R.plurals.format_miles;
        // Each lambda captures its own row value, so the handler knows which frequency was chosen.
        RadioButton rb25Distance = new RadioButton(this, getDistanceLabel(plural, 0.25f)).setOnChangedListener((row, isChecked) -> changeDistance(row, isChecked, 0.25f)).setChecked(isCheckedDistance(0.25f));
        RadioButton rb50Distance = new RadioButton(this, getDistanceLabel(plural, 0.5f)).setOnChangedListener((row, isChecked) -> changeDistance(row, isChecked, 0.5f)).setChecked(isCheckedDistance(0.5f));
        RadioButton rb1Distance = new RadioButton(this, getDistanceLabel(plural, 1f)).setOnChangedListener((row, isChecked) -> changeDistance(row, isChecked, 1f)).setChecked(isCheckedDistance(1f));
        RadioButton rb2Distance = new RadioButton(this, getDistanceLabel(plural, 2f)).setOnChangedListener((row, isChecked) -> changeDistance(row, isChecked, 2f)).setChecked(isCheckedDistance(2f));

        RadioButton rb5Time = new RadioButton(this, getTimeLabel(5f)).setOnChangedListener((row, isChecked) -> changeTime(row, isChecked, 5f)).setChecked(isCheckedTime(5f));
        RadioButton rb10Time = new RadioButton(this, getTimeLabel(10f)).setOnChangedListener((row, isChecked) -> changeTime(row, isChecked, 10f)).setChecked(isCheckedTime(10f));
        RadioButton rb15Time = new RadioButton(this, getTimeLabel(15f)).setOnChangedListener((row, isChecked) -> changeTime(row, isChecked, 15f)).setChecked(isCheckedTime(15f));
        RadioButton rb30Time = new RadioButton(this, getTimeLabel(30f)).setOnChangedListener((row, isChecked) -> changeTime(row, isChecked, 30f)).setChecked(isCheckedTime(30f));

        radioButtons.add(rb25Distance);
        radioButtons.add(rb50Distance);
        radioButtons.add(rb1Distance);
        radioButtons.add(rb2Distance);
        radioButtons.add(rb5Time);
        radioButtons.add(rb10Time);
        radioButtons.add(rb15Time);
        radioButtons.add(rb30Time);

        llContent.addView(new Card(this)
                .addViews(
                        new Title(this, R.string.distance).getView(),
                        rb25Distance.getView(true),
                        rb50Distance.getView(true),
                        rb1Distance.getView(true),
                        rb2Distance.getView()
                ).getView());

        llContent.addView(new Card(this)
                .addViews(
                        new Title(this, R.string.time).getView(),
                        rb5Time.getView(true),
                        rb10Time.getView(true),
                        rb15Time.getView(true),
                        rb30Time.getView()
                ).getView());
    }

    private String getDistanceLabel(int plural, float number) {
        // The quantity is truncated for plural selection, while the shown number comes from
        // formatValue. Example: 0.5 picks the form for quantity 0, and 2 picks the form for 2.
        return getResources().getQuantityString(plural, (int) number, Functions.formatValue(number));
    }

    // Frequency unit 0 means distance, 1 means minutes
    private void changeDistance(RadioButton rb, boolean isChecked, float number) {
        // Uncheck events are ignored, so clearing the other rows never saves a setting.
        if(!isChecked)
            return;

        // Clearing every row and then checking this one leaves exactly one row checked across both
        // cards.
        deselectRadios();
        rb.setChecked(true);

        feedbackOptions.setFeedbackFrequencyUnit(0);
        feedbackOptions.setFeedbackFrequencyValue(number);
        // Each selection is saved at once, with no confirm step.
        runSettings.save(this, user.id);
    }

    private boolean isCheckedDistance(float number) {
        // The float comparison is exact, so only a stored value equal to the row's literal checks
        // that row.
        return feedbackOptions.getFeedbackFrequencyUnit() == RunSettings.FeedbackOptions.FEEDBACK_FREQUENCY_UNIT_DISTANCE && feedbackOptions.getFeedbackFrequencyValue() == number;
    }

    private String getTimeLabel(float number) {
        return getResources().getQuantityString(R.plurals.format_minutes, (int) number, Functions.formatValue(number));
    }

    private void changeTime(RadioButton rb, boolean isChecked, float number) {
        if(!isChecked)
            return;

        deselectRadios();
        rb.setChecked(true);

        // Time rows store unit 1 and the value in minutes.
        feedbackOptions.setFeedbackFrequencyUnit(1);
        feedbackOptions.setFeedbackFrequencyValue(number);
        runSettings.save(this, user.id);
    }

    private boolean isCheckedTime(float number) {
        return feedbackOptions.getFeedbackFrequencyUnit() == RunSettings.FeedbackOptions.FEEDBACK_FREQUENCY_UNIT_TIME && feedbackOptions.getFeedbackFrequencyValue() == number;
    }

    private void deselectRadios() {
        // This unchecks all eight rows, including the one that will be checked again right after.
        for (RadioButton rb : radioButtons) {
            rb.setChecked(false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Menu icons are tinted white before the base class builds the menu result.
        int color = ContextCompat.getColor(this, android.R.color.white);
        colorizeMenuIcons(menu, color);

        return super.onCreateOptionsMenu(menu);
    }

}
