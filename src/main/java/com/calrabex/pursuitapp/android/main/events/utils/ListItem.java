/*
 * Base type for rows of the events lists. Each subclass returns one of the three TYPE_ codes,
 * which the adapters use as RecyclerView view types. The package-level hour limits bound the
 * start-time badge ranges.
 */
package com.calrabex.pursuitapp.android.main.events.utils;

import org.joda.time.LocalDateTime;

public abstract class ListItem {
    public static final int TYPE_HEADER = 0;
    public static final int TYPE_FOLLOW_EVENTS = 1;
    public static final int TYPE_SUGGESTED_EVENTS = 2;

    /**
     * Limits are in hours: 168 is seven days, 72 is three days, and 1 is the upper end of the
     * "now" badge.
     */
    static final int MAX_HOURS_FOR_LABEL_DAY_AMOUNT = 168;
    static final int MAX_HOURS_FOR_LABEL_HOUR_AMOUNT = 72;
    static final int MAX_HOURS_FOR_LABEL_NOW = 1;

    protected String id;
    protected LocalDateTime startEventDate;

    public abstract int getType();

    public String getId() {
        return id;
    }

    public LocalDateTime getStartEventDate() {
        return startEventDate;
    }
}
