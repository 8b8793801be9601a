/*
 * Stand-in for com.twitter.sdk.android.core.TwitterSession (Twitter Kit, not served): a signed-in
 * Twitter account. Sign-in is not available with the stand-in, so there never is one.
 */
package com.twitter.sdk.android.core;

public class TwitterSession {

    private TwitterSession() {
    }
}
