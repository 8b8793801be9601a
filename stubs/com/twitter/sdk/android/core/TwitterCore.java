/*
 * Stand-in for com.twitter.sdk.android.core.TwitterCore (Twitter Kit, not served; the real one
 * signs users in to Twitter, a service that cannot be reached here). As the real one, usable only
 * after Twitter.initialize; its session manager never has an active session.
 */
package com.twitter.sdk.android.core;

public final class TwitterCore {

    private static final TwitterCore INSTANCE = new TwitterCore();

    private final SessionManager<TwitterSession> sessionManager = new SessionManager<>();

    private TwitterCore() {
    }

    public static TwitterCore getInstance() {
        if (!Twitter.isInitialized()) {
            throw new IllegalStateException("Must initialize Twitter before using getInstance()");
        }
        return INSTANCE;
    }

    public SessionManager<TwitterSession> getSessionManager() {
        return sessionManager;
    }
}
