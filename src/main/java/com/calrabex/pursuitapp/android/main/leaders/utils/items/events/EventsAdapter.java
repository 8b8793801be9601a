/*
 * Shows a list of events in a RecyclerView. Each row inflates one layout, whose views the
 * ViewHolder gets through ButterKnife. onBindViewHolder fills in the name, a pluralised follower
 * count and a rounded thumbnail loaded by Glide. It also sets a click listener that opens
 * GroupActivity with the whole event serialised as JSON. The list passed to the constructor is
 * kept by reference and read on every bind and count.
 */
package com.calrabex.pursuitapp.android.main.leaders.utils.items.events;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.elvishew.xlog.XLog;
import com.google.gson.Gson;
import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.api.Event;
import com.calrabex.pursuitapp.android.main.leaders.GroupActivity;
import com.calrabex.pursuitapp.android.main.leaders.utils.GroupType;

import java.util.List;

import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

import org.joda.time.LocalDate;

public class EventsAdapter extends RecyclerView.Adapter<EventsAdapter.ViewHolder> {

    private Context context;
    private List<Event> events;

    public EventsAdapter(Context context, List<Event> events){
        this.context = context;
        this.events = events;
    }

    @Override
    public EventsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        // attachToRoot is false because RecyclerView attaches the row itself; parent is passed
        // only so the layout params of the root resolve.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_main_leaders_item_event, parent, false);
        ViewHolder vh = new ViewHolder(view);
        return vh;
    }

    @Override
    public void onBindViewHolder(EventsAdapter.ViewHolder holder, int position) {
        Event event = events.get(position);
        final int followers = event.getFollowers().size();
        holder.tvName.setText(event.getAttributes().getName());
        // The count is passed twice: once to pick the plural form and once as the format argument,
        // e.g. 1 follower selects the singular entry and fills in 1.
        holder.tvNumOfFollowers.setText(context.getResources().getQuantityString(R.plurals.number_of_followers, followers, followers));
        try {
            // Clearing first cancels any load still pending for the recycled ImageView, so a
            // previous event's image cannot arrive after this one.
            Glide.clear(holder.ivThumbnail);
            // An empty or null logo URL falls back to the default drawable. The signature is the
            // event id plus today's date, e.g. id 42 gives "42_" and the date, so a cached
            // thumbnail is reused within a day and fetched again on the next.
            Glide.with(context)
                    .load(TextUtils.isEmpty(event.getAttributes().getLogoUrl()) ? R.drawable.ic_event_default : event.getAttributes().getLogoUrl())
                    .bitmapTransform(new RoundedCornersTransformation(context, 10, 0))
                    .signature(new StringSignature(event.getId() + "_" + LocalDate.now().toString()))
                    .into(holder.ivThumbnail);
        }
        catch (IllegalArgumentException ex){
            // A failed load is only logged; the text fields set above still show.
            XLog.e(ex);
        }

        // The event is captured per bind, so a recycled holder's listener is replaced with one for
        // its new position.
        holder.view.setOnClickListener(v -> {
            Intent intent = new Intent(context, GroupActivity.class);
            intent.putExtra("leadersEvent", new Gson().toJson(event));
            // group type for an event
            intent.putExtra("leadersGroupType", GroupType.EVENT);
            context.startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        return events.size();
    }

    /**
     * Keeps the row's root view for the click listener; ButterKnife.bind fills the three annotated
     * fields from that view.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public View view;

        @BindView(R.id.ivThumbnail) public ImageView ivThumbnail;
        @BindView(R.id.tvName) public TextView tvName;
        @BindView(R.id.tvNumOfFollowers) public TextView tvNumOfFollowers;

        public ViewHolder(View view) {
            super(view);
            this.view = view;
            ButterKnife.bind(this, view);
        }
    }
}
