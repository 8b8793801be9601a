/*
 * Stores notifications at notificationsRoot/<type>/<id>, where type is a caller argument rather
 * than the object's type field. insert reserves a push key under that type, stores it in the
 * notification, and writes the whole object through update. updateField changes one field on the
 * object and then writes it to the same path. The TYPE_* constants are excluded from
 * serialization, but id is not, so it is stored inside the node as well as serving as its key.
 */
package com.calrabex.pursuitapp.android.firebase.models;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.elvishew.xlog.XLog;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Exclude;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.IgnoreExtraProperties;
import com.calrabex.pursuitapp.android.firebase.Utils;

import java.lang.reflect.Field;

@IgnoreExtraProperties
public class Notification {

  @Exclude
  public static final String TYPE_POST = "post";

  @Exclude
  public static final String TYPE_CHAT = "chat";

  @Exclude
  public static final String TYPE_PROFILE = "profile";

  /**
   * Not excluded, so it is also saved inside the node; after insert it equals the node key.
   */
  public String id;
  /**
   * Written as-is when the caller sets no date.
   */
  public String date = "1970-01-01 00:00:00";
  public String userID;
  public String targetID;
  public String text;
  public String boldedText;
  public String type;
  public Boolean read = false;

  @Exclude
  public static String getNewId(@NonNull String type) {
    // The key is generated under the type's branch, and nothing is written yet.
    return getReference().child(type).push().getKey();
  }

  @Exclude
  public static void insert(
      @NonNull final String type,
      @NonNull final Notification notification,
      @Nullable final OnInsertListener onInsertListener
  ) throws Exception {
    // The type argument and notification.type are independent; insert places the node by the
    // argument only.
    notification.id = getNewId(type);

    update(type, notification, new Utils.OnCompleteListener() {

      @Override
      public void onComplete(boolean success) {
        if (onInsertListener != null) {
          // On failure the listener gets null, though notification.id keeps the reserved key.
          onInsertListener.onInsert(success, success ? notification.id : null);
        }
      }
    });
  }

  @Exclude
  public static void update(
      @NonNull String type,
      @NonNull Notification notification,
      @NonNull final Utils.OnCompleteListener onCompleteListener
  ) throws Exception {
    // Without an id there is no node key to write under, so the call stops here.
    if (notification.id == null) {
      throw new Exception("No notification id");
    }
    // Replaces the whole node with the object.
    getReference().child(type).child(notification.id).setValue(notification)
        .addOnCompleteListener(new OnCompleteListener<Void>() {

          @Override
          public void onComplete(@NonNull Task<Void> task) {
            onCompleteListener.onComplete(task.isSuccessful());
          }
        });
  }

  @Exclude
  public static void delete(@NonNull String type, @NonNull String id) {
    // Removes only this single node.
    getReference().child(type).child(id).removeValue();
  }

  @Exclude
  public static DatabaseReference getReference() {
    FirebaseDatabase database = FirebaseDatabase.getInstance();
    return database.getReference("notificationsRoot");
  }

  @Exclude
  public void updateField(@NonNull String type, @NonNull String field, Object value) {
    try {
      // The type argument must match the one used at insert; otherwise the field is written into a
      // node under another type branch. An unknown field name or a mistyped value is caught,
      // logged and reported, and nothing is written.
      Field f = this.getClass().getField(field);
      f.setAccessible(true);
      f.set(this, value);

      getReference().child(type).child(id).child(field).setValue(value);

    } catch (Exception e) {
      XLog.e(e.getMessage(), e);
      FirebaseCrash.report(e);
    }
  }

  public interface OnInsertListener {
    void onInsert(boolean success, @Nullable String id);
  }
}
