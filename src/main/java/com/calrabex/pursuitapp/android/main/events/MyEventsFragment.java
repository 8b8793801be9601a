/*
 * Shows the user's followed events as an upcoming section, soonest first, above a past section,
 * most recent first; when nothing is followed it shows suggested events fetched from the search
 * API instead. Followed events are read from UserSingleton's followEvents list, and later changes
 * arrive as broadcasts whose "action" extra either rebuilds the lists or inserts or removes single
 * rows. The three item lists are the same instances handed to the adapter once, so they are always
 * changed in place, and displayingSuggestedEvents mirrors the adapter's flag choosing which set is
 * drawn. Row notifications for My Events are sent only while that set is drawn, and past rows are
 * offset by the upcoming list size because upcoming rows come first.
 */
package com.calrabex.pursuitapp.android.main.events;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.elvishew.xlog.XLog;
import com.google.gson.Gson;
import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.api.ApiCallback;
import com.calrabex.pursuitapp.android.api.ApiClient;
import com.calrabex.pursuitapp.android.api.ApiService;
import com.calrabex.pursuitapp.android.api.Event;
import com.calrabex.pursuitapp.android.api.EventsRequest;
import com.calrabex.pursuitapp.android.api.EventsResponse;
import com.calrabex.pursuitapp.android.firebase.EventUtil;
import com.calrabex.pursuitapp.android.main.events.utils.ListItem;
import com.calrabex.pursuitapp.android.main.events.utils.MyEventsListAdapter;
import com.calrabex.pursuitapp.android.main.events.utils.items.FollowEventItem;
import com.calrabex.pursuitapp.android.main.events.utils.items.HeaderItem;
import com.calrabex.pursuitapp.android.main.events.utils.items.SuggestedEventItem;
import com.calrabex.pursuitapp.android.utils.DialogUtils;
import com.calrabex.pursuitapp.android.utils.UserSingleton;

import io.nlopez.smartlocation.SmartLocation;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.joda.time.LocalDateTime;

import retrofit2.Call;
import retrofit2.Response;

public class MyEventsFragment extends Fragment
{
    /**
     * Filled by ButterKnife in onCreateView and set back to null by unbind in onDestroyView.
     */
    @BindView(R.id.rvList)
    RecyclerView rvList;

    private Unbinder unbinder;
    private BroadcastReceiver broadcastReceiver;


    /**
     * Holds the reference taken from UserSingleton's followEvents, not a copy, and stays null
     * until the first load or broadcast.
     */
    private List<Event> events;
    /**
     * Stops showKnownFollowEvents from starting a second search while one is running; it is
     * cleared in both API callbacks.
     */
    private boolean downloadingSuggestedEvents;
    private boolean displayingSuggestedEvents;
    /**
     * Id of the event most recently added one at a time, used to skip a second add of the same
     * event from another broadcast; an empty string means none.
     */
    private String lastAddedEvent;

    /**
     * Each list starts with its own header item whenever it is non-empty, so a size of 2 means a
     * header plus one event.
     */
    private List<ListItem> upcomingEventsItems;
    private List<ListItem> pastEventsItems;
    private List<ListItem> suggestedEventsItems;
    private MyEventsListAdapter adapter;

    private ApiClient apiClient;

    /**
     * The lists are created per fragment instance rather than per view, so a recreated view reuses
     * the items already loaded.
     */
    public MyEventsFragment()
    {
        downloadingSuggestedEvents = false;
        displayingSuggestedEvents = false;
        lastAddedEvent = "";
        upcomingEventsItems = new ArrayList<>();
        pastEventsItems = new ArrayList<>();
        suggestedEventsItems = new ArrayList<>();
    }

