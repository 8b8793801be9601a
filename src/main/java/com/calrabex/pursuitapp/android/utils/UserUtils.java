/*
 * Keeps per-user settings in an Android SharedPreferences file named after the user id, so each
 * uid has its own separate set of keys. Every setting has a save/get pair that opens that file
 * through getUserSharedPreferences. Saves go through an editor finished with apply(), which
 * updates memory at once and writes to disk in the background. Every method accepts a null
 * Context: saves then do nothing and reads return the matching default constant. Run settings are
 * stored as Gson JSON, leader filters under one key per group id, and the event notification
 * permission as text, so "never set" can be told apart from false.
 */
package com.calrabex.pursuitapp.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.calrabex.pursuitapp.android.main.run.utils.RunSettings;

import org.joda.time.LocalDateTime;

public class UserUtils {


    /**
     * Used as a prefix with the group id string appended, so each group keeps its own filter
     * string; for example "g1" gives the key "leaders_filters_g1".
     */
    private static final String PREFS_KEY_FILTERS_LEADERS_GROUP = "leaders_filters_";
    private static final String PREFS_KEY_MEASURES_UNIT = "units_of_measure";
    private static final String PREFS_KEY_NOTIFICATIONS_FROM_EVENTS = "notifications_from_events";
    private static final String PREFS_KEY_PROFILE_PICTURE_UPDATE = "profile_picture_update";
    private static final String PREFS_KEY_RUN_BROADCASTING = "run_broadcasting";
    private static final String PREFS_KEY_RUN_BROADCASTING_INFO = "run_broadcasting_info";
    private static final String PREFS_KEY_RUN_SELECTED_TIME = "run_selected_time";
    private static final String PREFS_KEY_RUN_SELECTED_DISTANCE = "run_selected_distance";
    private static final String PREFS_KEY_RUN_SETTINGS = "run_settings";


    private static final boolean PREFS_DEFAULT_RUN_BROADCASTING = false;
    private static final boolean PREFS_DEFAULT_RUN_BROADCASTING_INFO = false;
    /**
     * 5 * 60 evaluates to 300, which getRunSelectedTime returns until a value has been saved for
     * the uid.
     */
    private static final long PREFS_DEFAULT_RUN_SELECTED_TIME = 5 * 60;
    private static final long PREFS_DEFAULT_RUN_SELECTED_DISTANCE = 1000;
    private static final String PREFS_DEFAULT_FILTERS_LEADERS_GROUP = "";
    private static final String PREFS_DEFAULT_NOTIFICATIONS_FROM_EVENTS = "";
    private static final String PREFS_DEFAULT_PROFILE_PICTURE_UPDATE = "";
    /**
     * One shared static instance; getRunSettings only serializes it and never returns this object
     * itself.
     */
    private static final RunSettings PREFS_DEFAULT_RUN_SETTINGS = new RunSettings();
    private static final int PREFS_DEFAULT_MEASURES_UNIT = 0;


    /**
     * The uid is used as the preferences file name, so two users on one device never read each
     * other's keys; MODE_PRIVATE limits the file to this app.
     */
    private static SharedPreferences getUserSharedPreferences(Context context, String uid) {
        return context.getSharedPreferences(uid,
                Context.MODE_PRIVATE);
    }

    public static void updateUserProfilePictureChange(Context context, String uid) {
        if (context == null) return;

        SharedPreferences.Editor editor = getUserSharedPreferences(context,uid).edit();
        // Joda LocalDateTime.toString() gives an ISO-8601 local date and time with no zone, so
        // values written in different time zones cannot be compared directly.
        String lastChange = LocalDateTime.now().toString();
        editor.putString(PREFS_KEY_PROFILE_PICTURE_UPDATE, lastChange);
        editor.apply();
    }

    public static String getLastProfilePictureUpdate(Context context, String uid) {
        // An empty string means no picture change has been recorded for this uid.
        if (context == null) return PREFS_DEFAULT_PROFILE_PICTURE_UPDATE;
        return getUserSharedPreferences(context,uid).getString(PREFS_KEY_PROFILE_PICTURE_UPDATE, PREFS_DEFAULT_PROFILE_PICTURE_UPDATE);
    }

    public static void saveUnitsOfMeasure(Context context, String uid, int measures) {
        if (context == null) return;

        SharedPreferences.Editor editor = getUserSharedPreferences(context,uid).edit();
        editor.putInt(PREFS_KEY_MEASURES_UNIT, measures);
        editor.apply();
    }

    public static int getUnitsOfMeasure(Context context, String uid) {
        if (context == null) return PREFS_DEFAULT_MEASURES_UNIT;
        return getUserSharedPreferences(context,uid).getInt(PREFS_KEY_MEASURES_UNIT, PREFS_DEFAULT_MEASURES_UNIT);
    }

    public static void saveRunBroadcasting(Context context, String uid, boolean broadcasting) {
        if (context == null) return;

        SharedPreferences.Editor editor = getUserSharedPreferences(context,uid).edit();
        editor.putBoolean(PREFS_KEY_RUN_BROADCASTING, broadcasting);
        editor.apply();
    }

    public static boolean getRunBroadcasting(Context context, String uid) {
        if (context == null) return PREFS_DEFAULT_RUN_BROADCASTING;
        return getUserSharedPreferences(context,uid).getBoolean(PREFS_KEY_RUN_BROADCASTING, PREFS_DEFAULT_RUN_BROADCASTING);
    }

