/*
 * Drives the main feed tab under Robolectric against freshly reset data. Each test signs up users
 * and writes friendships, posts or requests through FeedData, then signs one user in and opens the
 * feed. It checks the RecyclerView's item count, view types and card text. setUp runs before every
 * test and creates alice and bob. Clicks go through StandIns.click, and StandIns.settle flushes
 * pending asynchronous work before assertions read the data store or views.
 */
package com.calrabex.pursuitapp.android.main.feed;

import static com.calrabex.pursuitapp.android.main.feed.FeedData.card;
import static com.calrabex.pursuitapp.android.main.feed.FeedData.feed;
import static com.calrabex.pursuitapp.android.main.feed.FeedData.read;
import static com.calrabex.pursuitapp.android.main.feed.FeedData.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.StandIns;
import com.calrabex.pursuitapp.android.firebase.FriendsUtils;
import com.calrabex.pursuitapp.android.firebase.models.LiveRun;
import com.calrabex.pursuitapp.android.firebase.models.LiveRunPoint;
import com.calrabex.pursuitapp.android.firebase.models.Post;
import com.calrabex.pursuitapp.android.firebase.models.User;
import com.calrabex.pursuitapp.android.main.MainActivity;
import com.calrabex.pursuitapp.android.main.feed.utils.feed.ListItem;
import com.calrabex.pursuitapp.android.main.profile.ProfileActivity;
import com.calrabex.pursuitapp.android.main.profile.SearchFriendsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The feed tab: its cards, the welcome and friend cards, paging and hidden posts. */
@RunWith(RobolectricTestRunner.class)
public class FeedFragmentTest {
    /**
     * Recreated in setUp for every test; their id fields are the keys in the database paths that
     * the assertions read back.
     */
    private User alice;
    private User bob;

    @Before
    public void setUp() throws Exception {
        // Data is reset before each test so that counts such as the three cards below are not
        // thrown off by posts left by earlier tests.
        StandIns.freshData();
        FeedData.startApi();
        alice = FeedData.signUp("Alice", "Runner", "alice");
        bob = FeedData.signUp("Bob", "Jogger", "bob");
    }

    @Test
    public void feedShowsFriendsPostsAsCardsNewestFirst() throws Exception {
        // Bob is the one signed in, so his own run is titled "You posted a run" while Alice's
        // items carry her name. The expected order (live, event, run) is the reverse of the order
        // in which they were created.
        FeedData.befriend(alice, bob);
        FeedData.runPost(bob, "Easy 5k");
        FeedData.eventPost(alice, "1");
        String liveRun = FeedData.liveRun(alice);
        FeedData.signIn(bob);

        RecyclerView list = feed(FeedData.openFeed());

        // Exactly the three friend items are shown, with no welcome cards, because posts exist.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals(ListItem.TYPE_BROADCASTED_RUN, list.getAdapter().getItemViewType(0));
        assertEquals(ListItem.TYPE_EVENT, list.getAdapter().getItemViewType(1));
        assertEquals(ListItem.TYPE_RUN, list.getAdapter().getItemViewType(2));
        assertEquals("Alice is broadcasting a run", text(card(list, 0), R.id.tvTitle));
        assertEquals("Alice followed an event", text(card(list, 1), R.id.tvTitle));
        View run = card(list, 2);
        assertEquals("You posted a run", text(run, R.id.tvTitle));
        assertEquals("Easy 5k", text(run, R.id.tvContent));
        assertEquals("@bob", text(run, R.id.tvUserName));

        // The live card keeps following the run past its fifteenth point.
        for (long i = 0; i < 15; i++) {
            LiveRunPoint point = new LiveRunPoint();
            point.index = i;
            point.pLat = 51.5 + i / 1000.0;
            point.pLong = -0.12;
            LiveRunPoint.insert(liveRun, point, null);
        }
        // A distance of 3.0 shows as "1.86 mi" (3.0 / 1.609 ≈ 1.864, rounded to two places), so
        // the stored value is read as kilometres. settle must run before the card is read because
        // the update arrives asynchronously.
        LiveRun.Stats stats = new LiveRun.Stats();
        stats.liveRunId = liveRun;
        stats.updateField("distance", 3.0);
        StandIns.settle();
        assertEquals("1.86 mi", text(card(list, 0), R.id.tvDistance));
    }

    @Test
    public void emptyFeedShowsWelcomeCardsThatLeadOn() throws Exception {
        // With no posts the adapter holds exactly three welcome cards. Each card's button either
        // switches the main pager or starts an activity.
        MainActivity main = FeedData.openFeed();
        RecyclerView list = feed(main);
        assertEquals(3, list.getAdapter().getItemCount());

        StandIns.click(card(list, 0).findViewById(R.id.bDiscoverEvents));
        // The events button moves the pager to index 1 and the run button moves it to index 2, so
        // these assertions are tied to the page order of the main pager.
        assertEquals(1, main.vpPager.getCurrentItem());

        View search = card(list, 1);
        ((EditText) search.findViewById(R.id.search_bar_text)).setText("Bob");
        StandIns.click(search.findViewById(R.id.bFindFriends));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SearchFriendsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Bob", next.getStringExtra("searchQuery"));

        StandIns.click(card(list, 2).findViewById(R.id.bGoRun));
        assertEquals(2, main.vpPager.getCurrentItem());
    }

