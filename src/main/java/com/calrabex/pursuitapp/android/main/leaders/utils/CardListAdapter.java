/*
 * Shows a mixed list of event cards and friend cards, choosing the view holder and layout from the
 * type code each CardListItem reports. A null item maps to type -1. onCreateViewHolder turns that
 * type into an empty placeholder view, and onBindViewHolder reports it to crash reporting instead
 * of binding it.
 */
package com.calrabex.pursuitapp.android.main.leaders.utils;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.firebase.crash.FirebaseCrash;
import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.main.leaders.utils.items.CardListItem;
import com.calrabex.pursuitapp.android.main.leaders.utils.items.EventsCardItem;
import com.calrabex.pursuitapp.android.main.leaders.utils.items.FriendsCardItem;

import java.util.List;

public class CardListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<CardListItem> items;

    public CardListAdapter(List<CardListItem> items) {
        this.items = items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType comes from getItemViewType, so it is either a CardListItem type code or -1 for
        // a null item.
        switch (viewType) {
            case CardListItem.TYPE_EVENTS_CARD:
                return new EventsCardItem.ViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.fragment_main_leaders_item_events_card, parent, false));
            case CardListItem.TYPE_FRIENDS_CARD:
                return new FriendsCardItem.ViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.fragment_main_leaders_item_friends_card, parent, false));
            default:
                // Any other view type gets an empty placeholder; onBindViewHolder reports it.
                return new RecyclerView.ViewHolder(new View(parent.getContext())) {
                };
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (getItemViewType(position)) {
            case CardListItem.TYPE_EVENTS_CARD: {
                // The cast depends on TYPE_EVENTS_CARD being returned only by EventsCardItem
                // instances. Any other class reporting that type would throw a ClassCastException
                // here.
                EventsCardItem eventsCardItem = (EventsCardItem) items.get(position);
                if (eventsCardItem != null) {
                    eventsCardItem.onBind((EventsCardItem.ViewHolder) holder);
                }
                break;
            }
            case CardListItem.TYPE_FRIENDS_CARD: {
                // The same rule applies here: TYPE_FRIENDS_CARD must come only from
                // FriendsCardItem instances for this cast to succeed.
                FriendsCardItem friendsCardItem = (FriendsCardItem) items.get(position);
                if (friendsCardItem != null) {
                    friendsCardItem.onBind((FriendsCardItem.ViewHolder) holder);
                }
                break;
            }
            default:
                FirebaseCrash.report(new Exception("Unexpected type"));
                break;
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        CardListItem item = items.get(position);
        if (item != null) {
            return item.getType();
        } else {
            // -1 matches neither card type, so it leads to the placeholder holder and the report
            // in onBindViewHolder.
            return -1;
        }
    }
}
