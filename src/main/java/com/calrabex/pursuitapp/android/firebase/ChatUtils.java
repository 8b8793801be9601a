/*
 * Keeps the signed-in user's chat groups synced and sends chat messages and their notifications
 * through the Firebase Realtime Database and Storage. startRecipientsListener reads the user's
 * recipients node once and seeds or reconciles UserSingleton's recipients and syncedChatGroups
 * sets. It then attaches a child listener that keeps both sets and the keepSynced flags in step,
 * broadcasting each change. stopRecipientsListener turns the syncing off and detaches that
 * listener but leaves recipients in place for the next start. Text messages are inserted directly,
 * while pictures are downscaled and JPEG-encoded off the main thread, uploaded, then written under
 * a premade id; each successful write notifies every other recipient.
 */
package com.calrabex.pursuitapp.android.firebase;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.elvishew.xlog.XLog;
import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.firebase.models.Message;
import com.calrabex.pursuitapp.android.firebase.models.Notification;
import com.calrabex.pursuitapp.android.firebase.models.User;
import com.calrabex.pursuitapp.android.utils.Functions;
import com.calrabex.pursuitapp.android.utils.MutableBoolean;
import com.calrabex.pursuitapp.android.utils.UserSingleton;

import java.io.ByteArrayOutputStream;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import org.joda.time.LocalDateTime;

public class ChatUtils {

    /**
     * childAddedForAll outlives a single call: while false, the recipients set is seeded from
     * scratch, and once true it already holds ids from an earlier start and is reconciled against
     * the snapshot instead. The method returns at once if a child listener is already registered.
     * It needs a signed-in user, because user.id is read without a null check.
     */
    public static void startRecipientsListener(Context context, MutableBoolean childAddedForAll) {
        UserSingleton userSingleton = UserSingleton.getInstance();
        if (userSingleton.recipientsListener != null) {
            return;
        }
        DatabaseReference chatsReference = FirebaseDatabase.getInstance().getReference().child("chatsRoot");
        DatabaseReference recipientsRef = chatsReference.child("recipients/" + userSingleton.user.id);
        final String userId = userSingleton.user.id;
        // keepSynced keeps this node mirrored in the local cache even while no listener is
        // attached, until stopRecipientsListener turns it off.
        recipientsRef.keepSynced(true);
        // A one-time read comes first, so the full set is known before the child listener is
        // attached. The check below also drops the answer if another start attached a listener
        // while this read was pending, which keeps a second listener from being registered.
        recipientsRef.addListenerForSingleValueEvent(new SimpleValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // An answer that arrives after its user has signed out is ignored.
                if (userSingleton.recipientsListener != null || userSingleton.user == null
                        || !userId.equals(userSingleton.user.id)) {
                    return;
                }
                // The flag flips before the existence check, so a user with no recipients node
                // still counts as seeded. In that case nothing is added and nothing is broadcast.
                if(!childAddedForAll.value){
                    childAddedForAll.value = true;

                    if (dataSnapshot.exists()) {
                        for (DataSnapshot child : dataSnapshot.getChildren()) {
                            final String id = child.getKey();
                            userSingleton.recipients.add(id);
                            userSingleton.syncedChatGroups.add(id);
                            // Each chat the user belongs to keeps both its messages and its groups
                            // node synced, and its id goes into syncedChatGroups so
                            // stopRecipientsListener can later turn exactly these off.
                            chatsReference.child("messages/" + id).keepSynced(true);
                            chatsReference.child("groups/" + id).keepSynced(true);
                        }
                        // One broadcast with a null target id reports the whole initial load,
                        // instead of one broadcast per chat.
                        onChanged("onDataChange", null);
                    }
                } else {
                    // After a stop, drop ids removed meanwhile and keep the remaining chats synced.
                    Iterator<String> recipientIterator = userSingleton.recipients.iterator();
                    while (recipientIterator.hasNext()) {
                        final String id = recipientIterator.next();
                        // Example: with recipients {a, b} and snapshot children {b, c}, a is
                        // removed and broadcast and b is synced again. c is not added here; it
                        // arrives through onChildAdded once the listener below is attached.
                        if (!dataSnapshot.hasChild(id)) {
                            recipientIterator.remove();
                            onChanged("onChildRemoved", id);
                        } else {
                            userSingleton.syncedChatGroups.add(id);
                            chatsReference.child("messages/" + id).keepSynced(true);
                            chatsReference.child("groups/" + id).keepSynced(true);
                        }
                    }
                }
                // A newly attached child listener gets onChildAdded for every child already
                // present. The contains check turns those calls into no-ops, so only ids not yet
                // known are added, synced and broadcast.
                userSingleton.recipientsListener = new SimpleChildEventListener() {
                    @Override
                    public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                        if (userSingleton.recipients.contains(dataSnapshot.getKey()))
                            return;
                        final String id = dataSnapshot.getKey();
                        userSingleton.recipients.add(id);
                        userSingleton.syncedChatGroups.add(id);
                        chatsReference.child("groups/" + id).keepSynced(true);
                        chatsReference.child("messages/" + id).keepSynced(true);
                        onChanged("onChildAdded", id);
                    }

                    @Override
                    public void onChildRemoved(DataSnapshot dataSnapshot) {
                        // Removal undoes the sync flags and both set entries for the id and
                        // broadcasts once. A key that is not in recipients is ignored, so a
                        // repeated removal does nothing.
                        if (!userSingleton.recipients.contains(dataSnapshot.getKey()))
                            return;
                        Iterator<String> syncedChatGroupIterator = userSingleton.syncedChatGroups
                                .iterator();
                        while (syncedChatGroupIterator.hasNext()) {
                            if (syncedChatGroupIterator.next().equals(dataSnapshot.getKey())) {
                                syncedChatGroupIterator.remove();
                                chatsReference.child("groups/" + dataSnapshot.getKey()).keepSynced(false);
                                chatsReference.child("messages/" + dataSnapshot.getKey()).keepSynced(false);
                                break;
                            }
                        }
                        Iterator<String> chatIdIterator = userSingleton.recipients.iterator();
                        while (chatIdIterator.hasNext()) {
                            if (chatIdIterator.next().equals(dataSnapshot.getKey())) {
                                chatIdIterator.remove();
                                final String id = dataSnapshot.getKey();
                                onChanged("onChildRemoved", id);
                                break;
                            }
                        }
                    }
                };
                recipientsRef.addChildEventListener(userSingleton.recipientsListener);
            }