    @Test
    public void firstPostOfTheStartReplacesTheWelcomeCards() throws Exception {
        // The feed is opened before the post exists, so this checks the live listener. One
        // arriving event replaces all three welcome cards, which leaves a count of one.
        RecyclerView list = feed(FeedData.openFeed());
        FeedData.eventPost(bob, "1");

        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(ListItem.TYPE_EVENT, list.getAdapter().getItemViewType(0));
    }

    @Test
    public void friendRequestCardAcceptsTheRequest() throws Exception {
        FriendsUtils.add(FeedData.context(), alice.id, null); // bob asks alice
        // settle lets the request land before alice signs in and opens the feed, so the requests
        // card is the first item.
        StandIns.settle();
        FeedData.signIn(alice);

        RecyclerView list = feed(FeedData.openFeed());
        View requests = card(list, 0);
        assertEquals("Bob Jogger", text(requests, R.id.tvFullName));
        StandIns.click(requests.findViewById(R.id.ibAccept));

        // Accepting writes the friendship in both directions and deletes alice's whole request
        // node. The first card then falls back to the welcome-events card.
        assertEquals(true, read("usersRoot/friends/" + alice.id + "/" + bob.id));
        assertEquals(true, read("usersRoot/friends/" + bob.id + "/" + alice.id));
        assertNull(read("usersRoot/friendRequests/" + alice.id));
        assertEquals(ListItem.TYPE_WELCOME_EVENTS, list.getAdapter().getItemViewType(0));
    }

    @Test
    public void suggestedFriendsCardAddsIgnoresAndOpensProfiles() throws Exception {
        // Carol and Dave are friends of Bob only. For Alice they are friends of a friend and make
        // up exactly two suggestion rows.
        User carol = FeedData.signUp("Carol", "Sprinter", "carol");
        User dave = FeedData.signUp("Dave", "Walker", "dave");
        FeedData.befriend(alice, bob);
        FeedData.befriend(carol, bob);
        FeedData.befriend(dave, bob);
        FeedData.signIn(alice);

        RecyclerView list = feed(FeedData.openFeed());
        // position gives the index of the card with the given type, or -1 when there is none, as
        // the last assertion relies on.
        View suggestions = card(list, FeedData.position(list, ListItem.TYPE_SUGGESTED_FRIENDS));
        RecyclerView rows = suggestions.findViewById(R.id.rvList);
        assertEquals(2, rows.getAdapter().getItemCount());
        StandIns.click(rows.getChildAt(0));
        Intent profile = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        String first = profile.getStringExtra("userId");
        // Row order is not fixed, so the profile opened from the first row decides which user
        // counts as first and which as second.
        String second = first.equals(carol.id) ? dave.id : carol.id;

        // Adding sends a request keyed by the target's id and drops that row. Ignoring the
        // remaining row stores an exclusion, and with no rows left the whole suggestions card
        // disappears.
        StandIns.click(rows.getChildAt(0).findViewById(R.id.ibAddFriend));
        assertEquals(true, read("usersRoot/friendRequests/" + first + "/" + alice.id));
        assertEquals(1, rows.getAdapter().getItemCount());

        StandIns.click(rows.getChildAt(0).findViewById(R.id.ibIgnore));
        assertEquals(true, read("usersRoot/excludedSuggestions/" + alice.id + "/" + second));
        assertEquals(-1, FeedData.position(list, ListItem.TYPE_SUGGESTED_FRIENDS));
    }

    @Test
    public void wallPagesAsTheListScrollsAndLeavesHiddenPostsOut() throws Exception {
        FeedData.befriend(alice, bob);
        // This makes eleven visible event posts plus a twelfth that bob hides. The hide runs after
        // bob signs in, so it is stored against him.
        for (int i = 0; i < 11; i++) FeedData.eventPost(alice, String.valueOf(i));
        String hidden = FeedData.eventPost(alice, "11");
        FeedData.signIn(bob);
        Post.hide(hidden, success -> { });
        StandIns.settle();

        RecyclerView list = feed(FeedData.openFeed());
        // The first page holds fewer than eleven cards. Each loop pass binds the last card and
        // scrolls to pull the next page. After four passes all eleven are present and the hidden
        // post is still left out.
        assertTrue(list.getAdapter().getItemCount() < 11);
        for (int i = 0; i < 4; i++) {
            card(list, list.getAdapter().getItemCount() - 1);
            list.scrollBy(0, 100);
            StandIns.settle();
        }
        assertEquals(11, list.getAdapter().getItemCount());
    }
}
