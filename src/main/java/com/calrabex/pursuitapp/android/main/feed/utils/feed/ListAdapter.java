/*
 * Drives the main feed RecyclerView from a LinkedList of ListItem entries, each of which reports
 * its view type through getType(). onCreateViewHolder maps each type to a layout and the matching
 * item class's ViewHolder. onBindViewHolder switches on the same type: empty and welcome entries
 * bind through static methods on their item classes, while friend, event, run and broadcasted-run
 * entries bind through the ListItem instance at that position. The adapter owns user, event and
 * run caches and hands them to event and run items before each bind, so those items share them
 * across binds. The signed-in user from UserSingleton seeds the user cache and supplies the
 * units-of-measure value given to run items.
 */
package com.calrabex.pursuitapp.android.main.feed.utils.feed;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.google.firebase.crash.FirebaseCrash;
import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.api.Event;
import com.calrabex.pursuitapp.android.firebase.models.Run;
import com.calrabex.pursuitapp.android.firebase.models.User;
import com.calrabex.pursuitapp.android.main.MainActivity;
import com.calrabex.pursuitapp.android.main.feed.utils.feed.items.BroadcastedRunItem;
import com.calrabex.pursuitapp.android.main.feed.utils.feed.items.EmptyItem;
import com.calrabex.pursuitapp.android.main.feed.utils.feed.items.EventItem;
import com.calrabex.pursuitapp.android.main.feed.utils.feed.items.FriendRequestsItem;
import com.calrabex.pursuitapp.android.main.feed.utils.feed.items.RunItem;
import com.calrabex.pursuitapp.android.main.feed.utils.feed.items.SuggestedFriendsItem;
import com.calrabex.pursuitapp.android.main.feed.utils.feed.items.WelcomeEventsItem;
import com.calrabex.pursuitapp.android.main.feed.utils.feed.items.WelcomeRunItem;
import com.calrabex.pursuitapp.android.main.feed.utils.feed.items.WelcomeSearchFriendsItem;
import com.calrabex.pursuitapp.android.utils.BaseActivity;
import com.calrabex.pursuitapp.android.utils.UserSingleton;
import com.calrabex.pursuitapp.android.utils.UserUtils;

import java.util.HashMap;
import java.util.LinkedList;

