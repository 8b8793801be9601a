/*
 * Models a chat stored in the realtime database under chatsRoot/groups. Each group node holds an
 * info object and a recipients map from user id to a read flag, with a reverse index under
 * chatsRoot/recipients and messages under chatsRoot/messages. Static methods create, read, search
 * and delete groups. Reads go through convertDataSnapshotToChatGroup and then addDateLastActivity,
 * which scans the messages before the caller is called back. An instance loaded this way can start
 * child listeners that keep recipients, unread state, title and lastMessageId current and report
 * each change through onChanged; stopListeners stops them.
 */
package com.calrabex.pursuitapp.android.firebase.models;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.elvishew.xlog.XLog;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Exclude;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.IgnoreExtraProperties;
import com.google.firebase.database.ValueEventListener;
import com.calrabex.pursuitapp.android.firebase.SimpleChildEventListener;
import com.calrabex.pursuitapp.android.firebase.Utils;
import com.calrabex.pursuitapp.android.main.leaders.utils.LeadersFunctions;
import com.calrabex.pursuitapp.android.utils.Functions;
import com.calrabex.pursuitapp.android.utils.UserSingleton;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.joda.time.LocalDateTime;

@IgnoreExtraProperties
public class ChatGroup {

    /**
     * Database key of the group node. It is not stored inside the node, so readers set it from the
     * snapshot key and insert sets it from a push key.
     */
    @Exclude
    public String id;

    public Info info;
    /**
     * Filled from the keys of the recipients node by convertDataSnapshotToChatGroup and kept
     * current by the recipients listener; createGroup leaves it empty and writes the recipients
     * node separately.
     */
    public List<String> recipients = new ArrayList<>();

    /**
     * Values for Info.type: findDirectGroupKeyForUser matches only TYPE_CHAT, and createGroup sets
     * an owner only for TYPE_GROUP.
     */
    public static final int TYPE_CHAT = 0;
    public static final int TYPE_GROUP = 1;

    /**
     * Latest of the creation date and all message dates, computed by addDateLastActivity.
     */
    @Exclude
    public Date dateLastActivity;

    /**
     * Key of the newest message found by addDateLastActivity. The empty start value compares below
     * any non-empty key, so with no messages the messages listener treats every message as new.
     */
    @Exclude
    public String lastMessageId = "";

    /**
     * True when the current user's flag in recipients is false, since the flag means the user has
     * read the chat.
     */
    @Exclude
    public Boolean unreadMessage = false;

    /**
     * Handles of the live listeners; non-null means started, so each start method registers only
     * once until the matching stop clears the handle.
     */
    @Exclude
    private ChildEventListener
            recipientsListener,
            messagesListener,
            infoListener;

    @Exclude
    public static DatabaseReference getReference() {
        return FirebaseDatabase.getInstance().getReference("chatsRoot/groups");
    }

    @Exclude
    public static DatabaseReference getReferenceToRecipients() {
        return FirebaseDatabase.getInstance().getReference("chatsRoot/recipients");
    }

    @Exclude
    private static String getNewId() {
        // Push keys are generated locally, so the id is known before anything is written.
        return getReference().push().getKey();
    }

    @Exclude
    public static void insert(@NonNull ChatGroup chatGroup, @NonNull OnInsertListener listener) throws Exception {
        // The id is set before update so its null check passes and the same key is reported back
        // on success.
        chatGroup.id = getNewId();
        update(chatGroup, (boolean isSuccessful) -> {
            listener.onInsert(isSuccessful, isSuccessful ? chatGroup.id : null);
        });
    }

    @Exclude
    public static void update(@NonNull ChatGroup chatGroup, @NonNull Utils.OnCompleteListener listener) throws Exception {
        // setValue replaces the whole group node with the non-excluded fields, so children not
        // present in this object are removed.
        if(chatGroup.id == null) throw new Exception("No chat group id");
        getReference().child(chatGroup.id).setValue(chatGroup).addOnCompleteListener((Task<Void> task) -> {
            listener.onComplete(task.isSuccessful());
        });
    }

