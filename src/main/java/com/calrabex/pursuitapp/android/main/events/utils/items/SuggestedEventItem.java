/*
 * Wraps an Event as a list item of type 2. It keeps the event's id and start time in its own
 * private fields and overrides getId and getStartEventDate to return them.
 */
package com.calrabex.pursuitapp.android.main.events.utils.items;

import com.calrabex.pursuitapp.android.api.Event;
import com.calrabex.pursuitapp.android.main.events.utils.ListItem;

import org.joda.time.LocalDateTime;

public class SuggestedEventItem extends ListItem {
    /**
     * These private fields have the same names as the ones FollowEventItem assigns. The overridden
     * getters below read these fields, not any inherited values.
     */
    private String id = "";
    private LocalDateTime startEventDate;
    private Event event;

    public SuggestedEventItem(Event event) {
        this.event = event;
        id = event.getId();
        startEventDate = new LocalDateTime(event.getAttributes().getEventStartAt());
    }

    public Event getEvent() {
        return event;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public LocalDateTime getStartEventDate() {
        return startEventDate;
    }

    @Override
    public int getType() {
        // Type 2 marks suggested events, as opposed to followed ones, which are type 1.
        return TYPE_SUGGESTED_EVENTS;
    }
}
