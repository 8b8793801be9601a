/*
 * A feed entry that invites the user to start a run. Its timestamp is moved a hundred years past
 * the current year. Binding wires its button to select tab index 2 on the activity's bottom tabs
 * and loads a sample map image into the row.
 */
package com.calrabex.pursuitapp.android.main.feed.utils.feed.items;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.elvishew.xlog.XLog;
import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.main.MainActivity;
import com.calrabex.pursuitapp.android.main.feed.utils.feed.ListItem;

import org.joda.time.DateTime;

public class WelcomeRunItem extends ListItem {

    public WelcomeRunItem() {
        super();
        // Only the year of the inherited timestamp is replaced. If the current year is N, the
        // item's year becomes N+100, and month, day and time are kept from the value the
        // superclass set.
        dateTime = dateTime.withYear(new DateTime().getYear() + 100);
    }

    @Override
    public int getType() {
        return TYPE_WELCOME_RUN;
    }

    public static void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final MainActivity activity) {

        WelcomeRunItem.ViewHolder holder = (WelcomeRunItem.ViewHolder) viewHolder;

        holder.bGoRun.setOnClickListener(view -> activity.bnTabs.setSelectedIndex(2, true));

        try {
            // The ImageView may be recycled from another row, so any earlier Glide request on it
            // is cancelled before the new one starts.
            Glide.clear(holder.ivMap);
            Glide.with(activity).load(R.drawable.sample_map).into(holder.ivMap);
        } catch (IllegalStateException e) {
            // Glide.with throws IllegalStateException when the activity is already destroyed. In
            // that case the error is logged and the map is left unloaded.
            XLog.e(e.getMessage(), e);
        }
    }

    public static class ViewHolder extends ListItem.ViewHolder {

        Button bGoRun;
        ImageView ivMap;

        public ViewHolder(View view) {
            super(view);

            bGoRun = (Button) view.findViewById(R.id.bGoRun);
            ivMap = (ImageView) view.findViewById(R.id.ivMap);

        }
    }

}