    @Exclude
    public static void updateInfo(@NonNull ChatGroup chatGroup, @NonNull Utils.OnCompleteListener listener) throws Exception {
        if(chatGroup.id == null) throw new Exception("No chat group id");
        // Writes only the info child, leaving recipients untouched.
        getReference().child(chatGroup.id).child("info").setValue(chatGroup.info).addOnCompleteListener((Task<Void> task) -> {
            listener.onComplete(task.isSuccessful());
        });
    }

    @Exclude
    public static void removeRecipient(@NonNull ChatGroup chatGroup, @NonNull String recipientID) {
        // Reads the stored group rather than using the passed copy, so the recipient count checked
        // below is the current one.
        getById(chatGroup.id, new OnGetChatGroupListener() {
            @Override public void onChatGroup(ChatGroup newChatGroup) {
                if(newChatGroup == null) return;
                // The user's reverse-index entry is removed in every case. Example: with
                // recipients {A, B}, removing A leaves {B}; with only {A}, the whole group and its
                // messages are deleted instead.
                getReferenceToRecipients().child(recipientID).child(chatGroup.id).removeValue();
                if(newChatGroup.recipients.size() > 1) {
                    getReference().child(chatGroup.id).child("recipients").child(recipientID).removeValue();
                } else removeChatGroup(chatGroup);
            }
            @Override public void onCancelled(DatabaseError error) { XLog.e(error); }
        });
    }

    @Exclude
    private static void removeChatGroup(ChatGroup chatGroup) {
        try {
            // The group node is removed before the messages; if Message.getReference throws, the
            // group stays removed and the error is only logged.
            getReference().child(chatGroup.id).removeValue();
            Message.getReference(chatGroup.id).removeValue();
        } catch(Exception e) { XLog.e(e); }
    }

