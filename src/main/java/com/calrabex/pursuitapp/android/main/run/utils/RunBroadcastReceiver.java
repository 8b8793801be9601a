/*
 * Turns each run-update broadcast into per-field change callbacks: onReceive reads every extra,
 * compares it with the last value it stored, and for each field that differs stores the new value
 * and then calls the matching OnRunListener method. Missing numeric and boolean extras default to
 * the stored value, so an absent extra counts as unchanged. Location, achievements and cheers
 * follow their own rules: a location needs a differing latitude or longitude, achievements arrive
 * as a JSON string decoded with Gson, and cheers are reported only when the list grows.
 */
package com.calrabex.pursuitapp.android.main.run.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.SparseBooleanArray;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.calrabex.pursuitapp.android.firebase.models.Cheer;
import com.calrabex.pursuitapp.android.firebase.models.RunSplit;

import java.util.ArrayList;
import java.util.List;

public class RunBroadcastReceiver extends BroadcastReceiver {
    public static final String RUN_INTENT = "com.calrabex.pursuitapp.android.RUN";
    private OnRunListener onRunListener;
    /**
     * Seeded by the first non-null location without a callback; later moves replace it.
     */
    private Location prevLocation;

    /**
     * Starts empty, so the first broadcast with a non-empty runId fires onRunIdChanged.
     */
    private String prevRunId = "";
    private long prevTime = 0;
    private double prevDistance = 0;
    private double prevAvgSpeed = 0;
    private double prevAvgSpeedPace = 0;
    private double prevCaloriesBurned = 0;
    private String prevNewAchievements = "";
    private boolean prevIsPaused = false;
    /**
     * Only the size is kept, so cheers with the same count but different content fire no callback.
     */
    private long prevCheersCount = 0;

    public interface OnRunListener {
        void onRunIdChanged(String runId);

        void onLocationChanged(Location location, List<LatLng> latLangs, List<RunSplit> runSplits);

        void onTimeChanged(long duration);

        void onAvgSpeedChanged(double avgSpeed);

        void onAvgSpeedPaceChanged(double avgSpeedPace);

        void onCaloriesBurnedChanged(double caloriesBurned);

        void onDistanceChanged(double distance);

        void onAchievementsChanged(SparseBooleanArray newAchievements);

        void onPausedChanged(boolean isPaused);

        void onCheersChanged(List<Cheer> cheers);
    }

    public RunBroadcastReceiver(OnRunListener onRunListener) {
        this.onRunListener = onRunListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String runId = intent.getStringExtra("runId");
        Location location = intent.getParcelableExtra("location");
        // If "time" is absent the default is prevTime, the values compare equal and onTimeChanged
        // is not called.
        long time = intent.getLongExtra("time", prevTime);
        double distance = intent.getDoubleExtra("distance", prevDistance);
        double avgSpeed = intent.getDoubleExtra("avgSpeed", prevAvgSpeed);
        double avgSpeedPace = intent.getDoubleExtra("avgSpeedPace", prevAvgSpeedPace);
        double caloriesBurned = intent.getDoubleExtra("caloriesBurned", prevCaloriesBurned);
        ArrayList<LatLng> latLngs = intent.getParcelableArrayListExtra("latLangs");
        ArrayList<RunSplit> runSplits = intent.getParcelableArrayListExtra("runSplits");
        ArrayList<Cheer> cheers = intent.getParcelableArrayListExtra("cheers");
        String newAchievements = intent.getStringExtra("newAchievements");
        boolean isPaused = intent.getBooleanExtra("isPaused", prevIsPaused);

        // Seeding happens before the listener check, so it takes place even with no listener; the
        // first location compares equal to itself and fires no onLocationChanged.
        if (prevLocation == null && location != null) {
            prevLocation = location;
        }

        if (onRunListener == null) {
            return;
        }

        // Only latitude and longitude are compared, with exact double equality; a change in
        // altitude or accuracy alone is not reported.
        if (prevLocation != null && location != null && (location.getLatitude() != prevLocation.getLatitude()
                || location.getLongitude() != prevLocation.getLongitude())) {
            prevLocation = location;
            onRunListener.onLocationChanged(prevLocation, latLngs, runSplits);
        }

        // runId is read with no default and dereferenced here, so every broadcast must carry it.
        if (!runId.equals(prevRunId)) {
            prevRunId = runId;
            onRunListener.onRunIdChanged(prevRunId);
        }

        if (time != prevTime) {
            prevTime = time;
            onRunListener.onTimeChanged(prevTime);
        }

        if (distance != prevDistance) {
            prevDistance = distance;
            onRunListener.onDistanceChanged(prevDistance);
        }

        if (avgSpeed != prevAvgSpeed) {
            prevAvgSpeed = avgSpeed;
            onRunListener.onAvgSpeedChanged(prevAvgSpeed);
        }

        if (avgSpeedPace != prevAvgSpeedPace) {
            prevAvgSpeedPace = avgSpeedPace;
            onRunListener.onAvgSpeedPaceChanged(prevAvgSpeedPace);
        }

        if (caloriesBurned != prevCaloriesBurned) {
            prevCaloriesBurned = caloriesBurned;
            onRunListener.onCaloriesBurnedChanged(prevCaloriesBurned);
        }

        // A missing achievements string leaves the stored one in place rather than clearing it.
        if (newAchievements != null && !prevNewAchievements.equals(newAchievements)) {
            prevNewAchievements = newAchievements;
            onRunListener.onAchievementsChanged(new Gson().fromJson(prevNewAchievements, SparseBooleanArray.class));
        }

        if (isPaused != prevIsPaused) {
            prevIsPaused = isPaused;
            onRunListener.onPausedChanged(prevIsPaused);
        }

        // Every broadcast must carry "cheers". With prevCheersCount 2, a list of 3 fires the
        // callback with all 3 and stores 3; a list of 1 fires nothing and the count stays 2.
        if (prevCheersCount < cheers.size()) {
            prevCheersCount = cheers.size();
            onRunListener.onCheersChanged(cheers);
        }
    }
}
