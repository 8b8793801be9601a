package com.calrabex.pursuitapp.android.utils;

import android.app.Application;
import android.util.Patterns;

import com.calrabex.pursuitapp.android.BuildConfig;
import com.calrabex.pursuitapp.android.utils.realm.Migrations;
import com.elvishew.xlog.LogLevel;
import com.elvishew.xlog.XLog;
import com.twitter.sdk.android.core.Twitter;

import java.util.regex.Pattern;

import io.realm.Realm;
import io.realm.RealmConfiguration;

/**
 * Sets up logging, the local Realm store and Twitter Kit once per process, and tracks whether any
 * activity of the app is on screen.
 */
public class PursuitApplication extends Application {

    public static final Pattern EMAIL_PATTERN = Patterns.EMAIL_ADDRESS;
    /**
     * 3 to 15 lower-case letters, digits or underscores. A display id is also a key under
     * usersRoot/userDisplayIDs, so it can't hold characters that database keys forbid.
     */
    public static final Pattern DISPLAY_ID_PATTERN = Pattern.compile("^[a-z0-9_]{3,15}$");

    /**
     * Schema version of the local store; raise it together with a step in Migrations.
     */
    private static final long REALM_SCHEMA_VERSION = 0;

    private ActivityLifecycle activityLifecycle;

    @Override
    public void onCreate() {
        super.onCreate();

        // Every XLog call throws until this has run. Release builds keep warnings and errors.
        XLog.init(BuildConfig.DEBUG ? LogLevel.ALL : LogLevel.WARN);

        Realm.init(this);
        RealmConfiguration realmConfiguration = new RealmConfiguration.Builder()
                .schemaVersion(REALM_SCHEMA_VERSION)
                .migration(new Migrations())
                .build();
        Realm.setDefaultConfiguration(realmConfiguration);

        // TwitterCore.getInstance() throws until Twitter Kit is initialized.
        Twitter.initialize(this);

        activityLifecycle = new ActivityLifecycle();
        registerActivityLifecycleCallbacks(activityLifecycle);
    }

    public ActivityLifecycle getActivityLifecycle() {
        return activityLifecycle;
    }
}
