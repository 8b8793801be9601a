/*
 * Records a run in a background Android service. A location stream feeds distance, speed, pace,
 * calories and one-kilometer splits, while a one-second handler tick counts active time. Each fix
 * passes through auto-pause, accuracy, pause and mock checks. The fix is then stored in a Realm
 * temporary run, sent to the optional live broadcast helper, and published to the UI by a
 * package-local broadcast carrying all totals. The paused state combines manual pause broadcasts,
 * phone-call state and low-speed auto pause; achievements fetched from Firebase are checked on
 * each fix and each active second. startLocation, which needs the user singleton, must run before
 * fixes, speech or Realm writes take effect.
 */
package com.calrabex.pursuitapp.android.main.run.utils;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.SparseBooleanArray;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.firebase.models.Cheer;
import com.calrabex.pursuitapp.android.firebase.models.Run;
import com.calrabex.pursuitapp.android.firebase.models.RunSplit;
import com.calrabex.pursuitapp.android.firebase.models.User;
import com.calrabex.pursuitapp.android.main.run.RunActivity;
import com.calrabex.pursuitapp.android.utils.Achievements;
import com.calrabex.pursuitapp.android.utils.Functions;
import com.calrabex.pursuitapp.android.utils.RunsStats;
import com.calrabex.pursuitapp.android.utils.UserSingleton;
import com.calrabex.pursuitapp.android.utils.UserUtils;
import com.calrabex.pursuitapp.android.utils.realm.Coordinates;
import com.calrabex.pursuitapp.android.utils.realm.RunJson;
import com.calrabex.pursuitapp.android.utils.realm.TempRun;

import io.nlopez.smartlocation.SmartLocation;
import io.nlopez.smartlocation.location.config.LocationParams;
import io.nlopez.smartlocation.location.providers.LocationGooglePlayServicesWithFallbackProvider;
import io.realm.Realm;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.Period;

public class RunService extends Service {

    public static final int NOTIFICATION_ID = 1;
    /**
     * Largest reported horizontal accuracy, in meters, a fix may have and still be used for
     * tracking. Worse fixes are dropped before any pause or distance handling, though they can
     * still end an auto pause first.
     */
    private static final int MAXIMUM_TRACKING_THRESHOLD = 35;


    private PauseRunBroadcastReceiver pauseRunBroadcastReceiver;
    private DisableBroadcastingBroadcastReceiver disableBroadcastingBroadcastReceiver;
    private BroadcastReceiver callBroadcastReceiver;
    private Resources resources;

    //Run Info and Storage
    private int selectedMode = 2;
    /**
     * Key of this run, created in startLocation and used with the user id to find the TempRun
     * record in Realm; it is null until then.
     */
    private String runId;
    /**
     * Next threshold for spoken feedback, in seconds or in meters depending on the feedback
     * frequency unit. updateSpeechValue advances it each time it is reached.
     */
    private long nextSpeechValue = 0;

    /**
     * timeCounter counts only ticks while not paused and is what gets stored, spoken and used for
     * splits; realTimeCounter counts every tick of the timer, paused or not.
     */
    private long timeCounter = 0; //in seconds
    private long realTimeCounter = 0;//in seconds

    /**
     * prevSplitTime is timeCounter at the last split. prevSplitEndIndex is the locations index
     * where that split ended, starting at -1 so the first split begins at index 0.
     * nextSplitDistance is the run distance in meters that closes the next split.
     */
    private long prevSplitTime = 0;
    private long prevSplitEndIndex = -1;
    private double nextSplitDistance = 1000;

    private double runDistance = 0.0; //in meters
    private double avgSpeed = 0.0; //in meteres per secs
    /**
     * Mean of at most the last 30 segment speeds, so the spoken and broadcast pace follows recent
     * running rather than the whole run.
     */
    private double avgSpeedPace = 0.0; //in meteres per secs used for pace calculations only
    private double caloriesBurned = 0.0; //in calories

    /**
     * isPaused is the combined state read everywhere, and the three flags below record why. Call
     * and auto pause change isPaused only when neither other cause is active, while a manual pause
     * or resume sets it directly and clears both other flags.
     */
    private boolean isPaused = false; //if in paused state
    private boolean isManuallyPaused = false; //manually paused
    private boolean isAutoPaused = false; //auto paused
    private boolean isCallPaused = false; //paused for call

    /**
     * One speed per accepted segment between consecutive fixes, in meters per second; avgSpeed is
     * the mean of the whole list.
     */
    private List<Double> speeds = new ArrayList<>(); //list of all speeds (in meteres per secs)
    /**
     * Every accepted, unpaused fix in order; split indexes and the fastest-kilometer check both
     * index into this list.
     */
    private List<Location> locations = new ArrayList<>(); //list of all locations
    /**
     * Last accepted fix, used for segment distance and time. It is cleared during a manual or call
     * pause so the gap is not counted.
     */
    private Location prevLocation;
    private List<RunSplit> splits = new ArrayList<>(); //run splits
    private List<LatLng> latLngs = new ArrayList<>(); //list of latilungitude path
    private List<Cheer> cheers = new ArrayList<>(); //list of cheers broadcast messages

