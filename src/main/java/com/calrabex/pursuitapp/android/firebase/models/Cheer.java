/*
 * Models a cheer stored under usersRoot/liveRuns/<liveRunId>/cheers, either as text or as a voice
 * recording kept in Firebase Storage under the cheer id. insert takes a push key and writes the
 * object through update. getText formats a message from the attached user, and loadVoiceRecording
 * fills voiceRecording from storage. Parcelable support carries only the stored fields between
 * components.
 */
package com.calrabex.pursuitapp.android.firebase.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.elvishew.xlog.XLog;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Exclude;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.IgnoreExtraProperties;
import com.google.firebase.storage.FirebaseStorage;
import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.firebase.Utils;

@IgnoreExtraProperties
public class Cheer implements Parcelable {

    @Exclude
    public String id;

    public String date;
    public String text;
    public int type;
    public String userID;

    @Exclude
    public User user;

    /**
     * Playback state for display, never stored or parceled.
     */
    @Exclude
    public boolean isLoading = false, isPlaying = false;

    /**
     * Filled by loadVoiceRecording and stays null until a download succeeds.
     */
    @Exclude
    public byte[] voiceRecording;

    public static final int
            TYPE_RECORDED = 0,
            TYPE_TEXT = 1;

    public Cheer() {

    }

    /**
     * Reads fields in the exact order writeToParcel writes them; user, voiceRecording and the
     * flags are not carried and come back at their defaults.
     */
    protected Cheer(Parcel in) {
        id = in.readString();
        date = in.readString();
        text = in.readString();
        type = in.readInt();
        userID = in.readString();
    }

    @Exclude
    public static final Creator<Cheer> CREATOR = new Creator<Cheer>() {
        @Override
        public Cheer createFromParcel(Parcel in) {
            return new Cheer(in);
        }

        @Override
        public Cheer[] newArray(int size) {
            return new Cheer[size];
        }
    };

    @Exclude
    public String getText(Context context) {
        // Requires user to be set; text is included only for TYPE_TEXT, and recordings get an
        // empty string.
        return context.getString(R.string.cheer_text, user.fname, user.lname, type == TYPE_TEXT ? text : "");
    }

    @Exclude
    public static DatabaseReference getReference(@NonNull String liveRunId) throws Exception {
        // A null or empty id is rejected, so no path is ever built directly under the liveRuns
        // root.
        if(TextUtils.isEmpty(liveRunId)) throw new Exception("No live run id");
        return FirebaseDatabase.getInstance().getReference("usersRoot/liveRuns/" + liveRunId + "/cheers");
    }

    @Exclude
    public static String getNewId(@NonNull String liveRunId) throws Exception {
        return getReference(liveRunId).push().getKey();
    }

    @Exclude
    public static void insert(@NonNull String liveRunId, @NonNull Cheer cheer, @NonNull OnInsertListener listener) throws Exception {
        // The key is generated locally, so the id is set before the write and returned on success.
        cheer.id = getNewId(liveRunId);
        update(liveRunId, cheer, isSuccessful -> listener.onInsert(isSuccessful,
                isSuccessful ? cheer.id : null));
    }

    @Exclude
    public static void update(@NonNull String liveRunId, @NonNull Cheer cheer, @NonNull Utils.OnCompleteListener listener) throws Exception {
        if(cheer.id == null) throw new Exception("No cheer id");
        getReference(liveRunId).child(cheer.id).setValue(cheer)
                .addOnCompleteListener(task -> listener.onComplete(task.isSuccessful()));
    }

    @Exclude
    public void loadVoiceRecording(@NonNull Utils.OnAnyActionListener listener) {
        // Long.MAX_VALUE as the size limit lets the whole file be read into memory. The listener
        // is called on success and on failure alike, so callers check voiceRecording for null.
        FirebaseStorage.getInstance().getReference("files/recordings/cheers/" + id + ".m4a")
                .getBytes(Long.MAX_VALUE).addOnSuccessListener(bytes -> {
            voiceRecording = bytes;
            listener.onAnyAction();
        }).addOnFailureListener(e -> {
            XLog.e(e);
            listener.onAnyAction();
        });
    }

    @Override @Exclude public int describeContents() { return 0; }

    /**
     * Write order must match the Parcel constructor.
     */
    @Override @Exclude public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(date);
        dest.writeString(text);
        dest.writeInt(type);
        dest.writeString(userID);
    }

    public interface OnInsertListener { void onInsert(boolean isSuccessful, @Nullable String cheerId); }

}
