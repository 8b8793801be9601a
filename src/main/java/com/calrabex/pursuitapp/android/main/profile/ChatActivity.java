/*
 * Shows one chat conversation: it resolves the chat id passed in the intent, loads the group and
 * its members, keeps a live message list in sync with the database, and sends text or pictures to
 * the loaded members. getGroup and getMessages run asynchronously and independently, so messages
 * can arrive before chatGroup is set. messages and users are shared with the list adapter, and
 * every change to messages is followed by the matching adapter notify call. The options menu and
 * the group data can be ready in either order, so the settings item is added by whichever of the
 * two finishes last.
 */
package com.calrabex.pursuitapp.android.main.profile;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.afollestad.materialdialogs.MaterialDialog;
import com.elvishew.xlog.XLog;
import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.firebase.ChatUtils;
import com.calrabex.pursuitapp.android.firebase.SimpleChildEventListener;
import com.calrabex.pursuitapp.android.firebase.models.ChatGroup;
import com.calrabex.pursuitapp.android.firebase.models.Message;
import com.calrabex.pursuitapp.android.firebase.models.User;
import com.calrabex.pursuitapp.android.main.leaders.GroupSettingsActivity;
import com.calrabex.pursuitapp.android.main.profile.utils.chat.ListAdapter;
import com.calrabex.pursuitapp.android.utils.AuthActivity;
import com.calrabex.pursuitapp.android.utils.Functions;
import com.calrabex.pursuitapp.android.utils.GetPhoto;
import com.calrabex.pursuitapp.android.utils.UserSingleton;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Must receive
 *     String-type extra chatId - id of the chat group to show.
 */
public class ChatActivity extends AuthActivity {

    /**
     * Null until getGroup's callback succeeds; setFlagReadMessage does nothing while it is null.
     */
    private ChatGroup chatGroup;
    private String chatId;
    /**
     * Shared with the adapter and kept sorted newest first by changeMessagesOrder.
     */
    private List<Message> messages = new ArrayList<>();
    private GetPhoto getPhoto;
    private ListAdapter listAdapter;
    /**
     * Members keyed by id, filled one by one as each lookup returns; its key set is the recipient
     * list for outgoing text and pictures.
     */
    private HashMap<String, User> users = new HashMap<>();

    @BindView(R.id.etMessage)
    EditText etMessage;
    @BindView(R.id.ibSend)
    ImageButton ibSend;
    @BindView(R.id.rvList)
    RecyclerView rvList;
    @BindView(R.id.ibAttach)
    ImageButton ibAttach;

    /**
     * Kept so onDestroy can detach it; null after detaching.
     */
    private ChildEventListener messagesListener;

    @BindView(R.id.lToolbar)
    public View lToolbar;