    public static void saveRunBroadcastingInfo(Context context, String uid, boolean showInfo) {
        if (context == null) return;

        SharedPreferences.Editor editor = getUserSharedPreferences(context,uid).edit();
        editor.putBoolean(PREFS_KEY_RUN_BROADCASTING_INFO, showInfo);
        editor.apply();
    }

    public static boolean getRunBroadcastingInfo(Context context, String uid) {
        if (context == null) return PREFS_DEFAULT_RUN_BROADCASTING_INFO;
        return getUserSharedPreferences(context,uid).getBoolean(PREFS_KEY_RUN_BROADCASTING_INFO, PREFS_DEFAULT_RUN_BROADCASTING_INFO);
    }

    public static void saveRunSelectedTime(Context context, String uid, long timeCounter) {
        if (context == null) return;

        SharedPreferences.Editor editor = getUserSharedPreferences(context,uid).edit();
        editor.putLong(PREFS_KEY_RUN_SELECTED_TIME, timeCounter);
        editor.apply();
    }

    public static long getRunSelectedTime(Context context, String uid) {
        if (context == null) return PREFS_DEFAULT_RUN_SELECTED_TIME;
        return getUserSharedPreferences(context,uid).getLong(PREFS_KEY_RUN_SELECTED_TIME, PREFS_DEFAULT_RUN_SELECTED_TIME);
    }

    public static void saveRunSelectedDistance(Context context, String uid, long selectedDistance) {
        if (context == null) return;

        SharedPreferences.Editor editor = getUserSharedPreferences(context,uid).edit();
        editor.putLong(PREFS_KEY_RUN_SELECTED_DISTANCE, selectedDistance);
        editor.apply();
    }

    public static long getRunSelectedDistance(Context context, String uid) {
        if (context == null) return PREFS_DEFAULT_RUN_SELECTED_DISTANCE;
        return getUserSharedPreferences(context,uid).getLong(PREFS_KEY_RUN_SELECTED_DISTANCE, PREFS_DEFAULT_RUN_SELECTED_DISTANCE);
    }


    //region RUN SETTINGS
    public static void saveRunSettings(Context context, String uid, RunSettings settings) {
        if (context == null) return;

        SharedPreferences.Editor editor = getUserSharedPreferences(context,uid).edit();
        // The whole RunSettings object is stored as one JSON string under a single key.
        String settingsStr = new Gson().toJson(settings);
        editor.putString(PREFS_KEY_RUN_SETTINGS, settingsStr);
        editor.apply();
    }

    public static RunSettings getRunSettings(Context context, String uid) {
        // With no Context, the shared default is round-tripped through Gson, which yields a new,
        // separate RunSettings on each call, so a caller that changes it cannot alter
        // PREFS_DEFAULT_RUN_SETTINGS.
        if (context == null) return new Gson().fromJson(new Gson().toJson(PREFS_DEFAULT_RUN_SETTINGS), RunSettings.class);
        SharedPreferences prefs = getUserSharedPreferences(context,uid);
        // When nothing is stored, the default's JSON is the fallback, so both cases pass through
        // the same fromJson step and return a fresh object.
        String settingsStr = prefs.getString(PREFS_KEY_RUN_SETTINGS, new Gson().toJson(PREFS_DEFAULT_RUN_SETTINGS));
        return new Gson().fromJson(settingsStr, RunSettings.class);
    }
//endregion

   public static void saveFiltersForLeadersGroup(Context context, String uid,String groupIds,String filters){
       if (context == null) return;

       SharedPreferences.Editor editor = getUserSharedPreferences(context,uid).edit();
       // Calls with different groupIds write different keys; saving again for the same groupIds
       // replaces the earlier filters.
       editor.putString(PREFS_KEY_FILTERS_LEADERS_GROUP+ groupIds,filters);
       editor.apply();
   }

    public static String getFiltersForLeadersGroup(Context context, String uid,String groupIds){
        if (context == null) return PREFS_DEFAULT_FILTERS_LEADERS_GROUP;
        return getUserSharedPreferences(context,uid).getString(PREFS_KEY_FILTERS_LEADERS_GROUP+groupIds,PREFS_DEFAULT_FILTERS_LEADERS_GROUP);
    }

    /**
     * permission must not be null, because permission.toString() would throw NullPointerException;
     * the value is stored as the text "true" or "false".
     */
    public static void savePermissionForNotificationFromEvents(Context context, String uid, Boolean permission){
        if (context == null) return;
        SharedPreferences.Editor editor = getUserSharedPreferences(context,uid).edit();
        editor.putString(PREFS_KEY_NOTIFICATIONS_FROM_EVENTS,permission.toString());
        editor.apply();
    }

    public static Boolean getStatusPermissionForNotification(Context context, String uid){
        if (context == null) return null;
        String status=getUserSharedPreferences(context,uid).getString(PREFS_KEY_NOTIFICATIONS_FROM_EVENTS,PREFS_DEFAULT_NOTIFICATIONS_FROM_EVENTS);
        // There are three outcomes: a null Context or no stored value (the empty default) gives
        // null, "true" gives Boolean.TRUE, and any other non-empty text gives Boolean.FALSE
        // through Boolean.valueOf.
        return !TextUtils.isEmpty(status) ? Boolean.valueOf(status) : null;
    }

}
