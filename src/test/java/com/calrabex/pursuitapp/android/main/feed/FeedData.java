package com.calrabex.pursuitapp.android.main.feed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.StandIns;
import com.calrabex.pursuitapp.android.firebase.FriendsUtils;
import com.calrabex.pursuitapp.android.firebase.models.BroadcastedRunPost;
import com.calrabex.pursuitapp.android.firebase.models.EventPost;
import com.calrabex.pursuitapp.android.firebase.models.LiveRun;
import com.calrabex.pursuitapp.android.firebase.models.Post;
import com.calrabex.pursuitapp.android.firebase.models.Run;
import com.calrabex.pursuitapp.android.firebase.models.RunPost;
import com.calrabex.pursuitapp.android.firebase.models.User;
import com.calrabex.pursuitapp.android.main.MainActivity;
import com.calrabex.pursuitapp.android.utils.Functions;
import com.calrabex.pursuitapp.android.utils.UserSingleton;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.joda.time.LocalDateTime;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import restapi.RestApiServer;

/** Users, friendships and posts made through the app's own model classes, as the app's users make them. */
final class FeedData {
    private FeedData() {
    }

    /** Signs up an account and stores its profile, as sign-up and profile setup do; the account stays signed in. */
    static User signUp(String first, String last, String displayId) throws Exception {
        Task<AuthResult> task = FirebaseAuth.getInstance()
                .createUserWithEmailAndPassword(displayId + "@example.com", "secret1");
        User user = new User();
        user.id = task.getResult().getUser().getUid();
        user.fname = first;
        user.lname = last;
        user.displayID = displayId;
        User.addUser(user.id, user);
        StandIns.settle();
        return signIn(user);
    }

    /** Signs the account in and starts the app-wide listeners, as the splash screen does. */
    static User signIn(User user) throws Exception {
        FirebaseAuth.getInstance().signInWithEmailAndPassword(user.displayID + "@example.com", "secret1");
        UserSingleton.getInstance().signOut();
        User[] stored = new User[1];
        User.getById(user.id, new User.OnGetUserListener() {
            @Override
            public void onUser(User u) {
                stored[0] = u;
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        StandIns.settle();
        UserSingleton.getInstance().user = stored[0];
        UserSingleton.getInstance().userToken = FirebaseAuth.getInstance().getCurrentUser().getIdToken(false).getResult().getToken();
        UserSingleton.getInstance().startListeners(context());
        StandIns.settle();
        return stored[0];
    }

    /** a sends a request, b accepts it; ends signed in as b. */
    static void befriend(User a, User b) throws Exception {
        signIn(a);
        FriendsUtils.add(context(), b.id, null);
        StandIns.settle();
        signIn(b);
        FriendsUtils.accept(context(), a.id, success -> { });
        StandIns.settle();
    }

    static String eventPost(User author, String eventId) throws Exception {
        signIn(author);
        String[] id = new String[1];
        EventPost.insert(new EventPost(eventId), (success, postId) -> id[0] = postId);
        StandIns.settle();
        return id[0];
    }

    /** A saved 5 km run in 25 minutes and its post, as the run share screen writes them. */
    static String runPost(User author, String content) throws Exception {
        signIn(author);
        Run run = new Run();
        run.userId = author.id;
        run.date = Functions.convertToTorontoDateTime(LocalDateTime.now());
        run.distance = 5.0;
        run.time = 1500L;
        Run.insert(run, (success, runId) -> { });
        RunPost post = new RunPost();
        post.content = content;
        post.distance = run.distance;
        post.time = run.time;
        post.runDate = run.date;
        post.runID = run.id;
        post.picFlag = true;
        post.overlayVisible = true;
        post.title = author.fname + author.lname;
        String[] id = new String[1];
        RunPost.insert(post, new byte[] {1, 2, 3}, (success, postId) -> id[0] = postId);
        StandIns.settle();
        return id[0];
    }

    /** A live run and its post, as the run screen's broadcasting writes them; returns the live run id. */
    static String liveRun(User author) throws Exception {
        signIn(author);
        String liveRunId = LiveRun.getNewId();
        LiveRun.Stats stats = new LiveRun.Stats();
        stats.liveRunId = liveRunId;
        stats.date = Functions.convertToTorontoDateTime(LocalDateTime.now());
        stats.postID = Post.getNewId();
        LiveRun.Stats.update(liveRunId, stats, success -> { });
        BroadcastedRunPost post = new BroadcastedRunPost();
        post.id = stats.postID;
        post.originalID = post.id;
        post.datecreated = stats.date;
        post.liveRunID = liveRunId;
        post.userID = author.id;
        Post.insertCompletePost(post, BroadcastedRunPost.class, (success, postId) -> { });
        StandIns.settle();
        return liveRunId;
    }

    /** The value stored at a database path, read through the app's database API. */
    static Object read(String path) throws Exception {
        Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                value[0] = dataSnapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        StandIns.settle();
        return value[0];
    }

    /** Starts the REST API stand-in once per class loader and points the app at it. */
    static void startApi() {
        if (api == null) {
            api = RestApiServer.start();
            System.setProperty("pursuit.api.url", api.baseUrl());
        }
    }

    private static RestApiServer api;

    /** The main screen as the signed-in user sees it, its feed loaded. */
    static MainActivity openFeed() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandIns.settle();
        StandIns.settle();
        return main;
    }

    static RecyclerView feed(MainActivity main) {
        return main.findViewById(R.id.srlRefresh).findViewById(R.id.rvList);
    }

    /** The card at that position of a list, scrolled into view. */
    static View card(RecyclerView list, int position) throws Exception {
        list.scrollToPosition(position);
        StandIns.settle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The position of the first card of that type. */
    static int position(RecyclerView list, int type) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (list.getAdapter().getItemViewType(i) == type) return i;
        }
        return -1;
    }

    /** Taps the item with that title on the popup menu on screen. */
    static void tapPopupItem(String title) throws Exception {
        PopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View content = popup.getContentView();
        ListView items = content instanceof ListView ? (ListView) content : (ListView) ((ViewGroup) content).getChildAt(0);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (title.equals(String.valueOf(((MenuItem) items.getAdapter().getItem(i)).getTitle()))) {
                items.performItemClick(null, i, 0);
                StandIns.settle();
                return;
            }
        }
        throw new AssertionError("no popup item " + title);
    }

    /** How many welcome cards the list shows. */
    static int welcomeCards(RecyclerView list) {
        int count = 0;
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (list.getAdapter().getItemViewType(i) <= 3) count++;
        }
        return count;
    }

    /** The stored notifications of that type for a user. */
    static List<Map<?, ?>> notifications(User user, String type) throws Exception {
        List<Map<?, ?>> found = new ArrayList<>();
        Map<?, ?> all = (Map<?, ?>) read("notificationsRoot/" + user.id);
        for (Object notification : all == null ? new ArrayList<>() : all.values()) {
            if (type.equals(((Map<?, ?>) notification).get("type"))) found.add((Map<?, ?>) notification);
        }
        return found;
    }

    static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }
}