public class ListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Passed to item binds and to the BroadcastedRunItem holder. The three welcome binds cast it
     * to MainActivity, so those types need the adapter to be built with a MainActivity.
     */
    private BaseActivity activity;
    /**
     * Kept by reference and indexed by adapter position. Because it is a LinkedList, each
     * get(position) walks the list, so a lookup costs time linear in the position.
     */
    private LinkedList<ListItem> listItems;
    /**
     * These caches live as long as this adapter. Every item bind receives the same map instances,
     * so an entry stored during one item's bind is visible to later items.
     */
    private HashMap<String, User> userHashMap = new HashMap<String, User>();
    private HashMap<String, Event> eventHashMap = new HashMap<String, Event>();
    private HashMap<String, Run> runHashMap = new HashMap<String, Run>();

    public ListAdapter(BaseActivity activity, LinkedList<ListItem> listItems) {
        this.activity = activity;
        this.listItems = listItems;

        // Seeds the user cache with the signed-in user before any item binds. When UserSingleton
        // has no user, the map starts empty.
        User user = UserSingleton.getInstance().user;
        if (user != null)
            userHashMap.put(user.id, user);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each case must stay in step with the matching case in onBindViewHolder, whose casts
        // expect exactly the holder class created here for that type.
        switch (viewType) {
            // TYPE_EMPTY_ITEM inflates the empty layout but reuses the WelcomeEventsItem holder;
            // its bind in onBindViewHolder takes no holder.
            case ListItem.TYPE_EMPTY_ITEM:
                return new WelcomeEventsItem.ViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.fragment_main_feed_empty, parent, false));
            case ListItem.TYPE_WELCOME_EVENTS:
                return new WelcomeEventsItem.ViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.fragment_main_feed_welcome_events, parent, false));
            case ListItem.TYPE_WELCOME_SEARCH_FRIENDS:
                return new WelcomeSearchFriendsItem.ViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.fragment_main_feed_welcome_search_friends, parent, false));
            case ListItem.TYPE_WELCOME_RUN:
                return new WelcomeRunItem.ViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.fragment_main_feed_welcome_run, parent, false));
            case ListItem.TYPE_SUGGESTED_FRIENDS:
                // TYPE_SUGGESTED_FRIENDS and TYPE_FRIEND_REQUESTS share one layout and differ only
                // in their holder class.
                return new SuggestedFriendsItem.ViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.fragment_main_feed_suggested_friends_friend_requests, parent, false));
            case ListItem.TYPE_FRIEND_REQUESTS:
                return new FriendRequestsItem.ViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.fragment_main_feed_suggested_friends_friend_requests, parent, false));
            case ListItem.TYPE_EVENT:
                return new EventItem.ViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.fragment_main_feed_event, parent, false));
            case ListItem.TYPE_RUN:
                return new RunItem.ViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.fragment_main_feed_run, parent, false));
            case ListItem.TYPE_BROADCASTED_RUN:
                // BroadcastedRunItem's holder is the only one that receives the activity when it
                // is created.
                return new BroadcastedRunItem.ViewHolder(activity, LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.fragment_main_feed_broadcasted_run, parent, false));
            default:
                return null;
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {
        // Switches on the type of the item now at this position, which is the type RecyclerView
        // used when it chose this holder from onCreateViewHolder.
        switch (getItemViewType(position)) {

            case ListItem.TYPE_EMPTY_ITEM:
                EmptyItem.onBindViewHolder();
                break;

            case ListItem.TYPE_WELCOME_EVENTS:
                // Welcome items get no ListItem instance; their static binds work only from the
                // holder and the activity.
                WelcomeEventsItem.onBindViewHolder(viewHolder, (MainActivity) activity);
                break;

            case ListItem.TYPE_WELCOME_SEARCH_FRIENDS:
                WelcomeSearchFriendsItem.onBindViewHolder(viewHolder, (MainActivity) activity);
                break;

            case ListItem.TYPE_WELCOME_RUN:
                WelcomeRunItem.onBindViewHolder(viewHolder, (MainActivity) activity);
                break;

            case ListItem.TYPE_SUGGESTED_FRIENDS:
                // The cast depends on getType() returning TYPE_SUGGESTED_FRIENDS only for
                // SuggestedFriendsItem; the same pairing holds for every case below.
                SuggestedFriendsItem suggestedFriendsItem = (SuggestedFriendsItem) listItems.get(position);
                // A null entry at this position is left unbound.
                if (suggestedFriendsItem != null)
                    suggestedFriendsItem.onBindViewHolder((SuggestedFriendsItem.ViewHolder) viewHolder, activity);
                break;

            case ListItem.TYPE_FRIEND_REQUESTS:
                FriendRequestsItem friendRequestsItem = (FriendRequestsItem) listItems.get(position);
                if (friendRequestsItem != null)
                    friendRequestsItem.onBindViewHolder((FriendRequestsItem.ViewHolder) viewHolder, activity);
                break;

            case ListItem.TYPE_EVENT:
                EventItem eventItem = (EventItem) listItems.get(position);
                if (eventItem != null) {
                    // Event items receive the shared user and event caches, but not the run cache.
                    eventItem.setUserHashMap(userHashMap);
                    eventItem.setEventHashMap(eventHashMap);
                    eventItem.onBindViewHolder((EventItem.ViewHolder) viewHolder, activity);
                }
                break;

            case ListItem.TYPE_RUN:
                RunItem runItem = (RunItem) listItems.get(position);
                if (runItem != null) {
                    runItem.setUserHashMap(userHashMap);
                    runItem.setRunHashMap(runHashMap);
                    // The units value is read again from UserSingleton and UserUtils on every
                    // bind, so a changed setting appears the next time a row binds.
                    runItem.setUnitsOfMeasure(getUnitsOfMeasure());
                    runItem.onBindViewHolder((RunItem.ViewHolder) viewHolder, activity);
                }
                break;

            case ListItem.TYPE_BROADCASTED_RUN:
                BroadcastedRunItem broadcastedRunItem = (BroadcastedRunItem) listItems.get(position);
                if (broadcastedRunItem != null) {
                    // Broadcasted runs receive only the user cache and the units value, not the
                    // run cache.
                    broadcastedRunItem.setUserHashMap(userHashMap);
                    broadcastedRunItem.setUnitsOfMeasure(getUnitsOfMeasure());
                    broadcastedRunItem.onBindViewHolder((BroadcastedRunItem.ViewHolder) viewHolder, activity);
                }
                break;

            default:
                // An unknown type is reported as a non-fatal error, and the holder is left as it
                // was.
                FirebaseCrash.report(new Exception("Unexpected type"));
        }
    }

    /**
     * Returns 0 when no user is signed in; otherwise it returns the value that UserUtils stores
     * for that user's id.
     */
    private int getUnitsOfMeasure() {
        User thisUser = UserSingleton.getInstance().user;
        if (thisUser != null)
            return UserUtils.getUnitsOfMeasure(activity, thisUser.id);
        return 0;
    }

    @Override
    public int getItemCount() {
        // A null list is shown as an empty feed.
        return listItems != null ? listItems.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // getType() here is the value both switch statements use, so it decides which layout,
        // holder class and item cast each position gets.
        return listItems.get(position).getType();
    }
}
