/*
 * Section title row of the events list (type 0). Its start date lies beyond every event on the
 * side its section sorts from: the earliest possible for ascending sections (suggested, upcoming),
 * the latest possible for the descending past section. So the header always sorts first.
 */
package com.calrabex.pursuitapp.android.main.events.utils.items;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.main.events.utils.ListItem;

import org.joda.time.LocalDateTime;

public class HeaderItem extends ListItem {
    private String name;

    public HeaderItem(String name, boolean sortedDescending) {
        this.name = name;
        // Empty, so it never equals the id of an event.
        id = "";
        startEventDate = sortedDescending ? new LocalDateTime(9999, 12, 31, 23, 59) : new LocalDateTime(0, 1, 1, 0, 0);
    }

    public String getName() {
        return name;
    }

    @Override
    public int getType() {
        return TYPE_HEADER;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView tvName;

        public ViewHolder(View itemView) {
            super(itemView);
            tvName = (TextView) itemView.findViewById(R.id.tvName);
        }
    }
}
