/*
 * Ties the user listeners held by UserSingleton to app visibility and maps the toolbar home button
 * to back. It also keeps a temporary file path across state restoration. Helper methods make the
 * status or navigation bar translucent and pad a container view so it stays clear of the bar.
 * Listeners restart on every resume, while stopping them is delayed and conditional so that moving
 * between two of the app's activities does not tear them down.
 */
package com.calrabex.pursuitapp.android.utils;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

public class BaseActivity extends AppCompatActivity {

    private static final String TEMP_FILE_PATH_KEY = "tempFilePath";

    private boolean translucentStatusBar = false;
    private boolean translucentNavigationBar = false;
    private String tempFilePath;

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including each move between the app's activities, so
        // startListeners is called many times during one visible session.
        UserSingleton.getInstance().startListeners(getApplicationContext());
    }

    @Override
    protected void onStop() {
        super.onStop();

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // We put a little delay here to avoid the case when the user is actually
                // going from one activity to the other, we don't want to shutdown our listeners
                // and restart them again
                SystemClock.sleep(200);

                // This is checked after the delay so a transition in which another of the app's
                // activities resumes can still count as foreground; listeners stop only when the
                // check reports the app in the background.
                if (!((PursuitApplication) getApplication()).getActivityLifecycle().isApplicationInForeground()) {
                    UserSingleton.getInstance().stopListeners();
                }

                return null;
            }
        }.execute();

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar up arrow behaves exactly like the system back button.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }


        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Persists the path set through setTempFilePath so it can be read back after the activity
        // is recreated, for example on rotation.
        if (tempFilePath != null)
            outState.putString(TEMP_FILE_PATH_KEY, tempFilePath);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState.containsKey(TEMP_FILE_PATH_KEY))
            tempFilePath = savedInstanceState.getString(TEMP_FILE_PATH_KEY);

        super.onRestoreInstanceState(savedInstanceState);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void setStatusBarTranslucent(boolean makeTranslucent, View activityContainer) {
        // KitKat and later
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            if (makeTranslucent) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                // The container is pushed down by the status bar height because a translucent bar
                // draws over the content.
                activityContainer.setPadding(activityContainer.getPaddingLeft(), getStatusBarHeight() + activityContainer.getPaddingTop(), activityContainer.getPaddingRight(), activityContainer.getPaddingBottom());
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                // Padding is removed only if an earlier translucent call added it, so calling with
                // false on an opaque bar leaves the padding unchanged.
                if (translucentStatusBar)
                    activityContainer.setPadding(activityContainer.getPaddingLeft(), activityContainer.getPaddingTop() - getStatusBarHeight(), activityContainer.getPaddingRight(), activityContainer.getPaddingBottom());
            }

            translucentStatusBar = makeTranslucent;
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void setNavigationBarTranslucent(boolean makeTranslucent, View activityContainer) {
        // KitKat and later
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (makeTranslucent) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                activityContainer.setPadding(activityContainer.getPaddingLeft(), activityContainer.getPaddingTop(), activityContainer.getPaddingRight(), getNavigationBarHeight() + activityContainer.getPaddingBottom());
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                // Same guard as for the status bar: bottom padding shrinks only when an earlier
                // call added it.
                if (translucentNavigationBar)
                    activityContainer.setPadding(activityContainer.getPaddingLeft(), activityContainer.getPaddingTop(), activityContainer.getPaddingRight(), activityContainer.getPaddingBottom() - getNavigationBarHeight());
            }
            translucentNavigationBar = makeTranslucent;
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public int getStatusBarHeight() {
        int result = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Looks up the platform's own dimen resource by name; if it is absent the id is 0 and
            // the height stays 0.
            int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                result = getResources().getDimensionPixelSize(resourceId);
            }
        }
        return result;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public int getNavigationBarHeight() {
        // A device with both hardware back and home keys is treated as having no on-screen
        // navigation bar, so no padding is added for it.
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        boolean hasHomeKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME);
        if (hasBackKey && hasHomeKey) {
            return 0;
        }

        int result = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
            if (resourceId > 0) {
                result = getResources().getDimensionPixelSize(resourceId);
            }
        }
        return result;
    }

    public String getTempFilePath() {
        return tempFilePath;
    }

    public void setTempFilePath(String tempFilePath) {
        this.tempFilePath = tempFilePath;
    }
}
