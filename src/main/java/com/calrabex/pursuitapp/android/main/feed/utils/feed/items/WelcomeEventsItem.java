/*
 * A feed card with a single button that switches MainActivity's bottom tabs to index 1. Its year
 * is set to the current year plus 300, earlier than the friend cards.
 */
package com.calrabex.pursuitapp.android.main.feed.utils.feed.items;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;

import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.main.MainActivity;
import com.calrabex.pursuitapp.android.main.feed.utils.feed.ListItem;

import org.joda.time.DateTime;

public class WelcomeEventsItem extends ListItem {

    public WelcomeEventsItem() {
        this.dateTime = dateTime.withYear(new DateTime().getYear() + 300);
    }

    /**
     * Static, and takes a plain RecyclerView.ViewHolder. The cast below throws if a holder of
     * another item type is passed.
     */
    public static void onBindViewHolder(RecyclerView.ViewHolder vh, final MainActivity activity) {
        final ViewHolder holder = (ViewHolder) vh;
        // The click listener is replaced on each bind, so a recycled holder keeps exactly one.
        holder.bDiscoverEvents.setOnClickListener(view -> activity.bnTabs.setSelectedIndex(1, true));
    }

    @Override
    public int getType() {
        return TYPE_WELCOME_EVENTS;
    }

    public static class ViewHolder extends ListItem.ViewHolder {
        Button bDiscoverEvents;

        public ViewHolder(View itemView) {
            super(itemView);
            bDiscoverEvents = (Button) itemView.findViewById(R.id.bDiscoverEvents);
        }
    }
}
