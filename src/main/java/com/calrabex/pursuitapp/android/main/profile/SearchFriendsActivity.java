/*
 * Runs a user search screen: once the API client is available, it either searches by name (seeded
 * from the "searchQuery" extra) or, with no query, fills the list with suggested friends for the
 * signed-in user. Searches are paged: search() resets to the first page and searchRequest()
 * fetches the next one, and the scroll listener calls it again as the list nears its bottom. The
 * flags isLoading, isSearch and isEnd decide whether that happens. Both the suggestion and search
 * responses write into the shared users list shown by the ListAdapter. A broadcast receiver
 * refreshes a row when a listed user's friendship changes, and onDestroy cancels held calls and
 * unregisters it.
 */
package com.calrabex.pursuitapp.android.main.profile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.arlib.floatingsearchview.FloatingSearchView;
import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion;
import com.elvishew.xlog.XLog;
import com.fondesa.recyclerviewdivider.RecyclerViewDivider;
import com.google.firebase.crash.FirebaseCrash;
import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.api.ApiCallback;
import com.calrabex.pursuitapp.android.api.ApiClient;
import com.calrabex.pursuitapp.android.api.ApiService;
import com.calrabex.pursuitapp.android.api.User;
import com.calrabex.pursuitapp.android.api.UsersResponse;
import com.calrabex.pursuitapp.android.firebase.FriendsUtils;
import com.calrabex.pursuitapp.android.main.profile.utils.searchfriends.ListAdapter;
import com.calrabex.pursuitapp.android.utils.AuthActivity;
import com.calrabex.pursuitapp.android.utils.UserSingleton;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class SearchFriendsActivity extends AuthActivity {

    /**
     * Assigned by SearchFriendsActivity_ViewBinding when ButterKnife.bind runs in onCreate, and
     * set back to null by its unbind().
     */
    @BindView(R.id.lToolbar) View lToolbar;
    @BindView(R.id.tvNoResults) TextView tvNoResults;
    @BindView(R.id.nsvContainer) NestedScrollView nsvContainer;
    @BindView(R.id.tvResultsTitle) TextView tvResultsTitle;
    @BindView(R.id.rvList) RecyclerView rvResultList;

    /**
     * Rows shown by the adapter; they are only cleared and appended to, never reassigned, and the
     * adapter is notified after each change.
     */
    private List<User> users = new ArrayList<>();
    private ListAdapter adapter;

    /**
     * Both calls are held only while in flight so search() and onDestroy can cancel them; each
     * callback sets its field back to null.
     */
    private Call<UsersResponse> callSugestedFriends;
    private Call<UsersResponse> callSearchFriends;

    /**
     * Current search text; it can become null when the extras lack "searchQuery", which
     * TextUtils.isEmpty treats like an empty string.
     */
    private String query = "";
    /**
     * Number of pages loaded for the current search. A request asks for page + 1, so 0 means the
     * next response is page 1 and replaces the list.
     */
    private int page = 0;
    /**
     * isLoading keeps at most one search request in flight, isSearch enables scroll paging only
     * after a search has started (suggestions never page), and isEnd stops paging once the
     * pagination meta says the last page was reached.
     */
    private boolean isLoading = false;
    private boolean isSearch = false;
    private boolean isEnd = false;

    private BroadcastReceiver friendsReceiver = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_profile_search_friends);
        ButterKnife.bind(this);

        setStatusBarTranslucent(true, lToolbar);
        setToolbar(R.string.add_friend, true);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            query = bundle.getString("searchQuery");
        }

        final FloatingSearchView search = (FloatingSearchView) getLayoutInflater().inflate(R.layout.view_floating_search, null);
        search.setSearchHint(getString(R.string.search_name_here_3dots));
        LinearLayout llSearch = ButterKnife.findById(SearchFriendsActivity.this, R.id.llSearchSubtoolbar);
        llSearch.setVisibility(View.VISIBLE);
        llSearch.addView(search);

        // The client arrives through a callback; if it is null, initView never runs, so neither
        // the list nor the search listener is set up.
        ApiService.getService(apiClient -> {
            if (apiClient != null) {
                initView(search, apiClient);
            }
        });
    }

    private void initView(@NonNull final FloatingSearchView search, @NonNull final ApiClient apiClient) {

        // Must run first, because both the search and suggestion callbacks below use adapter.
        startRecycler(apiClient);

        search.setOnSearchListener(new FloatingSearchView.OnSearchListener() {
            @Override
            public void onSuggestionClicked(SearchSuggestion searchSuggestion) { }

            @Override
            public void onSearchAction(String keyword) {
                // Submitting the same text again does nothing, so the current results and page
                // position are kept.
                if (keyword.equals(query)) {
                    return;
                }
                query = keyword;
                search(apiClient);
            }
        });

        if (!TextUtils.isEmpty(query)) {
            search.setSearchText(query);
            search(apiClient);
        } else {
            if (UserSingleton.getInstance().user != null) {
                // Suggestions are fetched only for a signed-in user; the call is stored before
                // enqueueing so search() can cancel it.
                FriendsUtils.getSuggestedFriendsApiCall(UserSingleton.getInstance().user.id, apiClient, call -> {
                    callSugestedFriends = call;
                    callSugestedFriends.enqueue(new ApiCallback<UsersResponse>() {
                        @Override
                        public void onSuccess(@NonNull Call<UsersResponse> call, @NonNull Response<UsersResponse> response) {
                            UsersResponse usersResponse = response.body();

                            // A null or empty response leaves the list and the no-results view as
                            // they were.
                            if (usersResponse != null && usersResponse.getUsers() != null && usersResponse.getUsers().size() > 0) {
                                users.clear();
                                users.addAll(usersResponse.getUsers());
                                // Suggestions pass true as the first flag, while search results
                                // and row refreshes from the receiver pass false.
                                adapter.setSuggestedFriends(true, false);
                                adapter.notifyDataSetChanged();
                                tvResultsTitle.setText(R.string.suggested_friends);
                                toggleNoResults(false);
                            }

                            callSugestedFriends = null;
                        }

                        @Override
                        public void onError(@NonNull Call<UsersResponse> call) {
                            callSugestedFriends = null;
                        }
                    });
                }, null);
            }
        }

        // Ignores broadcasts whose "action" extra is "onDataChange". For the others, it looks up
        // the user whose id matches the "key" extra and refreshes only that row, stopping at the
        // first match.
        friendsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                if (adapter != null && !intent.getStringExtra("action").equals("onDataChange")) {
                    final String userId = intent.getStringExtra("key");

                    if (TextUtils.isEmpty(userId)) {
                        return;
                    }

                    // An IndexOutOfBoundsException during the lookup is logged and reported rather
                    // than thrown.
                    try {
                        for (int i = 0; i < users.size(); i++) {
                            if (users.get(i).getId().equals(userId)) {
                                adapter.setSuggestedFriends(false, false);
                                adapter.notifyItemChanged(i);
                                return;
                            }
                        }

                    } catch (IndexOutOfBoundsException e) {
                        XLog.e(e.getMessage(), e);
                        FirebaseCrash.report(e);
                    }

                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.calrabex.pursuitapp.android.FRIENDSCHANGED");
        filter.addAction("com.calrabex.pursuitapp.android.INCOMINGFRIENDSCHANGED");
        filter.addAction("com.calrabex.pursuitapp.android.OUTGOINGFRIENDSCHANGED");
        registerReceiver(friendsReceiver, filter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Tints the toolbar menu icons white before the base class builds the menu.
        colorizeMenuIcons(menu, ContextCompat.getColor(this, android.R.color.white));
        return super.onCreateOptionsMenu(menu);
    }

    private void startRecycler(@NonNull final ApiClient apiClient) {

        adapter = new ListAdapter(SearchFriendsActivity.this, users);
        // The list does not scroll by itself inside nsvContainer, so paging is driven by the outer
        // scroll view's listener below.
        rvResultList.setNestedScrollingEnabled(false);
        rvResultList.getLayoutManager().setAutoMeasureEnabled(true);
        rvResultList.setAdapter(adapter);

        RecyclerViewDivider
            .with(SearchFriendsActivity.this)
            .drawable(ContextCompat.getDrawable(SearchFriendsActivity.this, R.drawable.friends_notifications_divider))
            .hideLastDivider()
            .build()
            .addTo(rvResultList);

        // Load the next page of search results when scrolling near the bottom
        nsvContainer.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            // Loads more when less than three viewport heights of list remain below the scroll
            // position, e.g. list 5000px, scrollY 3500, viewport 600: 1500 < 1800, so the next
            // page is requested.
            if (isSearch && !isEnd && !isLoading && (rvResultList.getMeasuredHeight() - (scrollY) < (v.getMeasuredHeight() * 3))) {
                searchRequest(apiClient);
            }
        });

        adapter.setListener(new ListAdapter.AdapterListener() {
            @Override
            public void onItemClick(User user) {
                // Opens the tapped user's profile, passing the id under "userId".
                Intent intent = new Intent(SearchFriendsActivity.this, ProfileActivity.class);
                intent.putExtra("userId", user.getId());
                startActivity(intent);
            }

            @Override
            public void onAddClick(User user) {
                FriendsUtils.add(SearchFriendsActivity.this, user.getId(), null);
            }

            @Override
            public void onIgnoreClick(User user) {

            }
        });
    }

    private void search(@NonNull final ApiClient apiClient) {
        // Resetting page to 0 makes the next successful response replace the list, and the view
        // scrolls back to the top for the new results.
        page = 0;
        isSearch = true;
        nsvContainer.scrollTo(0, 0);

        // Stops a pending suggestions request before searching.
        if (callSugestedFriends != null && callSugestedFriends.isExecuted()) {
            callSugestedFriends.cancel();
        }

        // Drops an earlier search page still in flight so the new query is requested.
        if (callSearchFriends != null) {
            callSearchFriends.cancel();
            callSearchFriends = null;
        }
        isLoading = false;

        searchRequest(apiClient);
    }

    private void searchRequest(@NonNull final ApiClient apiClient) {
        // If a page is already loading, no second request is sent.
        if (isLoading) {
            return;
        }

        isLoading = true;
        // The request asks for page + 1, e.g. page 0 asks for page 1.
        callSearchFriends = apiClient.getUsers(query, page + 1);
        final Call<UsersResponse> request = callSearchFriends;
        callSearchFriends.enqueue(new ApiCallback<UsersResponse>() {
            @Override
            public void onSuccess(@NonNull Call<UsersResponse> call, @NonNull Response<UsersResponse> response) {
                if (callSearchFriends != request) {
                    return;
                }
                UsersResponse usersResponse = response.body();
                
                if (usersResponse != null && usersResponse.getUsers() != null && usersResponse.getUsers().size() > 0) {
                    // The first page replaces whatever was shown, whether suggestions or an
                    // earlier search.
                    if (page == 0) {
                        users.clear();
                    }

                    // With 20 rows shown and 20 new users, notifyItemRangeInserted(20, 20)
                    // animates only the appended rows.
                    final int oldSize = users.size();
                    users.addAll(usersResponse.getUsers());
                    adapter.setSuggestedFriends(false, false);

                    if (page == 0) {
                        adapter.notifyDataSetChanged();
                        tvResultsTitle.setText(R.string.search_results);
                        toggleNoResults(false);
                    } else {
                        adapter.notifyItemRangeInserted(oldSize, usersResponse.getUsers().size());
                    }

                    page++;
                    // Paging ends when the pagination meta is missing or totalPages <=
                    // currentPage, e.g. totalPages 3 and currentPage 3 give isEnd = true.
                    isEnd = usersResponse.getMeta() == null || usersResponse.getMeta().getPagination() == null || usersResponse.getMeta().getPagination().getTotalPages() <= usersResponse.getMeta().getPagination().getCurrentPage();
                } else if (page == 0) {
                    toggleNoResults(true);
                }

                isLoading = false;
                callSearchFriends = null;
            }

            @Override
            public void onError(@NonNull Call<UsersResponse> call) {
                if (callSearchFriends != request) {
                    return;
                }
                // Any failure shows the no-results view, which also hides the list, even on a
                // later page.
                toggleNoResults(true);

                isLoading = false;
                callSearchFriends = null;
            }
        });
    }

    /**
     * Exactly one of the no-results text and the scrolling list is visible.
     */
    private void toggleNoResults(boolean flag) {
        tvNoResults.setVisibility(flag ? View.VISIBLE : View.GONE);
        nsvContainer.setVisibility(flag ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        // Cancels any request still held before the activity goes away.
        if (callSugestedFriends != null && callSugestedFriends.isExecuted()) {
            callSugestedFriends.cancel();
        }

        if (callSearchFriends != null && callSearchFriends.isExecuted()) {
            callSearchFriends.cancel();
        }

        if (friendsReceiver != null) {
            try {
                // Unregistering a receiver that is not registered throws IllegalArgumentException,
                // which is only logged here.
                this.unregisterReceiver(friendsReceiver);
            } catch (IllegalArgumentException e) {
                XLog.e(e.getMessage(), e);
            }
            friendsReceiver = null;
        }

        super.onDestroy();
    }
}
