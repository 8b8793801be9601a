/*
 * Models a user profile stored under usersRoot/users/<id> in Firebase Realtime Database, with
 * static helpers that read, create, update and search those records. Reads go through getById,
 * which wraps a one-shot value listener and hands the result to an OnGetUserListener callback;
 * getCurrentUser, checkIfDisplayNameInUse and getUsersList build on it. checkProfileSetup stores
 * the loaded or newly created profile in UserSingleton, restarts its listeners and opens either
 * profile setup or the main screen. countMutualFriendsWithUser and blockUser depend on
 * UserSingleton already holding the signed-in user and its friend ids.
 */
package com.calrabex.pursuitapp.android.firebase.models;

import android.content.Intent;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.elvishew.xlog.XLog;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Exclude;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.IgnoreExtraProperties;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.calrabex.pursuitapp.android.account.profilesetup.ProfileSetupActivity;
import com.calrabex.pursuitapp.android.firebase.Utils;
import com.calrabex.pursuitapp.android.main.MainActivity;
import com.calrabex.pursuitapp.android.utils.BaseActivity;
import com.calrabex.pursuitapp.android.utils.UserSingleton;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@IgnoreExtraProperties
public class User {

    /**
     * Unit defaults kept out of the stored record; the kilogram and centimetre values match the
     * field defaults below, 70 for weight and 162 for height 1.62.
     */
    @Exclude
    public final static int DEF_WEIGHT_KG = 70;
    @Exclude
    public final static int DEF_WEIGHT_LBS = 154;
    @Exclude
    public final static int DEF_HEIGHT_INCH = 63;
    @Exclude
    public final static int DEF_HEIGHT_CM = 162;

    /**
     * Field defaults double as "not set up" markers: checkProfileSetup treats a profile whose
     * fname, lname and displayID still equal "First", "Last" and "" as unfinished.
     */
    public String id = "";
    public String displayID = "";
    public String dob = "1970-01-01";
    public String email = "";
    public String fname = "First";
    public String lname = "Last";
    public String gender = "Undisclosed";
    public Double height = 1.62;
    public Integer weight = DEF_WEIGHT_KG;
    public String location = "Unknown";
    public String notificationID = "";
    public Integer numBumps = 0;
    public Integer numShares = 0;
    public Boolean promptedForNotifs = false;
    public Boolean broadcastNotifications = true;

