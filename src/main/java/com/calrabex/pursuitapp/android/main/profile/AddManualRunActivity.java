/*
 * Collects a manually entered run (start date and time, distance, duration, optional calories and
 * a rating), fills a Run model as the user edits, and inserts it when the save action is tapped.
 * onCreate fixes the start time and seeds the Run; updateUi then builds the cards only if a
 * current user exists. Each label opens a dialog whose callback updates the activity's own fields
 * and the matching Run field. Distance and duration edits both end in setPace, which recomputes
 * pace from the metres and seconds held here.
 */
package com.calrabex.pursuitapp.android.main.profile;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.elvishew.xlog.XLog;
import com.google.firebase.crash.FirebaseCrash;
import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.firebase.models.Run;
import com.calrabex.pursuitapp.android.firebase.models.User;
import com.calrabex.pursuitapp.android.utils.AuthActivity;
import com.calrabex.pursuitapp.android.utils.Functions;
import com.calrabex.pursuitapp.android.utils.UserSingleton;
import com.calrabex.pursuitapp.android.utils.UserUtils;
import com.calrabex.pursuitapp.android.utils.views.NumberPickerDialog;
import com.calrabex.pursuitapp.android.utils.views.settings.Card;
import com.calrabex.pursuitapp.android.utils.views.settings.Label;
import com.calrabex.pursuitapp.android.utils.views.settings.Title;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import io.techery.properratingbar.ProperRatingBar;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.joda.time.LocalDateTime;

public class AddManualRunActivity extends AuthActivity {

  @BindView(R.id.llContent) LinearLayout llContent;
  @BindView(R.id.prbRatingBar) ProperRatingBar prbRatingBar;
  @BindView(R.id.lToolbar) public View lToolbar;

  /**
   * Both formats come from the device's locale settings, and only their patterns are used, to
   * format the Joda start date and time.
   */
  private SimpleDateFormat dateFormat;
  private SimpleDateFormat timeFormat;
  /**
   * Values above zero mean kilometres and anything else means miles; updateUi reloads it for the
   * current user.
   */
  private int unitsOfMeasure = 0;
  /**
   * Distance is held in metres and duration in seconds, and setPace derives pace from these two
   * values.
   */
  private long distance = 0;
  private long duration = 0;
  private Label paceLabel;
  private LocalDateTime startDateTime = LocalDateTime.now();

