package com.calrabex.pursuitapp.android.main.leaders.utils.items;

/**
 * Abstract class for card list items
 */

public abstract class CardListItem {

    /**
     * Distinct view type ids returned by getType; each subclass must return its own so the list
     * can pick the matching ViewHolder.
     */
    public static final int TYPE_EVENTS_CARD = 0;
    public static final int TYPE_FRIENDS_CARD = 1;

    public abstract int getType();

}
