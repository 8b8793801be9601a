/*
 * Stand-in for com.crashlytics.android.Crashlytics (Crashlytics, not served; the real kit sends
 * crash reports to Fabric's servers, which cannot be reached here). A kit that Fabric.with only
 * logs: crashes stay with the platform's own handler and log.
 */
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    @Override
    public String getIdentifier() {
        return "com.crashlytics.sdk.android:crashlytics";
    }
}