  /**
   * Every edit writes straight into this instance, and saveData inserts whatever it holds at that
   * moment.
   */
  private Run run = new Run();
  private User user;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main_profile_add_manual_run);
    ButterKnife.bind(this);

    setStatusBarTranslucent(true, lToolbar);
    setToolbar(R.string.add_run, true);
    setHomeDrawable(R.drawable.ic_action_clear);

    //noinspection ConstantConditions
    dateFormat =
        (SimpleDateFormat) DateFormat.getLongDateFormat(this);
    //noinspection ConstantConditions
    timeFormat =
        (SimpleDateFormat) DateFormat.getTimeFormat(this);

    // The time picker only sets hour and minute, so zeroing seconds here keeps the start time on a
    // whole minute.
    startDateTime = startDateTime.withSecondOfMinute(0);

    run.type = (long) Run.TYPE_MANUAL;

    // The date is set now so that a run saved without opening either picker still carries the
    // current date.
    run.date = Functions.convertToTorontoDateTime(startDateTime);

    // The cards are built only when a current user is found, and saveData likewise does nothing
    // without one.
    User currentUser = UserSingleton.getInstance().user;
    if (currentUser != null) {
      run.userId = currentUser.id;
      user = currentUser;
      updateUi();
    }
  }

  /**
   * Requires user to be non-null, because its id selects the stored units setting.
   */
  private void updateUi() {
    unitsOfMeasure = UserUtils.getUnitsOfMeasure(this, user.id);

    llContent.addView(new Card(this)
        .addViews(new Title(this, R.string.when).getView(),
            new Label(this, R.string.date)
                .setDescriptionText(startDateTime.toString(dateFormat.toPattern(), Locale.getDefault()))
                .setOnClickListener(v2 ->
                        DatePickerDialog.newInstance(
                                (view1, year, monthOfYear, dayOfMonth) -> {
                                  // The picker counts months from zero, so the initial value is
                                  // passed minus one and the callback adds one back, e.g. March
                                  // goes out as 2 and returns as 3.
                                  startDateTime = startDateTime
                                          .withYear(year)
                                          .withMonthOfYear(++monthOfYear)
                                          .withDayOfMonth(dayOfMonth);

                                  v2.setDescriptionText(startDateTime.toString(dateFormat.toPattern(), Locale.getDefault()));
                                  run.date = Functions.convertToTorontoDateTime(startDateTime);
                                },
                                startDateTime.getYear(),
                                startDateTime.getMonthOfYear() - 1,
                                startDateTime.getDayOfMonth()
                        ).show(getFragmentManager(), getClass().getSimpleName() + "_DatePickerDialog")
                , false).getView(true),
            new Label(this, R.string.start_time)
                .setDescriptionText(startDateTime.toString(timeFormat.toPattern(), Locale.getDefault()))
                .setOnClickListener(v2 ->
                        TimePickerDialog.newInstance(
                                (view1, hourOfDay, minute, second) -> {
                                  // The picker's seconds argument is ignored, so the start time
                                  // keeps the zero seconds set in onCreate.
                                  startDateTime = startDateTime.withHourOfDay(hourOfDay).withMinuteOfHour(minute);

                                  v2.setDescriptionText(startDateTime.toString(timeFormat.toPattern(), Locale.getDefault()));
                                  run.date = Functions.convertToTorontoDateTime(startDateTime);
                                },
                                startDateTime.getHourOfDay(),
                                startDateTime.getMinuteOfHour(),
                                DateFormat.is24HourFormat(this)
                        ).show(getFragmentManager(), getClass().getSimpleName() + "_TimePickerDialog")
                , false).getView())
        .getView());

    String mode = getString(unitsOfMeasure > 0 ? R.string.km : R.string.mi);
    String distanceText = String.format(Locale.getDefault(), "%1$s (%2$s)",
            getString(R.string.distance), mode.toUpperCase(Locale.getDefault()));

    // At this point distance is still 0, so the label starts with a formatted zero in the chosen
    // unit.
    double userDistance = Functions.convertDistanceToKmOrMi(distance, unitsOfMeasure);

    // Pace starts from a zero speed until distance or duration is entered.
    paceLabel = new Label(this, R.string.pace)
        .setDescriptionText(Functions.secondsToHoursStringFormat(Functions.calculatePace(unitsOfMeasure, 0.0)));

    llContent.addView(new Card(this)
        .addViews(new Title(this, R.string.stats).getView(),
            new Label(this, distanceText)
                .setDescriptionText(formatDistance(userDistance))
                .setOnClickListener(this::changeDistance, false).getView(true),
            new Label(this, R.string.duration)
                .setDescriptionText(formatDuration(duration))
                .setOnClickListener(this::changeDuration, false).getView(true),
            new Label(this,
                String.format(Locale.getDefault(), "%1$s (%2$s)", getString(R.string.calories), getString(R.string.optional)))
                .setDescriptionText(String.valueOf(run.calories))
                .setOnClickListener(this::changeCalories, false).getView(true),
            paceLabel.getView())
        .getView());

    // The rating is cast to long, so any fractional part is dropped before it is stored.
    prbRatingBar.setListener(bar -> run.rating = (long) bar.getRating());
  }

  private void changeDistance(Label l) {
    double typeDistance = Functions.convertDistanceToKmOrMi(distance, unitsOfMeasure);
    String text = formatDistance(typeDistance);

    // The prompt names the unit, and the typed number is read in that same unit below.
    int message = unitsOfMeasure > 0 ? R.string.enter_distance_in_kilometres : R.string.enter_distance_in_miles;

    // The input callback runs on every keystroke and keeps OK disabled while the text is empty or
    // only a single comma or dot, so that Double.valueOf does not receive those inputs.
    new MaterialDialog.Builder(this)
        .title(R.string.distance)
        .content(message)
        .alwaysCallInputCallback()
        .inputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL)
        .input(text, text, false, (dialog, input) ->
            dialog.getActionButton(DialogAction.POSITIVE).setEnabled(
                !TextUtils.isEmpty(input.toString().trim())
                && !input.toString().trim().equals(",")
                && !input.toString().trim().equals(".")))
        .onPositive((dialog, which) -> {
          if (dialog.getInputEditText() != null) {
            String inputText = dialog.getInputEditText().getText().toString().trim();
            if (!TextUtils.isEmpty(inputText) && !inputText.equals(",") && !inputText.equals(".")) {
              // A comma decimal separator becomes a dot before parsing. The value is then turned
              // into whole metres and kilometres are stored in the Run, e.g. 3 mi becomes
              // 4828.032, truncated to 4828 m, and run.distance becomes 4.828.
              double userDistance = Double.valueOf(inputText
                  .replace(",", "."));

              // conversion to meters
              distance = (long) ((unitsOfMeasure > 0 ? 1000.0 : 1609.344) * userDistance);
              // we need to store km
              run.distance = distance / 1000.0;

              // The label shows the value as typed rather than the truncated metres.
              l.setDescriptionText(formatDistance(userDistance));
            }
          }

          // Pace is recomputed on every OK, even when the input check above skipped the update.
          setPace();
        })
        .show();
  }

  private void changeDuration(Label l) {
    int[] hms = Functions.secondsToHoursMinutesSeconds(duration);

    // The hour picker stops at 23, so a duration entered here is always under 24 hours.
    NumberPickerDialog.PickerSettings hours = new NumberPickerDialog.PickerSettings(0, 23, hms[0], "%02d");
    NumberPickerDialog.PickerSettings minutes = new NumberPickerDialog.PickerSettings(0, 59, hms[1], "%02d");
    NumberPickerDialog.PickerSettings seconds = new NumberPickerDialog.PickerSettings(0, 59, hms[2], "%02d");

    new NumberPickerDialog(this, R.string.duration, () -> {
      // Example: 1 h 5 min 30 s gives 3600 + 300 + 30 = 3930 seconds, which is stored in both
      // duration and run.time.
      duration = hours.getValue() * 3600 + minutes.getValue() * 60 + seconds.getValue();
      run.time = duration;

      l.setDescriptionText(formatDuration(hours.getValue(), minutes.getValue(), seconds.getValue()));

      setPace();
    }, new NumberPickerDialog.PickerSettings[]{hours, minutes, seconds});
  }

  private void changeCalories(Label l) {
    new MaterialDialog.Builder(this)
        .title(R.string.calories)
        .alwaysCallInputCallback()
        .inputType(InputType.TYPE_CLASS_NUMBER)
        .input("0", run.calories > 0 ? String.valueOf(run.calories) : null, true,
            (dialog, input) -> {

            })
        .onPositive((dialog, which) -> {
          if (dialog.getInputEditText() == null) {
            return;
          }

          String inputText = dialog.getInputEditText().getText().toString().trim();
          // A blank field stores 0.
          run.calories = TextUtils.isEmpty(inputText) ? 0 : Long.valueOf(inputText);

          l.setDescriptionText(TextUtils.isEmpty(inputText) ? "0" : String.valueOf(run.calories));
        })
        .show();
  }

  private void setPace() {
    // The speed passed in is metres per second, and zero when no duration is set, so no division
    // by zero happens. Example: 5000 m over 1500 s gives about 3.33.
    double pace = Functions.calculatePace(unitsOfMeasure, duration > 0 ? distance / (double) duration : 0);
    paceLabel.setDescriptionText(Functions.secondsToHoursStringFormat((long) pace));

    // The Run stores the computed pace divided by 1000, while the label shows the undivided value
    // cast to whole seconds.
    run.pace = pace / 1000.0;
  }

  private String formatDistance(double distance) {
    // Any comma from locale formatting becomes a dot, matching what the distance input accepts.
    return Functions.formatValue(distance).replace(",", ".");
  }

  private String formatDuration(long durationSec) {
    int[] hms = Functions.secondsToHoursMinutesSeconds(durationSec);

    return formatDuration(hms[0], hms[1], hms[2]);
  }

  /**
   * Hours appear only when non-zero, so 3930 s shows as "01:05:30" and 330 s shows as "05:30".
   */
  private String formatDuration(int hours, int minutes, int seconds) {
    StringBuilder builder = new StringBuilder();

    if (hours > 0) {
      builder.append(String.format(Locale.getDefault(), "%02d", hours)).append(":");
    }

    return builder
        .append(String.format(Locale.getDefault(), "%02d", minutes)).append(":")
        .append(String.format(Locale.getDefault(), "%02d", seconds)).toString();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // The save item is always shown in the toolbar and simply starts saveData.
    MenuItem saveBtn = menu.add(R.string.save);
    saveBtn.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_action_check));
    saveBtn.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
    saveBtn.setOnMenuItemClickListener(item -> {
      saveData();

      return false;
    });

    colorizeMenuIcons(menu, ContextCompat.getColor(this, android.R.color.white));

    return super.onCreateOptionsMenu(menu);
  }

  private void saveData() {
    if (user == null) {
      return;
    }

    // Failures reported by the insert callback and exceptions thrown during the call both end in
    // the same error dialog. Only the thrown exception is also logged and reported. The activity
    // closes only on success.
    try {
      Run.insert(run, (success, message) -> {
        if (success) {
          finish();
        } else {
          showErrorDialog();
        }
      });
    } catch (Exception e) {
      showErrorDialog();

      XLog.e(e.getMessage(), e);
      FirebaseCrash.report(e);
    }
  }

  private void showErrorDialog() {
    new MaterialDialog.Builder(this)
        .title(R.string.add_run)
        .content(R.string.unexpected_error_occured)
        .positiveText(R.string.ok)
        .build()
        .show();
  }
}
