/*
 * Shows a two-card list (upcoming followed events, and friends plus chat groups) or an empty-state
 * panel when neither has content. The card contents come from UserSingleton, loaded once in
 * onCreateView and then updated by broadcasts whose "action" extra picks a full reload or a single
 * add, remove or update. The fields events, allFriends and chatGroups are the lists each card
 * reads, and showOrHideRecyclerView uses them to pick between the list and the empty panel. Card
 * order follows a rule: the events card leads when it has events, the friends card leads only when
 * there are none, and an empty card sinks below a non-empty one. Chat group listeners are started
 * as groups load, and any pending lookup listeners are stopped in onDestroyView.
 */
package com.calrabex.pursuitapp.android.main.leaders;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.elvishew.xlog.XLog;
import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.api.Event;
import com.calrabex.pursuitapp.android.firebase.EventUtil;
import com.calrabex.pursuitapp.android.firebase.models.ChatGroup;
import com.calrabex.pursuitapp.android.firebase.models.Message;
import com.calrabex.pursuitapp.android.main.MainActivity;
import com.calrabex.pursuitapp.android.main.leaders.utils.CardListAdapter;
import com.calrabex.pursuitapp.android.main.leaders.utils.ValueEventListenerWrapper;
import com.calrabex.pursuitapp.android.main.leaders.utils.items.CardListItem;
import com.calrabex.pursuitapp.android.main.leaders.utils.items.EventsCardItem;
import com.calrabex.pursuitapp.android.main.leaders.utils.items.FriendsCardItem;
import com.calrabex.pursuitapp.android.main.profile.SearchFriendsActivity;
import com.calrabex.pursuitapp.android.utils.Functions;
import com.calrabex.pursuitapp.android.utils.UserSingleton;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalDateTime;

public class LeadersFragment extends Fragment {

    @BindView(R.id.rvList)
    RecyclerView rvList;

    @BindView(R.id.llEmptyLeaderboards)
    LinearLayout llEmptyLeaderboards;

    private CardListAdapter adapter;

    /**
     * Backing list of the adapter; it holds eventsCardItem and friendsCardItem, so every reorder
     * here must be followed by the matching adapter notify call.
     */
    private List<CardListItem> cardItems = new ArrayList<>();

    /**
     * Only followed events whose start time is after the moment they were filtered; the events
     * card receives this same list object.
     */
    private List<Event> events = new ArrayList<>();
    /**
     * Friend ids plus the current user's own id, which is appended whenever the list is non-empty,
     * so a single friend gives a size of 2.
     */
    private List<String> allFriends = new ArrayList<>();

    /**
     * Replaced in onCreateView by the same list object UserSingleton holds, so clearing or adding
     * here changes the singleton's list too.
     */
    private List<ChatGroup> chatGroups = new ArrayList<>();

    private BroadcastReceiver broadcastReceiver;

    private EventsCardItem eventsCardItem;
    private FriendsCardItem friendsCardItem;

    /**
     * Pending listeners from loadChatGroupWhenItWillBePossible, keyed by chat group id, so each
     * can be stopped when its group arrives or when the view is destroyed.
     */
    private List<ValueEventListenerWrapper> listenerWrapperList = new ArrayList<>();

    private Unbinder unbinder;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        View view = inflater.inflate(R.layout.fragment_main_leaders, container, false);
        unbinder = ButterKnife.bind(this, view);

        UserSingleton userSingleton = UserSingleton.getInstance();
        // Must be set before FriendsCardItem is built so the card and this fragment share one
        // list.
        chatGroups = userSingleton.chatGroups;

        // Clears items left from an earlier view so the two cards are not added twice when the
        // view is recreated.
        cardItems.clear();
        eventsCardItem = new EventsCardItem(getActivity(), events);
        cardItems.add(eventsCardItem);

        friendsCardItem = new FriendsCardItem(getActivity(), allFriends, chatGroups);
        cardItems.add(friendsCardItem);

