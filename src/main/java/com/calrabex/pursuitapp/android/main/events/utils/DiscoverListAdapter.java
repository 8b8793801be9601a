/*
 * Shows a flat list of events in a RecyclerView, one card per event. onBindViewHolder fills each
 * card with the name, address, start date, a logo loaded through Glide and the friends who follow
 * the event. It also sets a follow button and a coloured badge chosen from the hours left until
 * the event starts. Taps on the card and on the button go to an optional AdapterListener as the
 * adapter position that was bound. setEvents only swaps the list reference and sends no change
 * notification from here.
 */
package com.calrabex.pursuitapp.android.main.events.utils;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.api.Event;
import com.calrabex.pursuitapp.android.utils.views.PursuitFollowersView;

import java.util.Date;
import java.util.List;

import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.PeriodType;

public class DiscoverListAdapter extends RecyclerView.Adapter<DiscoverListAdapter.ViewHolder> {

    private Context context;
    /**
     * Kept by reference. getItemCount and onBindViewHolder both read whichever list was set last.
     */
    private List<Event> events;

    /**
     * Optional; every click handler checks for null, so clicks before setListener are ignored.
     */
    private AdapterListener listener;

    public DiscoverListAdapter(Context context, List<Event> events) {
        this.context = context;
        this.events = events;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_main_events_item_event, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Event event = events.get(position);
        Event.Attributes eventAttr = event.getAttributes();

        holder.tvName.setText(eventAttr.getName());
        holder.tvAddress.setText(eventAttr.getFullAddress());
        holder.tvDate.setText(eventAttr.getEventStartAtStr(context));

        // An empty or null logo URL falls back to a bundled drawable. The cache signature joins
        // the event id and its update time, so a cached image is reused until the event's
        // updatedAt changes. RoundedCornersTransformation rounds the corners with radius 10 and
        // margin 0.
        Glide.with(context)
                .load(TextUtils.isEmpty(eventAttr.getLogoUrl()) ? R.drawable.ic_event_default : eventAttr.getLogoUrl())
                .bitmapTransform(new RoundedCornersTransformation(context, 10, 0))
                .signature(new StringSignature(event.getId() + "_" + eventAttr.getUpdatedAt()))
                .into(holder.ivThumbnail);

        // With zero friends a fixed string is shown. Otherwise the plural resource picks its form
        // from the count and also formats it, for example 3 gives the "many" or "other" form with
        // 3 filled in.
        int friendFollowers = event.getFriendsWhoFollowing().size();
        if (friendFollowers == 0) {
            holder.tvNumOfFollowers.setText(R.string.no_friends_following);
        } else {
            holder.tvNumOfFollowers.setText(
                    context.getResources().getQuantityString(R.plurals.number_of_friend_followers, friendFollowers, friendFollowers));
        }
        holder.followersView.setFollowers(event.getFriendsWhoFollowing());

        // Both text and activated state are set on every bind, because a recycled holder may still
        // show the previous event's follow state.
        holder.btnFollowing.setText(event.isFollowing() ? R.string.following : R.string.follow);
        holder.btnFollowing.setActivated(event.isFollowing());
        // The lambda captures the position passed to this bind, so a click reports that value even
        // if items move later without a rebind.
        holder.btnFollowing.setOnClickListener(v -> {
            if (listener != null) {
                listener.onBtnFollowClick(position);
            }
        });

        holder.cvCard.setOnClickListener(v -> {
            if (listener != null) {
                listener.onItemClick(position);
            }
        });

        // Badge ranges in whole hours: -1 (already started) shows a green "complete" badge. 0 or 1
        // shows a red "now" badge. 2 to 72 shows a red hour count. 73 to 168 shows a yellow day
        // count. Anything above 168 hides the badge. For example, 30 hours gives a red "30 hours"
        // badge.
        int timeToStartEvent = getTimeToStartEvent(eventAttr.getEventStartAt());
        if (timeToStartEvent == -1) {
            holder.tvBadge.setVisibility(View.VISIBLE);
            holder.tvBadge.setBackground(ContextCompat.getDrawable(context, R.drawable.badge_green));
            holder.tvBadge.setText(R.string.complete);
        } else if (timeToStartEvent == ListItem.MAX_HOURS_FOR_LABEL_NOW || timeToStartEvent == ListItem.MAX_HOURS_FOR_LABEL_NOW - 1) {
            holder.tvBadge.setVisibility(View.VISIBLE);
            holder.tvBadge.setBackground(ContextCompat.getDrawable(context, R.drawable.badge_red));
            holder.tvBadge.setText(R.string.now);
        } else if (timeToStartEvent > ListItem.MAX_HOURS_FOR_LABEL_NOW && timeToStartEvent <= ListItem.MAX_HOURS_FOR_LABEL_HOUR_AMOUNT) {
            holder.tvBadge.setVisibility(View.VISIBLE);
            holder.tvBadge.setBackground(ContextCompat.getDrawable(context, R.drawable.badge_red));
            holder.tvBadge.setText(context.getResources().getQuantityString(R.plurals.format_hours, timeToStartEvent, timeToStartEvent));
        } else if (timeToStartEvent > ListItem.MAX_HOURS_FOR_LABEL_HOUR_AMOUNT && timeToStartEvent <= ListItem.MAX_HOURS_FOR_LABEL_DAY_AMOUNT) {
            // Integer division rounds down, so 73 hours shows 3 days and 168 shows 7.
            int days = timeToStartEvent / 24;
            holder.tvBadge.setVisibility(View.VISIBLE);
            holder.tvBadge.setBackground(ContextCompat.getDrawable(context, R.drawable.badge_yellow));
            holder.tvBadge.setText(context.getResources().getQuantityString(R.plurals.format_days, days, days));
        } else {
            // The badge must be hidden explicitly, since a recycled holder could still show the
            // badge from an earlier event.
            holder.tvBadge.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return events.size();
    }

    public void setListener(AdapterListener listener) {
        this.listener = listener;
    }

    public void setEvents(List<Event> events) {
        this.events = events;
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.cvCard) CardView cvCard;

        //Event info
        @BindView(R.id.llEventInfo) LinearLayout llEventInfo;
        @BindView(R.id.followersView) PursuitFollowersView followersView;
        @BindView(R.id.ivThumbnail) ImageView ivThumbnail;
        @BindView(R.id.tvName) TextView tvName;
        @BindView(R.id.tvAddress) TextView tvAddress;
        @BindView(R.id.tvDate) TextView tvDate;
        @BindView(R.id.tvNumOfFollowers) TextView tvNumOfFollowers;
        @BindView(R.id.btnFollowing) Button btnFollowing;
        @BindView(R.id.tvBadge) TextView tvBadge;

        public ViewHolder(View itemView) {
            super(itemView);
            // ButterKnife.bind fills the @BindView fields by finding each id under itemView.
            ButterKnife.bind(this, itemView);
        }
    }

    //Getting the number of hours until the event start time
    private int getTimeToStartEvent(Date eventStartAt) {
        // Returns -1 when the start time is before now. Otherwise it returns the whole hours
        // between now and the start, with any remainder truncated: 90 minutes gives 1, and a start
        // less than an hour away gives 0, which the caller shows as "now".
        DateTime dtFrom = new DateTime(new Date());
        DateTime dtTo = new DateTime(eventStartAt);
        if (new DateTime(eventStartAt).isBeforeNow()) {
            return -1;
        } else {
            return new Period(dtFrom, dtTo, PeriodType.hours()).getHours();
        }
    }

    /**
     * Positions passed here are the adapter positions that were bound, as captured in
     * onBindViewHolder.
     */
    public interface AdapterListener {
        void onItemClick(int position);
        void onBtnFollowClick(int position);
    }
}
