/*
 * Placeholder feed item with an empty view holder and no binding work, whose date is pushed 600
 * years past the current year.
 */
package com.calrabex.pursuitapp.android.main.feed.utils.feed.items;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.calrabex.pursuitapp.android.main.feed.utils.feed.ListItem;

import org.joda.time.DateTime;

public class EmptyItem extends ListItem {

    /**
     * Sets the year to the current year plus 600 and keeps the rest of dateTime, so the item
     * compares later than any item with a present-day date.
     */
    public EmptyItem() {
        dateTime = dateTime.withYear(new DateTime().getYear() + 600);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View view) {
            super(view);
        }
    }

    /**
     * Binding has nothing to fill, because the view holder holds no views.
     */
    public static void onBindViewHolder() {
    }

    @Override
    public int getType() {
        return TYPE_EMPTY_ITEM;
    }
}
