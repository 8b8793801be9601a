/*
 * Robolectric tests for the leaders tab of MainActivity: the friends card, the empty state and the
 * events card. leadersTab() opens the main screen, switches the bottom navigation to index 3 and
 * returns the LeadersFragment's view, so taps go through the tab itself. Each tap's started
 * activity is read from the application's or the main activity's shadow, then checked for its
 * class and extras. The events test runs against a RestApiServer that it starts itself, with the
 * Joda clock pinned, and tearDown restores the system clock.
 */
package com.calrabex.pursuitapp.android.main.leaders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.StandIns;
import com.calrabex.pursuitapp.android.utils.UserSingleton;
import com.calrabex.pursuitapp.android.api.Event;
import com.calrabex.pursuitapp.android.firebase.EventUtil;
import com.calrabex.pursuitapp.android.firebase.models.ChatGroup;
import com.calrabex.pursuitapp.android.main.MainActivity;
import com.calrabex.pursuitapp.android.main.profile.ChatActivity;
import com.calrabex.pursuitapp.android.main.profile.SearchFriendsActivity;
import com.google.gson.Gson;

import it.sephiroth.android.library.bottomnavigation.BottomNavigation;

import java.util.Collections;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import restapi.RestApiServer;

@RunWith(RobolectricTestRunner.class)
public class LeadersHubTest {

    @Before
    public void setUp() throws Exception {
        StandIns.freshData();
    }

    @After
    public void tearDown() {
        Runners.signOut();
        DateTimeUtils.setCurrentMillisSystem();
    }

    /** The leaders tab of the main screen, as a user opens it. */
    private static View leadersTab() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandIns.settle();
        ((BottomNavigation) main.findViewById(R.id.bnTabs)).setSelectedIndex(3, false);
        StandIns.settle();
        // Finds the attached LeadersFragment by type instead of by position, and fails the test if
        // none is attached.
        for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof LeadersFragment) return f.getView();
        }
        throw new AssertionError("no leaders tab");
    }

    @Test
    public void friendsCardListsAllFriendsGroupsAndChatsAndOpensThem() throws Exception {
        String ann = Runners.signUp("Ann", "Lee", "1990-01-01", "Female");
        String bob = Runners.signUp("Bob", "Day", "1985-01-01", "Male");
        String cy = Runners.signUp("Cy", "Fox", "2000-01-01", "Other");
        Runners.befriend(bob, ann);
        Runners.befriend(cy, ann);
        Runners.signIn(ann);
        // A group with Ann, Bob and Cy.
        String crew = Runners.group("Morning crew", bob, cy);
        String[] chat = new String[1];
        // A one-to-one chat with Bob. The id from the callback is kept in an array so the lambda
        // can write it.
        ChatGroup.createGroup(Collections.singletonList(bob), ChatGroup.TYPE_CHAT, null, (ok, id) -> chat[0] = id);
        StandIns.settle();

        View tab = leadersTab();

        assertEquals(View.VISIBLE, tab.findViewById(R.id.rvList).getVisibility());
        assertNotNull(Runners.shown(tab, "3 members")); // all friends: Bob, Cy and Ann
        Runners.tap(tab, "Morning crew");
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(GroupActivity.class.getName(), next.getComponent().getClassName());
        // A group entry opens GroupActivity with type 1 and the group id.
        assertEquals(1, next.getIntExtra("leadersGroupType", 0));
        assertEquals(crew, next.getStringExtra("leadersGroupId"));

        // Bob's entry opens ChatActivity with the chat id returned by createGroup.
        Runners.tap(tab, "Bob Day");
        next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(chat[0], next.getStringExtra("chatId"));
    }

    @Test
    public void withNobodyTheEmptyStateLeadsToFriendsAndEventsAndTheMenuToANewGroup() throws Exception {
        Runners.signIn(Runners.signUp("Ann", "Lee", "1990-01-01", "Female"));
        View tab = leadersTab();
        MainActivity main = (MainActivity) tab.getContext();

        // Ann has no friends, groups or events here, so the empty state shows.
        assertEquals(View.VISIBLE, tab.findViewById(R.id.llEmptyLeaderboards).getVisibility());
        StandIns.click(tab.findViewById(R.id.bAddFriends));
        assertEquals(SearchFriendsActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        Runners.menu(main, "Add group");
        assertEquals(AddGroupActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        StandIns.click(tab.findViewById(R.id.bDiscoverEvents));
        // Discover events switches the bottom navigation to index 1.
        assertEquals(1, ((BottomNavigation) main.findViewById(R.id.bnTabs)).getSelectedIndex());
    }

    @Test
    public void aGroupCreatedFromTheMenuJoinsTheFriendsCard() throws Exception {
        String ann = Runners.signUp("Ann", "Lee", "1990-01-01", "Female");
        String bob = Runners.signUp("Bob", "Day", "1985-01-01", "Male");
        String cy = Runners.signUp("Cy", "Fox", "2000-01-01", "Other");
        Runners.befriend(bob, ann);
        Runners.befriend(cy, ann);
        Runners.signIn(ann);
        org.robolectric.android.controller.ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        StandIns.settle();
        ((BottomNavigation) main.get().findViewById(R.id.bnTabs)).setSelectedIndex(3, false);
        StandIns.settle();
        // Pauses and stops the main screen while AddGroupActivity is in front, then resumes it, so
        // the card must pick up the new group when the screen returns.
        main.pause().stop();
        org.robolectric.android.controller.ActivityController<AddGroupActivity> add = Robolectric.buildActivity(AddGroupActivity.class).setup();
        StandIns.settle();
        Runners.tap(add.get().getWindow().getDecorView(), "Bob Day");
        Runners.tap(add.get().getWindow().getDecorView(), "Cy Fox");
        ((android.widget.EditText) add.get().findViewById(R.id.etName)).setText("Morning crew");
        Runners.menu(add.get(), "Create");
        add.pause().stop().destroy();
        main.start().resume();
        StandIns.settle();

        // The new group's name shows on the main screen after it resumes.
        assertNotNull(Runners.shown(main.get().getWindow().getDecorView(), "Morning crew"));
    }

    @Test
    public void eventsCardListsAFollowedEventAndOpensItsBoard() throws Exception {
        RestApiServer server = RestApiServer.start();
        // Points the app's API calls at the server this test started.
        System.setProperty("pursuit.api.url", server.baseUrl());
        DateTimeUtils.setCurrentMillisFixed(new DateTime("2027-01-15T12:00:00.250Z").getMillis());
        try {
            Runners.signIn(Runners.signUp("Ann", "Lee", "1990-01-01", "Female"));
            EventUtil.followEvent("ev1021", ok -> { });
            // Calls settle for up to 10 s until followEvents is filled in, because the follow
            // completes after followEvent returns.
            long end = System.currentTimeMillis() + 10000;
            while (UserSingleton.getInstance().followEvents == null && System.currentTimeMillis() < end) StandIns.settle();

            View tab = leadersTab();
            // The event name comes from the event data the server returns.
            Runners.tap(tab, "Thames Path Marathon");

            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(GroupActivity.class.getName(), next.getComponent().getClassName());
            // A followed event opens GroupActivity with type 4 and the event as JSON carrying id
            // ev1021.
            assertEquals(4, next.getIntExtra("leadersGroupType", 0));
            assertEquals("ev1021", new Gson().fromJson(next.getStringExtra("leadersEvent"), Event.class).getId());
        } finally {
            // Stops the server even when an assert fails.
            server.stop();
        }
    }
}
