/*
 * Shows a scrollable list of discoverable events, fetched page by page from the API using the
 * current search text, a start date and the device's last known location. Nothing loads until
 * ApiService hands back a client; that callback builds the adapter and requests page one. After
 * that, scrolling near the end requests the next page, with isLoading and pagination blocking
 * duplicate requests. Every page is enriched by EventUtil.loadAdditionalInfo before it is appended
 * to the shared events list that the adapter reads. A broadcast receiver, alive from onCreateView
 * until onDestroyView, refreshes rows when friends or followed events change elsewhere.
 */
package com.calrabex.pursuitapp.android.main.events;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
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
import com.calrabex.pursuitapp.android.api.Pagination;
import com.calrabex.pursuitapp.android.firebase.EventUtil;
import com.calrabex.pursuitapp.android.main.events.utils.DiscoverListAdapter;
import com.calrabex.pursuitapp.android.utils.DialogUtils;

import io.nlopez.smartlocation.SmartLocation;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Response;

public class DiscoverFragment extends Fragment {
    /**
     * Bound in onCreateView and cleared by unbind in onDestroyView; updateRecyclerView checks it,
     * so network callbacks that arrive after the view is gone do nothing.
     */
    @BindView(R.id.rvList) RecyclerView rvList;

    private Unbinder unbinder;
    private BroadcastReceiver broadcastReceiver;
    private ApiClient apiClient;
    /**
     * The adapter holds this same list instance, so the list is only ever cleared and appended to,
     * never replaced.
     */
    private List<Event> events = new ArrayList<>();
    private DiscoverListAdapter adapter;

    /**
     * True while a page request is in flight; the scroll check reads it so the same page is not
     * requested twice.
     */
    private boolean isLoading = false;
    /**
     * Paging state from the latest response meta. It stays null until a response carries meta, and
     * while it is null scroll paging is off.
     */
    private Pagination pagination;

