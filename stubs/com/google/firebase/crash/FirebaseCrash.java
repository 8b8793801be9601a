/* Stand-in for Firebase Crash Reporting (not served in this registry): reports go to the log. */
package com.google.firebase.crash;

import android.util.Log;

public class FirebaseCrash {

    private FirebaseCrash() {
    }

    public static void report(Throwable throwable) {
        Log.e("FirebaseCrash", "Reported: " + throwable, throwable);
    }
}
