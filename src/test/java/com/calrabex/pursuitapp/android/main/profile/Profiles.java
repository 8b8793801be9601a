package com.calrabex.pursuitapp.android.main.profile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.StandIns;
import com.calrabex.pursuitapp.android.firebase.models.Run;
import com.calrabex.pursuitapp.android.firebase.models.User;
import com.calrabex.pursuitapp.android.firebase.models.UserDisplayIDs;
import com.calrabex.pursuitapp.android.utils.UserSingleton;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import com.google.firebase.auth.FirebaseAuth;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

/** Accounts, runs and screen steps shared by the profile and friends tests. */
final class Profiles {
    private Profiles() {
    }

    /** Fresh stand-in data and nobody signed in (UserSingleton outlives a test). */
    static void reset() throws Exception {
        UserSingleton.getInstance().signOut(true);
        StandIns.freshData();
    }

    /** An account made as sign-up and profile setup make it: Auth account, user record, display id. */
    static User account(String first, String last, String displayId) throws Exception {
        String email = displayId + "@example.com";
        String uid = FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret123")
                .getResult().getUser().getUid();
        User user = new User();
        user.id = uid;
        user.email = email;
        user.fname = first;
        user.lname = last;
        user.displayID = displayId;
        User.addUser(uid, user);
        UserDisplayIDs.updateForUser("", displayId, uid);
        StandIns.settle();
        return user;
    }

    /** Signs in as the user and starts the app-wide listeners, as sign-in does. */
    static void signIn(User user) throws Exception {
        UserSingleton.getInstance().signOut();
        FirebaseAuth.getInstance().signInWithEmailAndPassword(user.email, "secret123");
        UserSingleton.getInstance().user = user;
        UserSingleton.getInstance().startListeners(RuntimeEnvironment.getApplication());
        StandIns.settle();
    }

    /** Stores a run of the user through Run.insert; distance in km, time in seconds. */
    static String run(User user, String date, double km, long seconds, boolean hidden) throws Exception {
        Run run = new Run();
        run.userId = user.id;
        run.date = date;
        run.distance = km;
        run.time = seconds;
        run.hidden = hidden;
        run.type = (long) Run.TYPE_OPEN;
        String[] id = new String[1];
        Run.insert(run, (success, runId) -> id[0] = runId);
        StandIns.settle();
        return id[0];
    }

    /** The user's profile as ProfileActivity shows it (own id: own profile). */
    static ProfileActivity profile(User shown) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra("userId", shown.id);
        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        StandIns.settle();
        return activity;
    }

    /** Picks the options-menu item with that title, as a tap on it (also in the overflow) does. */
    static void menu(Activity activity, int title) throws Exception {
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (activity.getString(title).contentEquals(menu.getItem(i).getTitle())) {
                ((MenuBuilder) menu).performItemAction(menu.getItem(i), 0);
                StandIns.settle();
                return;
            }
        }
        throw new AssertionError("no menu item " + activity.getString(title));
    }

    /** Presses a button of the dialog on screen. */
    static void dialog(DialogAction action) throws Exception {
        StandIns.click(((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(action));
    }

    /** Taps the shown row or view whose text is TEXT. */
    static void tap(View root, String text) throws Exception {
        View v = find(root, text);
        if (v == null) throw new AssertionError("nothing shows " + text);
        while (!v.isClickable()) v = (View) v.getParent();
        StandIns.click(v);
    }

    static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (!(v instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The stored value at a database path, read through the app's database API. */
    static Object value(String path) throws Exception {
        Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        StandIns.settle();
        return value[0];
    }

    static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
