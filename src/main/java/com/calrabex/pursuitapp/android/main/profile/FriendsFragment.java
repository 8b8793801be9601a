/*
 * Shows two lists of user ids, incoming friend requests and friends, for either the signed-in user
 * or, when opened inside ProfileActivity with the "isOtherUser" argument, the user being viewed
 * there. onCreateView binds the views and builds both adapters over the backing lists. It then
 * picks one data path, which copies the current ids from UserSingleton or from the activity's
 * friendUser and creates broadcast receivers. Those receivers keep the lists in step through
 * "onDataChange", "onChildAdded" and "onChildRemoved" actions. The adapters must exist before any
 * put call, because those calls notify them, and onDestroyView unregisters the receivers before it
 * clears the bound views.
 */
package com.calrabex.pursuitapp.android.main.profile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.elvishew.xlog.XLog;
import com.fondesa.recyclerviewdivider.RecyclerViewDivider;
import com.google.firebase.crash.FirebaseCrash;
import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.firebase.FriendsUtils;
import com.calrabex.pursuitapp.android.firebase.models.User;
import com.calrabex.pursuitapp.android.main.profile.utils.friends.ListAdapter;
import com.calrabex.pursuitapp.android.utils.FriendUser;
import com.calrabex.pursuitapp.android.utils.UserSingleton;

import java.util.ArrayList;
import java.util.List;

public class FriendsFragment extends Fragment {
    @BindView(R.id.cvRequests) CardView cvRequests;
    @BindView(R.id.rvListRequests) RecyclerView rvListRequests;
    @BindView(R.id.rvList) RecyclerView rvList;
    @BindView(R.id.llAddFriend) LinearLayout llAddFriend;
    private ListAdapter incomingFriendsAdapter;
    private ListAdapter friendsAdapter;
    /**
     * Backing lists handed to the adapters; they are changed in place and the adapter is notified,
     * so the list objects themselves are never replaced.
     */
    private List<String> incomingFriends = new ArrayList<>();
    private List<String> friends = new ArrayList<>();
    private BroadcastReceiver incomingFriendsReceiver = null;
    private BroadcastReceiver friendsReceiver = null;
    private Unbinder unbinder;
    private boolean isOtherUser = false;

    public FriendsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if(getArguments() != null)
            isOtherUser = getArguments().getBoolean("isOtherUser", false);

        View view = inflater.inflate(R.layout.fragment_main_profile_friends, container, false);
        unbinder = ButterKnife.bind(this, view);

        // The request card starts hidden and is shown only by putAllIncomingFriends or the
        // incoming receiver once there is at least one request; in other-user mode it stays
        // hidden.
        cvRequests.setVisibility(View.GONE);
        startRecycler();
        startIncomingRecycler();

        // Only the friends receiver is registered with this filter, below; the incoming receiver
        // gets its own filter inside getFriends.
        IntentFilter intentFilter = new IntentFilter();
        if(getActivity() instanceof ProfileActivity && isOtherUser) {
            getOtherUsersFriends(intentFilter);
        } else {
            getFriends(intentFilter);
        }

        getActivity().registerReceiver(friendsReceiver, intentFilter);

