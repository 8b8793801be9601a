/*
 * Feeds a RecyclerView from one of two sources: the suggested-events list, or the upcoming list
 * followed by the past list. The displayingSuggestedEvents flag chooses between them.
 * getItemByPosition maps a position onto the active list(s). getItemViewType uses that item's type
 * to choose a layout in onCreateViewHolder, and onBindViewHolder sends header rows to bindHeader
 * and event rows to bindEvents. Event rows get the same card content and start-time badge as the
 * discover list, but only suggested rows show the follow button. setItems and the flag setter only
 * change fields, and no change notification is sent from here.
 */
package com.calrabex.pursuitapp.android.main.events.utils;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.google.firebase.crash.FirebaseCrash;
import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.api.Event;
import com.calrabex.pursuitapp.android.main.events.utils.items.EventViewHolder;
import com.calrabex.pursuitapp.android.main.events.utils.items.FollowEventItem;
import com.calrabex.pursuitapp.android.main.events.utils.items.HeaderItem;
import com.calrabex.pursuitapp.android.main.events.utils.items.SuggestedEventItem;

import java.util.Date;
import java.util.List;

import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

import org.joda.time.DateTime;
import org.joda.time.LocalDateTime;
import org.joda.time.Period;
import org.joda.time.PeriodType;

