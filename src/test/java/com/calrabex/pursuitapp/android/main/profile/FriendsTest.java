/*
 * Robolectric tests of friendship flows: finding a person by name, sending, accepting, declining
 * and cancelling a request, removing a friend, and seeing a friend's friends. setUp clears the
 * signed-in user and data through Profiles.reset, starts a local RestApiServer, points the
 * "pursuit.api.url" property at it and creates Ann and Bob. Most tests begin with bobAsksAnn, one
 * pending request from Bob to Ann, then act through a screen or dialog. Results are checked in the
 * database paths usersRoot/friendRequests, outgoingRequests, friends, achievements and
 * notificationsRoot, read through Profiles.value, and in the button text or lists on screen.
 */
package com.calrabex.pursuitapp.android.main.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.StandIns;
import com.calrabex.pursuitapp.android.firebase.FriendsUtils;
import com.calrabex.pursuitapp.android.firebase.models.User;
import com.calrabex.pursuitapp.android.utils.views.StateButton;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import restapi.RestApiServer;

@RunWith(RobolectricTestRunner.class)
public class FriendsTest {
    private User ann;
    private User bob;
    private RestApiServer server;

    @Before
    public void setUp() throws Exception {
        Profiles.reset();
        server = RestApiServer.start();
        // Set before any screen is built, so code reading this property at run time gets this
        // test's server.
        System.setProperty("pursuit.api.url", server.baseUrl());
        ann = Profiles.account("Ann", "Lee", "annlee");
        bob = Profiles.account("Bob", "Ray", "bobray");
    }

    @After
    public void tearDown() {
        // Each test starts its own server, so each must be stopped.
        server.stop();
    }

    /** Bob asks Ann to be friends, as the add button does. */
    private void bobAsksAnn() throws Exception {
        // Leaves Bob signed in; tests acting as Ann sign in again.
        Profiles.signIn(bob);
        FriendsUtils.add(RuntimeEnvironment.getApplication(), ann.id, null);
        StandIns.settle();
    }

    /**
     * Text of the add-friend button, which shows the relationship state for the signed-in viewer.
     */
    private static String button(ProfileActivity profile) {
        return ((StateButton) profile.findViewById(R.id.sbAddFriend)).getText().toString();
    }

    @Test
    public void searchFindsPeopleByNameAndAddSendsARequest() throws Exception {
        Profiles.signIn(bob);
        SearchFriendsActivity search = Robolectric.buildActivity(SearchFriendsActivity.class).setup().get();
        StandIns.settle();

        EditText field = search.findViewById(R.id.search_bar_text);
        field.setText("ann");
        // Enter submits the search; the test then waits 300 ms of real time and settles before
        // reading the results.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        Thread.sleep(300);
        StandIns.settle();
        RecyclerView results = search.findViewById(R.id.rvList);
        // Searching "ann" matches only Ann Lee, not Bob Ray, so one row.
        assertEquals(1, results.getAdapter().getItemCount());
        assertTrue(Profiles.find(results, "Ann Lee") != null);
        StandIns.click(results.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ibAddFriend));

