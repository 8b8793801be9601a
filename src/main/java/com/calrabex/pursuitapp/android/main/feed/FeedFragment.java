/*
 * Shows the main feed as a RecyclerView whose adapter reads the shared listItems list. Once
 * ApiService supplies a client, loadData clears the list and asks ListHelper whether the user's
 * feed exists, adding three welcome cards if it does not. It then loads the posts this user hid or
 * flagged and streams posts into sorted positions. Friend requests and up to three suggested
 * friends are appended as single cards. A broadcast receiver and the options menu both update the
 * notifications badge on the feed tab and in the toolbar.
 */
package com.calrabex.pursuitapp.android.main.feed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.elvishew.xlog.XLog;
import com.mikepenz.actionitembadge.library.ActionItemBadge;
import com.mikepenz.actionitembadge.library.ActionItemBadgeAdder;
import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.api.ApiCallback;
import com.calrabex.pursuitapp.android.api.ApiClient;
import com.calrabex.pursuitapp.android.api.ApiService;
import com.calrabex.pursuitapp.android.api.User;
import com.calrabex.pursuitapp.android.api.UsersResponse;
import com.calrabex.pursuitapp.android.firebase.FriendsUtils;
import com.calrabex.pursuitapp.android.firebase.Utils;
import com.calrabex.pursuitapp.android.firebase.models.Notification;
import com.calrabex.pursuitapp.android.main.MainActivity;
import com.calrabex.pursuitapp.android.main.feed.utils.feed.ListAdapter;
import com.calrabex.pursuitapp.android.main.feed.utils.feed.ListHelper;
import com.calrabex.pursuitapp.android.main.feed.utils.feed.ListItem;
import com.calrabex.pursuitapp.android.main.feed.utils.feed.items.FriendRequestsItem;
import com.calrabex.pursuitapp.android.main.feed.utils.feed.items.SuggestedFriendsItem;
import com.calrabex.pursuitapp.android.main.feed.utils.feed.items.WelcomeEventsItem;
import com.calrabex.pursuitapp.android.main.feed.utils.feed.items.WelcomeRunItem;
import com.calrabex.pursuitapp.android.main.feed.utils.feed.items.WelcomeSearchFriendsItem;
import com.calrabex.pursuitapp.android.utils.BaseActivity;
import com.calrabex.pursuitapp.android.utils.UserSingleton;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class FeedFragment extends Fragment {
    private static final int ASYNC_TASKS = 2;

    /**
     * ButterKnife fills both views in onCreateView and unbind sets them back to null in
     * onDestroyView, which is why later callbacks check rvList or srlRefresh for null before using
     * them.
     */
    @BindView(R.id.srlRefresh)
    SwipeRefreshLayout srlRefresh;
    @BindView(R.id.rvList)
    RecyclerView rvList;
    private Unbinder unbinder;

    /**
     * Registered on the activity in onCreateView, then unregistered and nulled in onDestroyView.
     */
    private BroadcastReceiver notificationsReceiver = null;
    /**
     * Stored by onCreateOptionsMenu. While it is null, setNotificationsBadge updates only the
     * bottom tab badge.
     */
    private Menu menu;

    /**
     * Stays null until ApiService hands back a client, so each lifecycle forwarder checks it
     * first.
     */
    public ListHelper listHelper;
    /**
     * The same list object is given to ListAdapter and ListHelper, so changes made through either
     * are seen by the adapter. Any index passed to a notify call must be read after the change it
     * reports.
     */
    private LinkedList<ListItem> listItems = new LinkedList<>();
    /**
     * Holds at most three users from the latest suggested-friends response. It is cleared at the
     * start of each request.
     */
    private List<User> suggestedFriends = new ArrayList<>();
    private FriendRequestsItem friendRequestsItem;
    private SuggestedFriendsItem suggestedFriendsItem;
    private WelcomeEventsItem welcomeEventsItem;
    private WelcomeSearchFriendsItem welcomeSearchFriendsItem;
    private WelcomeRunItem welcomeRunItem;

    /**
     * True while the three welcome cards are meant to be in listItems. addOrRemoveWelcomeCards
     * uses it to choose between its remove branch and its add branch.
     */
    private boolean welcomeCardsAdded = false;
    private int finishedAsyncTasks = 0;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast assumes the host is MainActivity. Any other host throws ClassCastException
        // here.
        toolbarSetUp((MainActivity) context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Needed so onCreateOptionsMenu runs; that is where the menu is stored and the badge is
        // first drawn.
        setHasOptionsMenu(true);

        // initializing
        View view = inflater.inflate(R.layout.fragment_main_feed, container, false);
        unbinder = ButterKnife.bind(this, view);

        // The adapter must exist before loadData runs, because loadData calls rvList.getAdapter()
        // for notify calls.
        startRecycler();

        ApiService.getService(client -> {
            // Without a client nothing is loaded, the list stays empty and the refresh listener is
            // never set.
            if (client == null) return;

            listHelper = new ListHelper(getActivity(), rvList, listItems, client, false);
            // The welcome items are built before loadData because initWallPosts and
            // addOrRemoveWelcomeCards insert and look up these exact instances.
            welcomeEventsItem = new WelcomeEventsItem();
            welcomeSearchFriendsItem = new WelcomeSearchFriendsItem();
            welcomeRunItem = new WelcomeRunItem();

            loadData(client);

            // Pulling to refresh only hides the spinner. It does not reload any data.
            srlRefresh.setOnRefreshListener(() -> {
                srlRefresh.setRefreshing(false);
            });
        });

        notificationsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                setNotificationsBadge();
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.calrabex.pursuitapp.android.NOTIFICATIONSCHANGED");
        getActivity().registerReceiver(notificationsReceiver, intentFilter);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forwarded only after the client callback has created listHelper.
        if (listHelper != null) listHelper.onResume();
    }

    @Override
    public void onPause() {
        if (listHelper != null) listHelper.onPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (listHelper != null) listHelper.onDestroy();
        super.onDestroy();
    }

    // Data

    private void loadData(@NonNull ApiClient client) {
        // With no user loaded, it returns before the spinner starts and leaves the list untouched.
        com.calrabex.pursuitapp.android.firebase.models.User user = UserSingleton.getInstance().user;
        if (user == null) return;

        srlRefresh.setRefreshing(true);

        // clearing list items
        listItems.clear();
        // A full data-set change is reported because clear removes every position at once.
        rvList.getAdapter().notifyDataSetChanged();

        // Both loads start here. initWallPosts works through listener callbacks, so friend-request
        // and suggested-friend cards may be added before or after the welcome cards.
        initWallPosts();
        getFriendRequests(user, client);
    }

    /**
     * Gets friend requests from users singleton
     */

    private void getFriendRequests(@NonNull com.calrabex.pursuitapp.android.firebase.models.User user,
            @NonNull ApiClient client) {
        // wait until the incoming friends listener has been added
        if (!UserSingleton.getInstance().incomingFriendsListenerAdded) {
            // Retries every 50 ms on the calling thread's looper until the flag is set. There is
            // no retry limit.
            new Handler().postDelayed(() -> getFriendRequests(user, client), 50L);
            return;
        }

        // With no incoming requests, no card is built, but suggested friends are still fetched
        // below.
        if (UserSingleton.getInstance().incomingFriendsIds.isEmpty()) {
            // nothing to do
        } else {
            // Copying into a new list means later changes to the singleton's collection do not
            // change what this card was built with.
            List<String> incomingFriendsIds = new ArrayList<>();
            incomingFriendsIds.addAll(UserSingleton.getInstance().incomingFriendsIds);

            friendRequestsItem = new FriendRequestsItem(incomingFriendsIds, () -> {
                // The index is looked up when the card is dismissed, because posts inserted or
                // removed since then may have shifted its position.
                int index = listItems.indexOf(friendRequestsItem);
                listItems.remove(index);
                rvList.getAdapter().notifyItemRemoved(index);
            });
            // Added at the end, and the adapter is told so it appears at once.
            listItems.add(friendRequestsItem);
            if (rvList != null) rvList.getAdapter().notifyItemInserted(listItems.size() - 1);
        }

        // Runs on both branches above, so suggested friends are always requested once the listener
        // flag is set.
        getSuggestedFriends(user, client);
    }

    /**
     * Gets suggested friends and adds them to the list as one item
     */

    private void getSuggestedFriends(@NonNull com.calrabex.pursuitapp.android.firebase.models.User user,
            @NonNull ApiClient client) {
        getSuggestedFriends(user, client, success -> {
            // A card is added only when the call succeeded and kept at least one user.
            if (success && !suggestedFriends.isEmpty()) {
                suggestedFriendsItem = new SuggestedFriendsItem(suggestedFriends, () -> {
                    int index = listItems.indexOf(suggestedFriendsItem);
                    listItems.remove(index);
                    rvList.getAdapter().notifyItemRemoved(index);
                });
                // Also added at the end with the adapter told.
                listItems.add(suggestedFriendsItem);
                if (rvList != null) rvList.getAdapter().notifyItemInserted(listItems.size() - 1);
            }
        });
    }

    /**
     * Calls the suggested friends API, keeps the first 3 users and reports success in listener
     */

    private void getSuggestedFriends(@NonNull com.calrabex.pursuitapp.android.firebase.models.User user,
            @NonNull ApiClient client, @NonNull Utils.OnCompleteListener onCompleteListener) {
        // Cleared before the call so that a reload starts from an empty list.
        suggestedFriends.clear();

        FriendsUtils.getSuggestedFriendsApiCall(user.id, client, call -> {
            // If FriendsUtils hands back no call, the listener hears failure and no request is
            // made.
            if (call == null) {
                onCompleteListener.onComplete(false);
                return;
            }

            // enqueue API call
            call.enqueue(new ApiCallback<UsersResponse>() {
                @Override
                public void onSuccess(@NonNull Call<UsersResponse> call, @NonNull Response<UsersResponse> response) {
                    final UsersResponse body = response.body();
                    // Valid only when the body exists and its user list is present and non-empty.
                    boolean suggestedFriendsValid = body != null && body.getUsers() != null && !body.getUsers().isEmpty();

                    if (suggestedFriendsValid) {
                        List<User> responseList = body.getUsers();
                        // With 5 users, subList(0, 3) keeps the first three. With 2 users,
                        // subList(0, 2) keeps both.
                        suggestedFriends.addAll(responseList.subList(0, responseList.size() < 3 ? responseList.size() : 3));
                    }

                    // Reports false for an empty or missing list, so the caller adds no card.
                    onCompleteListener.onComplete(suggestedFriendsValid);
                }

                @Override
                public void onError(@NonNull Call<UsersResponse> call) {
                    onCompleteListener.onComplete(false);
                }
            });
        }, UserSingleton.getInstance().incomingFriendsIds);
    }

    /**
     * Uses ListHelper to get wall posts
     */

    private void initWallPosts() {
        // Reads user.id without a null check; loadData has already returned when the singleton
        // user was null.
        listHelper.checkIfFeedExists(UserSingleton.getInstance().user.id, new ListHelper.CheckFeedExistsListener() {
            @Override
            public void onExists(@NonNull boolean exists) {
                // stop refreshing
                if (srlRefresh.isRefreshing()) srlRefresh.setRefreshing(false);

                // if feed DNE, add welcome cards
                if (!exists) {
                    // welcomeCardsAdded is set so addOrRemoveWelcomeCards removes them once a
                    // post arrives.
                    listItems.add(welcomeEventsItem);
                    // The three cards are added in a fixed order: events, search friends, then
                    // run.
                    listItems.add(welcomeSearchFriendsItem);
                    listItems.add(welcomeRunItem);
                    welcomeCardsAdded = true;
                }
                // One data-set change covers all three inserts, or just the spinner state when the
                // feed exists.
                rvList.getAdapter().notifyDataSetChanged();

                // start getting posts, once the posts this user hid or flagged are known
                listHelper.getFlaggedPosts(success -> listHelper.getPosts(UserSingleton.getInstance().user.id, new ListHelper.OnGetPostsListener() {
                    // Posts reach the list only through this listener, after the flagged-posts
                    // lookup has completed.
                    @Override
                    public void onChildAdded(@Nullable ListItem listItem) {
                        addListItem(listItem);
                    }

                    @Override
                    public void onChildRemoved(@NonNull String listItemId) {
                        removeListItem(listItemId);
                    }
                }));
            }
        });
    }

    /**
     * If listItem added by listHelper, make sure count and recycler view displays are correct
     * Adds listItem to listItems using ListHelper in order to add it to the correct (chronological) position
     */

    private void addListItem(@Nullable ListItem listItem) {
        // ListHelper places the item in its sorted position and returns true only when it was
        // inserted. Only then is the spinner stopped and the welcome state rechecked.
        if (listHelper.addListItem(listItem)) {
            if (srlRefresh != null && srlRefresh.isRefreshing()) srlRefresh.setRefreshing(false);
            addOrRemoveWelcomeCards();
        }
    }

    /**
     * If listItem successfully removed by listHelper, make sure count and recyclerview displays are correct
     * Removes listItem associated with id from listItems using ListHelper
     */

    private void removeListItem(@Nullable String listItemId) {
        // The welcome state is rechecked only when ListHelper reports a removal, since removing
        // the last post may bring the cards back.
        if (listHelper.removeListItem(listItemId)) addOrRemoveWelcomeCards();
    }

    // Welcome Items

    /**
     * Check if listItems only has item types 1 to 5; adds the welcome cards if so, removes them otherwise
     */

    private void addOrRemoveWelcomeCards() {
        // After onDestroyView the view is gone, so no notify calls can be made.
        if (rvList == null) return;

        // Starts true, so an empty list counts as holding only allowed types and leads to the
        // cards being added.
        boolean addWelcomeCards = true;

        // item types that keep the welcome cards shown
        final SparseBooleanArray listTypes = new SparseBooleanArray();
        // Welcome cards, suggested friends and friend requests keep the welcome cards. Any other
        // item type ends the welcome state.
        listTypes.put(ListItem.TYPE_WELCOME_EVENTS, true);
        listTypes.put(ListItem.TYPE_WELCOME_SEARCH_FRIENDS, true);
        listTypes.put(ListItem.TYPE_WELCOME_RUN, true);
        listTypes.put(ListItem.TYPE_SUGGESTED_FRIENDS, true);
        listTypes.put(ListItem.TYPE_FRIEND_REQUESTS, true);

        // When the cards are present, this branch only checks whether they should be removed.
        if (welcomeCardsAdded) {
            for (ListItem listItem : listItems) {
                // The loop stops at the first item whose type is not in the set. For example,
                // [friend requests, welcome events, post] yields false at the post.
                addWelcomeCards = listTypes.get(listItem.getType(), false);
                if (!addWelcomeCards) break;
            }
            // Every item is still an allowed type, so the cards stay.
            if (addWelcomeCards) return;

            // welcomeCards already exist, need to remove them now
            int welcomeEventsIndex = listItems.indexOf(welcomeEventsItem);
            if (welcomeEventsIndex > -1) {
                listItems.remove(welcomeEventsIndex);
                rvList.getAdapter().notifyItemRemoved(welcomeEventsIndex);
            }

            int welcomeSearchFriendsIndex = listItems.indexOf(welcomeSearchFriendsItem);
            if (welcomeSearchFriendsIndex > -1) {
                listItems.remove(welcomeSearchFriendsIndex);
                rvList.getAdapter().notifyItemRemoved(welcomeSearchFriendsIndex);
            }

            int welcomeRunIndex = listItems.indexOf(welcomeRunItem);
            if (welcomeRunIndex > -1) {
                listItems.remove(welcomeRunIndex);
                rvList.getAdapter().notifyItemRemoved(welcomeRunIndex);
            }

            // Cleared even if some cards were not found, so the add branch can rebuild them later.
            welcomeCardsAdded = false;
            return;
        }

        // When the cards are absent, this branch adds them only if no item outside the allowed set
        // exists.
        for (ListItem listItem : listItems) {
            addWelcomeCards = listTypes.get(listItem.getType(), false);
            if (!addWelcomeCards) break;
        }
        if (!addWelcomeCards) return;

        int index;

        // Each card is added, then the list is sorted, then the card's index is looked up. This
        // way the notify call reports its position after sorting, not at the tail.
        listItems.add(welcomeEventsItem);
        listHelper.sortList();
        index = listItems.indexOf(welcomeEventsItem);
        rvList.getAdapter().notifyItemInserted(index);

        listItems.add(welcomeSearchFriendsItem);
        listHelper.sortList();
        index = listItems.indexOf(welcomeSearchFriendsItem);
        rvList.getAdapter().notifyItemInserted(index);

        listItems.add(welcomeRunItem);
        listHelper.sortList();
        index = listItems.indexOf(welcomeRunItem);
        rvList.getAdapter().notifyItemInserted(index);

        welcomeCardsAdded = true;
    }

    // Menu

    /**
     * Sets notifications badge for bottom tab and for notifications menu item
     */
    private void setNotificationsBadge() {
        // Becomes true as soon as one notification is unread, and the loop stops there. An empty
        // collection leaves it false.
        boolean newNotifications = false;

        if (!UserSingleton.getInstance().notifications.isEmpty()) {
            for (Notification notification : UserSingleton.getInstance().notifications) {
                newNotifications = !notification.read;
                if (newNotifications) break;
            }
        }

        // Both the tab badge and the toolbar item are reached through MainActivity, so any other
        // host gets no badge.
        if (!(getActivity() instanceof MainActivity)) {
            return;
        }

        MainActivity mainActivity = (MainActivity) getActivity();

        if (newNotifications) {
            // The tab badge is updated whatever tab is selected.
            mainActivity.bnTabs.getBadgeProvider().show(R.id.tabItemFeed);
        } else {
            mainActivity.bnTabs.getBadgeProvider().remove(R.id.tabItemFeed);
        }

        // The toolbar item is rebuilt only when a menu exists and the first tab is selected.
        if (menu == null || mainActivity.bnTabs.getSelectedIndex() != 0) return;

        if (newNotifications) {
            // The plain item is removed first so that the badge adder's item with the same id is
            // the only notifications entry.
            menu.removeItem(R.id.menu_notifications);

            // create a badge style and customize
            ActionItemBadge.BadgeStyles badgeStyle = ActionItemBadge.BadgeStyles.RED;
            badgeStyle.getStyle().setLayout(R.layout.view_action_item_badge);
            badgeStyle.getStyle().setColorPressed(ContextCompat.getColor(getContext(), R.color.slideRed));
            new ActionItemBadgeAdder().act(getActivity()).menu(menu)
                    .title(R.string.notifications)
                    .itemDetails(0, R.id.menu_notifications, 1)
                    .showAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                    .add(ContextCompat.getDrawable(getContext(), R.drawable.ic_action_notifications),
                            badgeStyle.getStyle(), 0,
                            menuItem -> {
                                startActivity(new Intent(getContext(), NotificationsActivity.class));
                                return false;
                            });

        } else {
            // Any badge is hidden before the item is removed and re-added as a plain icon with a
            // click handler that opens NotificationsActivity.
            MenuItem menuItem = menu.findItem(R.id.menu_notifications);
            if (menuItem != null) ActionItemBadge.hide(menuItem);
            menu.removeItem(R.id.menu_notifications);

            menuItem = menu.add(Menu.NONE, R.id.menu_notifications, Menu.NONE, R.string.notifications);
            menuItem.setIcon(ContextCompat.getDrawable(getContext(), R.drawable.ic_action_notifications));
            menuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menuItem.setOnMenuItemClickListener(item -> {
                startActivity(new Intent(getContext(), NotificationsActivity.class));
                return false;
            });
        }
    }

    // Misc

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Refreshes the toolbar each time this page becomes visible. The same MainActivity cast
        // applies.
        if (isVisibleToUser) toolbarSetUp((MainActivity) getActivity());
    }

    @Override
    public void onDestroyView() {
        if (notificationsReceiver != null) {
            try {
                // If the receiver is not registered, unregisterReceiver throws
                // IllegalArgumentException. That is logged here rather than rethrown, and the
                // field is cleared either way.
                getActivity().unregisterReceiver(notificationsReceiver);
            } catch (IllegalArgumentException e) {
                XLog.e(e.getMessage(), e);
            }
            notificationsReceiver = null;
        }

        // Nulls srlRefresh and rvList, so callbacks that arrive later see null views.
        unbinder.unbind();
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        this.menu = menu;
        super.onCreateOptionsMenu(menu, inflater);
        // Called after the menu is stored so the toolbar part of the badge can be drawn.
        setNotificationsBadge();
    }

    // UI

    private void startRecycler() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        // Auto-measure lets the list size itself to its contents.
        layoutManager.setAutoMeasureEnabled(true);

        // The adapter receives the same listItems instance that the rest of the fragment mutates.
        // The cast requires the host to extend BaseActivity.
        ListAdapter adapter = new ListAdapter((BaseActivity) getActivity(), listItems);
        rvList.setLayoutManager(layoutManager);
        rvList.setAdapter(adapter);

        // disable change animations
        ((SimpleItemAnimator) rvList.getItemAnimator()).setSupportsChangeAnimations(false);
    }

    // When a fragment loaded on the screen, set the tool bar based on fragment
    private void toolbarSetUp(MainActivity mainActivity) {
        // Runs only when the host and its pager exist and the pager is on page 0. Otherwise the
        // toolbar is left to the page that is showing.
        if (mainActivity == null || mainActivity.vpPager == null || mainActivity.vpPager.getCurrentItem() != 0) return;

        mainActivity.setToolbarTitle(null);
        mainActivity.showToolbarLogo(true);
        mainActivity.setToolbarVisibility(true);
        mainActivity.setTabsVisibility(false);
        mainActivity.setSearchVisibility(false);
    }
}
