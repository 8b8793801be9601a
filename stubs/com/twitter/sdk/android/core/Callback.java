/*
 * Stand-in for com.twitter.sdk.android.core.Callback (Twitter Kit, not served): the answer to a
 * Twitter Kit request. With the stand-in every sign-in answers failure (see TwitterAuthClient).
 */
package com.twitter.sdk.android.core;

public abstract class Callback<T> {

    public abstract void success(Result<T> result);

    public abstract void failure(TwitterException exception);
}
