/*
 * Runs the live workout screen: it reads the goal mode, time and distance from the launching
 * intent, picks night colors from the clock, asks for fine location access on API 23 and up, and
 * then calls loadAll to register a RunBroadcastReceiver and start RunService. The receiver's
 * callbacks write time, distance, speed, calories, splits, cheers and achievements into fields,
 * and those fields drive the counters, the map polyline and the goal progress bar. Pause, lock and
 * end-run go through two RunProgressButton wrappers, and a hold on the end button saves a Run and
 * opens RunSummaryActivity. Safe mode and pause each start an animation loop whose end listeners
 * restart it while isSafeMode or isPaused stays true.
 */
package com.calrabex.pursuitapp.android.main.run;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.widget.CardView;
import android.support.v7.widget.SwitchCompat;
import android.util.SparseBooleanArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindColor;
import butterknife.BindDrawable;
import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;

import com.elvishew.xlog.XLog;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.firebase.crash.FirebaseCrash;
import com.google.gson.Gson;
import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.firebase.models.Cheer;
import com.calrabex.pursuitapp.android.firebase.models.Run;
import com.calrabex.pursuitapp.android.firebase.models.RunSplit;
import com.calrabex.pursuitapp.android.firebase.models.User;
import com.calrabex.pursuitapp.android.main.run.utils.DeleteSendRunsService;
import com.calrabex.pursuitapp.android.main.run.utils.MusicPlayer;
import com.calrabex.pursuitapp.android.main.run.utils.RunBroadcastReceiver;
import com.calrabex.pursuitapp.android.main.run.utils.RunService;
import com.calrabex.pursuitapp.android.main.run.utils.RunSettings;
import com.calrabex.pursuitapp.android.utils.AuthActivity;
import com.calrabex.pursuitapp.android.utils.Functions;
import com.calrabex.pursuitapp.android.utils.UserSingleton;
import com.calrabex.pursuitapp.android.utils.UserUtils;
import com.calrabex.pursuitapp.android.utils.views.RunProgressButton;
import com.thebrownarrow.customfont.CustomFontTextView;

import io.nlopez.smartlocation.SmartLocation;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;

public class RunActivity extends AuthActivity
{
    //<editor-fold desc="Properties">
    @BindView(R.id.rlContent)
    RelativeLayout rlContent;

    /**
     * Its background is animated between safeColorRed and safeColorTransparent while safe mode is
     * on, and safeModeRed and safeModeTransparent cast it to ColorDrawable, so it must always have
     * a plain color background.
     */
    @BindView(R.id.vSafeView)
    View vSafeView;

    /**
     * toggleMode casts this view's background to ColorDrawable to read the color it starts from,
     * so the background must stay a plain color.
     */
    @BindView(R.id.flScreen)
    FrameLayout flScreen;

    // region Map

    @BindView(R.id.flMapSwitch)
    FrameLayout flMapSwitch;

    /**
     * Its checked state chooses between the map and the counters in showMap, and toggleLockScreen
     * disables it while the screen is locked.
     */
    @BindView(R.id.scMapSwitch)
    SwitchCompat scMapSwitch;

    @BindView(R.id.mvMap)
    MapView mvMap;
    /**
     * Stays null until the getMapAsync callback in loadAll runs, so the location callback and
     * toggleLockScreen both check it before use.
     */
    private GoogleMap googleMap;
    /**
     * Created on the first location update that finds the map ready, and its point list is
     * replaced on each later update.
     */
    private Polyline polyLine;

    // endregion

    @BindView(R.id.vProgress)
    View vProgress;

    /**
     * Hidden while the map switch is checked, and shown again when it is unchecked.
     */
    @BindView(R.id.llCounters)
    LinearLayout llCounters;

    /**
     * Shows the time left while a time goal is unmet, and the elapsed time otherwise.
     */
    @BindView(R.id.tvTime)
    CustomFontTextView tvTime;

    /**
     * Shows the distance left while a distance goal is unmet, and the distance covered otherwise;
     * its current color is also where toggleMode's text animation starts.
     */
    @BindView(R.id.tvDistance)
    CustomFontTextView tvDistance;

    @BindView(R.id.tvDistanceLabel)
    TextView tvDistanceLabel;

    @BindView(R.id.tvPace)
    CustomFontTextView tvPace;

    @BindView(R.id.ibLockScreen)
    ImageButton ibLockScreen;

    @BindView(R.id.ibToggleNightMode)
    ImageButton ibToggleNightMode;

    @BindView(R.id.ibToggleSafeMode)
    ImageButton ibToggleSafeMode;

    /**
     * The layout weight of this container, and of llEndRun, is animated by animateButtons to show
     * or hide the end-run button.
     */
    @BindView(R.id.llPauseUnlockResume)
    LinearLayout llPauseUnlockResume;

    @BindView(R.id.lPauseUnlockResume)
    View lPauseUnlockResume;

    @BindView(R.id.llEndRun)
    LinearLayout llEndRun;

    @BindView(R.id.lEndRun)
    View lEndRun;

    @BindView(R.id.cvMusicPlayer)
    CardView cvMusicPlayer;

    @BindView(R.id.tvSongTitle)
    TextView tvSongTitle;

