/*
 * Streams and sends cheers for an event through the Firebase Realtime Database, with recorded
 * cheers uploaded to Firebase Storage. startListener keeps the event's cheer node synced and
 * delivers each added cheer with its key as its id. It returns the listener, which stopListener
 * must later receive together with the same event id to detach it and stop syncing. Text cheers
 * are inserted under a new key; a recorded cheer first takes a new id, uploads its audio as
 * <id>.m4a, and only then writes the record at that id.
 */
package com.calrabex.pursuitapp.android.firebase;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.elvishew.xlog.XLog;
import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.calrabex.pursuitapp.android.firebase.models.Cheer;
import com.calrabex.pursuitapp.android.utils.Functions;
import com.calrabex.pursuitapp.android.utils.UserSingleton;

import java.io.File;
import java.io.IOException;

import org.joda.time.LocalDateTime;

public class CheersUtils {

    public interface OnGetCheerListener {
        void onGetCheer(Cheer cheer);
    }

    /**
     * Returns null, with nothing attached, when Cheer.getReference throws for the event id;
     * otherwise it returns the listener it registered, which the caller keeps for stopListener.
     */
    @Nullable
    public static ChildEventListener startListener(@NonNull String eventId,
                                                   @NonNull OnGetCheerListener onGetCheerListener) {
        DatabaseReference refCheers;
        try {
            refCheers = Cheer.getReference(eventId);
        } catch (Exception e) {
            XLog.e(e);
            FirebaseCrash.report(e);
            return null;
        }
        refCheers.keepSynced(true);
        return refCheers.addChildEventListener(new SimpleChildEventListener() {

            // Only the previous key is remembered, so a key delivered twice in a row is skipped,
            // while an older key seen again is delivered.
            private String lastAddedCheersId = "";

            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                if (dataSnapshot.getKey().equals(lastAddedCheersId))
                    return;
                lastAddedCheersId = dataSnapshot.getKey();
                Cheer cheer = dataSnapshot.getValue(Cheer.class);
                // A child whose value maps to null is skipped, although its key has already been
                // recorded as the last one seen.
                if (cheer == null)
                    return;
                cheer.id = dataSnapshot.getKey();
                onGetCheerListener.onGetCheer(cheer);
            }
        });
    }

    /**
     * Needs the same event id and the listener returned by startListener. keepSynced is turned off
     * for the whole node, and if getReference throws, nothing is detached.
     */
    public static void stopListener(@NonNull String eventId, @NonNull ChildEventListener childEventListener) {
        DatabaseReference refCheers;
        try {
            refCheers = Cheer.getReference(eventId);
        } catch (Exception e) {
            XLog.e(e);
            FirebaseCrash.report(e);
            return;
        }
        refCheers.keepSynced(false);
        refCheers.removeEventListener(childEventListener);
    }

    public static void sendTextCheer(@NonNull String eventId, String messageText,
                                     @NonNull Utils.OnCompleteListener onCompleteListener) {
        Cheer cheer = new Cheer();
        cheer.date = Functions.convertToTorontoDateTime(LocalDateTime.now());
        cheer.text = messageText;
        // sendTextCheer needs a signed-in user, since user.id is read with no null check.
        cheer.type = Cheer.TYPE_TEXT;
        cheer.userID = UserSingleton.getInstance().user.id;

        try {
            // The caller's listener gets the insert's success. An exception from insert itself is
            // logged and turned into false, but it is not sent to crash reporting here.
            Cheer.insert(eventId, cheer, (success, key) -> onCompleteListener.onComplete(success));
        } catch (Exception e) {
            XLog.e(e.getMessage(), e);
            onCompleteListener.onComplete(false);
        }
    }

    public static void sendRecordedCheer(@NonNull String eventId, @NonNull File audioCheer,
                                         @NonNull Utils.OnCompleteListener onCompleteListener) {
        try {
            // The audio file is named after the new cheer, not the event.
            final String cheerId = Cheer.getNewId(eventId);
            // The upload comes before the database write, so a cheer record appears only once its
            // audio exists, and a failed upload leaves no record.
            sendCheerFile(cheerId, audioCheer, success -> {
                if (!success) {
                    onCompleteListener.onComplete(false);
                    return;
                }
                Cheer cheer = new Cheer();
                cheer.id = cheerId;
                cheer.date = Functions.convertToTorontoDateTime(LocalDateTime.now());
                cheer.type = Cheer.TYPE_RECORDED;
                // This read also needs a signed-in user; it runs only after the upload has
                // finished.
                cheer.userID = UserSingleton.getInstance().user.id;
                try {
                    // Cheer.update writes the record at cheerId and hands its own result straight
                    // to the caller's listener.
                    Cheer.update(eventId, cheer, onCompleteListener);
                } catch (Exception e) {
                    XLog.e(e.getMessage(), e);
                    onCompleteListener.onComplete(false);
                }
            });
        } catch (Exception e) {
            XLog.e(e.getMessage(), e);
            onCompleteListener.onComplete(false);
        }
    }

    /**
     * Reads the whole file into memory and then uploads it, reporting the task's success. A read
     * failure reports false without touching storage, and exceptions other than IOException
     * propagate to the catch in sendRecordedCheer.
     */
    private static void sendCheerFile(@NonNull String cheerId, @NonNull File voiceFeedback,
                                      @NonNull Utils.OnCompleteListener onCompleteListener) {
        byte[] data;
        try {
            data = Functions.getByteArrayOfFile(voiceFeedback);
            FirebaseStorage storage = FirebaseStorage.getInstance();
            StorageReference fileRef = storage.getReference("files/recordings/cheers/" + cheerId + ".m4a");
            StorageMetadata storageMetadata = new StorageMetadata.Builder()
                    .setContentType("application/octet-stream").build();
            fileRef.putBytes(data, storageMetadata)
                    .addOnCompleteListener(task -> onCompleteListener.onComplete(task.isSuccessful()));
        } catch (IOException e) {
            onCompleteListener.onComplete(false);
        }
    }
}