        // The adapter has to exist before the load methods run, since they call notify and move
        // methods on it.
        startRecycler();

        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // "action" names the change (e.g. onChildAdded) and "key" the affected id or, for
                // followed events, a position; the intent action only picks which list changed.
                String action = intent.getStringExtra("action");
                String key = intent.getStringExtra("key");

                // Broadcasts without an action extra carry nothing to apply and are dropped.
                if (TextUtils.isEmpty(action)) {
                    return;
                }

                switch (intent.getAction()) {
                    case "com.calrabex.pursuitapp.android.FOLLOWEVENTSCHANGED":
                        processReceivedEvents(action, key);
                        break;

                    case "com.calrabex.pursuitapp.android.RECIPIENTSCHANGED":
                        processReceivedChatGroups(action, key);
                        break;

                    case "com.calrabex.pursuitapp.android.FRIENDSCHANGED":
                        processReceivedAllFriends(action, key);
                        break;
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.calrabex.pursuitapp.android.FOLLOWEVENTSCHANGED");
        filter.addAction("com.calrabex.pursuitapp.android.RECIPIENTSCHANGED");
        filter.addAction("com.calrabex.pursuitapp.android.FRIENDSCHANGED");
        // Registered on the activity and paired with unregisterReceiver in onDestroyView, tying
        // the receiver to this view's lifetime.
        getActivity().registerReceiver(broadcastReceiver, filter);

        // Events load first because the chat group and friend loaders read events.size() to decide
        // whether the friends card may move to the top.
        loadEvents();
        loadChatGroupsList();
        loadFriendList();

        // Chat groups usually arrive later through callbacks, so at this point only synchronously
        // known data decides whether the empty panel shows first.
        if (allFriends.size() == 0 && events.size() == 0 && (chatGroups == null || chatGroups.size() == 0)) {
            rvList.setVisibility(View.GONE);
            llEmptyLeaderboards.setVisibility(View.VISIBLE);
        } else {
            showOrHideRecyclerView();
        }

        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // getActivity() can be null when the hint is set before the fragment is attached, so the
        // toolbar is changed only when an activity exists.
        MainActivity mainActivity = (MainActivity)getActivity();

        if (isVisibleToUser && mainActivity != null) {
            mainActivity.setToolbarTitle(R.string.leaderboards);
            mainActivity.showToolbarLogo(false);
            mainActivity.setToolbarVisibility(true);
            mainActivity.setTabsVisibility(false);
            mainActivity.setSearchVisibility(false);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The item is added in code with a click listener rather than from a menu resource, so it
        // is handled here and not in onOptionsItemSelected.
        MenuItem item = menu.add(R.string.add_group);
        item.setIcon(ContextCompat.getDrawable(getContext(), R.drawable.ic_add_24dp));
        item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setOnMenuItemClickListener(menuItem -> {

            startActivity(new Intent(getActivity(), AddGroupActivity.class));

            return true;
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Clears the bound views; later callbacks see null views, which showOrHideRecyclerView
        // checks for.
        unbinder.unbind();

        // Stops lookups that never received their chat group, so they do not call back into a
        // destroyed view.
        for (ValueEventListenerWrapper valueEventListenerWrapper : listenerWrapperList) {
            ChatGroup.stopValueEventListenerOnChatGroup(valueEventListenerWrapper.getId(), valueEventListenerWrapper.getListener());
        }
        listenerWrapperList.clear();

        // The null check together with nulling the field keeps a second call from unregistering
        // the same receiver twice.
        if (broadcastReceiver != null) {

            getActivity().unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
    }

    /**
     * Switches MainActivity to the tab at index 1.
     */
    @OnClick(R.id.bDiscoverEvents)
    public void discoverEvents() {
        ((MainActivity)getActivity()).selectTab(1);
    }

    @OnClick(R.id.bAddFriends)
    public void addFriends() {
        startActivity(new Intent(getActivity(), SearchFriendsActivity.class));
    }

    private void startRecycler() {
        adapter = new CardListAdapter(cardItems);
        rvList.setAdapter(adapter);
    }

    /**
     * onDataChange and onDataNotFound rebuild the whole list; otherwise key is a position in
     * followEvents for additions and an event id for removals.
     */
    private void processReceivedEvents(String action, String key) {
        switch (action) {
            case "onDataChange":
            case "onDataNotFound":
                loadEvents();
                break;
            case "onChildAddedAtPos":
                onEventAdded(key);
                break;
            case "onChildRemoved":
                onEventRemoved(key);
                break;
        }
    }

    /**
     * onChildAdded waits for the group through a listener, because the group may not be readable
     * yet when the broadcast arrives.
     */
    private void processReceivedChatGroups(String action, String key) {
        switch (action) {
            case "onDataChange":
                loadChatGroupsList();
                break;
            case "onChildAdded":
                loadChatGroupWhenItWillBePossible(key);
                break;
            case "onChildRemoved":
                removeChatGroups(key);
                break;
            // Title and other updates only redraw that group's view; membership and order do not
            // change.
            case "onUpdated":
            case "onTitleUpdated":
                friendsCardItem.refreshChatGroupView(key);
                break;
            case "onReceivedMessage":
                loadMessageAndUpdateOrderChatGroups(key);
                break;
        }
    }

    /**
     * A full reload rebuilds allFriends from UserSingleton; single adds and removes patch it in
     * place.
     */
    private void processReceivedAllFriends(String action, String key) {
        switch (action) {
            case "onDataChange":
                loadFriendList();
                break;
            case "onChildAdded":
                addFriendToAllFriends(key);
                break;
            case "onChildRemoved":
                removeFriendFromAllFriends(key);
                break;
        }
    }

    /**
     * When there are no followed events, events is left as it is and only the card's position is
     * adjusted.
     */
    private void loadEvents() {
        UserSingleton userSingleton = UserSingleton.getInstance();

        List<Event> list = userSingleton.followEvents;

        if (list != null && list.size() > 0) {
            buildEventListAndSetInCardItem(list);
        } else {
            moveEventsCardToEnd();
        }
    }

    /**
     * Filters to events starting after now; for example, with two followed events where one
     * started an hour ago, only the later one is kept.
     */
    private void buildEventListAndSetInCardItem(List<Event> list) {
        LocalDateTime currentTime = new LocalDateTime();

        events.clear();

        for (int i = 0; i < list.size(); i++) {
            Event event = list.get(i);
            if (event.getAttributes().getEventStartAtLocalDateTime().isAfter(currentTime)) {
                events.add(event);
            }
        }

        // Moving first and then notifying position 0 refreshes the events card wherever it ended
        // up.
        if (events.size() > 0) {
            if (cardItems.indexOf(eventsCardItem) > 0) { // if not first position in the list
                moveListItemToBegin(eventsCardItem);
            }

            adapter.notifyItemChanged(0);
        } else {
            // Notifies at the current index before the move, so the emptied card redraws in the
            // slot it still holds.
            adapter.notifyItemChanged(cardItems.indexOf(eventsCardItem));
            moveEventsCardToEnd();
        }

        showOrHideRecyclerView();
    }

    private void onEventAdded(String key) {
        try {
            UserSingleton userSingleton = UserSingleton.getInstance();

            // key is parsed as an index into followEvents; a key that is not a number or is out of
            // range throws and is only logged below.
            Event event = userSingleton.followEvents.get(Integer.parseInt(key));

            LocalDateTime currentTime = new LocalDateTime();

            // Events that have already started are ignored, which keeps this path in line with the
            // filter in buildEventListAndSetInCardItem.
            if (event.getAttributes().getEventStartAtLocalDateTime().isBefore(currentTime)) {
                return;
            }

            // The event is added only once its extra info has loaded, so the card never shows a
            // partly loaded event.
            EventUtil.loadAdditionalInfo(event, () -> {
                events.add(event);
                eventsCardItem.onEventAdded(event);

                if (events.size() > 0) {
                    if (cardItems.indexOf(eventsCardItem) > 0) { // if not first position in the list
                        moveListItemToBegin(eventsCardItem);
                    }
                }

                showOrHideRecyclerView();
            });
        } catch (Exception e) {
            XLog.e(e.getMessage(), e);
        }
    }

    /**
     * Only the first match is removed, and its index is passed to the card so it can remove that
     * row at the same position.
     */
    private void onEventRemoved(String eventId) {
        for (int i = 0; i < events.size(); i++) {
            Event event = events.get(i);

            if (event.getId().equals(eventId)) {
                events.remove(event);
                eventsCardItem.onEventRemoved(i);
                break;
            }
        }

        // When the last event goes, the card may sink below the friends card, but only if friends
        // or groups exist.
        if (events.size() == 0) {
            moveEventsCardToEnd();
        }
    }

    /**
     * With no recipients, the friends card sinks only if there are also no friends.
     */
    private void loadChatGroupsList() {
        UserSingleton userSingleton = UserSingleton.getInstance();

        List<String> recipients = userSingleton.recipients;

        if (recipients != null && recipients.size() != 0) {
            // Existing group listeners are stopped before the shared list is cleared, so reloading
            // does not leave duplicate listeners running.
            userSingleton.stopListenersInChatGroups();

            chatGroups.clear();

            for (String id : recipients) {
                loadChatGroup(id);
            }
        } else {
            if (allFriends.size() == 0) {
                moveFriendsCardToEnd();
            }
        }
    }

    /**
     * A null group (e.g. missing data) is skipped without touching the list or the card.
     */
    private void loadChatGroup(String chatGroupId) {
        ChatGroup.getById(chatGroupId, new ChatGroup.OnGetChatGroupListener() {
            @Override
            public void onChatGroup(ChatGroup chatGroup) {
                if (chatGroup == null) {
                    return;
                }

                // Listeners start per group, which lets later changes reach this fragment through
                // RECIPIENTSCHANGED broadcasts.
                chatGroup.startListeners(getContext());

                chatGroups.add(chatGroup);
                friendsCardItem.addChatGroup(chatGroup);

                // The friends card goes to the top only when there are no events, keeping the
                // events card first whenever it has content.
                if (events.size() == 0 && cardItems.indexOf(friendsCardItem) > 0) { // if not first position in the list
                    moveListItemToBegin(friendsCardItem);
                }

                showOrHideRecyclerView();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                XLog.e(databaseError);
            }
        });
    }

    /**
     * Keeps the returned listener so it can be stopped later; the callback can fire after the
     * group already arrived through loadChatGroupsList.
     */
    private void loadChatGroupWhenItWillBePossible(String chatGroupId) {
        ValueEventListener listener = ChatGroup.getByIdWhenItWillBePossible(chatGroupId, new ChatGroup.OnGetChatGroupListener() {
            @Override
            public void onChatGroup(ChatGroup chatGroup) {
                if (chatGroup == null) {
                    return;
                }

                // A group that is already present is not added again, but its pending listener is
                // still stopped.
                for (ChatGroup group : chatGroups) {
                    if (group.id.equals(chatGroup.id)) {
                        findAndStopListener();
                        return;
                    }
                }

                chatGroup.startListeners(getContext());

                chatGroups.add(chatGroup);
                friendsCardItem.addChatGroup(chatGroup);

                findAndStopListener();

                if (events.size() == 0 && cardItems.indexOf(friendsCardItem) > 0) { // if not first position in the list
                    moveListItemToBegin(friendsCardItem);
                }

                showOrHideRecyclerView();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                XLog.e(databaseError);
            }

            // Removing during the loop is followed straight away by break, so iteration does not
            // go on over the changed list.
            private void findAndStopListener() {
                for (ValueEventListenerWrapper valueEventListenerWrapper : listenerWrapperList) {
                    if (valueEventListenerWrapper.getId().equals(chatGroupId)) {
                        ChatGroup.stopValueEventListenerOnChatGroup(chatGroupId, valueEventListenerWrapper.getListener());
                        listenerWrapperList.remove(valueEventListenerWrapper);
                        break;
                    }
                }
            }
        });

        // Added after the lookup is started; findAndStopListener finds this entry by chatGroupId.
        listenerWrapperList.add(new ValueEventListenerWrapper(chatGroupId, listener));
    }

    /**
     * Stops the group's listeners before removal, then lets moveFriendsCardToEnd decide whether
     * the card sinks or only the visibility changes.
     */
    private void removeChatGroups(String chatGroupId) {
        for (ChatGroup chatGroup : chatGroups) {
            if (chatGroup.id.equals(chatGroupId)) {
                chatGroup.stopListeners();
                chatGroups.remove(chatGroup);

                friendsCardItem.onChatGroupRemoved(chatGroupId);
                break;
            }
        }

        moveFriendsCardToEnd();
    }

    /**
     * Messages for groups not in chatGroups are ignored.
     */
    private void loadMessageAndUpdateOrderChatGroups(String chatId) {
        ChatGroup chatGroup = null;

        for (ChatGroup cg : chatGroups) {
            if (cg.id.equals(chatId)) {
                chatGroup = cg;
                break;
            }
        }

        if (chatGroup == null) {
            return;
        }

        try {
            ChatGroup finalChatGroup = chatGroup;
            // Fetches the group's last message so its date can become the group's last-activity
            // time, which the card uses to reorder groups.
            Message.getById(chatId, chatGroup.lastMessageId, message -> {
                if (message == null) {
                    return;
                }

                try {
                    // Parses message.date with the format returned by
                    // Functions.getTorontoDateFormat; a date that does not parse is logged and
                    // reported, and the order stays the same.
                    finalChatGroup.dateLastActivity = Functions.getTorontoDateFormat().parse(message.date);

                    friendsCardItem.updateDateLastActivityChatGroupAndOrderItems(finalChatGroup);
                } catch (ParseException e) {
                    XLog.e(e.getMessage(), e);
                    FirebaseCrash.report(e);
                }
            });
        } catch (Exception e) {
            XLog.e(e.getMessage(), e);
            FirebaseCrash.report(e);
        }
    }

    /**
     * Rebuilds from UserSingleton.friendsIds; the user's own id is added only when at least one
     * friend exists.
     */
    private void loadFriendList() {
        allFriends.clear();

        allFriends.addAll(UserSingleton.getInstance().friendsIds);

        if (allFriends.size() > 0) {
            allFriends.add(UserSingleton.getInstance().user.id);

            friendsCardItem.refreshAllFriendsItem();

            if (events.size() == 0 && cardItems.indexOf(friendsCardItem) > 0) { // if not first position in the list
                moveListItemToBegin(friendsCardItem);
            }

            // Scroll recycler item to top
            rvList.post(() -> rvList.scrollToPosition(0));

            showOrHideRecyclerView();
        } else {
            // If there aren't any friends and any recipient. Move FriendsCardItem down the list if not already
            if (chatGroups.size() == 0) {
                moveFriendsCardToEnd();
            }
        }
    }

    private void addFriendToAllFriends(String friendId) {
        // On the first friend both the friend and the user's own id go in, giving the
        // friend-plus-self form that removeFriendFromAllFriends counts on.
        if (allFriends.size() == 0) {
            allFriends.add(friendId);
            allFriends.add(UserSingleton.getInstance().user.id);

            if (events.size() == 0 && cardItems.indexOf(friendsCardItem) > 0) { // if not first position in the list
                moveListItemToBegin(friendsCardItem);
            }
        } else if (!allFriends.contains(friendId)) {
            allFriends.add(friendId);

            String myUserId = UserSingleton.getInstance().user.id;

            // Adds the user's own id if it is missing, and skips it if it is already there so it
            // is not duplicated.
            if (!allFriends.contains(myUserId)) {
                allFriends.add(myUserId);
            }
        }

        friendsCardItem.refreshAllFriendsItem();

        showOrHideRecyclerView();
    }

    private void removeFriendFromAllFriends(String friendId) {
        if (!allFriends.contains(friendId)) {
            return;
        }

        // A size of 2 or less means only one friend plus the user's own id remain, so removing
        // that friend empties the list completely; e.g. [friendA, me] with friendA removed becomes
        // [].
        if (allFriends.size() <= 2) {
            allFriends.clear();

            // move FriendsCardItem to end
            moveFriendsCardToEnd();
        } else {
            allFriends.remove(friendId);
        }

        friendsCardItem.refreshAllFriendsItem();
    }

    private void showOrHideRecyclerView() {
        // Callbacks can arrive after onDestroyView has unbound the views, so they return without
        // touching anything.
        if (rvList == null || llEmptyLeaderboards == null) {
            return;
        }

        // The empty panel shows only when friends, events and chat groups are all empty; any one
        // of them is enough to show the list.
        if (allFriends.size() == 0 && events.size() == 0 && (chatGroups == null || chatGroups.size() == 0)) {
            rvList.setVisibility(View.GONE);
            llEmptyLeaderboards.setVisibility(View.VISIBLE);
        } else {
            rvList.setVisibility(View.VISIBLE);
            llEmptyLeaderboards.setVisibility(View.GONE);
        }
    }

    private void moveFriendsCardToEnd() {
        // The friends card sinks only when it has nothing and the events card has something; in
        // every other case only visibility is refreshed.
        if (events.size() > 0 && allFriends.size() == 0 && (chatGroups == null || chatGroups.size() == 0)) {
            // If there isn't any friends and any recipient. Move FriendsCardItem down the list if not already
            if (cardItems.indexOf(friendsCardItem) == 0) {
                moveListItemToEnd(friendsCardItem);
            }
        } else {
            showOrHideRecyclerView();
        }
    }

    private void moveEventsCardToEnd() {
        // Mirrors moveFriendsCardToEnd: the events card sinks only when it is empty and friends or
        // groups exist.
        if (events.size() == 0 && (allFriends.size() > 0 || (chatGroups != null && chatGroups.size() > 0))) {
            // If there aren't any event. Move EventsCardItem down the list if not already
            if (cardItems.indexOf(eventsCardItem) == 0) {
                moveListItemToEnd(eventsCardItem);
            }
        } else {
            showOrHideRecyclerView();
        }
    }

    /**
     * With two cards, a move to the top swaps them; e.g. friends at 1 moves to 0 and events goes
     * to 1.
     */
    private void moveListItemToBegin(CardListItem listItem) {
        int oldPosition = cardItems.indexOf(listItem);

        if (oldPosition < 0) {
            return;
        }

        cardItems.remove(listItem);
        cardItems.add(0, listItem);

        // Scrolling is posted so it runs after the move has been dispatched, bringing the new
        // first card into view.
        adapter.notifyItemMoved(oldPosition, 0);
        rvList.post(() ->
                rvList.scrollToPosition(0)
        );
    }

    private void moveListItemToEnd(CardListItem listItem) {
        int oldPosition = cardItems.indexOf(listItem);

        if (oldPosition < 0) {
            return;
        }

        cardItems.remove(listItem);
        cardItems.add(listItem);

        // The new position is computed after the re-add, so it is the last index, e.g. 1 with two
        // cards.
        adapter.notifyItemMoved(oldPosition, cardItems.size() - 1);
    }
}