    private String searchQuery;
    private String searchDate;
    private String lastLocation;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main_events_discover, container, false);
        unbinder = ButterKnife.bind(this, view);

        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts that arrive before the client callback has built the adapter, or that
                // lack an "action" extra, are dropped.
                if (adapter == null || !intent.hasExtra("action")) return;
                onReceivedAction(intent);
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.calrabex.pursuitapp.android.FRIENDSCHANGED");
        intentFilter.addAction("com.calrabex.pursuitapp.android.FOLLOWEVENTSCHANGED");
        // Registered on the host activity, so onDestroyView must unregister it or the activity
        // keeps delivering to a destroyed view.
        getActivity().registerReceiver(broadcastReceiver, intentFilter);

        searchDate = dateToString(new Date());
        // Null when no fix is cached, in which case the request is built with a null location.
        lastLocation = locationToString(SmartLocation.with(getContext()).location().getLastLocation());

        // Recycler setup and the first download wait for this callback; until it runs,
        // downloadEvents returns early.
        ApiService.getService(apiClient -> {
            this.apiClient = apiClient;

            startRecycler();
            downloadEvents();
        });

        return view;
    }

    private void onReceivedAction(Intent intent) {
        String action = intent.getStringExtra("action");
        String key = intent.getStringExtra("key");
        // "onDataChange" on either broadcast action redraws every row; any other action only
        // matters for followed-event broadcasts that name an event key.
        if (action.equals("onDataChange")) {
            adapter.notifyDataSetChanged();
        } else if (!TextUtils.isEmpty(key) && intent.getAction().equals("com.calrabex.pursuitapp.android.FOLLOWEVENTSCHANGED")) {
            updateViewAfterChangeStatusFollowEvent(action, key);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        unbinder.unbind();

        if (broadcastReceiver != null) {
            try {
                getActivity().unregisterReceiver(broadcastReceiver);
            } catch (IllegalArgumentException e) {
                XLog.e(e.getMessage(), e);
            }
            broadcastReceiver = null;
        }
    }

    /**
     * Called from outside the fragment; a null date falls back to now. If the client is not ready
     * yet, the values are kept and used by the first download.
     */
    public void searchEvents(String searchQuery, Date date) {
        this.searchQuery = searchQuery;
        this.searchDate = dateToString(date != null ? date : new Date());

        downloadEvents();
    }

    private void downloadEvents() {
        if (apiClient == null) {
            isLoading = false;
            return;
        }

        isLoading = true;

        EventsRequest requestBody = new EventsRequest();
        requestBody.initMetaForDiscoverEvents(searchDate, lastLocation, searchQuery);

        // The null page argument asks for the first page of results for the stored date, location
        // and query.
        apiClient.searchEvents(requestBody, null).enqueue(new ApiCallback<EventsResponse>() {
            @Override
            public void onSuccess(@NonNull Call<EventsResponse> call, @NonNull Response<EventsResponse> response) {
                isLoading = false;

                EventsResponse eventsResponse = response.body();
                // An empty or missing result returns before the list is replaced, so the previous list
                // stays on screen.
                if (eventsResponse == null || eventsResponse.getEvents() == null || eventsResponse.getEvents().isEmpty()) return;

                if (eventsResponse.getMeta() != null) pagination = eventsResponse.getMeta().getPagination();

                loadAdditionalInfoAndUpdateView(eventsResponse.getEvents());
            }

            @Override
            public void onError(@NonNull Call<EventsResponse> call) {
                isLoading = false;
            }
        });
    }

    private void loadMoreItems() {
        if (apiClient == null) {
            isLoading = false;
            return;
        }

        isLoading = true;

        EventsRequest requestBody = new EventsRequest();
        requestBody.initMetaForDiscoverEvents(searchDate, lastLocation, searchQuery);

        // Only reached from checkPositionVisibleItems, which has already confirmed that pagination
        // is non-null and not on its last page.
        apiClient.searchEvents(requestBody, pagination.getNextPage()).enqueue(new ApiCallback<EventsResponse>() {
            @Override
            public void onSuccess(@NonNull Call<EventsResponse> call, @NonNull Response<EventsResponse> response) {
                isLoading = false;

                EventsResponse eventsResponse = response.body();
                if (eventsResponse == null || eventsResponse.getEvents() == null || eventsResponse.getEvents().isEmpty()) return;

                loadAdditionalInfoAndUpdateView(eventsResponse.getEvents());

                // Pagination advances only for a non-empty page; an empty one leaves it unchanged,
                // so the next scroll asks for the same page again.
                if (eventsResponse.getMeta() != null) pagination = eventsResponse.getMeta().getPagination();
            }

            @Override
            public void onError(@NonNull Call<EventsResponse> call) {
                isLoading = false;
            }
        });
    }

    // ***********
    // Recyclers
    // ***********
    private void startRecycler() {
        adapter = new DiscoverListAdapter(getActivity(), events);
        adapter.setListener(new DiscoverListAdapter.AdapterListener() {
            @Override
            public void onItemClick(int position) {
                // The event is read from the shared list at click time and sent as Gson JSON,
                // which EventDetailsActivity parses back.
                Event event = events.get(position);
                String strEvent = new Gson().toJson(event);

                Intent intent = new Intent(getActivity(), EventDetailsActivity.class);
                intent.putExtra("event", strEvent);
                startActivity(intent);
            }

            @Override
            public void onBtnFollowClick(int position) {
                Event event = events.get(position);
                if (event.isFollowing()) {
                    // The row changes only in the success callback, using the position captured at
                    // click time.
                    EventUtil.stopFollowingEvent(event.getId(), onSuccess -> {
                        event.setFollowing(false);
                        adapter.notifyItemChanged(position);
                    });
                } else {
                    // Runs before following so the user can allow notifications for followed
                    // events.
                    DialogUtils.checkPermissionForNotificationFromEvent(getContext());

                    EventUtil.followEvent(event.getId(), success -> {
                        if (!success) return;
                        event.setFollowing(true);
                        adapter.notifyItemChanged(position);
                    });
                }
            }
        });

        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        rvList.setLayoutManager(linearLayoutManager);
        rvList.setItemAnimator(new DefaultItemAnimator());
        ((SimpleItemAnimator) rvList.getItemAnimator()).setSupportsChangeAnimations(false);
        rvList.setAdapter(adapter);
        rvList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                checkPositionVisibleItems(linearLayoutManager);
            }
        });
    }

    private void checkPositionVisibleItems(LinearLayoutManager layoutManager) {
        // Skips while a request is running, before any meta has arrived, and once the last page is
        // loaded.
        if (isLoading || pagination == null || pagination.isLastPage()) return;

        int visibleItemCount = layoutManager.getChildCount();
        int totalItemCount = layoutManager.getItemCount();
        int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();

        // Fires once the first visible position plus the visible count comes within one screen of
        // the end. For example, 5 visible with the first at 10 and 20 in total gives 15 >= 15, so
        // the next page loads. The >= 0 check skips the -1 returned when nothing is laid out.
        if ((visibleItemCount + firstVisibleItemPosition) >= (totalItemCount - visibleItemCount) && firstVisibleItemPosition >= 0) {
            loadMoreItems();
        }
    }

    // ****************
    // Update view
    // ****************
    private void loadAdditionalInfoAndUpdateView(List<Event> eventsFromServer) {
        // The list is updated only after EventUtil finishes, so rows never show events with their
        // extra info half loaded.
        EventUtil.loadAdditionalInfo(eventsFromServer, () -> updateRecyclerView(eventsFromServer));
    }

    private void updateRecyclerView(List<Event> eventsFromServer) {
        if (rvList == null) return;

        // A first page, or a page whose response had no meta, replaces the list. Cleared here,
        // where it is refilled, so that two first pages loading at once (the same search sent
        // twice) do not both add their events.
        boolean isNextPage = pagination != null && pagination.getCurrentPage() > 1;
        if (!isNextPage) events.clear();
        // The old size is the index where the new page starts.
        int lastLoadedItemPosition = events.size();
        events.addAll(eventsFromServer);
        // Later pages notify only the inserted range. Page one redraws everything and then scrolls
        // to the top, posted so the scroll runs after the new layout.
        if (isNextPage) {
            adapter.notifyItemRangeInserted(lastLoadedItemPosition, eventsFromServer.size());
        } else {
            adapter.notifyDataSetChanged();
            rvList.post(() -> rvList.scrollToPosition(0));
        }
    }

    private void updateViewAfterChangeStatusFollowEvent(String action, String key) {
        // Stops at the first event whose id matches the key; actions other than the two child
        // actions leave that row unchanged.
        for (int i = 0; i < events.size(); i++) {
            if (!events.get(i).getId().equals(key)) continue;
            if (action.equals("onChildAdded")) {
                events.get(i).setFollowing(true);
                adapter.notifyItemChanged(i);
            } else if (action.equals("onChildRemoved")) {
                events.get(i).setFollowing(false);
                adapter.notifyItemChanged(i);
            }
            break;
        }
    }

    // ****************
    // Utils
    // ****************
    private String dateToString(Date date) {
        // Uses an ISO-style pattern ending in a numeric zone offset, with ASCII digits whatever the
        // device locale; a null date gives null.
        return date != null ? new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(date) : null;
    }

    private String locationToString(Location location) {
        // Produces "latitude,longitude": latitude 1.5 and longitude -2.25 give "1.5,-2.25".
        return location != null ? location.getLatitude() + "," + location.getLongitude() : null;
    }
}
