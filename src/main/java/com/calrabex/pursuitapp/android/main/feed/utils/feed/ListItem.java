/*
 * Base type for feed entries: each subclass supplies a type code from the TYPE_ constants, while
 * ListHelper uses postId to detect duplicates and removals and dateTime to sort newest first.
 */
package com.calrabex.pursuitapp.android.main.feed.utils.feed;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.joda.time.LocalDateTime;

public abstract class ListItem {
    public static final int TYPE_EMPTY_ITEM = 0;
    public static final int TYPE_WELCOME_EVENTS = 1;
    public static final int TYPE_WELCOME_SEARCH_FRIENDS = 2;
    public static final int TYPE_WELCOME_RUN = 3;
    public static final int TYPE_SUGGESTED_FRIENDS = 4;
    public static final int TYPE_FRIEND_REQUESTS = 5;
    public static final int TYPE_EVENT = 6;
    public static final int TYPE_RUN = 7;
    public static final int TYPE_BROADCASTED_RUN = 8;
    /**
     * All instances share this default, so addListItem treats a second item without its own id as
     * a duplicate.
     */
    public String postId = "EventItemAbstract";
    /**
     * Fixed early default, so an item without its own time sorts after every item with a later
     * dateTime.
     */
    public LocalDateTime dateTime = LocalDateTime.now()
            .withDate(1970, 1, 1)
            .withTime(0,0,0, 0);

    public abstract int getType();

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }
}
