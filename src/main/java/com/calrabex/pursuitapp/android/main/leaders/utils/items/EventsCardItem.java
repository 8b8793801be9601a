/*
 * A card in a list of cards that shows events in a nested RecyclerView, or a discover-events panel
 * when there are none. onBind attaches a holder, a new EventsAdapter over the card's events list
 * and the button action. onEventAdded and onEventRemoved are called after the caller has already
 * changed that list. They only send adapter notifications and swap the list and the panel. Before
 * the first onBind the adapter is null, so both return without doing anything.
 */
package com.calrabex.pursuitapp.android.main.leaders.utils.items;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.fondesa.recyclerviewdivider.RecyclerViewDivider;
import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.api.Event;
import com.calrabex.pursuitapp.android.main.MainActivity;
import com.calrabex.pursuitapp.android.main.leaders.utils.items.events.EventsAdapter;

import java.util.List;

public class EventsCardItem extends CardListItem {

    private Context context;
    /**
     * This list is stored by reference and never modified in this class. Callers change it first
     * and then report the change, so the indexes line up with what the adapter shows.
     */
    private List<Event> events;
    private EventsAdapter adapter;
    /**
     * This is the last holder passed to onBind. While it is null, enableDiscoverEventsView has no
     * effect.
     */
    private ViewHolder viewHolder;

    public EventsCardItem(@NonNull Context context, @NonNull List<Event> events){
        this.context = context;
        this.events = events;
    }

    /**
     * A fresh adapter is set on every bind, while the divider is added only once per holder.
     */
    public void onBind(final EventsCardItem.ViewHolder viewHolder){
        this.viewHolder = viewHolder;

        viewHolder.tvName.setText(context.getString(R.string.events));

        adapter = new EventsAdapter(context, events);
        // Turning off nested scrolling and turning on auto-measure let the inner list grow to fit
        // its rows inside the outer scrolling card list.
        viewHolder.rvList.setNestedScrollingEnabled(false);
        viewHolder.rvList.getLayoutManager().setAutoMeasureEnabled(true);
        viewHolder.rvList.setAdapter(adapter);

        // Add a divider
        if(!viewHolder.dividerAdded) {
            RecyclerViewDivider.with(context)
                    .drawable(ContextCompat.getDrawable(context,R.drawable.friends_notifications_divider))
                    .hideLastDivider()
                    .build()
                    .addTo(viewHolder.rvList);
            // The flag lives on the holder, not the card. A recycled holder keeps its decoration,
            // and without the flag each rebind would add another divider decoration to the same
            // RecyclerView.
            viewHolder.dividerAdded = true;
        }

        if(events.size()>0) {
            enableDiscoverEventsView(false);
            adapter.notifyDataSetChanged();
        } else {
            enableDiscoverEventsView(true);
        }

        // The cast requires the card to be built with a MainActivity as its context. With any
        // other context, a click throws ClassCastException.
        viewHolder.bDiscoverEvents.setOnClickListener(view -> {
            ((MainActivity) context).selectTab(1);
        });
    }

    public void onEventAdded(Event event){
        if(adapter==null) {
            return;
        }
        // This step only hides the panel. Adding an event can never make the list empty.
        if(events.size()>0) {
            enableDiscoverEventsView(false);
        }
        // indexOf returns the first equal event. If the event is not in the list (-1), no insert
        // is reported.
        int position = events.indexOf(event);
        if(position >= 0){
            adapter.notifyItemInserted(position);
        }
    }

    public void onEventRemoved(int position){
        if(adapter==null) {
            return;
        }
        // The position must be the index the event had before the caller removed it from the list.
        adapter.notifyItemRemoved(position);
        if(events.size()==0) {
            enableDiscoverEventsView(true);
        }
    }

    /**
     * Passing true shows the panel and hides the list; passing false does the reverse.
     */
    private void enableDiscoverEventsView(boolean discoverEvents) {
        if(viewHolder==null) {
            return;
        }
        if(discoverEvents) {
            viewHolder.rvList.setVisibility(View.GONE);
            viewHolder.llDiscoverEvents.setVisibility(View.VISIBLE);
        } else {
            viewHolder.llDiscoverEvents.setVisibility(View.GONE);
            viewHolder.rvList.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getType() {
        return TYPE_EVENTS_CARD;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.tvName)
        TextView tvName;
        @BindView(R.id.rvList)
        RecyclerView rvList;
        @BindView(R.id.llDiscoverEvents)
        LinearLayout llDiscoverEvents;
        @BindView(R.id.bDiscoverEvents)
        Button bDiscoverEvents;
        boolean dividerAdded;

        public ViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }
}
