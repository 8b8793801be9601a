/*
 * Lets the user pick the timeline (weekly, monthly or yearly) and the leaderboard type (distance
 * or time) for a leaders group. onCreate requires the "leadersGroupId" extra. loadFilters reads
 * the GroupFilter saved for the current user and group, and setContent builds two cards of
 * CircleFilterChooser choices preselected from it. Each choice updates the shared groupFilter and
 * saves the whole filter at once. Back returns RESULT_OK with an empty Intent.
 */
package com.calrabex.pursuitapp.android.main.leaders;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.gson.Gson;
import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.firebase.models.User;
import com.calrabex.pursuitapp.android.main.leaders.utils.GroupFilter;
import com.calrabex.pursuitapp.android.utils.AuthActivity;
import com.calrabex.pursuitapp.android.utils.UserSingleton;
import com.calrabex.pursuitapp.android.utils.UserUtils;
import com.calrabex.pursuitapp.android.utils.views.settings.Card;
import com.calrabex.pursuitapp.android.utils.views.settings.CircleFilterChooser;
import com.calrabex.pursuitapp.android.utils.views.settings.Title;

import java.util.ArrayList;
import java.util.List;

public class GroupFilterByTimeActivity extends AuthActivity {

    @BindView(R.id.llContent)
    LinearLayout llContent;
    @BindView(R.id.tToolbar)
    View toolbar;

    /**
     * Part of the storage key with the user id; without it the activity finishes in onCreate.
     */
    private String leadersGroupId;

    private GroupFilter groupFilter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_leaders_group_filter_by_time);
        ButterKnife.bind(this);
        setStatusBarTranslucent(true, toolbar);
        setToolbar(R.string.filter, true);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            this.leadersGroupId = extras.getString("leadersGroupId");
        }
        // Leaves the screen before any filter is read when no group id came in, and the return
        // skips loadFilters.
        if (leadersGroupId == null || leadersGroupId.isEmpty()) {
            finishAffinity();
            return;
        }
        // Does nothing beyond layout setup when no user is set, since loadFilters returns early.
        loadFilters();
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_OK, new Intent());
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        colorizeMenuIcons(menu, ContextCompat.getColor(this, android.R.color.white));
        return super.onCreateOptionsMenu(menu);
    }

    // data/views code

    private void loadFilters() {
        User user = UserSingleton.getInstance().user;
        if (user == null) return;
        String json = UserUtils.getFiltersForLeadersGroup(this, user.id, leadersGroupId);
        // Only parses when something was saved; an empty string means no filter yet for this user
        // and group.
        if (!json.isEmpty()) groupFilter = new Gson().fromJson(json, GroupFilter.class);
        // Falls back to a default GroupFilter, so setContent always sees a non-null filter.
        groupFilter = groupFilter != null ? groupFilter : new GroupFilter();
        setContent();
    }

    private void saveFilters() {
        User user = UserSingleton.getInstance().user;
        if (user == null) return;
        // The whole filter is written each time, so the timeline and type choices are stored
        // together, as are the story and personal filters kept in the same GroupFilter.
        UserUtils.saveFiltersForLeadersGroup(this, user.id, leadersGroupId, groupFilter.toJsonString());
    }

    private void setContent() {

        // Each item pairs a GroupFilter id with its label; the chooser reports the chosen id, and
        // that id is what gets stored.
        List<CircleFilterChooser.CircleFilterItem> timeline = new ArrayList<>();
        timeline.add(new CircleFilterChooser.CircleFilterItem(
                Integer.valueOf(GroupFilter.TIMELINE_WEEKLY_ID), getResources().getString(R.string.weekly)));
        timeline.add(new CircleFilterChooser.CircleFilterItem(
                Integer.valueOf(GroupFilter.TIMELINE_MONTHLY_ID), getResources().getString(R.string.monthly)));
        timeline.add(new CircleFilterChooser.CircleFilterItem(
                Integer.valueOf(GroupFilter.TIMELINE_YEARLY_ID), getResources().getString(R.string.yearly)));
        // Same idea as the timeline list, with an icon for each leaderboard type.
        List<CircleFilterChooser.CircleFilterItem> type = new ArrayList<>();
        type.add(new CircleFilterChooser.CircleFilterItem(
                Integer.valueOf(GroupFilter.LEADERBOARD_TYPE_DISTANCE_ID), getResources().getString(R.string.distance), R.drawable.ic_filter_distance_type));
        type.add(new CircleFilterChooser.CircleFilterItem(
                Integer.valueOf(GroupFilter.LEADERBOARD_TYPE_TIME_ID), getResources().getString(R.string.time), R.drawable.ic_filter_time_type));

        // The chooser starts on the saved timeline id, so reopening the screen shows the last
        // choice.
        View filterByTimeCard = new Card(GroupFilterByTimeActivity.this)
                .addViews(
                        new Title(GroupFilterByTimeActivity.this, R.string.timeline).getView(),
                        new CircleFilterChooser(GroupFilterByTimeActivity.this, timeline, this.groupFilter.getTimeline())
                        .setListener(chosen -> {
                            // Stores the chosen timeline id and saves right away, so going back
                            // needs no extra step.
                            this.groupFilter.setTimeline(chosen);
                            saveFilters();
                        })
                        .getView()
                )
                .getView();
        llContent.addView(filterByTimeCard);

        View filterByTypeCard = new Card(GroupFilterByTimeActivity.this)
                .addViews(
                        new Title(GroupFilterByTimeActivity.this, R.string.leaderboard_type).getView(),
                        new CircleFilterChooser(GroupFilterByTimeActivity.this, type, this.groupFilter.getLeaderboardType())
                        .setListener(chosen -> {
                            // Same as the timeline: the chosen type id is stored and the filter
                            // saved at once.
                            this.groupFilter.setLeaderboardType(chosen);
                            saveFilters();
                        })
                        .getView()
                )
                .getView();
        // The type card is added after the timeline card in llContent.
        llContent.addView(filterByTypeCard);

    }
}
