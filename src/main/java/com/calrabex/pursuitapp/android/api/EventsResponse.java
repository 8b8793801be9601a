package com.calrabex.pursuitapp.android.api;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson model for an event search reply: {"data": [events], "meta": {"pagination": {...}}}.
 */
public class EventsResponse {
    @SerializedName("data")
    private List<Event> events;
    private Meta meta;

    public List<Event> getEvents() {
        return events;
    }

    public Meta getMeta() {
        return meta;
    }
}
