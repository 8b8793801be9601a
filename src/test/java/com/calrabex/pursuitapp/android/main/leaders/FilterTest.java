/*
 * Robolectric tests for the leaderboard filters on the all-friends board. setUp builds three
 * friends who differ in age, gender, story and runs, then signs in as Ann. Each test opens
 * GroupActivity with group type 2 and reads the ranked names. Robolectric only records started
 * activities, so the tests build each filter screen from the captured intent, pick choices, press
 * back and hand the result to the board themselves. Saved filters are kept by UserUtils under the
 * user id and the "AllFriends" key, and filtered() writes that entry directly before it opens a
 * fresh board.
 */
package com.calrabex.pursuitapp.android.main.leaders;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.StandIns;
import com.calrabex.pursuitapp.android.main.leaders.utils.GroupFilter;
import com.calrabex.pursuitapp.android.main.profile.MyStoryActivity;
import com.calrabex.pursuitapp.android.utils.UserUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.LocalDate;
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
public class FilterTest {
    /**
     * Ann's user id, kept because the first test reads her saved filter back by this id.
     */
    private String ann;

    @Before
    public void setUp() throws Exception {
        StandIns.freshData();
        // The birth date is exactly 22 years before today, so Ann is 22 whenever the test runs and
        // falls in the 20-to-24 age range the story test uses.
        ann = Runners.signUp("Ann", "Lee", LocalDate.now().minusYears(22).toString(), "Female");
        String bob = Runners.signUp("Bob", "Day", "1960-01-01", "Male");
        String cy = Runners.signUp("Cy", "Fox", "1990-01-01", "Other");
        Runners.befriend(bob, ann);
        Runners.befriend(cy, ann);
        // Ann's story is public, with employment field 0 and no story items.
        Runners.story(ann, true, 0);
        Runners.story(bob, true, 2, 3, 5); // employment field 2, story items 3 and 5
        // Cy's story has the same employment field and item 3 as Bob's, so only its privacy can
        // keep Cy off the story and employment boards.
        Runners.story(cy, false, 2, 3);    // a private story
        // Bob runs 8 km in 2400 s and Ann runs 5 km in 3000 s. Bob leads on distance (4.97 mi
        // against 3.11 mi) and Ann leads on time, and the first test switches between these two
        // orders.
        Runners.run(bob, 8, 2400, LocalDateTime.now());
        Runners.run(ann, 5, 3000, LocalDateTime.now());
        Runners.signIn(ann);
    }

    @After
    public void tearDown() {
        Runners.signOut();
    }

