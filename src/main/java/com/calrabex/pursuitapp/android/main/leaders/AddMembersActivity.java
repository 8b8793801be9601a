/*
 * Adds friends to an existing chat group whose id arrives in the leadersGroupId extra; without
 * that id the screen closes at once. The group is fetched first, and only then are friends loaded,
 * because getOnlyFriendsWhoDoNotBelongToGroup needs its recipients to leave out current members.
 * Friend data arrives either immediately, when the shared friends listener is running, or after a
 * FRIENDSCHANGED broadcast. Taps toggle ids in selectedUsersIds, and the Add menu item writes
 * those ids as recipients of the group and closes the screen.
 */
package com.calrabex.pursuitapp.android.main.leaders;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.arlib.floatingsearchview.FloatingSearchView;
import com.elvishew.xlog.XLog;
import com.fondesa.recyclerviewdivider.RecyclerViewDivider;
import com.google.firebase.database.DatabaseError;
import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.firebase.models.ChatGroup;
import com.calrabex.pursuitapp.android.firebase.models.User;
import com.calrabex.pursuitapp.android.main.leaders.utils.AddMembersAdapter;
import com.calrabex.pursuitapp.android.utils.AuthActivity;
import com.calrabex.pursuitapp.android.utils.UserSingleton;

import java.util.ArrayList;
import java.util.List;

public class AddMembersActivity extends AuthActivity {

    @BindView(R.id.tToolbar)
    View toolbar;

    /**
     * Null until loadChatGroup's callback runs; until then getUsers finds nothing to load, and
     * saveAndBack reads its id.
     */
    private ChatGroup chatGroup;

    private List<User> users = new ArrayList<>();

    private List<String> selectedUsersIds = new ArrayList<>();

    private AddMembersAdapter adapter;

    private BroadcastReceiver broadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_leaders_add_members);

        String leadersGroupId = getIntent().getStringExtra("leadersGroupId");
        // A missing or empty group id closes the screen before views are bound, so none of the
        // setup below runs.
        if (TextUtils.isEmpty(leadersGroupId)) {
            finish();
            return;
        }

        ButterKnife.bind(this);
        setStatusBarTranslucent(true, toolbar);

        setToolbar(R.string.add_members, true);

        startRecyclerView();

        loadChatGroup(leadersGroupId);

        setFriendsFilter();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A receiver is registered again after onPause only while no friends have been shown.
        if (broadcastReceiver == null && users.size() == 0)
            startListeningFriendsIdsList();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Clearing the field lets onResume and loadChatGroup see that a new receiver is needed.
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
    }

    private void loadChatGroup(String leadersGroupId) {
        ChatGroup.getById(leadersGroupId, new ChatGroup.OnGetChatGroupListener() {
            @Override
            public void onChatGroup(ChatGroup chatGroup) {
                // A null group result closes the screen.
                if (chatGroup == null) {
                    finish();
                } else {
                    AddMembersActivity.this.chatGroup = chatGroup;

                    // Friends load only after the group is stored, so its members can be filtered
                    // out; the null check avoids a second receiver when onResume has already
                    // registered one.
                    if (UserSingleton.getInstance().friendsListenerAdded) {
                        getUsers();
                    } else if (broadcastReceiver == null) {
                        startListeningFriendsIdsList();
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Errors are only logged; chatGroup stays null, so getUsers has nothing to fetch.
                XLog.e(databaseError);
            }
        });
    }

    private void startListeningFriendsIdsList() {
        broadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getStringExtra("action").equals("onDataChange"))
                    getUsers();
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.calrabex.pursuitapp.android.FRIENDSCHANGED");
        registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuItem menuAdd = menu.add(R.string.add);
        menuAdd.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menuAdd.setOnMenuItemClickListener(menuItem -> {
            saveAndBack();
            return true;
        });
        colorizeMenuIcons(menu, ContextCompat.getColor(this, android.R.color.white));

        return super.onCreateOptionsMenu(menu);
    }

    private void startRecyclerView() {

        RecyclerView rvFriendsList = ButterKnife.findById(this, R.id.rvFriendsList);
        rvFriendsList.setNestedScrollingEnabled(false);
        rvFriendsList.getLayoutManager().setAutoMeasureEnabled(true);
        adapter = new AddMembersAdapter(this, users, selectedUsersIds, false);
        rvFriendsList.setAdapter(adapter);
        RecyclerViewDivider.with(this)
                .drawable(ContextCompat.getDrawable(this, R.drawable.friends_notifications_divider))
                .hideLastDivider()
                .build()
                .addTo(rvFriendsList);

        // Toggles the tapped user's id and redraws that row; there is no minimum selection here.
        adapter.setListener((position, user) -> {
            if (selectedUsersIds.contains(user.id))
                selectedUsersIds.remove(user.id);
            else
                selectedUsersIds.add(user.id);
            adapter.notifyItemChanged(position);
        });
    }

    private void getUsers() {
        // For example, friends [a, b, c] with recipients [b] load only a and c.
        List<String> ids = getOnlyFriendsWhoDoNotBelongToGroup(UserSingleton.getInstance().friendsIds);
        // When every friend already belongs to the group, the fetch is skipped and users keeps its
        // earlier contents.
        if (ids.size() == 0)
            return;

        User.getUsersList(ids, list -> {
            users.clear();
            users.addAll(list);
            if (adapter != null)
                adapter.notifyDataSetChanged();
        });
    }

    private List<String> getOnlyFriendsWhoDoNotBelongToGroup(List<String> friendsIds) {
        List<String> idsToLoad = new ArrayList<>();
        // Null or empty input, or a group not loaded yet, gives an empty list.
        if (friendsIds == null || friendsIds.size() == 0 || chatGroup == null)
            return idsToLoad;
        // A linear scan against chatGroup.recipients that keeps the order of friendsIds.
        for (String id : friendsIds) {
            if (!chatGroup.recipients.contains(id))
                idsToLoad.add(id);
        }

        return idsToLoad;
    }

    private void setFriendsFilter() {
        FloatingSearchView fsvSearchView = ButterKnife.findById(this, R.id.fsvSearchView);

        fsvSearchView.setOnQueryChangeListener((oldQuery, newQuery) -> {
            // An empty query restores the full list; any other query shows the filtered result.
            adapter.setUsers(TextUtils.isEmpty(newQuery) ? users : User.getFilterUserList(users, newQuery));
            adapter.notifyDataSetChanged();
        });
    }

    private void saveAndBack() {
        // With nothing ticked, the screen just closes without writing anything.
        if (selectedUsersIds.size() > 0) {
            // Writes the ticked ids as recipients of the loaded group; finish follows right away,
            // with no callback awaited here.
            ChatGroup.createGroupRecipients(selectedUsersIds, chatGroup.id);
        }

        finish();
    }

}
