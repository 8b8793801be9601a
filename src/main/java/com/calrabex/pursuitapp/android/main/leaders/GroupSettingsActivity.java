/*
 * Shows the settings of one leaders chat group: an editable title, a member list cut down to four
 * rows until "show all" is tapped, and actions to invite, remove or leave. onCreate needs a group
 * id extra, builds the list adapter, then loads the group; only when it arrives does setContent
 * fill the lists. Recipient-change broadcasts are matched to this group by id and applied to the
 * same two lists. members holds every member, with the current user appended last on load and new
 * recipients inserted before the last entry; displayedMembers is the prefix of it behind the
 * adapter. Title edits are written locally first and rolled back on failure.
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
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.elvishew.xlog.XLog;
import com.fondesa.recyclerviewdivider.RecyclerViewDivider;
import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.database.DatabaseError;
import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.firebase.models.ChatGroup;
import com.calrabex.pursuitapp.android.main.leaders.utils.GroupSettingsMemberAdapter;
import com.calrabex.pursuitapp.android.main.leaders.utils.LeadersFunctions;
import com.calrabex.pursuitapp.android.main.leaders.utils.items.MemberItem;
import com.calrabex.pursuitapp.android.utils.AuthActivity;
import com.calrabex.pursuitapp.android.utils.Functions;
import com.calrabex.pursuitapp.android.utils.UserSingleton;

import java.util.ArrayList;
import java.util.List;

public class GroupSettingsActivity extends AuthActivity {

    /**
     * Every member of the group; its size is what the member count label shows after each change.
     */
    private List<MemberItem> members = new ArrayList<>();
    /**
     * Prefix of members that the adapter is built on; each change here is followed by a matching
     * notify call so rows and positions stay in step.
     */
    private List<MemberItem> displayedMembers = new ArrayList<>();
    private ChatGroup chatGroup;
    /**
     * True while tvEdit reads "save"; the focus listener and the tvEdit click listener both set
     * it.
     */
    private boolean editNameActive = false;
    /**
     * False only while the list is cut short and llShowAll is visible.
     */
    private boolean showedAllItems = true;
    private GroupSettingsMemberAdapter adapter;
    private BroadcastReceiver broadcastReceiver;

    @BindView(R.id.tToolbar)
    View toolbar;
    @BindView(R.id.etName)
    EditText etName;
    @BindView(R.id.tvEdit)
    TextView tvEdit;
    @BindView(R.id.tvMembers)
    TextView tvMembers;
    @BindView(R.id.rvMembersList)
    RecyclerView rvList;
    @BindView(R.id.llShowAll)
    LinearLayout llShowAll;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_leaders_group_settings);
        // Without a group id nothing can be loaded, so the screen closes before any view is bound.
        String leadersGroupIdExtra = getIntent().getStringExtra("leadersGroupId");
        if (TextUtils.isEmpty(leadersGroupIdExtra)) {
            finish();
            return;
        }
        ButterKnife.bind(this);
        setStatusBarTranslucent(true, toolbar);
        setToolbar(R.string.group_settings, true);

        // The adapter is created before loading because setContent calls notifyDataSetChanged on
        // it.
        startRecyclerView();
        loadChatGroup(leadersGroupIdExtra);

        // Gaining focus switches the button to "save"; losing focus switches it back and hides the
        // keyboard.
        etName.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus && !editNameActive) {
                editNameActive = true;
                tvEdit.setText(R.string.save);
            } else if (!hasFocus) {
                editNameActive = false;
                tvEdit.setText(R.string.edit);
                Functions.hideKeyboard(this, etName);
            }
        });

        // In edit mode, clearing focus fires the focus listener, which resets the label, and the
        // text is then saved; otherwise edit mode starts and the field takes focus.
        tvEdit.setOnClickListener(v -> {
            if (editNameActive) {
                etName.clearFocus();
                updateTitle(etName.getText().toString());
            } else {
                editNameActive = true;
                tvEdit.setText(R.string.save);
                activateEditTextNameAndShowKeyboard();
            }
        });

        // Needs both a non-empty "action" extra and the recipients-changed intent action; the
        // "key" extra carries a group id and a user id for splitKeys to separate.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getStringExtra("action");
                if (!TextUtils.isEmpty(action)) {
                    if (intent.getAction().equals("com.calrabex.pursuitapp.android.RECIPIENTSCHANGED")) {
                        String idsKeys = intent.getStringExtra("key");
                        processReceivedAction(action, idsKeys);
                    }
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.calrabex.pursuitapp.android.RECIPIENTSCHANGED");
        // Registered only on this path, so onDestroy checks for null before unregistering.
        registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Still null if the load never returned or found no group.
        if (chatGroup != null) {
            chatGroup.stopRecipientsListener();
        }
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
    }

    private void processReceivedAction(String action, String idsKeys) {
        if (action.equals("onAddedRecipient") || action.equals("onRemovedRecipient")) {
            String[] split = LeadersFunctions.splitKeys(idsKeys);
            // Anything other than exactly two parts, a group id and then a user id, is ignored.
            if (split.length != 2) {
                return;
            }
            // A broadcast that arrives before the group has loaded is ignored.
            if (chatGroup == null || !split[0].equals(chatGroup.id)) {
                return;
            }
            switch (action) {
                case "onAddedRecipient":
                    onAddedRecipient(split[1]);
                    break;
                case "onRemovedRecipient":
                    onRemovedRecipient(split[1]);
                    break;
            }
        }
    }

    /**
     * The count comes from chatGroup.recipients, while the rows skip the current user's id in the
     * loop and add it once at the end. With six members, rows 0 to 3 are shown, showedAllItems
     * becomes false, and llShowAll is made visible through a post on the list.
     */
    private void setContent() {
        etName.setText(chatGroup.info.title);
        tvMembers.setText(getString(R.string.members_with_number, chatGroup.recipients.size()));
        String myId = UserSingleton.getInstance().user.id;
        for (String id : chatGroup.recipients) {
            if (!myId.equals(id)) {
                members.add(new MemberItem(id));
            }
        }
        members.add(new MemberItem(myId));
        if (members.size() > 4) {
            showedAllItems = false;
            displayedMembers.addAll(members.subList(0, 4));
            adapter.notifyDataSetChanged();
            rvList.post(() -> llShowAll.setVisibility(View.VISIBLE));
        } else {
            showedAllItems = true;
            displayedMembers.addAll(members);
            adapter.notifyDataSetChanged();
        }
    }

    private void startRecyclerView() {
        rvList.setNestedScrollingEnabled(false);
        rvList.getLayoutManager().setAutoMeasureEnabled(true);
        // removeMember is handed to the adapter as the callback for a row's remove action.
        adapter = new GroupSettingsMemberAdapter(this, displayedMembers, this::removeMember);
        rvList.setAdapter(adapter);

        RecyclerViewDivider.with(this)
                .drawable(ContextCompat.getDrawable(this, R.drawable.friends_notifications_divider))
                .hideLastDivider()
                .build()
                .addTo(rvList);
    }

    /**
     * The position is read before removing so notifyItemRemoved gets the old index. While the list
     * is cut short, the member at index displayedMembers.size() of members moves into view: with
     * six members and four shown, removing a shown one leaves five and three, then members.get(3)
     * is added, giving four of five.
     */
    private void removeMember(MemberItem memberItem) {
        ChatGroup.removeRecipient(chatGroup, memberItem.getId());
        int indexOf = displayedMembers.indexOf(memberItem);
        members.remove(memberItem);
        displayedMembers.remove(memberItem);
        adapter.notifyItemRemoved(indexOf);
        tvMembers.setText(getString(R.string.members_with_number, members.size()));

        if (!showedAllItems && members.size() > displayedMembers.size()) {
            displayedMembers.add(members.get(displayedMembers.size()));
            adapter.notifyItemInserted(displayedMembers.size() - 1);
            if (displayedMembers.size() == members.size()) {
                showedAllItems = true;
                llShowAll.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Posted so focus, cursor placement at the end of the text and the keyboard all happen after
     * the current event finishes.
     */
    private void activateEditTextNameAndShowKeyboard() {
        etName.post(() -> {
            etName.requestFocusFromTouch();
            etName.setSelection(etName.getText().length());
            Functions.showKeyboard(this, etName);
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        colorizeMenuIcons(menu, ContextCompat.getColor(this, android.R.color.white));
        return super.onCreateOptionsMenu(menu);
    }

    @OnClick(R.id.llInviteFriends)
    void onClickInviteFriends() {
        Intent intent = new Intent(this, AddMembersActivity.class);
        intent.putExtra("leadersGroupId", chatGroup.id);
        startActivity(intent);
    }

    /**
     * Removes the current user from the group and reports RESULT_OK to the calling screen before
     * closing.
     */
    @OnClick(R.id.cvLeaveGroup)
    void onClickLeaveGroup() {
        String myId = UserSingleton.getInstance().user.id;
        ChatGroup.removeRecipient(chatGroup, myId);
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Appends the hidden tail of members in one range insert: with seven members and four shown,
     * three rows are inserted starting at position 4.
     */
    @OnClick(R.id.llShowAll)
    void onClickShowAll() {
        showedAllItems = true;
        int firstInsertedPosition = displayedMembers.size();
        if (members.size() > firstInsertedPosition) {
            llShowAll.setVisibility(View.GONE);
            displayedMembers.addAll(members.subList(firstInsertedPosition, members.size()));
            int itemCount = displayedMembers.size() - firstInsertedPosition;
            adapter.notifyItemRangeInserted(firstInsertedPosition, itemCount);
        }
    }

    /**
     * A null group closes the screen; a cancelled read is only logged, so the lists stay empty.
     */
    private void loadChatGroup(String leadersGroupId) {
        ChatGroup.getById(leadersGroupId, new ChatGroup.OnGetChatGroupListener() {
            @Override
            public void onChatGroup(ChatGroup chatGroup) {
                if (chatGroup == null) {
                    finish();
                    return;
                }
                GroupSettingsActivity.this.chatGroup = chatGroup;
                setContent();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                XLog.e(databaseError);
            }
        });
    }

    /**
     * A user already in members is ignored. Others go just before the last entry of members, which
     * is the current user after load. They become visible only when everything is shown or fewer
     * than four rows are, again just before the last row: with three rows shown, at index 2.
     */
    private void onAddedRecipient(String userId) {
        for (MemberItem memberItem : members) {
            if (memberItem.getId().equals(userId)) {
                // already listed
                return;
            }
        }
        MemberItem memberItem = new MemberItem(userId);
        members.add(members.size() - 1, memberItem);
        tvMembers.setText(getString(R.string.members_with_number, members.size()));
        if (showedAllItems || displayedMembers.size() < 4) {
            int indexToAdd = displayedMembers.size() - 1;
            displayedMembers.add(indexToAdd, memberItem);
            adapter.notifyItemInserted(indexToAdd);
        }
    }

    /**
     * Acts on the first member with a matching id only. If a visible row was removed from a
     * shortened list, the next hidden member fills its place; once every member is shown,
     * llShowAll is hidden.
     */
    private void onRemovedRecipient(String userId) {
        for (int i = 0; i < members.size(); i++) {
            MemberItem memberItem = members.get(i);
            if (memberItem.getId().equals(userId)) {
                members.remove(memberItem);
                tvMembers.setText(getString(R.string.members_with_number, members.size()));
                boolean wasDisplayed = displayedMembers.contains(memberItem);
                removeFromDisplayedMembersIfExist(memberItem);
                if (!showedAllItems) {
                    if (wasDisplayed && members.size() > displayedMembers.size()) {
                        displayedMembers.add(members.get(displayedMembers.size()));
                        adapter.notifyItemInserted(displayedMembers.size() - 1);
                    }
                    if (displayedMembers.size() == members.size()) {
                        showedAllItems = true;
                        llShowAll.setVisibility(View.GONE);
                    }
                }
                return;
            }
        }
    }

    /**
     * The loop finds the row's position by id so notifyItemRemoved can be given the index it had
     * before removal.
     */
    private void removeFromDisplayedMembersIfExist(MemberItem memberItem){
        if(!displayedMembers.contains(memberItem)){
            return;
        }
        for(int i = 0; i < displayedMembers.size(); i++){
            if(memberItem.getId().equals(displayedMembers.get(i).getId())){
                displayedMembers.remove(memberItem);
                adapter.notifyItemRemoved(i);
                return;
            }
        }
    }

    private void updateTitle(String title) {
        if (chatGroup == null) {
            return;
        }
        String previousTitle = chatGroup.info.title;
        // An empty title is stored as null. The local title is changed before the update, so it
        // and the text field are restored to the previous title on failure.
        chatGroup.info.title = TextUtils.isEmpty(title) ? null : title;
        try {
            ChatGroup.updateInfo(chatGroup, success -> {
                if (!success) {
                    chatGroup.info.title = previousTitle;
                    etName.setText(previousTitle);
                }
            });
        } catch (Exception e) {
            // Covers exceptions thrown while the update is being started: they are logged,
            // reported, and the previous title is restored just as on a failed result.
            XLog.e(e);
            FirebaseCrash.report(e);
            chatGroup.info.title = previousTitle;
            etName.setText(previousTitle);
        }
    }
}