    /**
     * Group type 2 is the all-friends board. Settling before returning lets the rows exist before
     * anyone reads them.
     */
    private static GroupActivity allFriends() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupActivity.class);
        intent.putExtra("leadersGroupType", 2);
        GroupActivity activity = Robolectric.buildActivity(GroupActivity.class, intent).setup().get();
        StandIns.settle();
        return activity;
    }

    /**
     * Returns names in adapter order, which is rank order, read from each row's tvFullName through
     * Runners.row.
     */
    private static List<String> names(GroupActivity activity) {
        RecyclerView list = activity.findViewById(R.id.rvList);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            names.add(((TextView) Runners.row(list, i).findViewById(R.id.tvFullName)).getText().toString());
        }
        return names;
    }

    /** The round button above that label, as the filter screens draw their choices. */
    private static void choose(Activity activity, String label) throws Exception {
        View text = Runners.shown(activity.getWindow().getDecorView(), label);
        // The label's parent holds the round button as its first child, so the click goes to that
        // button and not to the text.
        StandIns.click(((ViewGroup) text.getParent()).getChildAt(0));
    }

    @Test
    public void timeFilterIsKeptForTheBoardAndBackReRanksIt() throws Exception {
        GroupActivity board = allFriends();
        // The board's default is monthly distance, so Bob's 8 km ranks above Ann's 5 km.
        assertEquals("Monthly, Distance", board.bFilterTime.getText().toString());
        assertEquals("Bob Day", names(board).get(0));

        StandIns.click(board.bFilterTime);
        // The request is captured so the filter's result can be delivered back under the same
        // intent.
        ShadowActivity.IntentForResult started = shadowOf(board).getNextStartedActivityForResult();
        GroupFilterByTimeActivity filters = Robolectric.buildActivity(GroupFilterByTimeActivity.class, started.intent).setup().get();
        choose(filters, "Weekly");
        choose(filters, "Time");
        // Pressing back is what sets the chosen filter as the screen's result, and the next line
        // delivers it to the board.
        filters.onBackPressed();
        shadowOf(board).receiveResult(started.intent, shadowOf(filters).getResultCode(), shadowOf(filters).getResultIntent());
        StandIns.settle();

        assertEquals("Weekly, Time", board.bFilterTime.getText().toString());
        // On weekly time, Ann's 3000 s beats Bob's 2400 s, so the order flips.
        assertEquals("Ann Lee", names(board).get(0));
        // Weekly and Time are stored as timeline 1 and leaderboardType 2. The other fields keep
        // the values of an untouched filter, and stories stays empty.
        assertEquals("{\"timeline\":1,\"leaderboardType\":2,\"employmentCategory\":0,\"genderOption\":3,\"ageRange\":0,\"stories\":[]}",
                UserUtils.getFiltersForLeadersGroup(board, ann, "AllFriends"));
    }

    /**
     * Saves the filter for the signed-in user under AllFriends and opens a new board that reads
     * it. The names are sorted alphabetically so the asserts ignore rank.
     */
    private static List<String> filtered(GroupFilter filter) throws Exception {
        UserUtils.saveFiltersForLeadersGroup(RuntimeEnvironment.getApplication(), com.calrabex.pursuitapp.android.utils.UserSingleton.getInstance().user.id, "AllFriends", filter.toJsonString());
        List<String> names = names(allFriends());
        Collections.sort(names);
        return names;
    }

    @Test
    public void storyItemsAndEmploymentPassOnlyPublicStoriesThatHaveThemAgeAndGenderPassAnyStory() throws Exception {
        GroupFilter stories = new GroupFilter();
        // Both Bob's and Cy's stories hold item 3, but Cy's story is private, so only Bob passes.
        stories.addToStoryFilters(3);
        assertEquals("[Bob Day]", filtered(stories).toString());

        GroupFilter employment = new GroupFilter();
        employment.setEmploymentCategory(3); // the third field after "any": stored field 2
        assertEquals("[Bob Day]", filtered(employment).toString());

        GroupFilter age = new GroupFilter();
        age.setAgeRange(3); // 20 to 24
        // Ann, at 22, is the only one expected in this range.
        assertEquals("[Ann Lee]", filtered(age).toString());

        GroupFilter gender = new GroupFilter();
        gender.setGenderOption(2); // Other
        // Cy is kept even though his story is private, so the gender filter does not depend on
        // story visibility.
        assertEquals("[Cy Fox]", filtered(gender).toString());

        // An empty filter keeps all three friends.
        assertEquals("[Ann Lee, Bob Day, Cy Fox]", filtered(new GroupFilter()).toString());
    }

    @Test
    public void storyFilterOpensWithTheSavedChoicesNotThoseLeftByMyStory() throws Exception {
        Activity myStory = Robolectric.buildActivity(MyStoryActivity.class).setup().get();
        StandIns.settle();
        // Taps Married on Ann's own story screen, which leaves that choice behind in
        // MyStoryActivity.
        Runners.tap(myStory.getWindow().getDecorView(), "Married");

        GroupActivity board = allFriends();
        StandIns.click(board.findViewById(R.id.bFilterStories));
        ShadowActivity.IntentForResult started = shadowOf(board).getNextStartedActivityForResult();
        GroupFilterByStoriesActivity filters = Robolectric.buildActivity(GroupFilterByStoriesActivity.class, started.intent).setup().get();
        // If the filter screen had opened with the MyStory choice already on, this tap would start
        // from that state and not from the saved empty filter.
        Runners.tap(filters.getWindow().getDecorView(), "Married");
        filters.onBackPressed();
        shadowOf(board).receiveResult(started.intent, shadowOf(filters).getResultCode(), shadowOf(filters).getResultIntent());
        StandIns.settle();

        // Only Ann matches Married.
        assertEquals("[Ann Lee]", names(board).toString());
    }
}
