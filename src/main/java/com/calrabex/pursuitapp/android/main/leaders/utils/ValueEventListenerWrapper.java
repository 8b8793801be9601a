package com.calrabex.pursuitapp.android.main.leaders.utils;

import com.google.firebase.database.ValueEventListener;

/**
 * Pairs a listener with the id of the chat group it listens on, so it can be removed from that
 * group later.
 */
public class ValueEventListenerWrapper {

    private final String id;
    private final ValueEventListener listener;

    public ValueEventListenerWrapper(String id, ValueEventListener listener) {
        this.id = id;
        this.listener = listener;
    }

    public String getId() {
        return id;
    }

    public ValueEventListener getListener() {
        return listener;
    }
}