    //achievements
    private SparseBooleanArray achievements = null;
    /**
     * Achievements earned during this run only, sent to the UI as JSON with every update. The
     * achievements map itself stays null until the Firebase fetch returns, which keeps every check
     * off until then.
     */
    private SparseBooleanArray newAchievements = new SparseBooleanArray(0);

    //User Info
    private User user;
    private RunSettings runSettings;
    /**
     * A value above zero selects kilometers, otherwise miles, for spoken feedback and its distance
     * thresholds.
     */
    private int unitsOfMeasure;

    //Live Run
    private LiveRunHelper liveRunHelper;

    private SpeechHelper speechHelper;


    /**
     * The one-second timer starts here, before any user or run exists; its tick skips Realm writes
     * until startLocation has set the user.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        //Start timer
        timeCounterHandler.postDelayed(timeCounterRunnable, 1000);

        this.resources = getResources();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * A null intent leaves selectedMode at its current value. Tracking starts only if the user
     * singleton already holds a user; otherwise the timer runs but no fixes are recorded.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null){
            selectedMode = intent.getIntExtra("selectedMode", 2);
        }

        makeNotification();

        // A manual pause or resume sets both isPaused and isManuallyPaused and clears the auto and
        // call causes, so it overrides them.
        pauseRunBroadcastReceiver = new PauseRunBroadcastReceiver(isPaused -> {
            this.isPaused = isPaused;
            this.isManuallyPaused = isPaused;
            this.isAutoPaused = false;
            this.isCallPaused = false;
        });
        registerReceiver(pauseRunBroadcastReceiver, new IntentFilter("com.calrabex.pursuitapp.android.PAUSE_RUN"));

        // Ending live broadcasting here leaves tracking, storage and the UI broadcast running.
        disableBroadcastingBroadcastReceiver = new DisableBroadcastingBroadcastReceiver(() -> {
            if(liveRunHelper != null){
                liveRunHelper.endBroadcasting();
            }
        });
        registerReceiver(disableBroadcastingBroadcastReceiver, new IntentFilter("com.calrabex.pursuitapp.android.DISABLE_BROADCASTING"));

        speechHelper = new SpeechHelper(getApplicationContext());

        //start location if user exists
        User user = UserSingleton.getInstance().user;
        if(user != null){
            this.user = user;
            startLocation();
        }

        // START_STICKY asks the system to recreate the service after it is killed and call
        // onStartCommand again, possibly with a null intent.
        return START_STICKY;
    }

    /**
     * runId, units and runSettings are set before the location stream starts, since the fix
     * callback, addToJson and speak all read them. The achievement fetch is asynchronous; its
     * callback resets newAchievements and runs checkAchievements once the map arrives.
     */
    private void startLocation() {
        //get achievements
        Achievements.getFirebaseAchievements(this.user.id, firebaseAchievements -> {
            this.achievements = firebaseAchievements;
            this.newAchievements = new SparseBooleanArray(0);
            checkAchievements();
        });

        runId = Run.getNewId(user.id);

        unitsOfMeasure = UserUtils.getUnitsOfMeasure(getApplicationContext(), user.id);

        //get settings
        runSettings = UserUtils.getRunSettings(getApplicationContext(), user.id);

        //set live run broadcasting
        if(UserUtils.getRunBroadcasting(getApplicationContext(), user.id)) {
            //Set up live tracking
            liveRunHelper = new LiveRunHelper(cheer -> {
                // Cheers from live broadcasting are appended and pushed to the UI at once instead
                // of waiting for the next tick.
                cheers.add(cheer);
                sendNewValues();
            });
            liveRunHelper.setSpeechHelper(speechHelper);
            liveRunHelper.setRunSettings(runSettings);
        }

        //is pause for phone call
        if (runSettings.isPauseRunForCalls(getApplicationContext())) {
            //set up pause for phone call
            callBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Settings are re-read on every phone event, so turning pause-for-calls off
                    // mid-run stops further changes even though the receiver stays registered.
                    if (runSettings == null || !runSettings.isPauseRunForCalls(getApplicationContext())) {
                        return;
                    }

                    // Ringing and off-hook both pause and idle resumes; an intent without one of
                    // these three states leaves isCallPaused as it was.
                    String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

                    if(TelephonyManager.EXTRA_STATE_RINGING.equals(state)){
                        //on incoming call or dialing
                        isCallPaused = true;
                    }else if(TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)){
                        //on call in progress
                        isCallPaused = true;
                    }else if(TelephonyManager.EXTRA_STATE_IDLE.equals(state)){
                        //on call ended
                        isCallPaused = false;
                    }

                    //set paused state
                    if(!isManuallyPaused && !isAutoPaused) {
                        // While a manual or auto pause holds, the call state is only recorded in
                        // isCallPaused and does not change isPaused.
                        isPaused = isCallPaused;
                    }

                    //update broadcasts
                    sendNewValues();
                }
            };

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
            intentFilter.addAction("android.intent.action.NEW_OUTGOING_CALL");

            registerReceiver(callBroadcastReceiver, intentFilter);
        }

        //init first speech value
        updateSpeechValue(runSettings.getFeedbackOptions(), unitsOfMeasure);

        // Fixes arrive from a Google Play Services provider with fallback, at navigation accuracy.
        // Each callback runs, in order: derived speed, auto-pause release, accuracy filter, pause
        // handling, mock filter, totals, storage, path, splits, UI update, auto pause, speech and
        // achievements.
        new SmartLocation.Builder(getApplicationContext())
                .logging(false)
                .build()
                .location(new LocationGooglePlayServicesWithFallbackProvider(getApplicationContext()))
                .config(LocationParams.NAVIGATION)
                .start(location -> {
                    // The provider's speed is replaced by distance over time since the previous
                    // fix, e.g. 12 m in 4000 ms gives 3 m/s, so auto-pause decisions use this
                    // derived speed. The time check avoids dividing by zero or by a negative
                    // interval.
                    if(prevLocation != null && location.getTime() > prevLocation.getTime()) {
                        //speed from distance and elapsed time since the previous location
                        location.setSpeed((float) (location.distanceTo(prevLocation) / (((location.getTime() - prevLocation.getTime())) / 1000.0)));
                    }

                    //check to remove auto pause
                    checkToRemoveAutoPause(location);

                    // check accuracy
                    if (location.hasAccuracy() && location.getAccuracy() > MAXIMUM_TRACKING_THRESHOLD) {
                        //skip if accuracy is lower than the threshold
                        return;
                    }

                    // While paused, the fix is still stored in Realm with its pause flag but adds
                    // nothing to distance, speeds, locations, path or splits.
                    if(isPaused) {
                        //if paused and manual pause
                        if(!isAutoPaused) {
                            // For a manual or call pause the previous fix is dropped so ground
                            // covered while paused is not added on resume. Under auto pause it is
                            // kept, so that distance is counted with the next active fix.
                            prevLocation = null;
                        }
                        //add to json
                        addToJson(location);
                        return;
                    }

                    // check mock location. If true set ignore
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
                        // From API 18 each fix reports whether it is mocked; older versions fall
                        // back to the device-wide check in Functions.isMockLocationOn. Mocked
                        // fixes are dropped entirely, even from Realm.
                        if(location.isFromMockProvider()){
                            return;
                        }
                    }else{
                        if(Functions.isMockLocationOn(getApplicationContext())) {
                            return;
                        }
                    }

                    //check if have prevlocation
                    if(prevLocation != null && location.getTime() > prevLocation.getTime()){

                        // The first fix, or the first after a manual or call pause, only becomes
                        // the starting point. additionalTime is in seconds, so speedLocation is in
                        // meters per second, e.g. 15 m over 5000 ms gives 3 m/s.
                        double additionalDistance = location.distanceTo(prevLocation); //in meters
                        double additionalTime = (double)(location.getTime() - prevLocation.getTime()) / 1000;
                        double speedLocation = additionalDistance / additionalTime; //in meters per seconds

                        //add to speeds
                        speeds.add(speedLocation);
                        runDistance += additionalDistance;

                        double speedsSum = 0.0;
                        //calculate avg speed
                        for(Double doubleSpeed : speeds){
                            speedsSum += doubleSpeed;
                        }

                        //avg speed
                        avgSpeed = speedsSum / speeds.size();

                        //avg pace speed
                        List<Double> paceSpeedsSubList = speeds.subList(Math.max(speeds.size() - 30, 0), speeds.size());
                        // With 50 speeds the pace window covers indexes 20 to 49; with 30 or fewer
                        // it covers all of them.
                        double paceSpeedsSum = 0.0;
                        for(Double doubleSpeed : paceSpeedsSubList){
                            paceSpeedsSum += doubleSpeed;
                        }

                        avgSpeedPace = paceSpeedsSum / paceSpeedsSubList.size();

                        //calculate calories burned
                        calculateCalories(additionalTime, speedLocation);
                    }

                    //Add all stats to list of locations
                    locations.add(location);

                    // prevLocation must be set before the LatLng below, which reads from it, and
                    // before the next fix computes its segment.
                    prevLocation = location;

                    //add to json
                    addToJson(location);

                    LatLng point = new LatLng(prevLocation.getLatitude(), prevLocation.getLongitude());

                    latLngs.add(point);

                    if (liveRunHelper != null) {
                        liveRunHelper.addPoint(point);
                    }

                    //add all points to calculate splits
                    addSplit();

                    //send intent to update ui
                    sendNewValues();


                    //Auto pause when not moving < 0.3m/s or 1.08 km/h or 0.671 mph
                    autoPauseRunTime(location);

                    //speak to user
                    speak(runSettings.getFeedbackOptions(), unitsOfMeasure);

                    //check achievements
                    if(achievements != null){
                        checkAchievements();
                    }

                });
    }

    /**
     * Runs after the fix has been counted, so the fix that triggers auto pause still adds its
     * distance. Auto pause needs accuracy within 10 m and a speed below 0.3 m/s; any other fix,
     * including one without accuracy or speed, clears isAutoPaused.
     */
    private void autoPauseRunTime(Location location) {
        //Auto pause when not moving < 0.3m/s or 1.08 km/h or 0.671 mph
        if(runSettings != null && runSettings.isAutoPauseRun()) {
            isAutoPaused = location.hasAccuracy() && location.hasSpeed() && location.getAccuracy() <= 10 && location.getSpeed() < 0.3; //meters per seconds

            //check if manal pause
            if(!isManuallyPaused && !isCallPaused){
                // A manual or call pause is never overridden here, though isAutoPaused is still
                // recorded.
                isPaused = isAutoPaused;
            }
        }
    }

    /**
     * Runs before the accuracy filter, so even a fix rejected later can end an auto pause.
     * Resuming needs only 0.15 m/s against 0.3 m/s to pause, so speeds between the two keep the
     * current state; a fix with accuracy worse than 10 m also resumes.
     */
    private void checkToRemoveAutoPause(Location location) {

        if(!isAutoPaused){
            //if not auto paused than exit
            return;
        }

        if (!location.hasAccuracy() || !location.hasSpeed()) {
            //without accuracy or speed, resume
            isAutoPaused = false;
            isPaused = false;
            return;
        }

        if(location.getAccuracy() > 10 || location.getSpeed() >= 0.15){
            //resume if accuracy is poor or moving again
            isAutoPaused = false;
            isPaused = false;
        }

    }

    /**
     * Called on every accepted fix and every active second once the Firebase map has loaded. Each
     * check is skipped once its type is set in achievements, which addAchievement does itself.
     */
    private void checkAchievements() {
        //Get achievements
        UserSingleton userSingleton = UserSingleton.getInstance();
        RunsStats runsStats = userSingleton.runsStats;
        LocalDateTime localDateTime = LocalDateTime.now();

        //Checking
        if(selectedMode <= 2) {
            //FIRST RUN
            if (!achievements.get(Achievements.ACHIEVEMENT_FIRSTRUN, false)) {
                // The run-count and distance checks apply only to modes up to 2, and they add the
                // current run to the stored history. With 99 stored runs, the current one makes
                // 100. Stored totalDistance is in kilometers, so 0.3 km stored plus 200 m now
                // reaches 500 m.
                addAchievement(Achievements.ACHIEVEMENT_FIRSTRUN);
            }

            //100 RUNS CHECK
            if (!achievements.get(Achievements.ACHIEVEMENT_CANTSTOP, false) && (userSingleton.runs.size() + 1) >= 100) {
                addAchievement(Achievements.ACHIEVEMENT_CANTSTOP);
            }

            //500m FIRST RUNS
            if (!achievements.get(Achievements.ACHIEVEMENT_BABYSTEPS, false) && ((runsStats.totalDistance * 1000) + runDistance) >= 500) {
                addAchievement(Achievements.ACHIEVEMENT_BABYSTEPS);
            }

            //10k FIRST RUN
            if (!achievements.get(Achievements.ACHIEVEMENT_GOINGTHEDISTANCE, false) && runDistance >= 10000) {
                addAchievement(Achievements.ACHIEVEMENT_GOINGTHEDISTANCE);
            }
        }

        //CHRISTMAS DAY RUN 12/25
        if(!achievements.get(Achievements.ACHIEVEMENT_SANTASHUFFLE, false) && (localDateTime.getMonthOfYear() == 12) && (localDateTime.getDayOfMonth() == 25)){
            addAchievement(Achievements.ACHIEVEMENT_SANTASHUFFLE);
        }

        //VALENTINES DAY RUN 02/14
        if(!achievements.get(Achievements.ACHIEVEMENT_LOVEBUG, false) && (localDateTime.getMonthOfYear() == 2) && (localDateTime.getDayOfMonth() == 14)){
            addAchievement(Achievements.ACHIEVEMENT_LOVEBUG);
        }

        //NIGHT RUN 9 PM to 4 AM
        if(!achievements.get(Achievements.ACHIEVEMENT_NIGHTOWL, false) && (localDateTime.getHourOfDay() >= 21 || localDateTime.getHourOfDay() <= 4)){
            // Hours 21 through 4 match, so this window runs from 21:00 to 04:59 device local time;
            // the next check matches 05:00 to 06:59.
            addAchievement(Achievements.ACHIEVEMENT_NIGHTOWL);
        }

        //EARLY MORNING RUN 5 AM TO 6 AM
        if(!achievements.get(Achievements.ACHIEVEMENT_EARLYBIRD, false) && localDateTime.getHourOfDay() >= 5 && localDateTime.getHourOfDay() <= 6){
            addAchievement(Achievements.ACHIEVEMENT_EARLYBIRD);
        }

        //KITCHEN SINK ALL THREE MODES
        if(!achievements.get(Achievements.ACHIEVEMENT_WELLROUNDED, false)){

            // Per-mode counts come from stored stats keyed 0, 1 and 2, matching selectedMode. The
            // current run adds one to its mode before the test that all three counts are non-zero.
            int timedRunsCount = runsStats.runsCountByType.get(0, 0);
            int distanceRunsCount = runsStats.runsCountByType.get(1, 0);
            int openRunsCount = runsStats.runsCountByType.get(2, 0);

            switch (selectedMode){
                case 0:
                    timedRunsCount += 1;
                    break;
                case 1:
                    distanceRunsCount += 1;
                    break;
                case 2:
                    openRunsCount += 1;
                    break;
            }

            if(timedRunsCount > 0 && distanceRunsCount > 0 && openRunsCount > 0){
                addAchievement(Achievements.ACHIEVEMENT_WELLROUNDED);
            }
        }

        //5 minute split
        if(!achievements.get(Achievements.ACHIEVEMENT_CHEETAH, false) && runDistance > 1000 && locations.size() > 0){
            // Walks back from the newest fix, summing segment distances until they reach 1000 m.
            // firstLocation is the newest fix and lastLocation the oldest one reached. The award
            // needs under 300000 ms between them, e.g. 1000 m covered in 4 min 30 s qualifies.
            Location firstLocation = null;
            Location lastLocation = null;
            double distance = 0.0;
            for(int i = (locations.size() - 1); i >= 0; --i){
                if(firstLocation == null){
                    firstLocation = locations.get(i);
                    continue;
                }

                lastLocation = locations.get(i);
                distance += (double)lastLocation.distanceTo(locations.get(i + 1));

                if(distance >= 1000){
                    break;
                }
            }

            if(firstLocation != null && lastLocation != null && (firstLocation.getTime() - lastLocation.getTime()) < 5 * 60 * 1000){
                addAchievement(Achievements.ACHIEVEMENT_CHEETAH);
            }
        }
    }

    /**
     * Marks the type in both maps, so later checks skip it and the UI receives it in
     * newAchievements, then reports it to Firebase for this user.
     */
    private void addAchievement(int type) {
        achievements.put(type, true);
        newAchievements.put(type, true);
        Achievements.sendFirebaseAchievement(user.id, type);
    }

    /**
     * Skips fixes at exactly 0,0. Each call opens the default Realm, finds or creates the TempRun
     * for this user and runId, appends one point, overwrites the running totals and splits, and
     * closes the Realm. The record therefore holds every stored point plus the latest totals.
     */
    private void addToJson(Location location){
        if(location.getLatitude() == 0 && location.getLongitude() == 0){
            return;
        }

        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(r -> {
            TempRun tempRun = r.where(TempRun.class)
                    .equalTo("userId", user.id)
                    .equalTo("runId", runId).findFirst();

            if(tempRun == null){
                tempRun = r.createObject(TempRun.class);
                tempRun.setUserId(user.id);
                tempRun.setRunId(runId);
            }

            RunJson runJson = new RunJson();
            runJson.setPauseState(isPaused);
            // The stored speed is the run's average so far, not this fix's own speed.
            runJson.setSpeed(avgSpeed);
            // A missing altitude is stored as 0 and a missing accuracy as -1.
            runJson.setAltitude(location.hasAltitude() ? location.getAltitude() : 0);
            runJson.setHotizontalaccuracy(location.hasAccuracy() ? location.getAccuracy() : -1);
            runJson.setTimestamp(new Date(location.getTime()));
            Coordinates coordinates = runJson.getCoordinates();
            coordinates.setLatitude(location.getLatitude());
            coordinates.setLongitude(location.getLongitude());

            tempRun.getRunPoints().add(runJson);

            tempRun.setTimeCounter(timeCounter);
            tempRun.setRunDistance(runDistance);
            tempRun.setAvgSpeed(avgSpeed);
            tempRun.setAvgSpeedPace(avgSpeedPace);
            tempRun.setCaloriesBurned(caloriesBurned);

            tempRun.setSplits(splits);
        });
        realm.close();
    }

    /**
     * Closes at most one split per call, every 1000 m whatever the chosen units. Example: reaching
     * 1003 m at timeCounter 310 with 41 locations adds a 310-second split ending at index 40 and
     * starting at index 0, then waits for 2000 m.
     */
    private void addSplit() {
        if(runDistance < nextSplitDistance){
            return;
        }

        nextSplitDistance += 1000;
        splits.add(new RunSplit(
                (double)timeCounter - prevSplitTime,
                (long)locations.size() - 1,
                prevSplitEndIndex + 1));

        prevSplitTime = timeCounter;
        prevSplitEndIndex = locations.size() - 1;
    }

    /**
     * Adds calories for one segment. A daily resting rate is computed from weight, height times
     * 100, age and gender, then divided by 24 to give an hourly rate K. K is then scaled by the
     * MET for the segment speed and by the segment seconds over 3600.
     */
    private void calculateCalories(double additionalTime, double speed){

        Period period = new Period(new LocalDate(user.dob), LocalDate.now());
        // Age in fractional years: each month counts as 1/12 year and each day as about 1/365.25
        // year.
        double age = period.getYears() + (period.getMonths() * 0.0833333) + (period.getDays() * 0.0027379);
        // Meters per second to miles per hour; e.g. 3 m/s is about 6.71 mph, which falls in the
        // 6.7 band with MET 10.5.
        double speedMph = speed * 2.23693629;
        double MET;
        double K;
        double RMR;
        double caloriesBurnedAdditional;

        // Bands are checked from fastest down, so a speed takes the MET of the highest band it
        // reaches; below 2.8 mph MET is 3.0.
        if(speedMph >= 14){
            MET = 23.0;
        }else if(speedMph >= 13){
            MET = 19.8;
        }else if(speedMph >= 12){
            MET = 19.0;
        }else if(speedMph >= 11){
            MET = 16.0;
        }else if(speedMph >= 10){
            MET = 14.5;
        }else if(speedMph >= 9){
            MET = 12.8;
        }else if(speedMph >= 8.6){
            MET = 12.3;
        }else if(speedMph >= 8) {
            MET = 11.8;
        }else if(speedMph >= 7.5) {
            MET = 11.4;
        }else if(speedMph >= 7.0) {
            MET = 11.0;
        }else if(speedMph >= 6.7) {
            MET = 10.5;
        }else if(speedMph >= 6.0) {
            MET = 9.8;
        }else if(speedMph >= 5.0){
            MET = 8.3;
        }else if(speedMph >= 4){
            MET = 6.0;
        }else if(speedMph >= 3.5){
            MET = 4.3;
        }else if(speedMph >= 2.8){
            MET = 3.5;
        }else{
            MET = 3.0;
        }

        // Weight is truncated to an integer first. For a male with weight 70, height 1.75 and age
        // 30, RMR is 700 + 1093.75 - 150 + 5 = 1648.75. K is then about 68.70, and a 2-second
        // segment at MET 10.5 adds about 0.40.
        if(user.gender.equalsIgnoreCase("Male")){
            RMR = (10 * user.weight.intValue() + 6.25 * user.height * 100 - 5 * age) + 5;
        }else{
            RMR = (10 * user.weight.intValue() + 6.25 * user.height * 100 - 5 * age) - 161;
        }

        K = RMR / 24.0;

        caloriesBurnedAdditional = (K * MET * additionalTime) / 3600;

        caloriesBurned += caloriesBurnedAdditional;
    }

    /**
     * Time thresholds compare against active seconds and distance thresholds against meters. The
     * threshold advances one step whenever it is reached, even with audio feedback off. Since this
     * runs only on accepted, unpaused fixes, time feedback waits for the next such fix.
     */
    private void speak(RunSettings.FeedbackOptions feedbackOptions, int unitsOfMeasure) {
        //feedback frequency unit 1 minute
        if(feedbackOptions.getFeedbackFrequencyUnit() == RunSettings.FeedbackOptions.FEEDBACK_FREQUENCY_UNIT_TIME && timeCounter >= nextSpeechValue){
            updateSpeechValue(feedbackOptions, unitsOfMeasure);

            if(feedbackOptions.isAudioFeedback() && (feedbackOptions.isFeedbackDistance() || feedbackOptions.isFeedbackTime() || feedbackOptions.isFeedbackPace())) {
                speakNow(feedbackOptions, unitsOfMeasure);
            }

        }else if(feedbackOptions.getFeedbackFrequencyUnit() == RunSettings.FeedbackOptions.FEEDBACK_FREQUENCY_UNIT_DISTANCE && runDistance >= nextSpeechValue){
            updateSpeechValue(feedbackOptions, unitsOfMeasure);

            if(feedbackOptions.isAudioFeedback() && (feedbackOptions.isFeedbackDistance() || feedbackOptions.isFeedbackTime() || feedbackOptions.isFeedbackPace())) {
                speakNow(feedbackOptions, unitsOfMeasure);
            }
        }
    }

    /**
     * Builds one sentence for distance and time, then one for pace, from localized strings, and
     * queues the text on speechHelper.
     */
    private void speakNow(RunSettings.FeedbackOptions feedbackOptions, int unitsOfMeasure) {
        //create text to speech String builder
        StringBuilder toSpeech = new StringBuilder();

        if(feedbackOptions.isFeedbackDistance() || feedbackOptions.isFeedbackTime()){
            toSpeech.append(getString(R.string.you_have_run));

            if(feedbackOptions.isFeedbackDistance()){
                // runDistance is truncated to whole meters before conversion, and the result to
                // two decimals, so 1.2379 becomes 1.23. Commas become points so Float.valueOf can
                // parse the text under locales with a decimal comma.
                double distance = Functions.convertDistanceToKmOrMi((long)runDistance, unitsOfMeasure);
                distance = ((int)(distance * 100)) / 100.0;
                float floatDistance = Float.valueOf(String.format(Locale.getDefault(), "%.2f", distance).replace(',','.'));

                // The plural form follows the whole part, so 1.23 uses the form for 1.
                String dist = (unitsOfMeasure > 0) ?
                        getResources().getQuantityString(R.plurals.format_kilometers, (int)floatDistance, Functions.formatValue(floatDistance)) :
                        getResources().getQuantityString(R.plurals.format_miles, (int)floatDistance, Functions.formatValue(floatDistance));

                dist = dist.replace(',','.');
                // Each "." in the text is replaced by the point string padded with spaces, so the
                // decimal is spoken with that word.
                toSpeech.append(" ").append(getString(R.string.for_)).append(" ").append(dist.replace(".", " " + getString(R.string.point) + " "));
            }

            if(feedbackOptions.isFeedbackTime()){
                // Indexes 0, 1 and 2 hold hours, minutes and seconds. Zero parts are left out, so
                // 3605 seconds is read as one hour and five seconds.
                int[] runTime = Functions.secondsToHoursMinutesSeconds(timeCounter);
                toSpeech.append(" ").append(getString(R.string.in));

                if(runTime[0] > 0){
                    String hour = getResources().getQuantityString(R.plurals.format_hours, runTime[0], runTime[0]);
                    toSpeech.append(" ").append(hour);
                }

                if(runTime[1] > 0) {
                    String min = getResources().getQuantityString(R.plurals.format_minutes, runTime[1], runTime[1]);
                    toSpeech.append(" ").append(min);
                }

                if(runTime[2] > 0) {
                    String sec = getResources().getQuantityString(R.plurals.format_seconds, runTime[2], runTime[2]);
                    toSpeech.append(" ").append(sec);
                }
            }

            toSpeech.append(".");

            if(feedbackOptions.isFeedbackPace()){
                toSpeech.append(" ");
            }
        }

        if(feedbackOptions.isFeedbackPace()){
            // Pace uses the recent-window avgSpeedPace, not the whole-run average, converted by
            // Functions.calculatePace for the chosen unit and split like the time.
            int[] paceInt = Functions.secondsToHoursMinutesSeconds(Functions.calculatePace(unitsOfMeasure, avgSpeedPace));

            toSpeech.append(getString(R.string.your_average_pace_is));

            if(paceInt[0] > 0) {
                String paceHour = getResources().getQuantityString(R.plurals.format_hours, paceInt[0], paceInt[0]);
                toSpeech.append(" ").append(paceHour);
            }

            if(paceInt[1] > 0) {
                String paceMin = getResources().getQuantityString(R.plurals.format_minutes, paceInt[1], paceInt[1]);
                toSpeech.append(" ").append(paceMin);
            }

            if(paceInt[2] > 0) {
                String paceSec = getResources().getQuantityString(R.plurals.format_seconds, paceInt[2], paceInt[2]);
                toSpeech.append(" ").append(paceSec);
            }

            String paceUnitsOfMeasure = (unitsOfMeasure > 0) ?
                    getString(R.string.kilometer) :
                    getString(R.string.mile);

            toSpeech.append(" ").append(getString(R.string.per)).append(" ").append(paceUnitsOfMeasure).append(".");
        }

        speechHelper.addStatisticsToSpeech(toSpeech.toString());
    }

    /**
     * Adds one feedback step: the setting value counts minutes for time, and kilometers or miles
     * for distance. A value of 2 in miles adds 3218.688 m. The call in startLocation sets the
     * first threshold one step from the start.
     */
    private void updateSpeechValue(RunSettings.FeedbackOptions feedbackOptions, int unitsOfMeasure) {
        //feedback frequency unit 1 minute
        if (feedbackOptions.getFeedbackFrequencyUnit() == RunSettings.FeedbackOptions.FEEDBACK_FREQUENCY_UNIT_TIME) {
            nextSpeechValue += feedbackOptions.getFeedbackFrequencyValue() * 60; //in seconds
        } else {
            nextSpeechValue += feedbackOptions.getFeedbackFrequencyValue() * ((unitsOfMeasure > 0) ? 1000.0 : 1609.344); //in meters
        }
    }

    /**
     * Tears down location updates, the timer, the receivers, the ongoing notification, speech and
     * live broadcasting. The call receiver is unregistered only if it was created, which needed
     * pause-for-calls on at start.
     */
    @Override
    public void onDestroy() {
        //Stop location when service is destroyed
        SmartLocation.with(getApplicationContext()).location().stop();
        timeCounterHandler.removeCallbacks(timeCounterRunnable);

        unregisterReceiver(pauseRunBroadcastReceiver);
        unregisterReceiver(disableBroadcastingBroadcastReceiver);
        if(callBroadcastReceiver != null){
            unregisterReceiver(callBroadcastReceiver);
        }

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotificationManager != null) {
            mNotificationManager.cancel(NOTIFICATION_ID);
        }
        speechHelper.stop();

        if(liveRunHelper != null){
            liveRunHelper.endBroadcasting();
        }

        stopSelf();
        super.onDestroy();
    }

    /**
     * Scans the system's running-service list for an entry with this class name.
     */
    public static boolean isRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if(manager != null) {
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (RunService.class.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Created during field initialization on the main thread, where the service is constructed, so
     * the tick runs on the main looper.
     */
    private Handler timeCounterHandler = new Handler();
    private Runnable timeCounterRunnable = new Runnable() {
        @Override
        public void run() {
            // Each tick reposts itself one second later, so counts are in ticks of roughly one
            // second. realTimeCounter counts every tick; timeCounter and the achievement checks
            // advance only while not paused.
            realTimeCounter++;

            //set seconds counter if not paused
            if(!isPaused){
                timeCounter++;

                //check achievements
                if(achievements != null) {
                    checkAchievements();
                }
            }

            // The elapsed time is saved to the temporary run every second, even with no new fix.
            // It is skipped until startLocation has set user and runId.
            if(user != null) {
            Realm realm = Realm.getDefaultInstance();
            realm.executeTransaction(r -> {
                TempRun tempRun = r.where(TempRun.class)
                        .equalTo("userId", user.id)
                        .equalTo("runId", runId).findFirst();

                if(tempRun == null){
                    tempRun = r.createObject(TempRun.class);
                    tempRun.setUserId(user.id);
                    tempRun.setRunId(runId);
                }

                // Only the active seconds are written here; distance, speeds, points and splits
                // are written per fix by addToJson.
                tempRun.setTimeCounter(timeCounter);
            });
            realm.close();
            }

            //send intent to update ui
            sendNewValues();

            timeCounterHandler.postDelayed(this, 1000);
        }
    };

    /**
     * Posts a notification that opens RunActivity; SINGLE_TOP with CLEAR_TOP brings an existing
     * RunActivity forward instead of stacking a new one. onDestroy cancels it by NOTIFICATION_ID.
     */
    private void makeNotification() {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Intent notificationIntent = new Intent(getApplicationContext(), RunActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0,
                notificationIntent, 0);

        Notification notification = new NotificationCompat.Builder(this)
                .setContentTitle(resources.getString(R.string.app_name))
                .setContentText(resources.getString(R.string.you_are_running))
                .setSmallIcon(R.drawable.ic_notification_icon)
                .setAutoCancel(false)
                .setOngoing(true)
                .setColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(resources.getString(R.string.you_are_running)))
                .setContentIntent(pendingIntent)
                .build();

        // This assignment replaces every flag the builder set, leaving only no-clear and ongoing,
        // so the user cannot swipe it away.
        notification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;

        if (mNotificationManager != null) {
            mNotificationManager.notify(NOTIFICATION_ID, notification);
        }
    }

    /**
     * Called every second by the timer, after each accepted fix, and on cheers and phone events.
     * setPackage limits the broadcast to this app. The casts hold because each list field is
     * created as an ArrayList; receivers must read these exact keys, including latLangs.
     */
    private void sendNewValues() {
        //update live run broadcasting
        if (liveRunHelper != null) {
            liveRunHelper.updateStats(runDistance, timeCounter, isPaused);
        }

        Intent intent = new Intent();
        intent.setAction("com.calrabex.pursuitapp.android.RUN");
        intent.setPackage(getApplicationContext().getPackageName());
        intent.putExtra("runId", runId);
        intent.putExtra("time", timeCounter);
        intent.putExtra("distance", runDistance);
        intent.putExtra("avgSpeed", avgSpeed);
        intent.putExtra("avgSpeedPace", avgSpeedPace);
        intent.putExtra("caloriesBurned", caloriesBurned);
        intent.putExtra("location", prevLocation);
        intent.putParcelableArrayListExtra("latLangs", (ArrayList<? extends Parcelable>) latLngs);
        intent.putParcelableArrayListExtra("runSplits", (ArrayList<? extends Parcelable>) splits);
        intent.putParcelableArrayListExtra("cheers", (ArrayList<? extends Parcelable>) cheers);
        // newAchievements travels as Gson JSON of the SparseBooleanArray rather than as a parcel.
        intent.putExtra("newAchievements", new Gson().toJson(newAchievements));
        intent.putExtra("isPaused", isPaused);
        getApplicationContext().sendBroadcast(intent);
    }
}
