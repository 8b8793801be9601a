/*
 * Common base of friends-list entries: an id, a last-activity date and a type code that
 * FriendsAdapter uses as the view type.
 */
package com.calrabex.pursuitapp.android.main.leaders.utils.items.friends;

import java.util.Date;

public abstract class FriendsItemAbstract {

    protected String id;
    /**
     * Long.MIN_VALUE makes an item without a date the earliest of all until a subclass or the
     * setter replaces it.
     */
    Date dateLastActivity = new Date(Long.MIN_VALUE);

    public String getId() {
        return id;
    }

    public Date getDateLastActivity() {
        return dateLastActivity;
    }

    public void setDateLastActivity(Date dateLastActivity) {
        this.dateLastActivity = dateLastActivity;
    }

    abstract public int getType();

}
