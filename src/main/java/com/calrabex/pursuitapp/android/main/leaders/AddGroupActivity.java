/*
 * Builds a new chat group from the signed-in user's friends. Friends are listed through
 * AddMembersAdapter, and each tap toggles an id in selectedUsersIds. The Create menu item is
 * enabled only once more than one friend is picked. Friends are fetched with User.getUsersList
 * from UserSingleton's friendsIds, either at once when the shared friends listener is already
 * running or after a FRIENDSCHANGED broadcast reports a data change. A search box hands the
 * adapter a filtered list. Creating adds the current user's id to the selection, calls
 * ChatGroup.createGroup and closes the screen when its callback fires.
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
import android.widget.EditText;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.arlib.floatingsearchview.FloatingSearchView;
import com.fondesa.recyclerviewdivider.RecyclerViewDivider;
import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.firebase.models.ChatGroup;
import com.calrabex.pursuitapp.android.firebase.models.User;
import com.calrabex.pursuitapp.android.main.leaders.utils.AddMembersAdapter;
import com.calrabex.pursuitapp.android.utils.AuthActivity;
import com.calrabex.pursuitapp.android.utils.UserSingleton;

import java.util.ArrayList;
import java.util.List;

public class AddGroupActivity extends AuthActivity {

    @BindView(R.id.tToolbar)
    View toolbar;

    @BindView(R.id.etName)
    EditText etName;

    /**
     * Set in onCreateOptionsMenu, where it starts disabled, and switched on or off afterwards by
     * checkNumberOfSelectedUsers.
     */
    private MenuItem menuItemCreate;

    /**
     * getUsers refills this list in place with clear and addAll rather than assigning a new one,
     * and the search filter falls back to it on an empty query.
     */
    private List<User> users = new ArrayList<>();

    /**
     * Ids of ticked friends, also passed to the adapter; createGroup appends the current user's id
     * to it before sending.
     */
    private List<String> selectedUsersIds = new ArrayList<>();

    private AddMembersAdapter adapter;

    private BroadcastReceiver broadcastReceiver;

    /**
     * Stops createGroup from running twice, since the menu item stays enabled after the first
     * click; it is never reset because the screen finishes afterwards.
     */
    private boolean creatingGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_leaders_add_group);
        ButterKnife.bind(this);
        setStatusBarTranslucent(true, toolbar);

        setToolbar(R.string.new_group, true);

        startRecyclerView();

        // When the shared listener already runs, friendsIds is loaded now; otherwise the list
        // waits for its change broadcast.
        if (UserSingleton.getInstance().friendsListenerAdded) {
            getUsers();
        } else {
            startListeningFriendsIdsList();
        }

        setFriendsFilter();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A receiver is registered again after onPause only while no friends have been loaded yet.
        if (broadcastReceiver == null && users.size() == 0)
            startListeningFriendsIdsList();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Nulling the field after unregistering tells onResume that a new receiver is needed.
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
    }

    private void startListeningFriendsIdsList() {
        broadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Only broadcasts whose action extra is "onDataChange" reload the list.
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

        menuItemCreate = menu.add(R.string.create);
        // Stays disabled until checkNumberOfSelectedUsers sees at least two picked friends.
        menuItemCreate.setEnabled(false);
        menuItemCreate.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menuItemCreate.setOnMenuItemClickListener(menuItem -> {
            // Re-checks the minimum, so createGroup runs only with two or more friends, which
            // becomes three or more ids once the creator is added.
            if (selectedUsersIds.size() > 1)
                createGroup();
            return true;
        });
        colorizeMenuIcons(menu, ContextCompat.getColor(this, android.R.color.white));

        return super.onCreateOptionsMenu(menu);
    }

    private void createGroup() {
        if (creatingGroup)
            return;
        creatingGroup = true;
        String name = etName.getText().toString();
        // An empty name field is sent as null rather than as an empty string.
        name = TextUtils.isEmpty(name) ? null : name;
        // The creator joins as a member, e.g. two ticked friends become a three-id recipient list.
        selectedUsersIds.add(UserSingleton.getInstance().user.id);
        // The screen closes as soon as the callback fires, whatever its success flag says.
        ChatGroup.createGroup(selectedUsersIds, ChatGroup.TYPE_GROUP, name,
                (success, chatGroup) -> finish());
    }

    private void startRecyclerView() {

        RecyclerView rvFriendsList = ButterKnife.findById(this, R.id.rvFriendsList);
        // Turning off nested scrolling and enabling auto-measure let the list size itself to its
        // rows.
        rvFriendsList.setNestedScrollingEnabled(false);
        rvFriendsList.getLayoutManager().setAutoMeasureEnabled(true);
        adapter = new AddMembersAdapter(this, users, selectedUsersIds);
        rvFriendsList.setAdapter(adapter);
        RecyclerViewDivider.with(this)
                .drawable(ContextCompat.getDrawable(this, R.drawable.friends_notifications_divider))
                .hideLastDivider()
                .build()
                .addTo(rvFriendsList);

        // A tap toggles that user's id, updates the Create item and redraws only the tapped row.
        adapter.setListener((position, user) -> {
            if (selectedUsersIds.contains(user.id))
                selectedUsersIds.remove(user.id);
            else
                selectedUsersIds.add(user.id);
            checkNumberOfSelectedUsers();
            adapter.notifyItemChanged(position);
        });
    }

    private void getUsers() {
        List<String> ids = UserSingleton.getInstance().friendsIds;
        // With no friend ids nothing is fetched and users keeps its previous contents.
        if (ids.size() == 0)
            return;

        User.getUsersList(ids, list -> {
            users.clear();
            users.addAll(list);
            if (adapter != null)
                adapter.notifyDataSetChanged();
        });
    }

    private void setFriendsFilter() {
        FloatingSearchView fsvSearchView = ButterKnife.findById(this, R.id.fsvSearchView);

        fsvSearchView.setOnQueryChangeListener((oldQuery, newQuery) -> {
            // An empty query restores the full users list; any other query gives the adapter the
            // result of User.getFilterUserList.
            adapter.setUsers(TextUtils.isEmpty(newQuery) ? users : User.getFilterUserList(users, newQuery));
            adapter.notifyDataSetChanged();
        });
    }

    private void checkNumberOfSelectedUsers() {
        // Enables Create above one selection and disables it at one or zero, e.g. going from 1 to
        // 2 picks enables it; the isEnabled checks skip calls that would change nothing.
        if (selectedUsersIds.size() > 1 && !menuItemCreate.isEnabled()) {
            menuItemCreate.setEnabled(true);
        } else if (selectedUsersIds.size() <= 1 && menuItemCreate.isEnabled()) {
            menuItemCreate.setEnabled(false);
        }
    }

}