    @Exclude
    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("displayID", displayID);
        result.put("dob", dob);
        result.put("email", email);
        result.put("fname", fname);
        result.put("lname", lname);
        result.put("gender", gender);
        result.put("height", height);
        result.put("weight", weight);
        result.put("location", location);
        result.put("notificationID", notificationID);
        result.put("numBumps", numBumps);
        result.put("numShares", numShares);
        result.put("promptedForNotifs", promptedForNotifs);
        result.put("broadcastNotifications", broadcastNotifications);
        return result;
    }

    @Exclude
    @Override
    public String toString() {
        // Gson serializes the instance fields, including id, which toMap omits.
        return new Gson().toJson(this);
    }

    /**
     * returns user reference by user id
     *
     * @param userId : user uid
     * @return database reference of the user
     */
    @Exclude
    public static DatabaseReference getUserReference(@NonNull String userId) {
        // The uid is appended to the path unchanged, so it must be a valid Realtime Database key.
        return FirebaseDatabase.getInstance().getReference("usersRoot/users/" + userId);
    }

    /**
     * returns current user
     *
     * @param onGetUserListener
     */
    @Exclude
    private static void getCurrentUser(@NonNull OnGetUserListener onGetUserListener) {
        // With no signed-in Firebase user the listener gets null at once, without any database
        // read.
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null) {
            getById(user.getUid(), onGetUserListener);
        } else {
            onGetUserListener.onUser(null);
        }
    }

    /**
     * returns user by uid
     *
     * @param id                for user id
     * @param onGetUserListener user listener
     */
    @Exclude
    public static void getById(@NonNull final String id, @NonNull final OnGetUserListener onGetUserListener) {
        // Reads the record once; a missing node yields onUser(null), and a read failure goes to
        // onCancelled instead.
        getUserReference(id).addListenerForSingleValueEvent(new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (!dataSnapshot.exists()) {
                    onGetUserListener.onUser(null);
                    return;
                }
                User user = dataSnapshot.getValue(User.class);
                // The id comes from the requested key, so the returned user carries it whatever
                // the stored id field holds.
                if (user != null) {
                    user.id = id;
                }
                onGetUserListener.onUser(user);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                onGetUserListener.onCancelled(databaseError);
            }
        });
    }

    /**
     * adds user by uid and user model
     *
     * @param id   for user id
     * @param user for the profile to view
     */
    @Exclude
    public static void addUser(@NonNull String id, @NonNull User user) {
        // setValue replaces the whole node with every serialized field of user, including id,
        // unlike updateUser.
        getUserReference(id).setValue(user);
    }

    /**
     * updates user by uid and user model
     *
     * @param id   for user id
     * @param user for the profile to view
     */
    @Exclude
    public static void updateUser(@NonNull String id, @NonNull User user) {
        // Only the keys from toMap are written; other children of the node, such as id, keep their
        // stored values.
        getUserReference(id).updateChildren(user.toMap());
    }

    /**
     * checks if user profile has been set up with information after an account is created,
     * and then decides whether to show profile setup page or main app dashboard
     *
     * @param activity
     * @param user
     */
    @Exclude
    public static void checkProfileSetup(final BaseActivity activity, final String id, User user) {
        Class c;
        if (user != null) {
            UserSingleton.getInstance().user = user;
            // Listeners are stopped before being restarted so that the singleton's listeners run
            // only for the user just stored.
            UserSingleton.getInstance().stopListeners();
            UserSingleton.getInstance().startListeners(activity);
            // A fresh User supplies the defaults to compare against: fname "First", lname "Last"
            // and displayID "" together mean the profile was never filled in.
            User defaultUser = new User();
            // If profile not setup send user to profile setup activity
            if (user.fname.equals(defaultUser.fname) && user.lname.equals(defaultUser.lname) && user.displayID.equals(defaultUser.displayID)) {
                c = ProfileSetupActivity.class;
            } else {
                c = MainActivity.class;
            }
        } else {
            // create user in database if doesn't exist
            User defaultUser = new User();
            // No record exists yet, so a default profile keyed by id is put both in UserSingleton
            // and in the database, and the user is sent to profile setup.
            defaultUser.id = id;
            UserSingleton.getInstance().user = defaultUser;
            UserSingleton.getInstance().stopListeners();
            UserSingleton.getInstance().startListeners(activity);
            addUser(id, defaultUser);
            // send user to profile setup activity
            c = ProfileSetupActivity.class;
        }
        Intent intent = new Intent(activity, c);
        activity.startActivity(intent);
        // finishAffinity closes this activity and those below it in the task, so the started
        // screen becomes the root and Back does not return to earlier screens.
        activity.finishAffinity();
    }

    /**
     * checks is display name in use by someone
     *
     * @param displayName
     * @param onCheckDisplayNameInUseListener
     */
    @Exclude
    public static void checkIfDisplayNameInUse(String displayName, final OnCheckDisplayNameInUseListener onCheckDisplayNameInUseListener) {
        // The lookup key is the trimmed, lower-cased name, so " Runner " and "runner" read the
        // same node.
        DatabaseReference userRef = FirebaseDatabase.getInstance().getReference("usersRoot/userDisplayIDs/" + displayName.trim().toLowerCase());
        userRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (!snapshot.exists()) {
                    onCheckDisplayNameInUseListener.onCheckDisplayNameInUse(false);
                    return;
                }
                final UserDisplayIDs userDisplayID = snapshot.getValue(UserDisplayIDs.class);
                if (userDisplayID == null) {
                    onCheckDisplayNameInUseListener.onCheckDisplayNameInUse(false);
                    return;
                }
                // The name has an owner; it counts as free only when that owner is the signed-in
                // user, so keeping one's own name passes, and with no signed-in profile found it
                // is reported as in use.
                getCurrentUser(new OnGetUserListener() {
                    @Override
                    public void onUser(User user) {
                        if (user == null) {
                            onCheckDisplayNameInUseListener.onCheckDisplayNameInUse(true);
                            return;
                        }
                        onCheckDisplayNameInUseListener.onCheckDisplayNameInUse(!userDisplayID.userID.equals(user.id));
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        // A failed user lookup is passed on to onCancelled.
                        onCheckDisplayNameInUseListener.onCancelled(databaseError);
                    }
                });
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                onCheckDisplayNameInUseListener.onCancelled(databaseError);
            }
        });
    }

    /**
     * blocks user by user uid
     *
     * @param blockedUserId uid of blocked account
     * @param onCompleteListener: listener
     */
    @Exclude
    public static void blockUser(@NonNull String blockedUserId, @Nullable final Utils.OnCompleteListener onCompleteListener) {
        // Relies on UserSingleton having been filled, for example by checkProfileSetup; without a
        // user the listener gets false and nothing is written.
        final User currentUser = UserSingleton.getInstance().user;
        if (currentUser == null) {
            if (onCompleteListener != null) {
                onCompleteListener.onComplete(false);
            }
            return;
        }
        // Writes true at usersRoot/blocks/<currentId>/<blockedId>; the listener reports whether
        // that write task succeeded.
        FirebaseDatabase.getInstance().getReference("usersRoot/blocks")
                .child(currentUser.id)
                .child(blockedUserId)
                .setValue(true)
                .addOnCompleteListener(task -> {
                    if (onCompleteListener != null) {
                        onCompleteListener.onComplete(task.isSuccessful());
                    }
                });
    }

    /**
     * request mutal friends with user
     *
     * @param userId: id of friend's account
     * @param onCounterListener: listener for mutual friends list
     * @param attempt: counter for attempt
     */
    @Exclude
    public void countMutualFriendsWithUser(@NonNull String userId, @NonNull final OnCounterListener onCounterListener, int attempt) {
        // Each retry adds 1 to attempt; starting from 0, up to 31 calls spaced 100 ms apart, about
        // 3 seconds, run before the count falls back to 0.
        if (attempt > 30) { // limit max attempts for slow connection
            onCounterListener.onCounter(0);
            return;
        }

        final UserSingleton userSingleton = UserSingleton.getInstance();
        if (!userSingleton.friendsListenerAdded) {
            // Delay request data after listener added
            new Handler().postDelayed(() -> countMutualFriendsWithUser(userId, onCounterListener, attempt + 1), 100);
            return;
        }
        // An empty own friend list means no overlap is possible, so the database read is skipped.
        if (userSingleton.friendsIds.isEmpty()) {
            onCounterListener.onCounter(0);
            return;
        }

        FirebaseDatabase.getInstance().getReference("usersRoot/friends/" + userId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (!dataSnapshot.exists()) {
                    onCounterListener.onCounter(0);
                    return;
                }
                // Counts children of the other user's friend list whose keys are also in the
                // signed-in user's friend ids; keys {a, b, c} against friendsIds {b, c, d} give 2.
                int counter = 0;
                for (DataSnapshot item : dataSnapshot.getChildren()) {
                    if (userSingleton.friendsIds.contains(item.getKey())) {
                        counter++;
                    }
                }
                onCounterListener.onCounter(counter);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // A read failure is reported as zero mutual friends, not as an error.
                onCounterListener.onCounter(0);
            }
        });
    }

    /**
     * update field inside of user table
     *
     * @param fieldName: params field to set
     * @param value: value of field
     */
    @Exclude
    public void updateField(@NonNull String fieldName, Object value) {
        try {
            // getField finds only public fields; an unknown name or a value of the wrong type
            // throws before the database write, and the exception is logged and reported, leaving
            // both the object and the database unchanged.
            Field f = getClass().getField(fieldName);
            f.setAccessible(true);
            f.set(this, value);
            // The path is built from this.id, so id must already be filled, as getById does.
            FirebaseDatabase.getInstance().getReference("usersRoot/users/" + this.id + "/" + fieldName).setValue(value);
        } catch (Exception e) {
            XLog.e(e.getMessage(), e);
            FirebaseCrash.report(e);
        }
    }

    /**
     * find user by list of id's of friends
     * @param usersIds: list of user id's
     * @param onGetUsersListListener: list of user accounts
     */
    @Exclude
    public static void getUsersList(@NonNull final List<String> usersIds, @NonNull final OnGetUsersListListener onGetUsersListListener) {
        final List<User> users = new ArrayList<>();
        // A one-element array lets the anonymous listeners share and increment the count of
        // finished lookups.
        final int[] counterLoadedItems = {0};

        for (String userId : usersIds) {
            User.getById(userId, new User.OnGetUserListener() {
                @Override
                public void onUser(User user) {
                    if (user != null) {
                        users.add(user);
                    }
                    // Missing users and failed reads both count as finished, so the result list
                    // can be shorter than usersIds and follows completion order, not input order.
                    returnListIfLoadFinished();
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    returnListIfLoadFinished();
                }

                private void returnListIfLoadFinished() {
                    counterLoadedItems[0]++;
                    // The callback fires once, when the count reaches usersIds.size(); for three
                    // ids it fires after the third lookup returns.
                    if (counterLoadedItems[0] == usersIds.size()) {
                        onGetUsersListListener.onUsersList(users);
                    }
                }
            });
        }
    }

    /**
     * List filter for search query; a user is kept only if every search word matches
     * @param originalList: original list
     * @param searchStr: search query
     * @return List<User> filtered out list
     */
    @Exclude
    public static List<User> getFilterUserList(List<User> originalList, String searchStr) {
        List<User> filteredList = new ArrayList<>();
        // Splitting the trimmed, lower-cased query on whitespace gives the search words; an empty
        // query becomes one empty word, which every name contains, so all users are kept.
        String[] searchNames = searchStr.trim().toLowerCase().split("\\s+");
        for (User user : originalList) {
            boolean added = false;
            for (String searchName : searchNames) {
                // Each word must appear in displayID, fname or lname; the first word matching none
                // drops the user, so "ann sm" keeps fname "Anna" with lname "Smith".
                if (user.displayID.toLowerCase().contains(searchName)
                        || user.fname.toLowerCase().contains(searchName)
                        || user.lname.toLowerCase().contains(searchName)) {
                    added = true;
                } else {
                    added = false;
                    break;
                }
            }
            if (added) {
                filteredList.add(user);
            }
        }
        return filteredList;
    }

    /**
     * onUser gets null when the record does not exist or, through getCurrentUser, when nobody is
     * signed in; onCancelled carries read failures.
     */
    public interface OnGetUserListener {
        void onUser(User user);

        void onCancelled(DatabaseError databaseError);
    }

    public interface OnGetUsersListListener {
        void onUsersList(List<User> users);
    }

    /**
     * inUse is false when the name is free or already held by the signed-in user.
     */
    public interface OnCheckDisplayNameInUseListener {
        void onCheckDisplayNameInUse(boolean inUse);

        void onCancelled(DatabaseError databaseError);
    }

    public interface OnCounterListener {
        void onCounter(int counter);
    }

}