            // Every change goes to UserSingleton.onChanged under the same action string.
            // targetIDKey carries the affected chat id, or null after the initial load.
            private void onChanged(String logMsg, String targetIDKey) {
                UserSingleton.onChanged(context, "com.calrabex.pursuitapp.android.RECIPIENTSCHANGED", logMsg, targetIDKey);
            }
        });
    }

    /**
     * Turns off syncing for the recipients node and for every group in syncedChatGroups, empties
     * that set, and detaches and clears the child listener so a later start can attach again.
     * recipients itself is kept, which is what makes the next start reconcile rather than reseed.
     * user must be non-null, since user.id is read first.
     */
    public static void stopRecipientsListener() {
        UserSingleton userSingleton = UserSingleton.getInstance();
        DatabaseReference chatsReference = FirebaseDatabase.getInstance().getReference()
                .child("chatsRoot");

        DatabaseReference recipientsReference = chatsReference.child("recipients/" + userSingleton.user.id);
        recipientsReference.keepSynced(false);
        for (final String chatId : userSingleton.syncedChatGroups) {
            chatsReference.child("groups/" + chatId).keepSynced(false);
            chatsReference.child("messages/" + chatId).keepSynced(false);
        }
        userSingleton.syncedChatGroups.clear();
        if (userSingleton.recipientsListener != null) {
            recipientsReference.removeEventListener(userSingleton.recipientsListener);
            userSingleton.recipientsListener = null;
        }
    }

    /**
     * The message gets no id, so sendMessage inserts it under a new key. Its date is the current
     * time passed through convertToTorontoDateTime. With no signed-in user, the listener gets
     * false at once and nothing is written.
     */
    public static void sendTextMessage(Context context, Set<String> recipients, String chatGroupId, String messageText, Utils.OnCompleteListener onCompleteListener) {
        User currentUser = UserSingleton.getInstance().user;
        if (currentUser == null) {
            onCompleteListener.onComplete(false);
            return;
        }
        Message message = new Message();
        message.date = Functions.convertToTorontoDateTime(LocalDateTime.now());
        message.message = messageText;
        message.senderid = currentUser.id;
        message.type = Message.TYPE_TEXT;

        sendMessage(context, currentUser, recipients, chatGroupId, message, onCompleteListener);
    }

    /**
     * The bitmap work runs on an AsyncTask, and the upload and database write start from
     * onPostExecute. A null picture or no signed-in user reports false before any work starts.
     */
    public static void sendPicture(Context context, Set<String> recipients, String chatGroupId, Bitmap picture, @NonNull Utils.OnCompleteListener onCompleteListener) {
        User currentUser = UserSingleton.getInstance().user;
        if (currentUser == null || picture == null) {
            onCompleteListener.onComplete(false);
            return;
        }
        AsyncTask<Void, Void, byte[]> task = new AsyncTask<Void, Void, byte[]>() {
            @Override
            protected byte[] doInBackground(Void... params) {
                int imageWidth = picture.getWidth();
                int imageHeight = picture.getHeight();
                Bitmap scaledPicture = null;

                // Downscale so that the longer side is at most 1024 pixels
                if (imageWidth > 1024 || imageHeight > 1024) {
                    int dimens = 1024;
                    // Example: a 3000x2000 image gives targetHeight = 2000*1024/3000 = 682 by
                    // integer division, so it becomes 1024x682. A 2000x3000 image becomes
                    // 682x1024, and a 2000x2000 image becomes 1024x1024.
                    if (imageWidth > imageHeight) {
                        int targetHeight = imageHeight * 1024 / imageWidth;
                        scaledPicture = ThumbnailUtils.extractThumbnail(picture, dimens, targetHeight);
                    } else if (imageHeight > imageWidth) {
                        int targetWidth = imageWidth * 1024 / imageHeight;
                        scaledPicture = ThumbnailUtils.extractThumbnail(picture, targetWidth, dimens);
                    } else {
                        scaledPicture = ThumbnailUtils.extractThumbnail(picture, dimens, dimens);
                    }
                }

                // Both branches encode JPEG at quality 85, so an image already within bounds is
                // still re-encoded.
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                if (scaledPicture != null) {
                    scaledPicture.compress(Bitmap.CompressFormat.JPEG, 85, stream);
                    // Only the bitmap that was compressed is recycled: the scaled copy when one
                    // was made, otherwise the caller's picture, which must then not be used again.
                    scaledPicture.recycle();
                    return stream.toByteArray();
                } else {
                    picture.compress(Bitmap.CompressFormat.JPEG, 85, stream);
                    picture.recycle();
                    return stream.toByteArray();
                }
            }

            @Override
            protected void onPostExecute(byte[] data) {
                try {
                    // The id is taken before the upload, so the storage path
                    // images/chats/<group>/<id> and the message written afterwards share it.
                    final String id = Message.getNewId(chatGroupId);
                    FirebaseStorage storage = FirebaseStorage.getInstance();
                    StorageReference fileRef = storage.getReference().child("images/chats/" + chatGroupId + "/" + id);
                    StorageMetadata storageMetadata = new StorageMetadata.Builder()
                            .setContentType("application/octet-stream").build();
                    fileRef.putBytes(data, storageMetadata)
                            .addOnCompleteListener(task1 -> {
                                if (!task1.isSuccessful()) {
                                    onCompleteListener.onComplete(false);
                                    return;
                                }
                                Message message = new Message();
                                message.id = id;
                                message.date = Functions.convertToTorontoDateTime(LocalDateTime.now());
                                message.imageFlag = true;
                                message.senderid = currentUser.id;
                                // An image message; its id is already set, so sendMessage
                                // takes the update path.
                                message.type = Message.TYPE_IMAGE;
                                sendMessage(context, currentUser, recipients, chatGroupId, message, onCompleteListener);
                            });
                } catch (Exception e) {
                    // An exception while starting the upload reports false here; a failed upload
                    // reports false through the task listener above.
                    onCompleteListener.onComplete(false);
                }
            }
        };
        task.execute();
    }

    private static void sendMessage(Context context, User currentUser, Set<String> recipients, String chatGroupId, Message message, @NonNull Utils.OnCompleteListener onCompleteListener) {
        try {
            // A message without an id is inserted under a new key, while one that already has an
            // id (from the picture path) is written at that id through update. In both cases
            // notifications go out only after a successful write, and the listener then gets the
            // write's outcome.
            if (TextUtils.isEmpty(message.id)) {
                Message.insert(chatGroupId, message, (success, key) -> {
                    if (success) {
                        sendMessageNotifications(context, currentUser, recipients, chatGroupId, message);
                    }
                    onCompleteListener.onComplete(success);
                });
            } else {
                Message.update(chatGroupId, message, success -> {
                    if (success) {
                        sendMessageNotifications(context, currentUser, recipients, chatGroupId, message);
                    }
                    onCompleteListener.onComplete(success);
                });
            }
        } catch (Exception e) {
            // If insert or update throws, the error is logged and reported and the listener gets
            // false, so the caller still hears back.
            XLog.e(e.getMessage(), e);
            FirebaseCrash.report(e);
            onCompleteListener.onComplete(false);
        }
    }

    private static void sendMessageNotifications(Context context, User currentUser,
                                                 Set<String> recipients, String chatGroupId, final Message message) {
        // Each recipient except the sender gets a separate notification. A text message quotes its
        // text through the sent_you_a_message_format string, and any other type uses the
        // sent_you_an_image string.
        for (String recipientId : recipients) {
            if (TextUtils.equals(currentUser.id, recipientId)) {
                continue;
            }
            Notification notification = new Notification();
            notification.boldedText = (currentUser.fname + " " + currentUser.lname);
            notification.date = message.date;
            notification.read = false;
            notification.targetID = chatGroupId;
            notification.text = " "
                    + (message.type == Message.TYPE_TEXT
                    ? String.format(Locale.getDefault(), context.getString(R.string.sent_you_a_message_format), message.message)
                    : context.getString(R.string.sent_you_an_image));
            notification.type = "chat";
            notification.userID = currentUser.id;

            try {
                // The insert callback writes notification.id into the stored record's id field
                // without checking success. An exception from the insert is only logged and
                // reported, and the loop continues with the next recipient.
                Notification.insert(recipientId, notification, (success, key1) ->
                        notification.updateField(recipientId, "id", notification.id));
            } catch (Exception e) {
                XLog.e(e.getMessage(), e);
                FirebaseCrash.report(e);
            }
        }
    }

    /**
     * Marks the chat as unread for every other member by setting each flag under the group's
     * recipients node to false, leaving the current user's flag unchanged. Nothing happens if the
     * node does not exist; when it does, a signed-in user is needed, since user.id is read without
     * a null check.
     */
    public static void setFlagUnreadMessageForOthersRecipients(@NonNull final String chatId) {
        final DatabaseReference groupsRef =
                FirebaseDatabase.getInstance().getReference().child("chatsRoot/groups/" + chatId + "/recipients");
        groupsRef
                .addListenerForSingleValueEvent(new SimpleValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (!dataSnapshot.exists())
                            return;
                        final String currentUserId = UserSingleton.getInstance().user.id;
                        for (DataSnapshot dataSnapshotChild : dataSnapshot.getChildren()) {
                            final String recipient = dataSnapshotChild.getKey();
                            if (!recipient.equals(currentUserId)) {
                                groupsRef.child(recipient).setValue(false);
                            }
                        }
                    }
                });
    }
}