        return view;
    }

    private void getOtherUsersFriends(@NonNull IntentFilter intentFilter) {
        // Read-only mode: the add-friend row is hidden, and any broadcast on this action reloads
        // the whole list from the activity's friendUser instead of applying single changes.
        getFriendUser().updateFriends();
        llAddFriend.setVisibility(View.GONE);
        if(!getFriendUser().friendsIds.isEmpty())
            putAllFriends();

        friendsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                putAllFriends();
            }
        };
        intentFilter.addAction("com.calrabex.pursuitapp.android.FRIENDSFRIENDSCHANGED");
    }

    private void getFriends(@NonNull IntentFilter intentFilter) {
        if(!UserSingleton.getInstance().incomingFriendsIds.isEmpty())
            putAllIncomingFriends();

        // Keeps incomingFriends in sync: "onDataChange" reloads everything, while the child
        // actions apply one key. For example, with [a, b, c], adding "d" inserts at index 3, and
        // removing "b" removes and notifies position 1.
        incomingFriendsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(incomingFriendsAdapter == null) {
                    return;
                }

                final String action = intent.getStringExtra("action");
                if(action.equals("onDataChange")) {
                    putAllIncomingFriends();
                    return;
                }

                final String key = intent.getStringExtra("key");
                if(key == null)
                    return;

                if(action.equals("onChildAdded")) {
                    int index = incomingFriends.size();
                    incomingFriends.add(key);
                    incomingFriendsAdapter.notifyItemInserted(index);
                } else if(action.equals("onChildRemoved")){
                    try {
                        // indexOf gives -1 for an unknown key, and the int overload of remove then
                        // throws IndexOutOfBoundsException; that exception is logged and reported
                        // rather than crashing the receiver.
                        int index = incomingFriends.indexOf(key);
                        incomingFriends.remove(index);
                        incomingFriendsAdapter.notifyItemRemoved(index);
                    } catch (IndexOutOfBoundsException e) {
                        XLog.e(e.getMessage(), e);
                        FirebaseCrash.report(e);
                    }
                }

                // Recomputed after every single-key change so the request card disappears when the
                // last request is removed.
                cvRequests.setVisibility(incomingFriends.isEmpty() ? View.GONE : View.VISIBLE);
            }
        };
        IntentFilter inFriendsFilter = new IntentFilter();
        inFriendsFilter.addAction("com.calrabex.pursuitapp.android.INCOMINGFRIENDSCHANGED");
        getActivity().registerReceiver(incomingFriendsReceiver, inFriendsFilter);

        if(!UserSingleton.getInstance().friendsIds.isEmpty())
            putAllFriends();

        // Same add and remove handling as the incoming receiver, but for the friends list; it
        // changes no card visibility because the friends list has no container to hide.
        friendsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(friendsAdapter == null) {
                    return;
                }

                final String action = intent.getStringExtra("action");
                if(action.equals("onDataChange")) {
                    putAllFriends();
                    return;
                }

                final String key = intent.getStringExtra("key");
                if(key == null)
                    return;

                if(action.equals("onChildAdded")) {
                    int index = friends.size();
                    friends.add(key);
                    friendsAdapter.notifyItemInserted(index);
                } else if(action.equals("onChildRemoved")){
                    try {
                        int index = friends.indexOf(key);
                        friends.remove(index);
                        friendsAdapter.notifyItemRemoved(index);
                    } catch (IndexOutOfBoundsException e) {
                        XLog.e(e.getMessage(), e);
                        FirebaseCrash.report(e);
                    }
                }
            }
        };
        intentFilter.addAction("com.calrabex.pursuitapp.android.FRIENDSCHANGED");
    }

    @NonNull
    private FriendUser getFriendUser() {
        // Only the ProfileActivity host in other-user mode yields a real friendUser; otherwise a
        // fresh FriendUser around an empty User is returned.
        if(getActivity() instanceof ProfileActivity && isOtherUser) {
            return ((ProfileActivity) getActivity()).friendUser;
        } else {
            return new FriendUser(getContext(), new User());
        }
    }

    private void putAllFriends() {
        friends.clear();
        // The source is chosen by isOtherUser alone. The list is cleared and refilled, and then a
        // full notifyDataSetChanged is sent, because positions are not tracked here.
        for(String friendId : !isOtherUser ? UserSingleton.getInstance().friendsIds : getFriendUser().friendsIds)
            friends.add(friendId);

        friendsAdapter.notifyDataSetChanged();
    }

    private void putAllIncomingFriends() {
        incomingFriends.clear();
        for(String friendId : UserSingleton.getInstance().incomingFriendsIds)
            incomingFriends.add(friendId);

        cvRequests.setVisibility(incomingFriends.isEmpty() ? View.GONE : View.VISIBLE);
        incomingFriendsAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroyView() {
        // Receivers are unregistered before unbind, because their callbacks touch bound views such
        // as cvRequests, which are null afterwards. An IllegalArgumentException from a receiver
        // that was never registered is only logged, and the fields are nulled so a repeat call
        // skips them.
        if (friendsReceiver != null) {
            try {
                getActivity().unregisterReceiver(friendsReceiver);
            } catch (IllegalArgumentException e) {
                XLog.e(e.getMessage(), e);
            }
            friendsReceiver = null;
        }
        if (incomingFriendsReceiver != null) {
            try {
                getActivity().unregisterReceiver(incomingFriendsReceiver);
            } catch (IllegalArgumentException e) {
                XLog.e(e.getMessage(), e);
            }
            incomingFriendsReceiver = null;
        }
        unbinder.unbind();
        super.onDestroyView();
    }

    @OnClick(R.id.llAddFriend)
    public void onClickAddFriend() {
        startActivity(new Intent(getActivity(), SearchFriendsActivity.class));
    }

    private void startRecycler() {
        friendsAdapter = new ListAdapter(getActivity(), friends);
        rvList.setNestedScrollingEnabled(false);
        // getLayoutManager is not set in this class, so the layout must declare one. Auto-measure
        // together with disabled nested scrolling lets the list size itself to its content inside
        // the enclosing scroll view.
        rvList.getLayoutManager().setAutoMeasureEnabled(true);
        rvList.setAdapter(friendsAdapter);
        RecyclerViewDivider.with(getContext())
                .drawable(ContextCompat.getDrawable(getContext(), R.drawable.friends_notifications_divider))
                .hideLastDivider()
                .build()
                .addTo(rvList);

        friendsAdapter.setListener(new ListAdapter.AdapterListener() {
            @Override
            public void onItemClick(@NonNull User user) {
                Intent intent = new Intent(getContext(), ProfileActivity.class);
                intent.putExtra("userId", user.id);
                startActivity(intent);
            }
            // Accept and decline do nothing for accepted friends; only a tap that opens the
            // profile applies.
            @Override public void onAcceptRequestClick(@NonNull User user) { }
            @Override public void onDeclineRequestClick(@NonNull User user) { }
        });
    }

    private void startIncomingRecycler() {
        incomingFriendsAdapter = new ListAdapter(getActivity(), incomingFriends, true);
        rvListRequests.setNestedScrollingEnabled(false);
        rvListRequests.getLayoutManager().setAutoMeasureEnabled(true);
        rvListRequests.setAdapter(incomingFriendsAdapter);
        RecyclerViewDivider.with(getContext())
                .drawable(ContextCompat.getDrawable(getContext(), R.drawable.friends_notifications_divider))
                .hideLastDivider()
                .build()
                .addTo(rvListRequests);

        incomingFriendsAdapter.setListener(new ListAdapter.AdapterListener() {
            @Override
            public void onItemClick(@NonNull User user) {
                Intent intent = new Intent(getContext(), ProfileActivity.class);
                intent.putExtra("userId", user.id);
                startActivity(intent);
            }
            @Override
            public void onAcceptRequestClick(@NonNull User user) {
                // Only failure is shown to the user; on success this code does nothing directly to
                // the request list.
                FriendsUtils.accept(getContext(),
                        user.id, (success) -> {
                    if(!success) {
                        Toast.makeText(getContext(),
                                R.string.unexpected_error_occured,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                });
            }
            @Override
            public void onDeclineRequestClick(@NonNull User user) {
                FriendsUtils.discardRequest(user.id, (success) -> {
                    if(!success) {
                        Toast.makeText(getContext(),
                                R.string.unexpected_error_occured,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                });
            }
        });
    }
}
