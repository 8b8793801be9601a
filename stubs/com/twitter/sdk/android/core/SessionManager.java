/*
 * Stand-in for com.twitter.sdk.android.core.SessionManager (Twitter Kit, not served). Sign-in is
 * not available with the stand-in, so no session ever becomes active.
 */
package com.twitter.sdk.android.core;

public final class SessionManager<T> {

    SessionManager() {
    }

    /** Always null: nobody can sign in to Twitter here. */
    public T getActiveSession() {
        return null;
    }
}
