package com.calrabex.pursuitapp.android.firebase.models;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Exclude;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.IgnoreExtraProperties;
import com.google.firebase.database.ValueEventListener;
import com.calrabex.pursuitapp.android.firebase.ChatUtils;
import com.calrabex.pursuitapp.android.firebase.Utils;

@IgnoreExtraProperties
public class Message {

  @Exclude
  public static final int TYPE_TEXT = 0;

  @Exclude
  public static final int TYPE_IMAGE = 1;

  @Exclude
  public String id;
  public String date;
  public String senderid;
  public String message;
  public Integer type = TYPE_TEXT;
  @Exclude
  public boolean showTime = false;
  public Boolean imageFlag;

  @Exclude
  public static DatabaseReference getReference(@NonNull String chatId) throws Exception {
    if (TextUtils.isEmpty(chatId)) {
      throw new Exception("No chat id");
    }
    FirebaseDatabase database = FirebaseDatabase.getInstance();
    return database.getReference("chatsRoot/messages/" + chatId);
  }

  @Exclude
  public static String getNewId(@NonNull String chatId) throws Exception {
    return getReference(chatId).push().getKey();
  }

  @Exclude
  public static void insert(
      @NonNull final String chatId,
      @NonNull final Message message,
      @NonNull final OnInsertListener onInsertListener
  ) throws Exception {
    // Uses a push key so new messages sort by creation order under the chat.
    message.id = getNewId(chatId);

    update(chatId, message, new Utils.OnCompleteListener() {

      @Override
      public void onComplete(boolean success) {
        onInsertListener.onInsert(success, success ? message.id : null);
        // Runs after every write attempt, including failed ones.
        ChatUtils.setFlagUnreadMessageForOthersRecipients(chatId);
      }
    });
  }

  @Exclude
  public static void update(
      @NonNull String chatId,
      @NonNull Message message,
      @NonNull final Utils.OnCompleteListener onCompleteListener
  ) throws Exception {
    if (message.id == null) {
      throw new Exception("No message id");
    }
    getReference(chatId).child(message.id).setValue(message)
        .addOnCompleteListener(new OnCompleteListener<Void>() {
          @Override
          public void onComplete(@NonNull Task<Void> task) {
            onCompleteListener.onComplete(task.isSuccessful());
          }
        });
  }

  @Exclude
  public static void getById(
      @NonNull String chatId,
      @NonNull String messageId,
      @NonNull final OnGetMessageListener onGetMessageListener
  ) throws Exception {
    DatabaseReference reference = getReference(chatId).child(messageId);

    reference.addListenerForSingleValueEvent(new ValueEventListener() {

      @Override
      public void onDataChange(DataSnapshot dataSnapshot) {
        // Reports null both for a missing node and for a node that cannot be mapped to Message.
        if (!dataSnapshot.exists()) {
          onGetMessageListener.onMessage(null);

        } else {
          Message message = dataSnapshot.getValue(Message.class);

          if (message == null) {
            onGetMessageListener.onMessage(null);

          } else {
            // The id is excluded from the stored fields, so it is filled from the key.
            message.id = dataSnapshot.getKey();

            onGetMessageListener.onMessage(message);
          }
        }
      }

      @Override
      public void onCancelled(DatabaseError databaseError) {
        // A cancelled read is reported as a missing message, so callers cannot tell the two apart.
        onGetMessageListener.onMessage(null);
      }
    });
  }

  public interface OnInsertListener {
    void onInsert(boolean success, @Nullable String id);
  }

  public interface OnGetMessageListener {
    void onMessage(Message message);
  }
}