public class MyEventsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private List<ListItem> suggestedEventsItems;
    private List<ListItem> upcomingEventsItems;
    private List<ListItem> pastEventsItems;

    /**
     * Starts false, so the upcoming and past lists are shown until the flag is set.
     */
    private boolean displayingSuggestedEvents;

    private AdapterListener listener;

    public MyEventsListAdapter(Context context, List<ListItem> suggestedEventsItems, List<ListItem> upcomingEventsItems, List<ListItem> pastEventsItems) {
        this.context = context;
        this.suggestedEventsItems = suggestedEventsItems;
        this.upcomingEventsItems = upcomingEventsItems;
        this.pastEventsItems = pastEventsItems;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Follow and suggested rows share one event layout and holder. An unknown type, including
        // the -1 that getItemViewType returns when there is no item, yields a null holder.
        switch (viewType) {
            case ListItem.TYPE_HEADER:
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_main_events_item_header, parent, false);
                return new HeaderItem.ViewHolder(view);

            case ListItem.TYPE_FOLLOW_EVENTS:
            case ListItem.TYPE_SUGGESTED_EVENTS:
                View eventView = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_main_events_item_event, parent, false);
                return new EventViewHolder(eventView);

            default:
                return null;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ListItem listItem = getItemByPosition(position);
        // getItemByPosition returns null when the active list or lists are empty, so there is
        // nothing to bind.
        if (listItem == null) {
            return;
        }

        switch (listItem.getType()) {
            case ListItem.TYPE_HEADER:
                bindHeader((HeaderItem.ViewHolder) holder, (HeaderItem) listItem);
                break;
            case ListItem.TYPE_FOLLOW_EVENTS:
                // The position is passed on so bindEvents can look up the row type again when
                // deciding whether to show the follow button.
                bindEvents((EventViewHolder) holder, position, ((FollowEventItem) listItem).getEvent());
                break;
            case ListItem.TYPE_SUGGESTED_EVENTS:
                bindEvents((EventViewHolder) holder, position, ((SuggestedEventItem) listItem).getEvent());
                break;
            default:
                // An unknown type is reported to Firebase crash reporting, and the holder is left
                // as it was.
                FirebaseCrash.report(new Exception("Unexpected type"));
                break;
        }
    }

    @Override
    public int getItemCount() {
        // The count must agree with getItemByPosition: in the default mode it is upcoming plus
        // past, because both are concatenated.
        return displayingSuggestedEvents ? suggestedEventsItems.size() : (upcomingEventsItems.size() + pastEventsItems.size());
    }

    @Override
    public int getItemViewType(int position) {
        ListItem listItem = getItemByPosition(position);
        // -1 matches no case in onCreateViewHolder.
        return listItem != null ? listItem.getType() : -1;
    }

    private void bindHeader(HeaderItem.ViewHolder holder, HeaderItem headerItem) {
        holder.tvName.setText(headerItem.getName());
    }

    private void bindEvents(EventViewHolder holder, int position, Event event) {
        Event.Attributes eventAttr = event.getAttributes();

        holder.tvName.setText(eventAttr.getName());
        holder.tvAddress.setText(eventAttr.getFullAddress());
        holder.tvDate.setText(eventAttr.getEventStartAtStr(context));

        Glide.with(context)
                .load(TextUtils.isEmpty(eventAttr.getLogoUrl()) ? R.drawable.ic_event_default : eventAttr.getLogoUrl())
                .bitmapTransform(new RoundedCornersTransformation(context, 10, 0))
                .signature(new StringSignature(event.getId() + "_" + eventAttr.getUpdatedAt()))
                .into(holder.ivThumbnail);

        int friendFollowers = event.getFriendsWhoFollowing().size();
        if (friendFollowers == 0) {
            holder.tvNumOfFollowers.setText(R.string.no_friends_following);
        } else {
            holder.tvNumOfFollowers.setText(
                    context.getResources().getQuantityString(R.plurals.number_of_friend_followers, friendFollowers, friendFollowers));
        }
        holder.followersView.setFollowers(event.getFriendsWhoFollowing());

        // Only suggested rows get a follow button. Other rows hide it, because a recycled holder
        // may have shown it for a suggested event.
        if (getItemViewType(position) == ListItem.TYPE_SUGGESTED_EVENTS) {
            holder.btnFollowing.setVisibility(View.VISIBLE);
            holder.btnFollowing.setText(event.isFollowing() ? R.string.following : R.string.follow);
            holder.btnFollowing.setActivated(event.isFollowing());
            holder.btnFollowing.setOnClickListener(v -> {
                if (listener != null) {
                    // getAdapterPosition is read at click time, so the listener gets the row's
                    // current position even after items shift. It is RecyclerView.NO_POSITION (-1)
                    // while the holder has no position.
                    listener.onBtnFollowClick(holder.getAdapterPosition());
                }
            });
        } else {
            holder.btnFollowing.setVisibility(View.GONE);
        }

        holder.cvCard.setOnClickListener(v -> {
            if (listener != null) {
                listener.onItemClick(holder.getAdapterPosition());
            }
        });

        // Same ranges as the discover list: -1 complete, 0 to 1 now, 2 to 72 hours, 73 to 168
        // days, and the badge is hidden beyond that.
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
            // Integer division, for example 100 hours shows 4 days.
            int days = timeToStartEvent / 24;
            holder.tvBadge.setVisibility(View.VISIBLE);
            holder.tvBadge.setBackground(ContextCompat.getDrawable(context, R.drawable.badge_yellow));
            holder.tvBadge.setText(context.getResources().getQuantityString(R.plurals.format_days, days, days));
        } else {
            holder.tvBadge.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces only the upcoming and past lists; the suggested list set in the constructor stays.
     */
    public void setItems(List<ListItem> upcomingEventsItems, List<ListItem> pastEventsItems) {
        this.upcomingEventsItems = upcomingEventsItems;
        this.pastEventsItems = pastEventsItems;
    }

    public void setListener(AdapterListener listener) {
        this.listener = listener;
    }

    public boolean isDisplayingSuggestedEvents() {
        return displayingSuggestedEvents;
    }

    public void setDisplayingSuggestedEvents(boolean displayingSuggestedEvents) {
        this.displayingSuggestedEvents = displayingSuggestedEvents;
    }

    private int getTimeToStartEvent(Date eventStartAt) {
        // Past starts are detected by comparing local date-times and return -1. Otherwise the
        // result is the whole hours from now until the start, truncated, so 2 hours 50 minutes
        // gives 2.
        if (new LocalDateTime(eventStartAt).isBefore(new LocalDateTime())) {
            return -1;
        } else {
            DateTime dtFrom = new DateTime(new Date());
            DateTime dtTo = new DateTime(eventStartAt);
            return new Period(dtFrom, dtTo, PeriodType.hours()).getHours();
        }
    }

    /**
     * Upcoming items come first, then past items. With 3 upcoming and 2 past, position 4 maps to
     * past index 1. When upcoming is empty, positions index past directly. In suggested mode they
     * index the suggested list, and null is returned when the active lists are empty.
     */
    private ListItem getItemByPosition(int position) {
        if (!displayingSuggestedEvents && (upcomingEventsItems.size() > 0 || pastEventsItems.size() > 0)) {
            if (upcomingEventsItems.size() > 0) {
                if (position >= upcomingEventsItems.size()) {
                    return pastEventsItems.get(position - upcomingEventsItems.size());
                } else {
                    return upcomingEventsItems.get(position);
                }
            } else {
                return pastEventsItems.get(position);
            }
        } else if (displayingSuggestedEvents && suggestedEventsItems.size() > 0) {
            return suggestedEventsItems.get(position);
        } else {
            return null;
        }
    }

    /**
     * Positions given here come from getAdapterPosition at click time, not from the position that
     * was bound.
     */
    public interface AdapterListener {
        void onItemClick(int position);
        void onBtnFollowClick(int position);
    }
}
