/*
 * Stand-in for com.twitter.sdk.android.core.identity.TwitterAuthClient (Twitter Kit, not served;
 * the real one signs in through the Twitter app or a web page of Twitter's). Twitter cannot be
 * reached here, so instead of signing in, authorize answers the callback with a failure
 * ("Twitter sign-in is not available here") when the main looper next runs, as a real failed
 * sign-in would arrive. No activity is started, so onActivityResult has nothing to handle.
 */
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterAuthClient {

    public void authorize(Activity activity, Callback<TwitterSession> callback) {
        new Handler(Looper.getMainLooper()).post(() ->
                callback.failure(new TwitterException("Twitter sign-in is not available here")));
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
