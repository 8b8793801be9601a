package com.calrabex.pursuitapp.android.firebase.models;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Exclude;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.IgnoreExtraProperties;

import java.util.HashMap;
import java.util.Map;

/**
 * Value stored under usersRoot/userDisplayIDs/<name>, mapping a display name to the owning user
 * id.
 */
@IgnoreExtraProperties
public class UserDisplayIDs {

    public String userID = "";

    /**
     * The no-arg constructor is needed by Firebase for deserialisation.
     */
    public UserDisplayIDs() {
    }

    public UserDisplayIDs(String userID) {
        this.userID = userID;
    }

    @Exclude
    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("userID", userID);
        return result;
    }

    /**
     * update userDisplayIDs for user
     *
     * @param oldDisplayId for user by id
     * @param newDisplayId for user by id
     * @param userId       for user
     */
    @Exclude
    public static void updateForUser(String oldDisplayId, String newDisplayId, String userId) {
        // Throws if newDisplayId is null.
        if (newDisplayId.equals(oldDisplayId)) // check is display name was changed
            return;

        // The new name is written first; the old name is released only once that write has
        // succeeded.
        DatabaseReference userDisplayIDsRef = FirebaseDatabase.getInstance().getReference("usersRoot/userDisplayIDs");

        // create new display name in database
        userDisplayIDsRef.child(newDisplayId).setValue(new UserDisplayIDs(userId).toMap())
                .addOnSuccessListener(aVoid -> {
                    // delete old display name in database
                    if (oldDisplayId != null && !oldDisplayId.isEmpty())
                        userDisplayIDsRef.child(oldDisplayId).removeValue();
                });
    }

}