    private Menu menu;
    /**
     * Stays 0 unless the loaded group is TYPE_GROUP; onCreateOptionsMenu reads it to decide
     * whether to add settings.
     */
    private int chatGroupType = 0;
    /**
     * True means no settings item should be added, either because the chat is not a group or
     * because the item already exists; getGroup clears it only for group chats.
     */
    private boolean createdSettingMenuItem = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main_profile_chat);

        getPhoto = new GetPhoto(this);

        chatId = getIntent().getStringExtra("chatId");

        // Binding has to happen before startRecycler, which uses rvList.
        ButterKnife.bind(this);

        // Runs before the chatId check, so the adapter may receive a null chatId for an activity
        // that is about to finish.
        startRecycler();

        if (chatId == null) {

            Toast.makeText(this, R.string.unexpected_error_occured, Toast.LENGTH_LONG).show();

            finish();

            return;
        }

        setToolbar("", true);

        getGroup();

        // A failure to attach the message listener is logged and reported but does not close the
        // screen.
        try {

            getMessages();

        } catch (Exception e) {

            XLog.e(e.getMessage(), e);

            FirebaseCrash.report(e);
        }
    }

    /**
     * Loads the group, enforces membership, sets the title and settings item, then looks up each
     * recipient.
     */
    private void getGroup() {

        ChatGroup.getById(chatId, new ChatGroup.OnGetChatGroupListener() {

            @Override
            public void onChatGroup(ChatGroup chatGroup) {

                if (chatGroup == null) {

                    Toast.makeText(ChatActivity.this, R.string.unexpected_error_occured, Toast.LENGTH_LONG).show();

                    finish();

                    return;
                }

                ChatActivity.this.chatGroup = chatGroup;

                // A user outside the recipients is sent away before any read flag or member lookup
                // happens.
                if (ChatActivity.this.chatGroup.recipients.contains(UserSingleton.getInstance().user.id) == false) {

                    Toast.makeText(ChatActivity.this, R.string.you_are_not_a_member_of_this_group, Toast.LENGTH_LONG).show();

                    finish();

                    return;
                }

                if (ChatActivity.this.chatGroup.unreadMessage) {

                    setFlagReadMessage();
                }

                if (ChatActivity.this.chatGroup.info.type == ChatGroup.TYPE_GROUP) {

                    ChatActivity.this.chatGroupType = ChatActivity.this.chatGroup.info.type;

                    ChatActivity.this.createdSettingMenuItem = false;

                    setToolbarTitle(ChatActivity.this.chatGroup.info.title != null ? ChatActivity.this.chatGroup.info.title : getString(R.string.group));

                    // If the menu already exists, onCreateOptionsMenu has run with chatGroupType
                    // still 0, so the item must be added here; otherwise onCreateOptionsMenu adds
                    // it later.
                    if (ChatActivity.this.menu != null) {

                        addSettingsItemToMenu();
                    }
                }


                // Lookups run concurrently, so users fills, and the title grows, in callback order
                // rather than list order.
                for (final String recipientId : ChatActivity.this.chatGroup.recipients) {

                    User.getById(recipientId, new User.OnGetUserListener() {

                        @Override
                        public void onUser(User user) {

                            if (user == null) {

                                return;
                            }

                            ChatActivity.this.users.put(user.id, user);

                            // For non-group chats, each member other than the current user is
                            // appended to the title, comma-separated: "" becomes "A B", then "A B,
                            // C D".
                            if (ChatActivity.this.chatGroup.info.type != ChatGroup.TYPE_GROUP && !TextUtils.equals(user.id, UserSingleton.getInstance().user.id)) {

                                String text = getToolbarTitle();

                                text = (TextUtils.isEmpty(text) == false ? text + ", " : text) + user.fname + " " + user.lname;

                                setToolbarTitle(text);
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError e) {

                        }
                    });
                }
            }

            @Override
            public void onCancelled(DatabaseError e) {

            }
        });
    }

    /**
     * Each child event on the chat's message reference goes to one of the three handlers below.
     */
    private void getMessages() throws Exception {

        messagesListener = Message.getReference(ChatActivity.this.chatId)
                .addChildEventListener(new SimpleChildEventListener() {

                    @Override
                    public void onChildAdded(@NonNull DataSnapshot dataSnapshot, String s) {

                        getMessageChildAdded(dataSnapshot);
                    }

                    @Override
                    public void onChildChanged(@NonNull DataSnapshot dataSnapshot, String s) {

                        getMessageChildChanged(dataSnapshot);
                    }

                    @Override
                    public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {

                        getMessageChildRemoved(dataSnapshot);
                    }
                });
    }

    /**
     * Adds the new message, marks the chat read, re-sorts, notifies the adapter and scrolls to the
     * top.
     */
    private void getMessageChildAdded(@NonNull DataSnapshot dataSnapshot) {

        if (dataSnapshot.exists() == false) {

            return;
        }

        Message message = dataSnapshot.getValue(Message.class);

        if (message == null) {

            return;
        }

        message.id = dataSnapshot.getKey();

        ChatActivity.this.messages.add(message);

        setFlagReadMessage();

        changeMessagesOrder();

        // The index is looked up after sorting, because the new message may not stay at the end of
        // the list.
        int position = ChatActivity.this.messages.indexOf(message);

        ChatActivity.this.listAdapter.notifyItemInserted(position);

        try {

            // Neighbours are rebound too, since their rendering may depend on the adjacent
            // message; an out-of-range neighbour, for example -1 when position is 0, throws and is
            // ignored.
            ChatActivity.this.listAdapter.notifyItemChanged(position - 1);

        } catch (Exception e) {
        }

        try {

            ChatActivity.this.listAdapter.notifyItemChanged(position + 1);

        } catch (Exception e) {
        }

        // Posted so that the scroll runs after the insertion has been laid out; position 0 holds
        // the newest message.
        ChatActivity.this.rvList.post(() -> {

            ChatActivity.this.rvList.smoothScrollToPosition(0);
        });
    }

    /**
     * Replaces the matching message by id and keeps its position without re-sorting, even if its
     * date changed.
     */
    private void getMessageChildChanged(@NonNull DataSnapshot dataSnapshot) {

        try {

            Message message = dataSnapshot.getValue(Message.class);

            if (message == null) {

                return;
            }

            String messageId = dataSnapshot.getKey();

            message.id = messageId;

            for (Message messageItem : ChatActivity.this.messages) {

                if (messageItem.id.equals(messageId)) {

                    int position = ChatActivity.this.messages.indexOf(messageItem);

                    ChatActivity.this.messages.set(position, message);

                    ChatActivity.this.listAdapter.notifyItemChanged(position);

                    break;
                }
            }

        } catch (Exception e) {

            XLog.e(e.getMessage(), e);
        }
    }

    /**
     * Locates the message with the list's contains and indexOf, so the match depends on Message
     * equality, not on a loop over ids.
     */
    private void getMessageChildRemoved(@NonNull DataSnapshot dataSnapshot) {

        Message message = dataSnapshot.getValue(Message.class);

        if (message == null) {

            return;
        }

        message.id = dataSnapshot.getKey();

        if (ChatActivity.this.messages.contains(message) == false) {

            return;
        }

        int position = ChatActivity.this.messages.indexOf(message);

        ChatActivity.this.messages.remove(position);

        ChatActivity.this.listAdapter.notifyItemRemoved(position);
    }

    //Sort messages by sent date, newest first
    private void changeMessagesOrder() {

        if (messages.isEmpty()) {

            return;
        }

        // Dates are parsed with the Toronto format from Functions, so every message date string
        // must match that format.
        SimpleDateFormat simpleDateFormat = Functions.getTorontoDateFormat();

        Collections.sort(messages, (a, b) -> {

            int result;

            try {

                // Date.compareTo returns -1, 0 or 1, and the branches below invert it. For a at
                // 10:00 and b at 11:00 the result is -1, so the comparator returns 1 and b sorts
                // first.
                result = simpleDateFormat.parse(a.date).compareTo(simpleDateFormat.parse(b.date));

            } catch (ParseException e) {

                XLog.e(e.getMessage(), e);

                FirebaseCrash.report(e);

                // A date that cannot be parsed compares as equal to everything, so its position is
                // left to the sort.
                return 0;
            }

            if (result == -1) {

                return 1;
            }

            if (result == 1) {

                return -1;
            }

            return 0;
        });
    }

    private void startRecycler() {

        listAdapter = new ListAdapter(this, messages, users, chatId);

        rvList.setAdapter(listAdapter);
    }

    /**
     * Writes true under the current user's entry in the group's recipients node, but only once the
     * group is loaded and the user is a member.
     */
    private void setFlagReadMessage() {

        String userId = UserSingleton.getInstance().user.id;

        if (chatGroup == null || chatGroup.recipients.contains(UserSingleton.getInstance().user.id) == false) {

            return;
        }

        FirebaseDatabase.getInstance().getReference().child("chatsRoot/groups/" + chatId + "/recipients/" + userId).setValue(true);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Forwarded so GetPhoto can continue a camera or gallery request after permission is
        // granted.
        getPhoto.onPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // A RESULT_OK from group settings is passed up to the caller and this screen closes; any
        // other result from that request is ignored.
        if (requestCode == getResources().getInteger(R.integer.REQUEST_CODE_START_LEADERS_SETTINGS)) {

            if (resultCode == RESULT_OK) {

                setResult(RESULT_OK);

                finish();
            }

            return;
        }

        // Any other request code is treated as a photo result and sent to all loaded members;
        // failures show only a toast.
        Bitmap bitmap = getPhoto.onActivityResult(requestCode, resultCode, data);

        ChatUtils.sendPicture(this, users.keySet(), chatId, bitmap, result -> {

            if (result == false) {

                Toast.makeText(ChatActivity.this, R.string.unexpected_error_occured, Toast.LENGTH_LONG).show();
            }
        });
    }

    @OnClick(R.id.ibAttach)
    public void sendPicture() {

        new MaterialDialog.Builder(this)
                .title(R.string.pick_a_method)
                .negativeText(R.string.cancel)
                .items(R.array.picture_methods)
                .itemsColorRes(R.color.blackTransparent)
                .itemsCallback((dialog, itemView, position, text) -> {

                    // Item 0 picks from the gallery and any later item takes a new photo.
                    if (position > 0) {

                        getPhoto.takePicture();

                    } else {

                        getPhoto.selectPicture();
                    }

                }).show();
    }

    @OnClick(R.id.ibSend)
    public void sendMessage() {

        // Text is trimmed, so whitespace-only input sends nothing.
        final String text = etMessage.getText().toString().trim();

        if (TextUtils.isEmpty(text)) {

            return;
        }

        // Disabled until the send callback returns, to block duplicate sends; on failure it is
        // re-enabled and the text is kept for a retry.
        ibSend.setEnabled(false);

        ChatUtils.sendTextMessage(this, users.keySet(), chatId, text, result -> {

            if (result == false) {

                Toast.makeText(ChatActivity.this, R.string.unexpected_error_occured, Toast.LENGTH_LONG).show();

                ibSend.setEnabled(true);

                return;
            }

            etMessage.setText(null);

            etMessage.clearFocus();

            Functions.hideKeyboard(ChatActivity.this, etMessage);

            ibSend.setEnabled(true);
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Stores the menu so that a later getGroup callback can add the settings item.
        colorizeMenuIcons(menu, ContextCompat.getColor(this, android.R.color.white));

        this.menu = menu;

        if (chatGroupType == ChatGroup.TYPE_GROUP) {

            addSettingsItemToMenu();
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Adds the settings action at most once; the flag is set after adding, so calls from both
     * getGroup and onCreateOptionsMenu cannot duplicate it.
     */
    private void addSettingsItemToMenu() {

        if (this.createdSettingMenuItem) {

            return;
        }

        MenuItem settings = this.menu.add(R.string.settings);

        settings.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_action_settings));

        settings.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);

        settings.setOnMenuItemClickListener(item -> {

            Intent intent = new Intent(this, GroupSettingsActivity.class);

            // The chat id is passed under the key "leadersGroupId", which is how the settings
            // screen identifies the group.
            intent.putExtra("leadersGroupId", this.chatId);

            // Started for a result so onActivityResult can close this chat when settings return
            // RESULT_OK.
            startActivityForResult(intent, getResources().getInteger(R.integer.REQUEST_CODE_START_LEADERS_SETTINGS));

            return true;
        });

        this.createdSettingMenuItem = true;
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        if (messagesListener != null) {

            // Detaches the listener from the chatsRoot/messages/<chatId> reference so snapshots
            // stop reaching the destroyed activity.
            FirebaseDatabase.getInstance().getReference().child("chatsRoot/messages/" + chatId).removeEventListener(messagesListener);

            messagesListener = null;
        }
    }
}