    @BindColor(android.R.color.transparent)
    int safeColorTransparent;

    @BindColor(R.color.runSecureBackground)
    int safeColorRed;

    /**
     * Day and night pairs used by toggleMode and by the night-mode setup in init: screen
     * backgrounds here, and accent colors for the distance text and music controls below.
     */
    @BindColor(R.color.colorPrimary)
    int screenColorDay;

    @BindColor(R.color.runNightBackground)
    int screenColorNight;

    @BindColor(android.R.color.white)
    int accentColorDay;

    @BindColor(R.color.yellowMessageBackground)
    int accentColorNight;

    @BindDrawable(R.drawable.run_map_switch_background_frame)
    Drawable mapSwitchBackground;

    @BindDrawable(R.drawable.ic_sun_20dp)
    Drawable sunIcon;

    @BindDrawable(R.drawable.ic_moon_20dp)
    Drawable moonIcon;

    /**
     * The lock icon color animation always starts from this value and ends at black when locking
     * or white when unlocking.
     */
    @BindColor(android.R.color.white)
    int padlockColor;

    /**
     * Built once in loadRunBroadcastReceiver, then unregistered and cleared in onDestroy.
     */
    private RunBroadcastReceiver runBroadcastReceiver;

    private User user;

    /**
     * 0 counts down a time goal and 1 counts down a distance goal; any other value, such as the
     * default 2, shows only elapsed figures. The value is also passed to RunService and saved as
     * the run type.
     */
    private int selectedMode = 2;
    /**
     * Goal time in seconds, formatted with secondsToHoursStringFormat; the default is 300 seconds.
     */
    private long selectedTime = 300;
    /**
     * Goal distance in the same unit as runDistance, which saveRunAndClose divides by 1000 when
     * storing the run.
     */
    private long selectedDistance = 1000;

    private boolean isNightMode = false;
    private boolean isSafeMode = false;
    private boolean isBroadcasting = false;
    private boolean isLocked = false;
    /**
     * isLockPressed marks a press on the lock icon that is in progress while the screen is locked;
     * isLockHoldAction lets the click at the end of that same press be ignored once the screen is
     * unlocked.
     */
    private boolean isLockPressed = false;
    private boolean isLockHoldAction = false;
    private boolean isPaused = false;
    /**
     * A value above 0 labels distance as km, otherwise as mi; it is also passed to the distance
     * and pace conversions.
     */
    private int unitsOfMeasure = 0;

    /**
     * Progress toward the current goal in percent. It can overshoot 100 on a large step, and once
     * it reaches 100 the goal updates stop and the counters switch from remaining to elapsed
     * values.
     */
    private float goalPercent = 0;

    private long timeCounter = 0;
    private double runDistance = 0.0d;
    private double avgSpeed = 0.0d;
    private double caloriesBurned = 0.0d;

    /**
     * Replaced, not appended, by each location callback from the receiver.
     */
    private List<RunSplit> runSplits = new ArrayList<>();
    private List<Cheer> cheers = new ArrayList<>();


    private MusicPlayer musicPlayer;

    /**
     * Set when the activity object is constructed, not when the service starts; it is converted
     * with convertToTorontoDateTime and saved as the run date.
     */
    private LocalDateTime startRunTime = LocalDateTime.now();
    private RunProgressButton buttonPauseUnlockResume;

    private String runId;

    private RunSettings runSettings = new RunSettings();
    /**
     * Serialized to JSON with Gson so it can be passed to the summary screen as a string extra.
     */
    private SparseBooleanArray newAchievements = new SparseBooleanArray(0);

    //</editor-fold>

    //<editor-fold desc="Events">

    private View.OnClickListener lockScreenListener = view ->
    {
        // A hold that just unlocked the screen swaps this listener in before the finger lifts, so
        // the click that ends that press lands here with isLockHoldAction still true and is
        // skipped instead of locking again.
        if (!isLockHoldAction)
        {
            toggleLockScreen();
        }

        isLockHoldAction = false;
    };

    private View.OnTouchListener unlockScreenListener = new View.OnTouchListener()
    {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent)
        {
            // Used only while the screen is locked: pressing the lock icon starts the hold
            // animation on the pause/unlock button, and lifting early cancels it.
            switch (motionEvent.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                    // The guard stops repeated DOWN events from restarting the animation;
                    // onHoldCancel clears the flag again.
                    if (!isLockPressed)
                    {
                        isLockPressed = true;
                        isLockHoldAction = true;
                        buttonPauseUnlockResume.startAnimation();
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    if (isLockPressed)
                    {
                        buttonPauseUnlockResume.cancelAnimation();
                    }
                    break;
            }

            // Returning false lets the view keep its own touch handling, which is what delivers
            // the click that lockScreenListener later ignores.
            return false;
        }
    };

    //</editor-fold>

