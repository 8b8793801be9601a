/*
 * Robolectric tests for GroupActivity boards: the all-friends board (type 2), a chat group's board
 * (type 1) and an event's board (type 4). board() can save a GroupFilter for Ann under the group
 * id before launching, and the board then shows that filter's view. It settles the screen before
 * returning it. Runs are given in kilometres and seconds, and rows read back as "rank name stat",
 * so for example 8 km shows as 4.97 mi and 3600 s as 1:00:00. One test pins the Joda clock, and
 * tearDown restores the system clock afterwards.
 */
package com.calrabex.pursuitapp.android.main.leaders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.StandIns;
import com.calrabex.pursuitapp.android.api.Event;
import com.calrabex.pursuitapp.android.firebase.EventUtil;
import com.calrabex.pursuitapp.android.main.events.EventDetailsActivity;
import com.calrabex.pursuitapp.android.main.leaders.utils.GroupFilter;
import com.calrabex.pursuitapp.android.main.profile.ChatActivity;
import com.calrabex.pursuitapp.android.main.profile.ProfileActivity;
import com.calrabex.pursuitapp.android.utils.UserUtils;

import com.google.gson.Gson;

import org.joda.time.DateTimeUtils;
import org.joda.time.LocalDateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LeaderboardTest {
    private String ann, bob, cy;

    @Before
    public void setUp() throws Exception {
        StandIns.freshData();
        ann = Runners.signUp("Ann", "Lee", "1990-01-01", "Female");
        bob = Runners.signUp("Bob", "Day", "1985-01-01", "Male");
        cy = Runners.signUp("Cy", "Fox", "2000-01-01", "Other");
        Runners.befriend(bob, ann);
        Runners.befriend(cy, ann);
    }

    @After
    public void tearDown() {
        Runners.signOut();
        DateTimeUtils.setCurrentMillisSystem();
    }

    private GroupActivity allFriends() throws Exception {
        // Type 2 with no group id and no saved filter, so the board opens in its default monthly
        // distance view.
        return board(2, null, null);
    }

    /**
     * Joins a row's rank, full name and stat with single spaces. The weekly check splits on spaces
     * to read the rank alone.
     */
    private static String row(GroupActivity activity, int position) {
        View item = Runners.row(activity.findViewById(R.id.rvList), position);
        return ((TextView) item.findViewById(R.id.tvNumber)).getText() + " "
                + ((TextView) item.findViewById(R.id.tvFullName)).getText() + " "
                + ((TextView) item.findViewById(R.id.tvDistance)).getText();
    }

    @Test
    public void allFriendsBoardRanksThisMonthsDistanceAndOpensProfileOrCompare() throws Exception {
        LocalDateTime now = LocalDateTime.now();
        // The distances 8, 3 and 5 km become 4.97, 1.86 and 3.11 mi, which ranks Bob, then Ann,
        // then Cy.
        Runners.run(bob, 8, 2400, now);
        Runners.run(cy, 3, 900, now);
        Runners.run(ann, 5, 1500, now);
        Runners.signIn(ann);

        GroupActivity activity = allFriends();

        // Ann counts as a member of her own all-friends board.
        assertEquals("3 members", ((TextView) activity.findViewById(R.id.tvGroupMembersCount)).getText().toString());
        assertEquals("1 Bob Day 4.97 mi", row(activity, 0));
        assertEquals("2 Ann Lee 3.11 mi", row(activity, 1));
        assertEquals("3 Cy Fox 1.86 mi", row(activity, 2));

        Runners.menu(activity, "Search");
        EditText search = activity.findViewById(R.id.search_bar_text);
        search.requestFocus();
        // "da" matches only "Bob Day", and only because matching ignores case. The filtered row
        // keeps his rank of 1.
        search.setText("da");
        StandIns.settle();
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.rvList)).getAdapter().getItemCount());
        assertEquals("1 Bob Day 4.97 mi", row(activity, 0));
        // Clearing the search restores all three rows, so positions 0 and 1 again mean Bob and
        // Ann.
        search.setText("");
        StandIns.settle();

        // Ann's own row opens her profile and not a comparison.
        StandIns.click(((RecyclerView) activity.findViewById(R.id.rvList)).findViewHolderForAdapterPosition(1).itemView);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(ann, next.getStringExtra("userId"));

        // A friend's row opens the comparison with that friend as competitorId.
        StandIns.click(((RecyclerView) activity.findViewById(R.id.rvList)).findViewHolderForAdapterPosition(0).itemView);
        next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MemberCompareActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(bob, next.getStringExtra("competitorId"));
    }

    private GroupActivity board(int type, String groupId, GroupFilter filter) throws Exception {
        if (filter != null) {
            // The filter is saved under Ann's id because she is the user the tests sign in as,
            // keyed by the board's group id.
            UserUtils.saveFiltersForLeadersGroup(RuntimeEnvironment.getApplication(), ann, groupId, filter.toJsonString());
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupActivity.class);
        intent.putExtra("leadersGroupType", type);
        intent.putExtra("leadersGroupId", groupId);
        GroupActivity activity = Robolectric.buildActivity(GroupActivity.class, intent).setup().get();
        StandIns.settle();
        return activity;
    }

    private static GroupFilter filter(int timeline, int type) {
        GroupFilter filter = new GroupFilter();
        filter.setTimeline(timeline);
        filter.setLeaderboardType(type);
        return filter;
    }

    @Test
    public void theWeekCountsOnlyThisWeeksRunsTheYearThisYearsAndEqualStatsShareARank() throws Exception {
        // A Wednesday in mid-March, at noon on the phone's clock: the January run is in another month and week
        LocalDateTime now = new LocalDateTime(2027, 3, 17, 12, 0);
        // Pins Joda's clock so week, month and year ranges resolve against the fixed time.
        DateTimeUtils.setCurrentMillisFixed(now.toDateTime().getMillis());
        Runners.run(bob, 10, 3600, now.withMonthOfYear(1).withDayOfMonth(15));
        Runners.run(cy, 3, 1200, now);
        Runners.run(ann, 20, 7200, now.minusYears(1));
        Runners.signIn(ann);

        GroupActivity yearly = board(2, "AllFriends", filter(GroupFilter.TIMELINE_YEARLY_ID, GroupFilter.LEADERBOARD_TYPE_TIME_ID));
        assertEquals("Yearly, Time", yearly.bFilterTime.getText().toString());
        // On yearly time, Bob's 3600 s shows as 1:00:00 and Cy's 1200 s as 20:00. Ann's run from
        // last year counts as zero.
        assertEquals("1 Bob Day 1:00:00", row(yearly, 0));
        assertEquals("2 Cy Fox 20:00", row(yearly, 1));
        assertEquals("3 Ann Lee 0:00", row(yearly, 2));

        GroupActivity weekly = board(2, "AllFriends", filter(GroupFilter.TIMELINE_WEEKLY_ID, GroupFilter.LEADERBOARD_TYPE_DISTANCE_ID));
        // Only Cy's 3 km, which is 1.86 mi, falls in this week. Bob and Ann both have zero and
        // share rank 2, so only their ranks are checked and not their order.
        assertEquals("1 Cy Fox 1.86 mi", row(weekly, 0));
        assertEquals("2", row(weekly, 1).split(" ")[0]);
        assertEquals("2", row(weekly, 2).split(" ")[0]);
    }

    @Test
    public void aGroupsBoardLeadsToItsChatAndSettingsAndClosesWhenEitherSaysSo() throws Exception {
        Runners.signIn(ann);
        String crew = Runners.group("Morning crew", bob);
        // Type 1 with the group's id and no saved filter.
        GroupActivity activity = board(1, crew, null);

        assertEquals("Morning crew", ((TextView) activity.findViewById(R.id.tvGroupTitle)).getText().toString());
        // The two members are Ann and Bob.
        assertEquals("2 members", ((TextView) activity.findViewById(R.id.tvGroupMembersCount)).getText().toString());

        StandIns.click(activity.findViewById(R.id.llLeaderboardGroupInfo));
        // The header opens the group's chat for a result, using the group id as chatId.
        ShadowActivity.IntentForResult chat = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ChatActivity.class.getName(), chat.intent.getComponent().getClassName());
        assertEquals(crew, chat.intent.getStringExtra("chatId"));

        Runners.menu(activity, "Settings");
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(GroupSettingsActivity.class.getName(), settings.intent.getComponent().getClassName());
        assertEquals(crew, settings.intent.getStringExtra("leadersGroupId"));

        // A RESULT_OK from settings, as sent when Ann leaves, finishes the board.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anEventsBoardRanksItsFollowersAndItsHeaderOpensTheEvent() throws Exception {
        // Each follower follows the event while signed in. Ann follows last, so she stays signed
        // in to view the board.
        for (String follower : new String[] {bob, ann}) {
            Runners.signIn(follower);
            EventUtil.followEvent("ev1001", ok -> { });
            StandIns.settle();
        }
        Runners.run(bob, 8, 2400, LocalDateTime.now());
        // The event reaches the board as JSON in leadersEvent, and its name fills the title.
        String event = "{\"id\":\"ev1001\",\"type\":\"events\",\"attributes\":{\"name\":\"City Lights 10K\"}}";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupActivity.class);
        intent.putExtra("leadersGroupType", 4);
        intent.putExtra("leadersEvent", event);
        GroupActivity activity = Robolectric.buildActivity(GroupActivity.class, intent).setup().get();
        StandIns.settle();

        assertEquals("City Lights 10K", ((TextView) activity.findViewById(R.id.tvGroupTitle)).getText().toString());
        assertEquals("1 Bob Day 4.97 mi", row(activity, 0));
        // Ann follows the event but has no run, so she shows 0 mi at rank 2.
        assertEquals("2 Ann Lee 0 mi", row(activity, 1));

        StandIns.click(activity.findViewById(R.id.llLeaderboardGroupInfo));
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(EventDetailsActivity.class.getName(), details.getComponent().getClassName());
        // The details screen also receives the event as JSON, parsed back here with Gson.
        assertEquals("ev1001", new Gson().fromJson(details.getStringExtra("event"), Event.class).getId());
    }
}