    @SuppressWarnings("ConstantConditions")
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_main_events_my_events, container, false);

        // Binding must come before startRecycler, which uses rvList.
        unbinder = ButterKnife.bind(this, view);

        startRecycler();

        // The receiver is registered only once the API client is available; what the app-wide
        // listener loaded before that is shown by showKnownFollowEvents.
        ApiService.getService(apiClient -> {
            // Kept for downloadSuggestedEvents, which does nothing while this is still null.
            this.apiClient = apiClient;

            broadcastReceiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    // Broadcasts that come before the adapter exists, or that carry another action
                    // or no "action" extra, are ignored.
                    if(adapter == null)
                    {
                        return;
                    }

                    if(intent.getAction() == null)
                    {
                        return;
                    }

                    if(!intent.getAction().equals("com.calrabex.pursuitapp.android.FOLLOWEVENTSCHANGED"))
                    {
                        return;
                    }

                    if(!intent.hasExtra("action"))
                    {
                        return;
                    }

                    // The key may be absent; onReceivedAction uses it only for per-event actions.
                    onReceivedAction(intent.getStringExtra("action"),
                            intent.getStringExtra("key"));
                }
            };

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.calrabex.pursuitapp.android.FOLLOWEVENTSCHANGED");


            // The callback may run after the fragment has left its activity, in which case no
            // receiver is registered.
            Activity activity = getActivity();
            if(activity != null)
            {
                activity.registerReceiver(broadcastReceiver, intentFilter);
            }

            showKnownFollowEvents();
        });

        return view;
    }

    /**
     * A null followEvents means nothing has loaded yet, so the later broadcast does the work; an
     * empty list triggers a search unless suggestions are already held or a search is running.
     */
    private void showKnownFollowEvents()
    {
        if(UserSingleton.getInstance().followEvents == null)
        {
            return;
        }
        events = UserSingleton.getInstance().followEvents;

        if(events.size() > 0)
        {
            setMyEventsInRecyclerView();
        }
        else
        {
            if(suggestedEventsItems.size() == 0 && !downloadingSuggestedEvents)
            {
                downloadSuggestedEvents();
            }
        }
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        unbinder.unbind();

        if(broadcastReceiver != null)
        {
            getActivity().unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
    }

    /**
     * onDataChange rebuilds My Events, onDataNotFound fetches suggestions, and any other action is
     * treated as a single-event change that needs a non-empty key.
     */
    private void onReceivedAction(String action, String key)
    {
        if(action.equals("onDataChange"))
        {
            events = UserSingleton.getInstance().followEvents;
            setMyEventsInRecyclerView();
        }
        else if(action.equals("onDataNotFound"))
        {
            events = UserSingleton.getInstance().followEvents;
            downloadSuggestedEvents();
        }
        else if(!TextUtils.isEmpty(key))
        {
            updateViewAfterChangeStatusFollowEvent(action, key);
        }
    }

    private void startRecycler()
    {
        // The adapter receives the list instances themselves, so later clear and add calls change
        // what it draws.
        adapter = new MyEventsListAdapter(getActivity(), suggestedEventsItems, upcomingEventsItems, pastEventsItems);
        // A new view keeps showing the suggestions that the last one showed.
        adapter.setDisplayingSuggestedEvents(displayingSuggestedEvents);
        adapter.setListener(new MyEventsListAdapter.AdapterListener()
        {
            @Override
            public void onItemClick(int position)
            {
                // The clicked event is serialized to JSON and passed under the "event" extra to
                // EventDetailsActivity.
                ListItem item = getItemByPositionAtRecyclerView(position);
                // type 0 is a header row
                if(item == null || item.getType() == ListItem.TYPE_HEADER)
                {
                    return;
                }

                // A row that is not a header is cast by its type: follow rows hold a
                // FollowEventItem, and any other row is taken as a SuggestedEventItem.
                Event event = item.getType() == ListItem.TYPE_FOLLOW_EVENTS
                        ? ((FollowEventItem)item).getEvent()
                        : ((SuggestedEventItem)item).getEvent();

                String eventString = new Gson().toJson(event);

                Intent intentEventDetails = new Intent(getActivity(), EventDetailsActivity.class);
                intentEventDetails.putExtra("event", eventString);
                startActivity(intentEventDetails);
            }

            @Override
            public void onBtnFollowClick(int position)
            {
                // The position indexes the suggested list directly, and only suggested rows toggle
                // following.
                ListItem item = suggestedEventsItems.get(position);
                if(item.getType() == ListItem.TYPE_SUGGESTED_EVENTS)
                {
                    changeStatusOfFollowingEvent(((SuggestedEventItem) item).getEvent(), position);
                }
            }
        });

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        rvList.setLayoutManager(layoutManager);
        rvList.setItemAnimator(new DefaultItemAnimator());
        ((SimpleItemAnimator)rvList.getItemAnimator()).setSupportsChangeAnimations(false);
        rvList.setAdapter(adapter);
    }

    private void setMyEventsInRecyclerView()
    {
        // Rebuilds both sections from events, then sorts upcoming ascending and past descending by
        // start date.
        splitMyEventsIntoListsUpcomingEventsAndPastEvents();

        if(upcomingEventsItems.size() > 0)
        {
            Collections.sort(upcomingEventsItems, (event1, event2) -> event1.getStartEventDate().compareTo(event2.getStartEventDate()));
        }
        if(pastEventsItems.size() > 0)
        {
            Collections.sort(pastEventsItems, (event1, event2) -> event2.getStartEventDate().compareTo(event1.getStartEventDate()));
        }

        // The lists are handed over again and fully redrawn, since any number of rows may have
        // changed.
        adapter.setItems(upcomingEventsItems, pastEventsItems);
        adapter.notifyDataSetChanged();
    }

    private void setSuggestedEventsInRecyclerView(List<Event> events)
    {
        // An empty result, or one that arrives once the fragment has left its activity, leaves any
        // earlier suggestions and the current display unchanged.
        if(events.size() == 0 || getActivity() == null)
        {
            return;
        }

        // Earlier suggestions are replaced, then the header and one row per event are added and
        // sorted by start date ascending.
        suggestedEventsItems.clear();
        suggestedEventsItems.add(new HeaderItem(getString(R.string.suggested_events), false));
        for(Event event : events)
        {
            suggestedEventsItems.add(new SuggestedEventItem(event));
        }
        Collections.sort(suggestedEventsItems, (item1, item2) ->
                item1.getStartEventDate().compareTo(item2.getStartEventDate()));

        // The fragment and adapter switch to the suggested set together so the two flags stay
        // equal.
        displayingSuggestedEvents = true;
        adapter.setDisplayingSuggestedEvents(true);
        adapter.notifyDataSetChanged();
    }

    private void splitMyEventsIntoListsUpcomingEventsAndPastEvents()
    {
        // One shared instant is used for every comparison; since isAfter is strict, an event
        // starting exactly now goes to the past section.
        LocalDateTime now = new LocalDateTime();

        upcomingEventsItems.clear();
        pastEventsItems.clear();
        for(int i = 0; i < events.size(); i++)
        {
            Event e = events.get(i);

            if(e.getAttributes().getEventStartAtLocalDateTime().isAfter(now))
            {
                // A header is added only with the first event of its section, so an empty section
                // has no header; the past header is built with true and the upcoming one with
                // false.
                if(upcomingEventsItems.size() == 0)
                {
                    upcomingEventsItems.add(new HeaderItem(getString(R.string.upcoming_events), false));
                }

                upcomingEventsItems.add(new FollowEventItem(e));
            }
            else
            {
                if(pastEventsItems.size() == 0)
                {
                    pastEventsItems.add(new HeaderItem(getString(R.string.past_events), true));
                }

                pastEventsItems.add(new FollowEventItem(e));
            }
        }
    }

    /**
     * Unfollowing clears the flag and refreshes the row whatever the callback reports; following
     * first asks about notification permission, then on success sets the flag and reloads the
     * follower list before refreshing the row.
     */
    private void changeStatusOfFollowingEvent(final Event event, final int positionOnRecyclerView)
    {
        if(event.isFollowing())
        {
            EventUtil.stopFollowingEvent(event.getId(), success -> {
                event.setFollowing(false);
                adapter.notifyItemChanged(positionOnRecyclerView);
            });

        }
        else
        {
            DialogUtils.checkPermissionForNotificationFromEvent(getContext());

            EventUtil.followEvent(event.getId(), success -> {
                if (!success) return;
                event.setFollowing(true);

                EventUtil.getFollowerList(event.getId(), followers -> {
                    event.setFollowers(followers);

                    adapter.notifyItemChanged(positionOnRecyclerView);
                });
            });
        }
    }

    /**
     * onChildAdded is handled only while suggestions are drawn, since only then is a suggested row
     * marked as followed.
     */
    private void updateViewAfterChangeStatusFollowEvent(String onChangeAction, String idEvent)
    {
        if(onChangeAction.equals("onChildRemoved"))
        {
            onEventRemoved(idEvent);
        }
        else if(onChangeAction.equals("onChildAddedAtPos"))
        {
            onEventAddedAtPosition(idEvent);
        }
        else if(onChangeAction.equals("onChildAdded") && displayingSuggestedEvents)
        {
            onEventHasStartedFollow(idEvent);
        }
    }

    /**
     * The key here is an index into events given as text; an index out of range is ignored and a
     * non-numeric one is logged.
     */
    private void onEventAddedAtPosition(String position)
    {
        if(events == null)
        {
            if(UserSingleton.getInstance().followEvents == null)
            {
                return;
            }
            events = UserSingleton.getInstance().followEvents;
        }

        try
        {
            int pos = Integer.parseInt(position);
            if(pos < 0 || pos >= events.size())
            {
                return;
            }
            Event event = events.get(pos);

            if(!lastAddedEvent.equals(event.getId()))
            {
                // Extra event details are loaded before the row is added, and an event equal to
                // lastAddedEvent is not added again.
                EventUtil.loadAdditionalInfo(event, () -> addEvent(event));
            }
        }
        catch(NumberFormatException e)
        {
            XLog.e(e.getMessage(), e);
        }
    }

    private void addEvent(Event event)
    {
        addItemToMyEvents(event);

        // When suggestions are drawn and the parent reports My Events as not visible, the view
        // switches to My Events so the new event shows.
        if(displayingSuggestedEvents && !((EventsFragment)getParentFragment()).isMyEventsFragmentVisible())
        {
            hideSuggestedEventsAndShowMyEvents();
        }

        // Mark the matching suggested event as followed as well.
        for(ListItem item : suggestedEventsItems)
        {
            if(item.getId().equals(event.getId()))
            {
                ((SuggestedEventItem)item).getEvent().setFollowing(true);
            }
        }
    }

    private void onEventRemoved(String idEvent)
    {
        // The suggested row loses its followed mark first, and its row is redrawn only if
        // suggestions are on screen.
        int pos = getPositionOnSuggestedEventsItemsList(idEvent);
        if(pos >= 0)
        {
            ListItem item = suggestedEventsItems.get(pos);
            ((SuggestedEventItem)item).getEvent().setFollowing(false);
            // Only refresh the row while the Suggested Events list is displayed.
            if(displayingSuggestedEvents)
            {
                adapter.notifyItemChanged(pos);
            }
        }

        // Once removed from My Events, an empty My Events set falls back to suggestions, but only
        // if My Events was the set drawn.
        removeEventFromMyEvents(idEvent);

        if(!displayingSuggestedEvents)
        {
            showSuggestedIfMyEventsListIsEmpty();
        }
    }

    private void onEventHasStartedFollow(String idEvent)
    {
        // Only events that are among the suggestions are handled here.
        int pos = getPositionOnSuggestedEventsItemsList(idEvent);
        if(pos < 0)
        {
            return;
        }
        SuggestedEventItem itemSuggestedEvent = (SuggestedEventItem)suggestedEventsItems.get(pos);
        itemSuggestedEvent.getEvent().setFollowing(true);

        // Skipping an id equal to lastAddedEvent stops a double add when onChildAddedAtPos has
        // already added the same event.
        if(!lastAddedEvent.equals(itemSuggestedEvent.getId()))
        {
            addItemToMyEvents(itemSuggestedEvent.getEvent());
        }

        // If the parent reports My Events as visible only the suggested row is redrawn; otherwise
        // the view switches to My Events.
        if(((EventsFragment)getParentFragment()).isMyEventsFragmentVisible())
        {
            adapter.notifyItemChanged(pos);
        }
        else
        {
            hideSuggestedEventsAndShowMyEvents();
        }
    }

    private void addItemToMyEvents(Event event)
    {
        lastAddedEvent = event.getId();

        // Uses the same strict isAfter split as splitMyEventsIntoListsUpcomingEventsAndPastEvents.
        if(event.getAttributes().getEventStartAtLocalDateTime().isAfter(new LocalDateTime()))
        {
            if(upcomingEventsItems.size() > 0)
            {
                FollowEventItem itemEvent = new FollowEventItem(event);
                upcomingEventsItems.add(itemEvent);
                Collections.sort(upcomingEventsItems, (evt1, evt2) ->
                        evt1.getStartEventDate().compareTo(evt2.getStartEventDate()));

                if(!displayingSuggestedEvents)
                {
                    // Upcoming rows start at adapter position 0, so the index after sorting is the
                    // adapter position, e.g. landing at index 2 of [header, A, new, B] notifies
                    // position 2.
                    int pos = upcomingEventsItems.indexOf(itemEvent);
                    adapter.notifyItemInserted(pos);
                }
            }
            else // add the Header and the Event
            {
                // The section was empty, so its header goes to 0 and the event to 1, and both rows
                // are announced as one range of two.
                upcomingEventsItems.add(0, new HeaderItem(getString(R.string.upcoming_events), false));
                upcomingEventsItems.add(1, new FollowEventItem(event));

                if(!displayingSuggestedEvents)
                {
                    adapter.notifyItemRangeInserted(0, 2);
                }
            }
        }
        else
        {
            // Past rows follow the upcoming rows, e.g. with 3 upcoming rows a new past item at
            // index 1 is adapter position 4.
            int posInitRv = upcomingEventsItems.size();
            if(pastEventsItems.size() > 0) // only add this new event
            {
                FollowEventItem itemEvent = new FollowEventItem(event);
                pastEventsItems.add(itemEvent);
                Collections.sort(pastEventsItems, (evt1, evt2) ->
                        evt2.getStartEventDate().compareTo(evt1.getStartEventDate()));

                if(!displayingSuggestedEvents)
                {
                    int pos = pastEventsItems.indexOf(itemEvent) + posInitRv;
                    adapter.notifyItemInserted(pos);
                }

            }
            else // add the Header and the Event
            {
                pastEventsItems.add(0, new HeaderItem(getString(R.string.past_events), true));
                pastEventsItems.add(1, new FollowEventItem(event));

                if(!displayingSuggestedEvents)
                {
                    adapter.notifyItemRangeInserted(posInitRv, 2);
                }
            }
        }
    }

    private void removeEventFromMyEvents(String idEvent)
    {
        // Forgetting the removed id lets a later follow of the same event be added again.
        lastAddedEvent = lastAddedEvent.equals(idEvent) ? "" : lastAddedEvent;
        for(int i = 0; i < upcomingEventsItems.size(); i++)
        {
            if(upcomingEventsItems.get(i).getId().equals(idEvent))
            {
                // A size of 2 means only the header and this event are left, so both rows are
                // removed.
                if(upcomingEventsItems.size() == 2)
                {
                    upcomingEventsItems.clear();

                    if(!displayingSuggestedEvents)
                    {
                        adapter.notifyItemRangeRemoved(0, 2);
                    }
                }
                else
                {
                    upcomingEventsItems.remove(i);

                    if(!displayingSuggestedEvents)
                    {
                        adapter.notifyItemRemoved(i);
                    }
                }

                // Upcoming and past never share an event, so the search stops after the upcoming
                // match.
                return;
            }
        }
        // Past indexes are offset by the upcoming row count, taken after any upcoming removal.
        int posInitRv = upcomingEventsItems.size();
        for(int i = 0; i < pastEventsItems.size(); i++)
        {
            if(pastEventsItems.get(i).getId().equals(idEvent))
            {
                if(pastEventsItems.size() == 2)
                {
                    pastEventsItems.clear();

                    if(!displayingSuggestedEvents)
                    {
                        adapter.notifyItemRangeRemoved(posInitRv, 2);
                    }
                }
                else
                {
                    pastEventsItems.remove(i);

                    if(!displayingSuggestedEvents)
                    {
                        adapter.notifyItemRemoved(posInitRv + i);
                    }
                }
            }
        }
    }

    /**
     * Switches adapter and flag back to My Events and redraws everything, since the whole set
     * changes.
     */
    private void hideSuggestedEventsAndShowMyEvents()
    {
        displayingSuggestedEvents = false;
        adapter.setDisplayingSuggestedEvents(false);
        adapter.notifyDataSetChanged();
    }

    /**
     * With both My Events sections empty, cached suggestions are shown again, or fetched if none
     * are held.
     */
    private void showSuggestedIfMyEventsListIsEmpty()
    {
        if(pastEventsItems.isEmpty() && upcomingEventsItems.isEmpty())
        {
            if(suggestedEventsItems.isEmpty())
            {
                downloadSuggestedEvents();
            }
            else
            {
                displayingSuggestedEvents = true;
                adapter.setDisplayingSuggestedEvents(true);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Maps an adapter position to an item: in suggested mode it indexes suggestions, with no My
     * Events it returns null, and otherwise upcoming rows come first, e.g. with 3 upcoming rows
     * position 4 gives past index 1.
     */
    private ListItem getItemByPositionAtRecyclerView(int positionOnRecyclerView)
    {
        if(displayingSuggestedEvents || (upcomingEventsItems.isEmpty() && pastEventsItems.isEmpty()))
        {
            if(displayingSuggestedEvents && !suggestedEventsItems.isEmpty())
            {
                return suggestedEventsItems.get(positionOnRecyclerView);
            }

            return null;
        }

        if(!upcomingEventsItems.isEmpty())
        {
            if(positionOnRecyclerView >= upcomingEventsItems.size())
            {
                return pastEventsItems.get(positionOnRecyclerView - upcomingEventsItems.size());
            }

            return upcomingEventsItems.get(positionOnRecyclerView);
        }

        return pastEventsItems.get(positionOnRecyclerView);
    }

    /**
     * Without an API client the search is skipped and the running flag reset, so a later call can
     * try again.
     */
    private void downloadSuggestedEvents()
    {
        if(apiClient == null)
        {
            downloadingSuggestedEvents = false;
            return;
        }

        // The timestamp uses the device time zone offset (for example +0200) and ASCII digits, and
        // it is sent as the search start.
        final String FORMAT_DATE = "yyyy-MM-dd'T'HH:mm:ssZ";
        String now = new SimpleDateFormat(FORMAT_DATE, Locale.US).format(new Date());

        // Set before the asynchronous call and cleared in both callbacks.
        downloadingSuggestedEvents = true;

        // The last known fix is sent as "latitude,longitude", or null when the device has none.
        Location lastLocation = SmartLocation.with(getContext()).location().getLastLocation();
        String lastLatLong = null;
        if(lastLocation != null)
        {
            lastLatLong = lastLocation.getLatitude() + "," + lastLocation.getLongitude();
        }

        EventsRequest request = new EventsRequest();
        request.initMetaForDiscoverEvents(now, lastLatLong, null);
        Call<EventsResponse> call = apiClient.searchEvents(request, null);
        call.enqueue(new ApiCallback<EventsResponse>()
        {
            @Override
            public void onSuccess(@NonNull Call<EventsResponse> call, @NonNull Response<EventsResponse> response)
            {
                downloadingSuggestedEvents = false;

                EventsResponse eventsResponse = response.body();
                // A body with no events list ends the search without touching the current display.
                if(eventsResponse == null || eventsResponse.getEvents() == null)
                {
                    return;
                }
                final List<Event> events = eventsResponse.getEvents();

                // Extra details for every event are loaded before the suggestions are drawn.
                EventUtil.loadAdditionalInfo(events,
                        () -> setSuggestedEventsInRecyclerView(events));
            }

            @Override
            public void onError(@NonNull Call<EventsResponse> call)
            {
                downloadingSuggestedEvents = false;
            }
        });
    }

    /**
     * Returns the index of the first suggested item with this id, or -1 when none matches; the
     * header item is compared too.
     */
    private int getPositionOnSuggestedEventsItemsList(String idEvent)
    {
        for(int i = 0; i < suggestedEventsItems.size(); i++)
        {
            ListItem listItem = suggestedEventsItems.get(i);
            if(listItem.getId().equals(idEvent))
            {
                return i;
            }
        }

        return -1;
    }
}