    //<editor-fold desc="Activity Events">

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_run);
        // Binding must come before any use of the bound fields, including the MusicPlayer that
        // wraps cvMusicPlayer.
        ButterKnife.bind(this);

        setStatusBarTranslucent(true, rlContent);
        setNavigationBarTranslucent(true, rlContent);
        setToolbar(null, false);

        // initialize the MusicPlayer user control
        musicPlayer = new MusicPlayer(RunActivity.this, cvMusicPlayer);

        // MapView needs each activity lifecycle call forwarded, starting with onCreate here; the
        // other overrides forward the rest.
        mvMap.onCreate(savedInstanceState);

        // init and the whole run setup happen only when the singleton holds a user; otherwise the
        // buttons, receiver and service are never set up.
        User user = UserSingleton.getInstance().user;
        if (user != null)
        {
            this.user = user;
            init();
        }

    }

    private void init()
    {
        runSettings = UserUtils.getRunSettings(this, user.id);

        // A tap pauses or resumes and sends the change to the service; a completed hold toggles
        // the lock. When locked, toggleLockScreen switches this button to hold mode so it becomes
        // the unlock control.
        buttonPauseUnlockResume = new RunProgressButton(RunActivity.this, lPauseUnlockResume, new RunProgressButton.OnActionListener()
        {
            @Override
            public void onClick()
            {
                togglePause(true);
            }

            @Override
            public void onHold()
            {
                toggleLockScreen();
            }

            @Override
            public void onHoldCancel()
            {
                isLockPressed = false;
            }
        });

        buttonPauseUnlockResume.setText(R.string.pause_run);

        // The click callback is empty and the button is put in hold mode, so only a completed hold
        // ends and saves the run.
        RunProgressButton endRunButton = new RunProgressButton(RunActivity.this, lEndRun, new RunProgressButton.OnActionListener()
        {
            @Override
            public void onClick()
            {
            }

            @Override
            public void onHold()
            {
                saveRunAndClose();
            }

            @Override
            public void onHoldCancel()
            {
            }
        });

        endRunButton.setOnHold();
        endRunButton.setText(R.string.hold_to_end_run);

        ibLockScreen.setOnClickListener(lockScreenListener);

        Intent startIntent = getIntent();
        if (startIntent != null)
        {
            // Each extra falls back to the field's current value when it is absent from the
            // intent.
            selectedMode = startIntent.getIntExtra("selectedMode", selectedMode);
            selectedTime = startIntent.getLongExtra("selectedTime", selectedTime);
            selectedDistance = startIntent.getLongExtra("selectedDistance", selectedDistance);
        }

        LocalTime time = LocalTime.now();
        int hour = time.getHourOfDay();

        // Night colors apply from 21:00 through 07:59; for example, hour 22 or hour 3 selects
        // night, and hour 8 keeps the day colors.
        if (hour >= 21 || hour < 8)
        {
            isNightMode = true;
            flScreen.setBackgroundColor(screenColorNight);
            tvDistance.setTextColor(accentColorNight);
            ibToggleNightMode.setImageDrawable(sunIcon);
            musicPlayer.changeControlsColor(accentColorNight);
            flMapSwitch.setBackground(Functions.changeDrawableColor(mapSwitchBackground, screenColorNight));
        }

        // On API 23 and up without fine location access, the permission is requested and loadAll
        // waits for onRequestPermissionsResult; on older versions, or when access is already
        // granted, loadAll runs at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            List<String> permissionsToRequest = new ArrayList<>();

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            {
                permissionsToRequest.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }

            // The list holds at most one entry, so this check only guards against an empty
            // request.
            if (permissionsToRequest.size() > 0)
            {
                requestPermissions(permissionsToRequest.toArray(new String[permissionsToRequest.size()]), getResources().getInteger(R.integer.PERMISSION_REQUEST_LOCATION));
            }
        }
        else
        {
            loadAll(true);
        }
    }

    private void saveRunAndClose()
    {
        try
        {
            Run run = new Run();

            run.id = runId;
            run.userId = this.user.id;
            // Calories are rounded by formatting with no decimals and parsing the result; for
            // example, 123.6 becomes "124" and then 124.
            run.calories = Long.valueOf(String.format(Locale.getDefault(), "%.0f", caloriesBurned));
            run.date = Functions.convertToTorontoDateTime(startRunTime);
            // Distance and pace are divided by 1000 before saving, while the summary intent below
            // gets the raw values.
            run.distance = runDistance / 1000d;
            run.pace = avgSpeed / 1000d;
            run.time = timeCounter;
            run.type = (long) selectedMode;
            run.splits = runSplits;

            Run.update(run, null);

            // add cheers
            run.setCheers(cheers);

            // DeleteSendRunsService is started only if it is not already running.
            if (!DeleteSendRunsService.isRunning(RunActivity.this))
            {
                startService(new Intent(RunActivity.this, DeleteSendRunsService.class));
            }

            // finishAffinity runs before the summary starts, so the summary opens with this
            // activity and the ones below it in the task already finishing.
            finishAffinity();

            Intent summaryIntent = new Intent(RunActivity.this, RunSummaryActivity.class);
            summaryIntent.putExtra("runId", run.id);
            summaryIntent.putExtra("runTime", timeCounter);
            summaryIntent.putExtra("runDistance", runDistance);
            summaryIntent.putExtra("runAvgSpeed", avgSpeed);
            summaryIntent.putExtra("caloriesBurned", caloriesBurned);
            summaryIntent.putExtra("newAchievements", new Gson().toJson(newAchievements));
            startActivity(summaryIntent);
        }
        catch (Exception ex)
        {
            showSaveRunErrorToast();
            XLog.e(ex.getMessage(), ex);
            FirebaseCrash.report(ex);
        }
    }

    private void showSaveRunErrorToast()
    {
        Toast
            .makeText(
                RunActivity.this,
                R.string.unexpected_error_occured,
                Toast.LENGTH_LONG)
            .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // Runs loadAll(true) whenever this request code returns, whether or not access was
            // granted, so the broadcast receiver is registered.
            if (requestCode == getResources().getInteger(R.integer.PERMISSION_REQUEST_LOCATION))
            {
                loadAll(true);
            }
        }
    }

    /**
     * Both callers pass true, so the broadcasting banner is updated and the receiver is registered
     * each time. The goal counters are seeded before the service check, so they are filled in even
     * when RunService is already running.
     */
    private void loadAll(boolean checkBroadcasting)
    {
        if (checkBroadcasting)
        {
            isBroadcasting = UserUtils.getRunBroadcasting(this, this.user.id);
            llDisableBroadcasting.setVisibility(isBroadcasting ? View.VISIBLE : View.GONE);
            loadRunBroadcastReceiver();
        }
        unitsOfMeasure = UserUtils.getUnitsOfMeasure(this, user.id);
        // The unit label goes through distance_format, for example km when unitsOfMeasure is 1 and
        // mi when it is 0.
        tvDistanceLabel.setText(String.format(Locale.getDefault(), getString(R.string.distance_format), getString(unitsOfMeasure > 0 ? R.string.km : R.string.mi)));

        if (selectedMode == 0 && goalPercent < 100)
        {
            tvTime.setText(Functions.secondsToHoursStringFormat(selectedTime));
        }

        if (selectedMode == 1 && goalPercent < 100)
        {
            // Remaining distance drops the fraction of runDistance before subtracting; the format
            // step cuts to two decimals without rounding, for example 1.239 becomes 123 and then
            // 1.23. The comma replace keeps a dot in locales that use a comma as the decimal sign.
            double convertedRemaining = Functions.convertDistanceToKmOrMi(selectedDistance - (long) runDistance, unitsOfMeasure);
            tvDistance.setText(String.format(Locale.getDefault(), "%.2f", (int) (convertedRemaining * 100) / 100.0).replace(',', '.'));
        }

        // If RunService is already running, the map setup and the service start are skipped.
        if (RunService.isRunning(RunActivity.this))
        {
            return;
        }

        mvMap.getMapAsync(googleMap ->
        {
            this.googleMap = googleMap;

            if (ActivityCompat.checkSelfPermission(RunActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            {
                this.googleMap.setMyLocationEnabled(true);
            }

            this.googleMap.getUiSettings().setMyLocationButtonEnabled(false);
            // The map gestures follow the lock state, in case the lock changed before the map was
            // ready.
            this.googleMap.getUiSettings().setAllGesturesEnabled(!isLocked);
            // The camera opens on the last known location at zoom 17 if there is one; otherwise it
            // stays where it is until the first location update.
            Location location = SmartLocation.with(RunActivity.this).location().getLastLocation();
            if (location != null)
            {
                LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                this.googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17));
            }
        });

        // Starts the run service and passes selectedMode to it.
        Intent intent = new Intent(RunActivity.this, RunService.class);
        intent.putExtra("selectedMode", selectedMode);
        startService(intent);
    }

    //region Run Receivers

    private void loadRunBroadcastReceiver()
    {
        // The listener object is built only once, but registerReceiver below runs on every call.
        if (runBroadcastReceiver == null)
        {
            runBroadcastReceiver = new RunBroadcastReceiver(new RunBroadcastReceiver.OnRunListener()
            {
                @Override
                public void onRunIdChanged(String value)
                {
                    runId = value;
                }

                @Override
                public void onLocationChanged(Location location, List<LatLng> points, List<RunSplit> splits)
                {
                    // Splits are stored before the map check, so they are kept even while the map
                    // is not ready yet.
                    runSplits = splits;

                    if (googleMap == null)
                    {
                        return;
                    }

                    LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17));

                    if (polyLine == null)
                    {
                        polyLine = googleMap.addPolyline(new PolylineOptions().width(17).color(ContextCompat.getColor(RunActivity.this, R.color.colorPrimary)));
                    }

                    polyLine.setPoints(points);
                }

                @Override
                public void onTimeChanged(long value)
                {
                    // Example: with selectedTime 300 and value 120, goalPercent becomes 40 and the
                    // label shows 180 seconds left; once goalPercent reaches 100, the label shows
                    // elapsed time.
                    timeCounter = value;

                    if (selectedMode == 0)
                    {
                        updateTimeGoal();
                    }

                    if (selectedMode == 0 && goalPercent < 100)
                    {
                        tvTime.setText(Functions.secondsToHoursStringFormat(selectedTime - timeCounter));
                    }
                    else
                    {
                        tvTime.setText(Functions.secondsToHoursStringFormat(timeCounter));
                    }
                }

                @Override
                public void onDistanceChanged(double value)
                {
                    // Example: with selectedDistance 1000 and value 250.7, the remaining value is
                    // 1000 - 250 = 750 before unit conversion; after the goal is reached, the
                    // distance covered is shown instead.
                    runDistance = value;

                    if (selectedMode == 1)
                    {
                        updateDistanceGoal();
                    }

                    double converted;

                    if (selectedMode == 1 && goalPercent < 100)
                    {
                        converted = Functions.convertDistanceToKmOrMi(selectedDistance - (long) runDistance, unitsOfMeasure);
                    }
                    else
                    {
                        converted = Functions.convertDistanceToKmOrMi((long) runDistance, unitsOfMeasure);
                    }

                    tvDistance.setText(String.format(Locale.getDefault(), "%.2f", (int) (converted * 100) / 100.0).replace(',', '.'));
                }

                @Override
                public void onAvgSpeedChanged(double value)
                {
                    avgSpeed = value;
                }

                @Override
                public void onAvgSpeedPaceChanged(double value)
                {
                    // Pace is worked out from the speed value for the current unit, then shown in
                    // the same time format as the counters.
                    tvPace.setText(Functions.secondsToHoursStringFormat(Functions.calculatePace(unitsOfMeasure, value)));
                }

                @Override
                public void onCaloriesBurnedChanged(double value)
                {
                    caloriesBurned = value;
                }

                @Override
                public void onAchievementsChanged(SparseBooleanArray achievements)
                {
                    newAchievements = achievements;
                }

                @Override
                public void onPausedChanged(boolean value)
                {
                    // Only a real change of state toggles the pause, and false is passed so the
                    // change is not broadcast back as a new PAUSE_RUN action.
                    if (isPaused != value)
                    {
                        togglePause(false);
                    }
                }

                @Override
                public void onCheersChanged(List<Cheer> list)
                {
                    cheers = list;
                }
            });

        }

        // Listens for broadcasts with the RUN action; onDestroy unregisters it.
        registerReceiver(runBroadcastReceiver, new IntentFilter("com.calrabex.pursuitapp.android.RUN"));
    }

    //endregion

    @Override
    protected void onResume()
    {
        super.onResume();

        if (this.user != null)
        {
            // Settings are read again on each resume, so changes made on another screen apply to
            // pause and music behavior.
            runSettings = UserUtils.getRunSettings(this, this.user.id);
        }

        mvMap.onResume();
        musicPlayer.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        mvMap.onPause();
        musicPlayer.onPause();
    }

    @Override
    protected void onDestroy()
    {
        // Lets the safe-mode and pause pulse loops end on their next step.
        isSafeMode = false;
        isPaused = false;

        mvMap.onDestroy();

        // Unregistered only when one was created, because unregisterReceiver fails for a receiver
        // that was never registered.
        if (runBroadcastReceiver != null)
        {
            unregisterReceiver(runBroadcastReceiver);
            runBroadcastReceiver = null;
        }

        // Leaving this screen also stops the run service if it is running.
        if (RunService.isRunning(RunActivity.this))
        {
            stopService(new Intent(RunActivity.this, RunService.class));
        }

        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
        mvMap.onLowMemory();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        mvMap.onSaveInstanceState(outState);
    }

    //</editor-fold>

    //<editor-fold desc="Goal Methods">

    private void updateTimeGoal()
    {
        // Once the goal is reached, no more progress animation runs, and goalPercent keeps the
        // last value computed.
        if (goalPercent >= 100)
        {
            return;
        }

        float oldPercent = goalPercent;

        // The product is computed as a long before the float division; for example, timeCounter
        // 150 and selectedTime 300 give 15000 / 300 = 50 percent.
        goalPercent = (timeCounter * 100) / (float) selectedTime;

        goalAnimation(oldPercent, goalPercent);
    }

    private void updateDistanceGoal()
    {
        if (goalPercent >= 100)
        {
            return;
        }

        float oldPercent = goalPercent;

        // Example: runDistance 400 and selectedDistance 1000 give 40000 / 1000 = 40 percent.
        goalPercent = ((float) runDistance * 100) / (float) selectedDistance;

        goalAnimation(oldPercent, goalPercent);
    }

    /**
     * Animates the progress view's layout weight from the old to the new percent over one second,
     * with a weight of percent times 1000 (50 percent gives 50000). A hardware layer is used
     * during the animation and removed at the end.
     */
    private void goalAnimation(float from, float to)
    {
        vProgress.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        ValueAnimator valueAnimator = ValueAnimator.ofFloat(from, to);
        valueAnimator.setDuration(1000);
        valueAnimator.setInterpolator(new LinearInterpolator());
        valueAnimator.addUpdateListener(animation -> vProgress.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, (float)animation.getAnimatedValue() * 1000)));
        valueAnimator.addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                vProgress.setLayerType(View.LAYER_TYPE_NONE, null);
            }
        });
        valueAnimator.start();
    }

    //</editor-fold>

    //<editor-fold desc="Button Methods">

    @OnClick(R.id.ibToggleSafeMode)
    public void toggleSafeMode()
    {
        // Flips the flag first, because toggleMode and the red and transparent loops read it to
        // decide whether to keep pulsing.
        isSafeMode = !isSafeMode;

        toggleMode(isSafeMode);
    }

    private void toggleLockScreen()
    {
        // Locking animates the padlock to black over 200 ms, disables the night, safe and map
        // controls and the map gestures, and makes the pause button a hold-to-unlock control;
        // unlocking reverses all of this.
        isLocked = !isLocked;
        ibLockScreen.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        ValueAnimator valueAnimator;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            valueAnimator = ValueAnimator.ofArgb(padlockColor, isLocked ? ContextCompat.getColor(this, android.R.color.black) : ContextCompat.getColor(this, android.R.color.white));
        }
        else
        {
            valueAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), padlockColor, isLocked ? ContextCompat.getColor(this, android.R.color.black) : ContextCompat.getColor(this, android.R.color.white));
        }
        valueAnimator.setDuration(200);
        valueAnimator.setInterpolator(new LinearInterpolator());
        valueAnimator.addUpdateListener(animation -> ibLockScreen.setImageDrawable(Functions.changeDrawableColor(ibLockScreen.getDrawable(), (int)animation.getAnimatedValue())));
        valueAnimator.addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                ibLockScreen.setLayerType(View.LAYER_TYPE_NONE, null);
            }
        });
        valueAnimator.start();

        ibToggleNightMode.setEnabled(!isLocked);
        ibToggleSafeMode.setEnabled(!isLocked);
        scMapSwitch.setEnabled(!isLocked);

        if (googleMap != null)
        {
            googleMap.getUiSettings().setAllGesturesEnabled(!isLocked);
        }

        // The label reads hold-to-unlock while locked, and otherwise resume or pause depending on
        // isPaused.
        buttonPauseUnlockResume.setText(isLocked ? R.string.hold_to_unlock : isPaused ? R.string.resume : R.string.pause_run);

        // While paused, the end-run button is hidden when locking and shown again when unlocking,
        // because animateButtons(false) gives the whole row to the pause button.
        if (isPaused)
        {
            animateButtons(!isLocked);
        }

        musicPlayer.toggleLock(isLocked);

        // Cleared here so the next press on the locked icon can start the hold animation again.
        isLockPressed = false;

        // While locked, the lock icon only reacts to touches that drive the hold; when unlocked it
        // goes back to a plain click that locks.
        if (isLocked)
        {
            buttonPauseUnlockResume.setOnHold();
            ibLockScreen.setOnClickListener(null);
            ibLockScreen.setOnTouchListener(unlockScreenListener);
        }
        else
        {
            buttonPauseUnlockResume.setOnClick();
            ibLockScreen.setOnClickListener(lockScreenListener);
            ibLockScreen.setOnTouchListener(null);
        }
    }

    /**
     * sendAction is true for taps on the button and false when the service reports the change, so
     * only the user's own taps are broadcast as PAUSE_RUN.
     */
    private void togglePause(boolean sendAction)
    {
        isPaused = !isPaused;

        buttonPauseUnlockResume.setText(isPaused ? R.string.resume : R.string.pause_run);

        if (sendAction)
        {
            Intent intent = new Intent();
            intent.setAction("com.calrabex.pursuitapp.android.PAUSE_RUN");
            intent.putExtra("pause", isPaused);
            sendBroadcast(intent);
        }

        // When paused, both buttons end with weight 500 so the end-run button shows; when resumed,
        // the pause button returns to 1000 and the end-run button to 0.
        animateButtons(isPaused);

        if (isPaused)
        {
            // Starts the fade loop on the counters, which keeps pulsing through
            // textsToNonTransparent until isPaused is false.
            textsToTransparent(false);
            if (musicPlayer.isMusicPlaying() && runSettings.isPauseMusicIfRunIsPaused())
            {
                musicPlayer.pauseSong();
            }
        }
        else
        {
            // On resume, playSong is called whenever the setting is on, whether or not music was
            // playing before the pause.
            if (runSettings.isPauseMusicIfRunIsPaused())
            {
                musicPlayer.playSong();
            }
        }
    }

    private void animateButtons(boolean pause)
    {
        llPauseUnlockResume.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        llEndRun.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // The value runs from 0 to 500 in 200 ms, and the two weights always add up to 1000 at the
        // end of each direction.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(0, 500);
        valueAnimator.setDuration(200);
        valueAnimator.setInterpolator(new LinearInterpolator());
        valueAnimator.addUpdateListener(animation ->
        {
            int value = (int) animation.getAnimatedValue();

            llPauseUnlockResume.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, pause ? 1000 - value : 500 + value));
            llEndRun.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, pause ? value : 500.0f - value));
        });
        valueAnimator.addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                llPauseUnlockResume.setLayerType(View.LAYER_TYPE_NONE, null);
                llEndRun.setLayerType(View.LAYER_TYPE_NONE, null);
            }
        });
        valueAnimator.start();
    }

    /**
     * Fades the alpha of the three counters from 255 to 128 over 500 ms; in safe mode the target
     * stays 255 and the duration is 0. The end listener always fades them back in, so one loop
     * step lasts 500 ms plus 500 ms, plus a 300 ms delay when allowFading is true.
     */
    private void textsToTransparent(boolean allowFading)
    {
        tvDistance.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        tvPace.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        tvTime.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        ValueAnimator valueAnimator = ValueAnimator.ofInt(255, isSafeMode ? 255 : 128);

        if (allowFading)
        {
            valueAnimator.setStartDelay(isSafeMode ? 0 : 300);
        }

        valueAnimator.setDuration(isSafeMode ? 0 : 500);
        valueAnimator.setInterpolator(new LinearInterpolator());
        valueAnimator.addUpdateListener(animation ->
        {
            int value = (int) animation.getAnimatedValue();
            // setAlphaComponent changes only the alpha and keeps each view's current RGB color, so
            // the fade respects the day, night and safe colors.
            tvDistance.setTextColor(ColorUtils.setAlphaComponent(tvDistance.getCurrentTextColor(), value));
            tvPace.setTextColor(ColorUtils.setAlphaComponent(tvPace.getCurrentTextColor(), value));
            tvTime.setTextColor(ColorUtils.setAlphaComponent(tvTime.getCurrentTextColor(), value));
        });
        valueAnimator.addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                textsToNonTransparent();

                tvDistance.setLayerType(View.LAYER_TYPE_NONE, null);
                tvPace.setLayerType(View.LAYER_TYPE_NONE, null);
                tvTime.setLayerType(View.LAYER_TYPE_NONE, null);
            }
        });
        valueAnimator.start();
    }

    /**
     * Brings the alpha back to 255, starting from 128, or from 255 in safe mode. If the run is
     * still paused when it ends, it starts another fade-out with the delay.
     */
    private void textsToNonTransparent()
    {
        tvDistance.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        tvPace.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        tvTime.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        ValueAnimator valueAnimator = ValueAnimator.ofInt(isSafeMode ? 255 : 128, 255);
        valueAnimator.setDuration(isSafeMode ? 0 : 500);
        valueAnimator.setInterpolator(new LinearInterpolator());
        valueAnimator.addUpdateListener(animation ->
        {
            int value = (int) animation.getAnimatedValue();
            tvDistance.setTextColor(ColorUtils.setAlphaComponent(tvDistance.getCurrentTextColor(), value));
            tvPace.setTextColor(ColorUtils.setAlphaComponent(tvPace.getCurrentTextColor(), value));
            tvTime.setTextColor(ColorUtils.setAlphaComponent(tvTime.getCurrentTextColor(), value));
        });
        valueAnimator.addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                if (isPaused)
                {
                    textsToTransparent(true);
                }

                tvDistance.setLayerType(View.LAYER_TYPE_NONE, null);
                tvPace.setLayerType(View.LAYER_TYPE_NONE, null);
                tvTime.setLayerType(View.LAYER_TYPE_NONE, null);
            }
        });
        valueAnimator.start();
    }

    @OnClick(R.id.ibToggleNightMode)
    public void toggleNightMode()
    {
        // Turning night mode on or off also ends safe mode, so a running red and transparent loop
        // stops at its next step.
        isNightMode = !isNightMode;
        isSafeMode = false;

        toggleMode(false);
    }

    /**
     * The parameter hides the field of the same name: a true argument keeps the night icon and
     * uses white text with the night background, while false picks colors and icon from
     * isNightMode. It then starts the red pulse or a single fade to transparent.
     */
    private void toggleMode(boolean isSafeMode)
    {
        ColorDrawable colorDrawable = (ColorDrawable) flScreen.getBackground();
        int backgroundFrom = colorDrawable.getColor();
        // When the argument is true, this.isSafeMode is also true in the only caller that passes
        // true, so the night background is always picked in that case.
        int backgroundTo = isSafeMode ? (this.isSafeMode ? screenColorNight : screenColorDay) : (isNightMode ? screenColorNight : screenColorDay);

        int textColorFrom = tvDistance.getCurrentTextColor();
        int textColorTo = isSafeMode ? accentColorDay : (isNightMode ? accentColorNight : accentColorDay);

        Drawable newIcon = isSafeMode ? ibToggleNightMode.getDrawable() : (isNightMode ? sunIcon : moonIcon);

        // The map switch frame changes color at once to the target background, without animation.
        flMapSwitch.setBackground(Functions.changeDrawableColor(mapSwitchBackground, backgroundTo));

        flScreen.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        ValueAnimator valueAnimatorBackground;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            valueAnimatorBackground = ValueAnimator.ofArgb(backgroundFrom, backgroundTo);
        }
        else
        {
            valueAnimatorBackground = ValueAnimator.ofObject(new ArgbEvaluator(), backgroundFrom, backgroundTo);
        }
        valueAnimatorBackground.setDuration(250);
        valueAnimatorBackground.setInterpolator(new LinearInterpolator());
        valueAnimatorBackground.addUpdateListener(animation -> flScreen.setBackgroundColor((int) animation.getAnimatedValue()));
        valueAnimatorBackground.addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                flScreen.setLayerType(View.LAYER_TYPE_NONE, null);
            }
        });
        valueAnimatorBackground.start();

        tvDistance.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        ValueAnimator valueAnimatorText;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            valueAnimatorText = ValueAnimator.ofArgb(textColorFrom, textColorTo);
        }
        else
        {
            valueAnimatorText = ValueAnimator.ofObject(new ArgbEvaluator(), textColorFrom, textColorTo);
        }
        valueAnimatorText.setDuration(250);
        valueAnimatorText.setInterpolator(new LinearInterpolator());
        valueAnimatorText.addUpdateListener(animation ->
        {
            int value = (int) animation.getAnimatedValue();
            tvDistance.setTextColor(value);
            // The music controls follow the distance text color at each animation step.
            musicPlayer.changeControlsColor(value);
        });
        valueAnimatorText.addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                tvDistance.setLayerType(View.LAYER_TYPE_NONE, null);
            }
        });
        valueAnimatorText.start();

        ibToggleNightMode.setImageDrawable(newIcon);

        if (isSafeMode)
        {
            safeModeRed();
        }
        else
        {
            safeModeTransparent(false);
        }
    }

    /**
     * Animates the safe overlay from its current color to red over 120 ms; while safe mode stays
     * on, each end starts the fade to transparent, which comes back here. This makes a pulse of
     * about 420 ms: 120 ms, plus a 100 ms delay, plus 200 ms.
     */
    private void safeModeRed()
    {
        vSafeView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        ValueAnimator valueAnimatorRed;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            valueAnimatorRed = ValueAnimator.ofArgb(((ColorDrawable) vSafeView.getBackground()).getColor(), safeColorRed);
        }
        else
        {
            valueAnimatorRed = ValueAnimator.ofObject(new ArgbEvaluator(), ((ColorDrawable) vSafeView.getBackground()).getColor(), safeColorRed);
        }
        valueAnimatorRed.setDuration(120);
        valueAnimatorRed.setInterpolator(new LinearInterpolator());
        valueAnimatorRed.addUpdateListener(animation -> vSafeView.setBackgroundColor((int) animation.getAnimatedValue()));
        valueAnimatorRed.addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                if (isSafeMode)
                {
                    safeModeTransparent(true);
                }

                vSafeView.setLayerType(View.LAYER_TYPE_NONE, null);
            }
        });
        valueAnimatorRed.start();
    }

    /**
     * With allowFading false, as when safe mode is turned off, the overlay fades to transparent at
     * once over 200 ms; because isSafeMode is then false, the loop stops after this step.
     */
    private void safeModeTransparent(boolean allowFading)
    {
        vSafeView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        ValueAnimator valueAnimatorTransparent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            valueAnimatorTransparent = ValueAnimator.ofArgb(((ColorDrawable) vSafeView.getBackground()).getColor(), safeColorTransparent);
        }
        else
        {
            valueAnimatorTransparent = ValueAnimator.ofObject(new ArgbEvaluator(), ((ColorDrawable) vSafeView.getBackground()).getColor(), safeColorTransparent);
        }

        if (allowFading)
        {
            valueAnimatorTransparent.setStartDelay(100);
        }
        valueAnimatorTransparent.setDuration(200);
        valueAnimatorTransparent.setInterpolator(new LinearInterpolator());
        valueAnimatorTransparent.addUpdateListener(animation -> vSafeView.setBackgroundColor((int) animation.getAnimatedValue()));
        valueAnimatorTransparent.addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                if (isSafeMode)
                {
                    safeModeRed();
                }

                vSafeView.setLayerType(View.LAYER_TYPE_NONE, null);
            }
        });
        valueAnimatorTransparent.start();
    }

    /**
     * Leaving the body empty means the system back button does nothing, so the screen is left only
     * by holding the end-run button.
     */
    @Override
    public void onBackPressed()
    {

    }

    /**
     * The map and the counters take turns on the screen based on the switch state.
     */
    @OnCheckedChanged(R.id.scMapSwitch)
    public void showMap()
    {
        mvMap.setVisibility(scMapSwitch.isChecked() ? View.VISIBLE : View.GONE);
        llCounters.setVisibility(!scMapSwitch.isChecked() ? View.VISIBLE : View.GONE);
    }

    //</editor-fold>

    //<editor-fold desc="llDisableBroadcasting">

    @BindView(R.id.llDisableBroadcasting)
    LinearLayout llDisableBroadcasting;

    /**
     * Slides the broadcasting banner down by its own height over 200 ms, and fillAfter keeps it
     * there. At the start, the banner becomes unclickable, the flag is cleared and a
     * DISABLE_BROADCASTING broadcast is sent; at the end, the banner is hidden.
     */
    @OnClick(R.id.llDisableBroadcasting)
    public void disableBroadcasting()
    {
        llDisableBroadcasting.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        TranslateAnimation translateAnimation = new TranslateAnimation(
            Animation.ABSOLUTE,
            0f,
            Animation.ABSOLUTE,
            0f,
            Animation.ABSOLUTE,
            0f,
            Animation.ABSOLUTE,
            llDisableBroadcasting.getHeight());

        translateAnimation.setDuration(200);
        translateAnimation.setFillAfter(true);

        translateAnimation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
                llDisableBroadcasting.setClickable(false);

                isBroadcasting = false;

                Intent intent = new Intent();
                intent.setAction("com.calrabex.pursuitapp.android.DISABLE_BROADCASTING");
                sendBroadcast(intent);
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                llDisableBroadcasting.setVisibility(View.GONE);

                llDisableBroadcasting.setLayerType(View.LAYER_TYPE_NONE, null);
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }
        });

        llDisableBroadcasting.startAnimation(translateAnimation);
    }

    //</editor-fold>
}