    @Exclude
    public static void getById(@NonNull String chatGroupId, @NonNull OnGetChatGroupListener listener) {
        getReference().child(chatGroupId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override public void onDataChange(DataSnapshot dataSnapshot) {
                // Both a missing node and one lacking info or recipients reach the caller as null,
                // not as an error.
                if(!dataSnapshot.exists()) { listener.onChatGroup(null); return; }
                ChatGroup newChatGroup = convertDataSnapshotToChatGroup(dataSnapshot);
                if(newChatGroup == null) { listener.onChatGroup(null); return; }
                // The callback waits for the message scan, so the group arrives with
                // dateLastActivity and lastMessageId filled in.
                addDateLastActivity(newChatGroup, () -> listener.onChatGroup(newChatGroup));
            }
            @Override public void onCancelled(DatabaseError error) { listener.onCancelled(error); }
        });
    }

    @Exclude
    public static ValueEventListener getByIdWhenItWillBePossible(@NonNull String chatGroupId, @NonNull OnGetChatGroupListener listener) {
        DatabaseReference chatRef = getReference().child(chatGroupId);
        // keepSynced keeps this node cached locally until stopValueEventListenerOnChatGroup turns
        // it off.
        chatRef.keepSynced(true);
        // Returns the listener so the caller can pass it to stopValueEventListenerOnChatGroup.
        // Unlike getById, missing or incomplete data is skipped silently, and the listener fires
        // again on each later change, each time with a new message scan.
        return chatRef.addValueEventListener(new ValueEventListener() {
            @Override public void onDataChange(DataSnapshot dataSnapshot) {
                if(!dataSnapshot.exists()) return;
                ChatGroup newChatGroup = convertDataSnapshotToChatGroup(dataSnapshot);
                if(newChatGroup == null) return;
                addDateLastActivity(newChatGroup, () -> listener.onChatGroup(newChatGroup));
            }
            @Override public void onCancelled(DatabaseError error) { listener.onCancelled(error); }
        });
    }

    @Exclude
    private static ChatGroup convertDataSnapshotToChatGroup(DataSnapshot dataSnapshot) {
        // Returns null unless both children exist, so a half-created group is never handed out.
        if(!dataSnapshot.child("info").exists()
                || !dataSnapshot.child("recipients").exists())
            return null;
        ChatGroup chatGroup = new ChatGroup();
        chatGroup.id = dataSnapshot.getKey();
        chatGroup.info = dataSnapshot.child("info").getValue(ChatGroup.Info.class);
        // Requires UserSingleton to hold a user; its id decides which read flag counts.
        final String currentUserId = UserSingleton.getInstance().user.id;
        for(DataSnapshot recipient : dataSnapshot.child("recipients").getChildren()) {
            chatGroup.recipients.add(recipient.getKey());
            final Boolean isRead = recipient.getValue(Boolean.class);
            // Only the current user's flag sets unreadMessage, which stays false when that user is
            // absent or the value is not a boolean. Example: {me: false, A: true} gives
            // unreadMessage true.
            if(currentUserId.equals(recipient.getKey()) && isRead != null)
                chatGroup.unreadMessage = !isRead;
        }
        return chatGroup;
    }

    @Exclude
    public static void stopValueEventListenerOnChatGroup(@NonNull String chatGroupId, @NonNull ValueEventListener valueEventListener) {
        DatabaseReference chatRef = getReference().child(chatGroupId);
        // Turns caching off before removing the listener, undoing both steps of
        // getByIdWhenItWillBePossible.
        chatRef.keepSynced(false);
        chatRef.removeEventListener(valueEventListener);
    }

    @Exclude
    public static void findChatGroupForUser(@NonNull String recipientId, @NonNull OnFindChatGroupForUserListener listener) {
        final UserSingleton instance = UserSingleton.getInstance();
        // No listener if chatGroups is empty
        if(instance.syncedChatGroups.isEmpty()) { listener.onFindChatGroupForUserListener(null, false); return; }
        ValueEventListener valueEventListener = new ValueEventListener() {
            @Override public void onDataChange(DataSnapshot dataSnapshot) {
                listener.onFindChatGroupForUserListener(findDirectGroupKeyForUser(dataSnapshot, instance, recipientId), false);
            }
            @Override public void onCancelled(DatabaseError e) { listener.onFindChatGroupForUserListener(null, true); }
        };
        // Reads the whole groups root once and searches it on the client. A cancelled read reports
        // (null, true), so the caller can tell it apart from not found.
        getReference().addListenerForSingleValueEvent(valueEventListener);
    }

    @Exclude private static String findDirectGroupKeyForUser(@Nullable DataSnapshot root,
                                                             @NonNull UserSingleton instance,
                                                             @NonNull String recipientId) {
        if(root == null || !root.exists())
            return null;
        for(DataSnapshot chatGroupRoot : root.getChildren()) {
            DataSnapshot chatInfo = chatGroupRoot.child("info");
            DataSnapshot chatRecipients = chatGroupRoot.child("recipients");
            if(!chatInfo.exists() || !chatRecipients.exists()) continue;
            ChatGroup.Info info = chatInfo.getValue(ChatGroup.Info.class);
            if(info == null) continue;
            // A match must be a TYPE_CHAT group with exactly two recipients, the given user and
            // the current user; the first such group in key order is returned.
            if(info.type != ChatGroup.TYPE_CHAT) continue;
            if(chatRecipients.getChildrenCount() != 2) continue;
            if(!chatRecipients.hasChild(recipientId) || !chatRecipients.hasChild(instance.user.id)) continue;
            return chatGroupRoot.getKey();
        }
        return null;
    }

    @Exclude
    public static void createGroup(@NonNull List<String> recipientIds, int type, @Nullable String title, @NonNull OnInsertListener listener) {
        final User currentUser = UserSingleton.getInstance().user;
        // Fails at once when there is no signed-in user or no recipient.
        if(currentUser == null || recipientIds.isEmpty()) { listener.onInsert(false, null); return; }
        try {
            Info info = new Info();
            // datecreated is stored as a string that addDateLastActivity later parses with the
            // matching format from Functions.
            info.datecreated = Functions.convertToTorontoDateTime(LocalDateTime.now());
            info.type = type;
            info.title = title;
            if(type == ChatGroup.TYPE_GROUP) info.ownerID = currentUser.id;
            ChatGroup chatGroup = new ChatGroup();
            chatGroup.info = info;
            // The group is inserted with an empty recipients list; recipients are written only
            // after the insert succeeds.
            insert(chatGroup, (isSuccessful, chatGroupId) -> {
                if(!isSuccessful || chatGroupId == null) listener.onInsert(false, null);
                else createGroupRecipients(currentUser, recipientIds, chatGroupId, listener);
            });
        } catch(Exception e) {
            XLog.e(e.getMessage(), e);
            // Any exception from insert is logged, reported and turned into a failed insert.
            FirebaseCrash.report(e);
            listener.onInsert(false, null);
        }
    }

    @Exclude
    public static void createGroupRecipients(@NonNull List<String> recipientIds, @NonNull String groupId) {
        // Marks every given user unread in the group and adds the group to each user's index. The
        // current user gets no special case here, and the writes are not awaited.
        final DatabaseReference groupRecipientsRef = getReference().child(groupId).child("recipients"),
                userRecipientsRef = FirebaseDatabase.getInstance().getReference().child("chatsRoot/recipients");
        for(String recipientId : recipientIds) {
            groupRecipientsRef.child(recipientId).setValue(false);
            userRecipientsRef.child(recipientId).child(groupId).setValue(true);
        }
    }

    @Exclude
    private static void createGroupRecipients(@NonNull User currentUser, @NonNull List<String> recipientIds, @NonNull String groupId, @NonNull OnInsertListener listener) {
        final DatabaseReference groupRecipientsRef = getReference().child(groupId).child("recipients"),
                userRecipientsRef = FirebaseDatabase.getInstance().getReference().child("chatsRoot/recipients");
        // Set value for current user for every case
        groupRecipientsRef.child(currentUser.id).setValue(true);
        userRecipientsRef.child(currentUser.id).child(groupId).setValue(true);
        // Set value for recipients
        for(String recipientId : recipientIds) {
            // Skipping the current user keeps its flag true instead of overwriting it with false.
            // Example: recipientIds [A, me] gives {me: true, A: false}.
            if(TextUtils.equals(currentUser.id, recipientId)) continue;
            groupRecipientsRef.child(recipientId).setValue(false);
            userRecipientsRef.child(recipientId).child(groupId).setValue(true);
        }
        // Reports success right away, without waiting for any of the recipient writes to complete.
        listener.onInsert(true, groupId);
    }

    @Exclude
    private static void addDateLastActivity(@NonNull ChatGroup chatGroup, @NonNull Utils.OnAnyActionListener listener) {
        // One format parses both the creation date and every message date, so the comparisons
        // below are between like values.
        final SimpleDateFormat dateFormat = Functions.getTorontoDateFormat();
        try {
            // Getting info date created
            chatGroup.dateLastActivity = dateFormat.parse(chatGroup.info.datecreated);
        } catch(ParseException e) {
            XLog.e(e.getMessage(), e);
            FirebaseCrash.report(e);
            // Fall back to the min date
            chatGroup.dateLastActivity = new Date(Long.MIN_VALUE);
        }
        DatabaseReference messagesRef = FirebaseDatabase.getInstance().getReference().child("chatsRoot/messages/" + chatGroup.id);
        messagesRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override public void onDataChange(DataSnapshot dataSnapshot) {
                // The listener is called exactly once on every path: no messages, after the scan,
                // or on cancellation.
                if(!dataSnapshot.exists()) { listener.onAnyAction(); return; }
                for(DataSnapshot messageSnapshot : dataSnapshot.getChildren()) {
                    final Message message = messageSnapshot.getValue(Message.class);
                    if(message == null) continue;
                    try {
                        // Getting message date created
                        Date newDate = dateFormat.parse(message.date);
                        // Only strictly later dates win, so among messages with equal dates the
                        // first one seen keeps lastMessageId; a message with an unparsable date is
                        // logged and skipped.
                        if(newDate.compareTo(chatGroup.dateLastActivity) > 0) {
                            chatGroup.dateLastActivity = newDate;
                            chatGroup.lastMessageId = messageSnapshot.getKey();
                        }
                    } catch(ParseException e) {
                        XLog.e(e.getMessage(), e);
                        FirebaseCrash.report(e);
                    }
                }
                listener.onAnyAction();
            }
            @Override public void onCancelled(DatabaseError error) { listener.onAnyAction(); }
        });
    }

    @Exclude
    public void startListeners(Context context) {
        // Each start does nothing when its listener is already registered; id and info must be
        // set, as they are in a group from getById.
        startRecipientsListener(context);
        startMessagesListener(context);
        startInfoListener(context);
    }

    @Exclude
    private void startRecipientsListener(Context context) {
        if(recipientsListener != null) return;
        DatabaseReference ref = getReference().child(id).child("recipients");
        ref.keepSynced(true);
        // A child listener first replays every existing recipient through onChildAdded; the
        // contains check keeps already loaded ones from being broadcast again.
        recipientsListener = ref.addChildEventListener(new SimpleChildEventListener() {
            @Override public void onChildAdded(DataSnapshot dataSnapshot, String prevChild) {
                if(!recipients.contains(dataSnapshot.getKey())) {
                    recipients.add(dataSnapshot.getKey());
                    // Each real change sends two notifications: one carrying the merged group and
                    // user keys, then a general onUpdated for the group.
                    onChanged(context, "onAddedRecipient", LeadersFunctions.mergeKeys(id, dataSnapshot.getKey()));
                    onChanged(context, "onUpdated", id);
                }
            }
            @Override public void onChildChanged(DataSnapshot dataSnapshot, String prevChild) {
                final String currentUserId = UserSingleton.getInstance().user.id;
                final Boolean isRead = dataSnapshot.getValue(Boolean.class);
                // Acts only when the flag differs from the stored state; since unreadMessage is
                // the inverse of the flag, equal values mean a change. Example: unreadMessage
                // false and a new flag false sets unreadMessage true.
                if(currentUserId.equals(dataSnapshot.getKey())
                        && isRead != null
                        && isRead.booleanValue() == unreadMessage) {
                    unreadMessage = !isRead;
                    onChanged(context, "onUpdated", id);
                }
            }
            @Override public void onChildRemoved(DataSnapshot dataSnapshot) {
                if(recipients.contains(dataSnapshot.getKey())) {
                    recipients.remove(dataSnapshot.getKey());
                    onChanged(context, "onRemovedRecipient", LeadersFunctions.mergeKeys(id, dataSnapshot.getKey()));
                    onChanged(context, "onUpdated", id);
                }
            }
        });
    }

    @Exclude
    private void startMessagesListener(Context context) {
        if(messagesListener != null) return;
        DatabaseReference ref;
        try {
            // Message.getReference can throw; the listener is then not started and
            // messagesListener stays null, so a later start tries again.
            ref = Message.getReference(id);
        } catch(Exception e) {
            XLog.e(e);
            FirebaseCrash.report(e);
            return;
        }
        ref.keepSynced(true);
        messagesListener = ref.addChildEventListener(new SimpleChildEventListener() {
            @Override public void onChildAdded(DataSnapshot dataSnapshot, String prevChild) {
                // Push keys sort by time, so replayed messages up to lastMessageId from
                // addDateLastActivity are skipped and only newer ones send a "received" broadcast.
                if(dataSnapshot.getKey().compareTo(lastMessageId) > 0) {
                    lastMessageId = dataSnapshot.getKey();
                    onChanged(context, "onReceivedMessage", id);
                }
            }
        });
    }

    @Exclude
    private void startInfoListener(Context context) {
        if(infoListener != null) return;
        DatabaseReference ref = getReference().child(id).child("info");
        ref.keepSynced(true);
        // Watches the children of info one by one and acts only on title; the replayed existing
        // title is not broadcast when it equals the loaded one.
        infoListener = ref.addChildEventListener(new SimpleChildEventListener() {
            @Override public void onChildAdded(DataSnapshot dataSnapshot, String prevChild) {
                if(dataSnapshot.getKey().equals("title")
                        && (info.title == null || !info.title.equals(dataSnapshot.getValue(String.class)))) {
                    info.title = dataSnapshot.getValue(String.class);
                    onChanged(context, "onTitleUpdated", id);
                }
            }
            @Override public void onChildChanged(DataSnapshot dataSnapshot, String prevChild) {
                if(dataSnapshot.getKey().equals("title")
                        && (info.title == null || !info.title.equals(dataSnapshot.getValue(String.class)))) {
                    info.title = dataSnapshot.getValue(String.class);
                    onChanged(context, "onTitleUpdated", id);
                }
            }
            @Override public void onChildRemoved(DataSnapshot dataSnapshot) {
                if(dataSnapshot.getKey().equals("title") && info.title != null) {
                    info.title = null;
                    onChanged(context, "onTitleUpdated", id);
                }
            }
        });
    }

    @Exclude
    public void stopListeners() {
        stopRecipientsListener();
        stopMessagesListener();
        stopInfoListener();
    }

    @Exclude
    public void stopRecipientsListener() {
        DatabaseReference ref = getReference().child(id).child("recipients");
        // Caching is turned off even when no listener was registered.
        ref.keepSynced(false);
        if(recipientsListener != null) {
            ref.removeEventListener(recipientsListener);
            recipientsListener = null;
        }
    }

    @Exclude
    private void stopMessagesListener() {
        DatabaseReference ref;
        try {
            ref = Message.getReference(id);
        } catch(Exception e) {
            XLog.e(e);
            FirebaseCrash.report(e);
            return;
        }
        ref.keepSynced(false);
        if(messagesListener != null) {
            ref.removeEventListener(messagesListener);
            messagesListener = null;
        }
    }

    @Exclude
    private void stopInfoListener() {
        DatabaseReference ref = getReference().child(id).child("info");
        ref.keepSynced(false);
        if(infoListener != null) {
            ref.removeEventListener(infoListener);
            infoListener = null;
        }
    }

    @Exclude
    private static void onChanged(Context context, String method, String chatGroupId) {
        // All changes go out under one fixed action string, with method naming the kind of change
        // and chatGroupId holding the group id or the merged keys.
        UserSingleton.onChanged(context, "com.calrabex.pursuitapp.android.RECIPIENTSCHANGED", method, chatGroupId);
    }

    /**
     * Stored shape of the info child; type holds TYPE_CHAT or TYPE_GROUP, and createGroup sets
     * ownerID only for groups.
     */
    public static class Info {
        public String datecreated;
        public String title;
        public int type;
        public String ownerID;
    }

    public interface OnInsertListener { void onInsert(boolean isSuccessful, @Nullable String chatGroupId); }
    /**
     * isCancelled is true only when the database read was cancelled; a null id with false means no
     * matching chat.
     */
    public interface OnFindChatGroupForUserListener { void onFindChatGroupForUserListener(@Nullable String chatGroupId, boolean isCancelled); }
    /**
     * onChatGroup receives null from getById when the group is missing or incomplete.
     */
    public interface OnGetChatGroupListener {
        void onChatGroup(ChatGroup chatGroup);
        void onCancelled(DatabaseError databaseError);
    }

}