        // A request is written on both sides: friendRequests under the recipient keyed by sender,
        // outgoingRequests under the sender keyed by recipient.
        assertEquals(true, Profiles.value("usersRoot/friendRequests/" + ann.id + "/" + bob.id));
        assertEquals(true, Profiles.value("usersRoot/outgoingRequests/" + bob.id + "/" + ann.id));
        // Sending a request also records achievement 6 for the sender.
        assertEquals(true, Profiles.value("usersRoot/achievements/" + bob.id + "/6"));
        Map<?, ?> notifications = (Map<?, ?>) Profiles.value("notificationsRoot/" + ann.id);
        // Ann's only notification is of type "profile".
        assertEquals("profile", ((Map<?, ?>) notifications.values().iterator().next()).get("type"));
    }

    @Test
    public void acceptOnTheFriendsPageWritesBothSidesAndListsTheFriend() throws Exception {
        bobAsksAnn();
        Profiles.signIn(ann);
        // Ann's own profile lists her incoming requests.
        ProfileActivity profile = Profiles.profile(ann);
        RecyclerView requests = profile.findViewById(R.id.rvListRequests);
        assertEquals(1, requests.getAdapter().getItemCount());

        StandIns.click(requests.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ibAccept));

        assertEquals(true, Profiles.value("usersRoot/friends/" + ann.id + "/" + bob.id));
        assertEquals(true, Profiles.value("usersRoot/friends/" + bob.id + "/" + ann.id));
        // Once accepted, both request nodes are removed entirely, not just set to false.
        assertNull(Profiles.value("usersRoot/friendRequests/" + ann.id));
        assertNull(Profiles.value("usersRoot/outgoingRequests/" + bob.id));
        assertEquals(0, requests.getAdapter().getItemCount());
        // The friends page is three parents above the requests list, so changing that layout
        // nesting breaks this lookup.
        View friendsPage = (View) requests.getParent().getParent().getParent();
        RecyclerView friends = friendsPage.findViewById(R.id.rvList);
        assertEquals(1, friends.getAdapter().getItemCount());
        assertTrue(Profiles.find(friends, "Bob Ray") != null);
    }

    @Test
    public void declineOnTheProfileButtonClearsTheRequestBothWays() throws Exception {
        bobAsksAnn();
        Profiles.signIn(ann);
        ProfileActivity profile = Profiles.profile(bob);
        // Ann viewing Bob with his request pending sees the request_pending label.
        assertEquals(profile.getString(R.string.request_pending), button(profile));

        StandIns.click(profile.findViewById(R.id.sbAddFriend));
        // On this dialog NEGATIVE declines the request.
        Profiles.dialog(DialogAction.NEGATIVE);

        assertNull(Profiles.value("usersRoot/friendRequests/" + ann.id));
        assertNull(Profiles.value("usersRoot/outgoingRequests/" + bob.id));
        // Declining creates no friends node at all.
        assertNull(Profiles.value("usersRoot/friends"));
        assertEquals(profile.getString(R.string.add_friend), button(profile));
    }

    @Test
    public void cancellingASentRequestRemovesIt() throws Exception {
        // Still signed in as Bob, the sender, so Ann's profile shows request_sent and POSITIVE
        // cancels.
        bobAsksAnn();
        ProfileActivity profile = Profiles.profile(ann);
        assertEquals(profile.getString(R.string.request_sent), button(profile));

        StandIns.click(profile.findViewById(R.id.sbAddFriend));
        Profiles.dialog(DialogAction.POSITIVE);

        assertNull(Profiles.value("usersRoot/friendRequests/" + ann.id));
        assertNull(Profiles.value("usersRoot/outgoingRequests/" + bob.id));
        assertEquals(profile.getString(R.string.add_friend), button(profile));
    }

    @Test
    public void requestThenAcceptThenRemoveFromTheMenuUndoesTheFriendship() throws Exception {
        bobAsksAnn();
        Profiles.signIn(ann);
        ProfileActivity bobsProfile = Profiles.profile(bob);
        StandIns.click(bobsProfile.findViewById(R.id.sbAddFriend));
        // On the pending-request dialog POSITIVE accepts, the counterpart of the decline test.
        Profiles.dialog(DialogAction.POSITIVE);
        assertEquals(true, Profiles.value("usersRoot/friends/" + ann.id + "/" + bob.id));
        assertEquals(true, Profiles.value("usersRoot/friends/" + bob.id + "/" + ann.id));
        // Profile tabs appear once the two are friends and disappear again after removal.
        assertEquals(View.VISIBLE, bobsProfile.findViewById(R.id.tlProfileTabs).getVisibility());

        // Profiles.menu performs the toolbar item's action directly, so it works even when the
        // item sits in the overflow.
        Profiles.menu(bobsProfile, R.string.remove_friend);
        Profiles.dialog(DialogAction.POSITIVE);

        assertNull(Profiles.value("usersRoot/friends"));
        assertEquals(View.GONE, bobsProfile.findViewById(R.id.tlProfileTabs).getVisibility());
    }

    @Test
    public void aFriendsFriendsPageListsTheirFriends() throws Exception {
        bobAsksAnn();
        Profiles.signIn(ann);
        // Accepts directly through FriendsUtils instead of a screen.
        FriendsUtils.accept(RuntimeEnvironment.getApplication(), bob.id, success -> { });
        StandIns.settle();

        ProfileActivity bobsProfile = Profiles.profile(bob);

        // Profiles.find matches only visible views, so Ann must be shown on Bob's pager.
        assertTrue(Profiles.find(bobsProfile.findViewById(R.id.vpPager), "Ann Lee") != null);
    }
}
