/*
 * Robolectric tests of ProfileActivity: the owner's header, counters, tabs and photo; a stranger's
 * restricted view; the stats page bests; the badges grid; and the posts list. setUp matches the
 * friends tests: it resets the signed-in user and data, starts a local RestApiServer for
 * "pursuit.api.url" and creates Ann and Bob. Runs are stored with Profiles.run in kilometres and
 * seconds, while the screen shows miles, so expected texts are converted values.
 */
package com.calrabex.pursuitapp.android.main.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.StandIns;
import com.calrabex.pursuitapp.android.firebase.models.Post;
import com.calrabex.pursuitapp.android.firebase.models.RunPost;
import com.calrabex.pursuitapp.android.firebase.models.User;
import com.calrabex.pursuitapp.android.utils.Achievements;
import com.calrabex.pursuitapp.android.utils.views.StateButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import restapi.RestApiServer;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    private User ann;
    private User bob;
    private RestApiServer server;

    @Before
    public void setUp() throws Exception {
        Profiles.reset();
        server = RestApiServer.start();
        System.setProperty("pursuit.api.url", server.baseUrl());
        ann = Profiles.account("Ann", "Lee", "annlee");
        bob = Profiles.account("Bob", "Ray", "bobray");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static String text(ProfileActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void myProfileShowsNameCountersPagesAndLargePhoto() throws Exception {
        // One visible open run for Ann, so her runs counter reads 1.
        Profiles.run(ann, "2024-05-01 08:00:00", 5.0, 1500, false);
        Profiles.signIn(ann);

        ProfileActivity profile = Profiles.profile(ann);

        assertEquals("Ann Lee", text(profile, R.id.tvName));
        assertEquals("1", text(profile, R.id.tvRunsCounter));
        assertEquals("3.11", text(profile, R.id.tvDistanceCounter)); // 5 km in miles
        // The owner sees four profile tabs.
        assertEquals(4, ((TabLayout) profile.findViewById(R.id.tlProfileTabs)).getTabCount());
        // Tapping the profile photo opens a dialog showing the large photo.
        StandIns.click(profile.findViewById(R.id.civPhoto));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void strangersProfileHidesThePagesUntilTheyAreFriends() throws Exception {
        Profiles.run(ann, "2024-05-01 08:00:00", 5.0, 1500, false);
        // Bob views Ann while they are not friends.
        Profiles.signIn(bob);

        ProfileActivity profile = Profiles.profile(ann);

        // A stranger's profile is titled "@" plus the display id.
        assertEquals("@annlee", profile.getSupportActionBar().getTitle().toString());
        // Counters still show to a stranger even while the tabs are hidden.
        assertEquals("1", text(profile, R.id.tvRunsCounter));
        assertEquals(View.GONE, profile.findViewById(R.id.tlProfileTabs).getVisibility());
        assertEquals(View.VISIBLE, profile.findViewById(R.id.llNotFriends).getVisibility());
        assertEquals(profile.getString(R.string.add_friend), ((StateButton) profile.findViewById(R.id.sbAddFriend)).getText().toString());
    }

    @Test
    public void statsShowBestsAndTheFurthestRunOpensItsDetails() throws Exception {
        // Keeps the run id from Run.insert to compare with the opened details.
        String furthest = Profiles.run(ann, "2024-05-01 08:00:00", 10.0, 3000, false);
        // This shorter run lasts longer, 3600 s against 3000 s, so furthest and longest come from
        // different runs and each check picks out one run.
        Profiles.run(ann, "2024-05-02 08:00:00", 5.0, 3600, false);
        Profiles.signIn(ann);
        ProfileActivity profile = Profiles.profile(ann);

        View stats = profile.findViewById(R.id.vpPager);
        assertNotNull(Profiles.find(stats, "6.21 mi"));   // furthest: 10 km
        assertNotNull(Profiles.find(stats, "1:00:00"));   // longest: one hour
        assertNotNull(Profiles.find(stats, "4.66 mi"));   // average of 7.5 km
        // Profiles.tap climbs from the matching text to its first clickable ancestor, the
        // furthest-run row.
        Profiles.tap(stats, profile.getString(R.string.furthest_run));

        Intent next = Profiles.nextStarted();
        assertEquals(RunDetailsActivity.class.getName(), next.getComponent().getClassName());
        // The details screen gets the furthest run's id as the "runId" extra.
        assertEquals(furthest, next.getStringExtra("runId"));
    }

    @Test
    public void badgesCountTheEarnedOnesAndDescribeEach() throws Exception {
        // Awards achievement 6 to Ann directly, without the action that earns it.
        Achievements.sendFirebaseAchievement(ann.id, 6);
        Profiles.signIn(ann);
        ProfileActivity profile = Profiles.profile(ann);

        // One earned badge out of 20.
        assertEquals("1 of 20 badges earned", text(profile, R.id.tvBadgesCounter));
        // Tapping a badge by its title opens a dialog with that badge's description.
        Profiles.tap(profile.findViewById(R.id.pgvGrid), profile.getString(Achievements.getById(6).getTitle()));
        assertNotNull(Profiles.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                profile.getString(Achievements.getById(6).getDescription())));
    }

    @Test
    public void postsPageListsTheUsersPosts() throws Exception {
        Profiles.signIn(ann);
        RunPost post = new RunPost();
        post.type = Post.TYPE_SHARED_RUN;
        post.title = "Morning run";
        post.runID = Profiles.run(ann, "2024-05-01 08:00:00", 5.0, 1500, false);
        post.runDate = "2024-05-01 08:00:00";
        // A shared-run post linked to Ann's stored run, inserted through the Post API.
        Post.insert(post, RunPost.class, (success, id) -> { });
        StandIns.settle();

        ProfileActivity profile = Profiles.profile(ann);
        // The posts list is found as a sibling of the empty-posts view under their common parent.
        RecyclerView posts = (RecyclerView) ((View) profile.findViewById(R.id.llNoPosts).getParent()).findViewById(R.id.rvList);

        assertEquals(1, posts.getAdapter().getItemCount());
    }
}
