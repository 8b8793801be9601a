package com.calrabex.pursuitapp.android.main;

import com.calrabex.pursuitapp.android.StandIns;
import com.calrabex.pursuitapp.android.firebase.models.User;
import com.calrabex.pursuitapp.android.utils.UserSingleton;
import com.google.firebase.auth.FirebaseAuth;

/**
 * A signed-in user whose profile is set up, as sign-up and profile setup leave it; shared by the
 * API, main-screen and run-service tests.
 */
public final class SignedInUser {
    private SignedInUser() {
    }

    /** Creates and signs in the account, writes its user record through the app's model; returns the uid. */
    public static String signUp(String email, String fname, String lname, String displayId) throws Exception {
        // The app's singleton outlives a test in Robolectric's sandbox: start from a signed-out app.
        UserSingleton.getInstance().signOut();
        String uid = FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret123")
                .getResult().getUser().getUid();
        User user = new User();
        user.id = uid;
        user.email = email;
        user.fname = fname;
        user.lname = lname;
        user.displayID = displayId;
        User.addUser(uid, user);
        StandIns.settle();
        return uid;
    }

    /** The user as the app holds it after sign-in (what Splash reads and hands to checkProfileSetup). */
    public static User load(String uid) throws Exception {
        User[] found = new User[1];
        User.getById(uid, new User.OnGetUserListener() {
            @Override
            public void onUser(User user) {
                found[0] = user;
            }

            @Override
            public void onCancelled(com.google.firebase.database.DatabaseError databaseError) {
            }
        });
        StandIns.settle();
        return found[0];
    }
}
