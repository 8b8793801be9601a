/*
 * Wraps an Event as a list item of type 1. It copies the event's id and parsed start time into
 * fields inherited from ListItem.
 */
package com.calrabex.pursuitapp.android.main.events.utils.items;

import com.calrabex.pursuitapp.android.api.Event;
import com.calrabex.pursuitapp.android.main.events.utils.ListItem;

import org.joda.time.LocalDateTime;

public class FollowEventItem extends ListItem {
    private Event event;

    public FollowEventItem(Event event) {
        this.event = event;
        id = event.getId();
        startEventDate = new LocalDateTime(event.getAttributes().getEventStartAt());
    }

    public Event getEvent() {
        return event;
    }

    @Override
    public int getType() {
        // Type 1 tells followed events apart from SuggestedEventItem, which reports 2.
        return TYPE_FOLLOW_EVENTS;
    }
}
