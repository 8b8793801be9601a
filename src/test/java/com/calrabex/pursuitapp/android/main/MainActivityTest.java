/*
 * Drives MainActivity under Robolectric against a RestApiServer started for each test, with a user
 * freshly signed up through SignedInUser. The tests go from the splash screen to the main screen
 * and click through every bottom tab. They check that the "openProfileTab" extra selects the
 * profile, and that profile and feed badges follow database writes. The last test checks that the
 * app-wide UserSingleton listeners stop while no screen is in the foreground and restart on
 * return. Each step that starts asynchronous work is followed by StandIns.settle, so callbacks
 * have run before anything is asserted.
 */
package com.calrabex.pursuitapp.android.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.StandIns;
import com.calrabex.pursuitapp.android.firebase.models.Notification;
import com.calrabex.pursuitapp.android.main.events.EventsFragment;
import com.calrabex.pursuitapp.android.main.feed.FeedFragment;
import com.calrabex.pursuitapp.android.main.leaders.LeadersFragment;
import com.calrabex.pursuitapp.android.main.profile.ProfileFragment;
import com.calrabex.pursuitapp.android.main.run.RunFragment;
import com.calrabex.pursuitapp.android.utils.UserSingleton;
import com.calrabex.pursuitapp.android.welcome.SplashActivity;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import restapi.RestApiServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Started anew in every setUp and stopped in tearDown, so no test shares a server with
     * another.
     */
    private RestApiServer server;
    /**
     * The account's uid, used to build the friendRequests paths written by the badge and listener
     * tests.
     */
    private String uid;

    @Before
    public void setUp() throws Exception {
        StandIns.freshData();
        server = RestApiServer.start();
        // Set before any activity is built, so screens opened later in the test use this server's
        // base URL.
        System.setProperty("pursuit.api.url", server.baseUrl());
        // signUp signs the singleton out first and leaves this account signed in with its user
        // record stored.
        uid = SignedInUser.signUp("ann@example.com", "Ann", "Lee", "annlee");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void splashWithASetUpUserOpensMainAndEachTabItsFragment() throws Exception {
        // setup() runs the splash through create, start and resume; the activity it starts is only
        // recorded by Robolectric, not launched.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        StandIns.settle();
        Intent next = shadowOf(splash).getNextStartedActivity();
        // A user whose profile is set up is routed to MainActivity.
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Built from the recorded intent so any extras the splash added reach MainActivity as they
        // would on a device.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        StandIns.settle();

        // What a new user sees on each tab.
        openTab(main, R.id.tabItemEvents, 1, EventsFragment.class);
        assertEquals("Events", main.getSupportActionBar().getTitle().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.toolbar_tabs).getVisibility());
        openTab(main, R.id.tabItemRun, 2, RunFragment.class);
        openTab(main, R.id.tabItemLeaders, 3, LeadersFragment.class);
        // A new user belongs to no leaderboard, so the empty-state view shows.
        assertEquals(View.VISIBLE, main.findViewById(R.id.llEmptyLeaderboards).getVisibility());
        View profile = openTab(main, R.id.tabItemProfile, 4, ProfileFragment.class);
        // The name is first and last name joined by a space ("Ann", "Lee" gives "Ann Lee"), and
        // the title is "@" plus the display id ("@annlee").
        assertEquals("Ann Lee", ((TextView) profile.findViewById(R.id.tvName)).getText().toString());
        assertEquals("@annlee", main.getSupportActionBar().getTitle().toString());
        // Feed is opened last, returning to index 0 from index 4, and still shows the welcome
        // cards of a user with no posts.
        View feed = openTab(main, R.id.tabItemFeed, 0, FeedFragment.class);
        assertNotNull("welcome cards", feed.findViewById(R.id.bDiscoverEvents));
        assertEquals(View.VISIBLE, main.findViewById(R.id.toolbar_logo).getVisibility());
    }

    /** Clicks the tab and returns the view of the fragment it shows. */
    private static View openTab(MainActivity main, int tabId, int index, Class<? extends Fragment> page) throws Exception {
        StandIns.click(main.findViewById(tabId));
        // The index passed in must be that tab's pager position; a mismatch fails here before the
        // fragment is looked up.
        assertEquals(index, main.vpPager.getCurrentItem());
        // The checks below assume the adapter hands back the fragment already on screen for that
        // position, not a fresh one.
        Fragment shown = (Fragment) main.vpPager.getAdapter().instantiateItem(main.vpPager, index);
        assertEquals(page, shown.getClass());
        // Only the page the pager shows has its user-visible hint set.
        assertTrue(shown.getUserVisibleHint());
        return shown.getView();
    }

    @Test
    public void openProfileTabExtraOpensTheProfile() throws Exception {
        // With the extra set to true, both the pager and the bottom bar land on index 4, the
        // profile.
        MainActivity main = openMain(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("openProfileTab", true)).get();

        assertEquals(4, main.vpPager.getCurrentItem());
        assertEquals(4, main.bnTabs.getSelectedIndex());
    }

    @Test
    public void friendRequestAndUnreadNotificationShowTheirBadges() throws Exception {
        // Right after opening, the new user has neither a pending request nor a notification.
        MainActivity main = openMain(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).get();
        assertFalse(main.bnTabs.getBadgeProvider().hasBadge(R.id.tabItemProfile));
        assertFalse(main.bnTabs.getBadgeProvider().hasBadge(R.id.tabItemFeed));

        // A request is a true value under usersRoot/friendRequests/<uid>/<sender>; the
        // notification of TYPE_PROFILE from the same sender drives the feed badge.
        FirebaseDatabase.getInstance().getReference("usersRoot/friendRequests/" + uid + "/bobUid").setValue(true);
        Notification notification = new Notification();
        notification.userID = "bobUid";
        notification.type = Notification.TYPE_PROFILE;
        Notification.insert(uid, notification, null);
        StandIns.settle();
        assertTrue(main.bnTabs.getBadgeProvider().hasBadge(R.id.tabItemProfile));
        assertTrue(main.bnTabs.getBadgeProvider().hasBadge(R.id.tabItemFeed));

        // Declined: the request is gone, and so is the badge.
        FirebaseDatabase.getInstance().getReference("usersRoot/friendRequests/" + uid + "/bobUid").removeValue();
        // Only the profile badge is checked after removal; the notification is still stored.
        StandIns.settle();
        assertFalse(main.bnTabs.getBadgeProvider().hasBadge(R.id.tabItemProfile));
    }

    @Test
    public void friendRequestStoredBeforeMainOpensShowsTheProfileBadge() throws Exception {
        // Unlike the test above, the request exists and the listeners have already read it before
        // MainActivity is built, so the badge must come from state the singleton already holds.
        FirebaseDatabase.getInstance().getReference("usersRoot/friendRequests/" + uid + "/bobUid").setValue(true);
        UserSingleton.getInstance().user = SignedInUser.load(uid);
        UserSingleton.getInstance().startListeners(RuntimeEnvironment.getApplication());
        StandIns.settle();

        MainActivity main = openMain(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).get();
        assertTrue(main.bnTabs.getBadgeProvider().hasBadge(R.id.tabItemProfile));
    }

    @Test
    public void listenersStopOnceNoScreenIsInTheForegroundAndRestartOnReturn() throws Exception {
        ActivityController<MainActivity> main = openMain(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));

        // Pausing and stopping leaves no activity in the foreground; the sleep below outlasts the
        // delay the next comment names.
        main.pause().stop();
        Thread.sleep(500); // BaseActivity waits 200 ms before it looks at the lifecycle tracker
        StandIns.settle();
        FirebaseDatabase.getInstance().getReference("usersRoot/friendRequests/" + uid + "/bobUid").setValue(true);
        StandIns.settle();
        // A request written while stopped must not reach incomingFriendsIds, which shows the
        // listeners were removed.
        assertTrue(UserSingleton.getInstance().incomingFriendsIds.isEmpty());

        main.start().resume();
        StandIns.settle();
        // After start and resume the listeners read the request stored meanwhile, so it is the
        // first and only incoming id.
        assertEquals("bobUid", UserSingleton.getInstance().incomingFriendsIds.get(0));
        assertTrue(main.get().bnTabs.getBadgeProvider().hasBadge(R.id.tabItemProfile));
    }

    /** Opens MainActivity for the signed-in user, as checkProfileSetup leaves the app. */
    private ActivityController<MainActivity> openMain(Intent intent) throws Exception {
        // setUp only signs up, so the user is loaded into the singleton here before the activity
        // is created; the controller is returned so tests can drive later lifecycle steps.
        UserSingleton.getInstance().user = SignedInUser.load(uid);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        StandIns.settle();
        return main;
    }
}
