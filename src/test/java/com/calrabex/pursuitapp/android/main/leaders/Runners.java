package com.calrabex.pursuitapp.android.main.leaders;

import android.content.Context;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calrabex.pursuitapp.android.StandIns;
import com.calrabex.pursuitapp.android.firebase.FriendsUtils;
import com.calrabex.pursuitapp.android.firebase.models.ChatGroup;
import com.calrabex.pursuitapp.android.firebase.models.Run;
import com.calrabex.pursuitapp.android.firebase.models.Story;
import com.calrabex.pursuitapp.android.firebase.models.User;
import com.calrabex.pursuitapp.android.utils.Functions;
import com.calrabex.pursuitapp.android.utils.UserSingleton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.LocalDateTime;
import org.robolectric.RuntimeEnvironment;

/** Runners, friendships, runs, stories and groups made through the app's own classes, for the leaders tests. */
public final class Runners {
    private static final Map<String, String> emails = new HashMap<>();

    private Runners() {
    }

    /** An account and its profile, as sign-up and profile setup leave them; returns the user id. */
    public static String signUp(String fname, String lname, String dob, String gender) throws Exception {
        String email = fname.toLowerCase() + "@example.com";
        String[] uid = new String[1];
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret1")
                .addOnCompleteListener(task -> uid[0] = task.getResult().getUser().getUid());
        StandIns.settle();
        User user = new User();
        user.id = uid[0];
        user.email = email;
        user.fname = fname;
        user.lname = lname;
        user.displayID = fname.toLowerCase();
        user.dob = dob;
        user.gender = gender;
        User.addUser(user.id, user);
        StandIns.settle();
        emails.put(user.id, email);
        return user.id;
    }

    /** Signs in as that user, as the sign-in screen does (User.checkProfileSetup): the user and its listeners. */
    public static void signIn(String uid) throws Exception {
        UserSingleton singleton = UserSingleton.getInstance();
        if (singleton.user != null) singleton.signOut(true);
        FirebaseAuth.getInstance().signInWithEmailAndPassword(emails.get(uid), "secret1");
        User.getById(uid, new User.OnGetUserListener() {
            @Override
            public void onUser(User user) {
                singleton.user = user;
                singleton.stopListeners();
                singleton.startListeners(RuntimeEnvironment.getApplication());
            }

            @Override
            public void onCancelled(com.google.firebase.database.DatabaseError e) {
            }
        });
        StandIns.settle();
    }

    public static void signOut() {
        if (UserSingleton.getInstance().user != null) UserSingleton.getInstance().signOut(true);
    }

    /** One asks, the other accepts. */
    public static void befriend(String uid, String friendId) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        signIn(uid);
        FriendsUtils.add(app, friendId, null);
        StandIns.settle();
        signIn(friendId);
        FriendsUtils.accept(app, uid, success -> { });
        StandIns.settle();
    }

    public static void run(String uid, double distance, long seconds, LocalDateTime when) throws Exception {
        Run run = new Run();
        run.userId = uid;
        run.distance = distance;
        run.time = seconds;
        run.date = Functions.convertToTorontoDateTime(when);
        Run.insert(run, (success, id) -> { });
        StandIns.settle();
    }

    /** The story as My story saves it: public or not, the employment field and the chosen story items. */
    public static void story(String uid, boolean isPublic, int field, Integer... items) throws Exception {
        Story story = new Story();
        story.userId = uid;
        story.updateField("isPublic", isPublic);
        story.updateField("field", field);
        for (int item : items) story.updateCategory(item, true);
        StandIns.settle();
    }

    /** A group the signed-in user creates with these friends; returns its id. */
    public static String group(String title, String... friendIds) throws Exception {
        String[] id = new String[1];
        ChatGroup.createGroup(new java.util.ArrayList<>(Arrays.asList(friendIds)), ChatGroup.TYPE_GROUP, title,
                (success, groupId) -> id[0] = groupId);
        StandIns.settle();
        return id[0];
    }

    /** The shown view with that text under root, or null. */
    public static View shown(View root, String text) {
        if (!root.isShown()) return null;
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = shown(((ViewGroup) root).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Taps what shows that text, as a finger lands on its row or button. */
    public static void tap(View root, String text) throws Exception {
        View v = shown(root, text);
        if (v == null) throw new AssertionError("nothing shows " + text);
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        StandIns.click(v);
    }

    /** Row N of a list, laid out as on a phone screen. */
    public static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Picks the toolbar's menu item with that title, as a user taps it. */
    public static void menu(android.app.Activity activity, String title) throws Exception {
        View item = menuItem(activity.getWindow().getDecorView(), title);
        if (item == null) throw new AssertionError("no menu item " + title);
        StandIns.click(item);
    }

    public static View menuItem(View root, String title) {
        if (root instanceof ActionMenuItemView && root.isShown()
                && title.contentEquals(((ActionMenuItemView) root).getItemData().getTitle())) return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = menuItem(((ViewGroup) root).getChildAt(i), title);
            if (found != null) return found;
        }
        return null;
    }

    /** What the database holds at that path, read through the app's database API. */
    public static DataSnapshot read(String path) throws Exception {
        DataSnapshot[] result = new DataSnapshot[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                result[0] = snapshot;
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        StandIns.settle();
        return result[0];
    }
}
