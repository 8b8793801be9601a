/*
 * Stand-in for com.twitter.sdk.android.core.Twitter (Twitter Kit, not served): initialising Twitter
 * Kit. The stand-in reads no consumer keys (there is no Twitter service to use them with); it only
 * records that initialize ran, which TwitterCore.getInstance() requires as the real one does.
 */
package com.twitter.sdk.android.core;

import android.content.Context;

public final class Twitter {

    private static boolean initialized;

    private Twitter() {
    }

    public static synchronized void initialize(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context must not be null");
        }
        initialized = true;
    }

    static synchronized boolean isInitialized() {
        return initialized;
    }
}
