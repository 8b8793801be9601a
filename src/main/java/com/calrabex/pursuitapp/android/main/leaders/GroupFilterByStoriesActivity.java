/*
 * Lets the user narrow a leaders group by story categories and by personal stats (employment
 * category, age range, gender), and saves every change at once. onCreate reads the
 * "leadersGroupId" extra and builds the option arrays. loadFilters then turns the JSON saved for
 * the current user and group into a GroupFilter, and setContent builds the story grid and the
 * personal-stats card from it. Each selection callback changes the one shared groupFilter and
 * calls saveFilters, which writes the whole filter back. When UserSingleton holds no user, nothing
 * is loaded or shown.
 */
package com.calrabex.pursuitapp.android.main.leaders;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.firebase.models.User;
import com.calrabex.pursuitapp.android.main.leaders.utils.GroupFilter;
import com.calrabex.pursuitapp.android.main.profile.utils.MyStoryItem;
import com.calrabex.pursuitapp.android.utils.Age;
import com.calrabex.pursuitapp.android.utils.AuthActivity;
import com.calrabex.pursuitapp.android.utils.MyStory;
import com.calrabex.pursuitapp.android.utils.UserSingleton;
import com.calrabex.pursuitapp.android.utils.UserUtils;
import com.calrabex.pursuitapp.android.utils.views.PursuitGridView;
import com.calrabex.pursuitapp.android.utils.views.settings.Card;
import com.calrabex.pursuitapp.android.utils.views.settings.Label;
import com.calrabex.pursuitapp.android.utils.views.settings.Title;

import java.util.ArrayList;
import java.util.LinkedList;

public class GroupFilterByStoriesActivity extends AuthActivity {

    @BindView(R.id.lToolbar)
    View lToolbar;
    @BindView(R.id.llContent)
    LinearLayout llContent;
    @BindView(R.id.pgvGrid)
    PursuitGridView pgvGrid;
    @BindView(R.id.tvDeselectAll)
    TextView tvDeselectAll;

    /**
     * Together with the user id, this forms the key under which the filter JSON is read and
     * written, so the screen cannot work without it.
     */
    private String leadersGroupId;

    /**
     * For employment and gender, a dialog position is stored as is in groupFilter. For age, the
     * stored value is a range id that Age maps to and from an array position.
     */
    private String[] ageRangeOptions, employmentOptions, genderOptions;
    private GroupFilter groupFilter;

    /**
     * Keeps the MyStoryItem wrappers so that deselectAll can clear their active state without
     * rebuilding the grid.
     */
    private ArrayList<MyStoryItem> myStoryItemList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_leaders_group_filter_by_stories);
        ButterKnife.bind(this);
        setStatusBarTranslucent(true, lToolbar);
        setToolbar(R.string.filter_stories, true);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            this.leadersGroupId = extras.getString("leadersGroupId");
        }
        // With no group id there is no key for the filters, so the activity finishes with its task
        // affinity. The return stops the rest of setup from running on a null id.
        if (leadersGroupId == null || leadersGroupId.isEmpty()) {
            finishAffinity();
            return;
        }
        String[] temp = getResources().getStringArray(R.array.employment_options);
        // Adds one slot at the front for "any", so stored index 0 means any and index n shows
        // temp[n-1]. For example, 3 resource entries give a 4-entry array, and a stored 2 displays
        // temp[1].
        employmentOptions = new String[temp.length + 1];
        employmentOptions[0] = getResources().getString(R.string.any);
        System.arraycopy(temp, 0, employmentOptions, 1, temp.length);
        ageRangeOptions = Age.getRangeStringArray(this);
        genderOptions = getResources().getStringArray(R.array.gender_options);
        // The last gender entry is overwritten with the "any" text rather than added, so the array
        // keeps its length and the last position stands for any.
        genderOptions[genderOptions.length - 1] = getResources().getString(R.string.any);

        loadFilters();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        colorizeMenuIcons(menu, ContextCompat.getColor(this, android.R.color.white));
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_OK, new Intent());
        super.onBackPressed();
    }

    @OnClick(R.id.tvDeselectAll)
    public void deselectAll() {
        // With nothing selected, this skips the color change and a redundant save.
        if (groupFilter.getStories().isEmpty()) return;
        for (MyStoryItem item : this.myStoryItemList) {
            item.setActive(false);
        }
        // Dark gray marks the button as having nothing to clear; colorText is set when at least
        // one story is selected.
        tvDeselectAll.setTextColor(ContextCompat.getColor(this, R.color.dark_gray));
        // The ids are cleared after the items are reset, and saveFilters then writes the empty
        // story list.
        groupFilter.getStories().clear();
        saveFilters();
    }

    // data/views code

    private void loadFilters() {
        User user = UserSingleton.getInstance().user;
        if (user == null) return;
        String json = UserUtils.getFiltersForLeadersGroup(this, user.id, leadersGroupId);
        // An empty string means nothing is saved for this user and group, so parsing is skipped.
        if (!json.isEmpty()) groupFilter = new Gson().fromJson(json, GroupFilter.class);
        // This covers both nothing saved and Gson yielding null. Either way, setContent always
        // gets a non-null filter.
        groupFilter = groupFilter != null ? groupFilter : new GroupFilter();
        setContent();
    }

    private void saveFilters() {
        User user = UserSingleton.getInstance().user;
        if (user == null) return;
        // The whole filter is written on every change, so the last save holds all current choices.
        // It does nothing when no user is set.
        UserUtils.saveFiltersForLeadersGroup(this, user.id, leadersGroupId, groupFilter.toJsonString());
    }

    private void setContent() {

        // Sets the grid's children and the Deselect-all color before the personal-stats card is
        // added to llContent.
        buildStoryItemsSelector();

        // Each Label shows the current value as its description. Tapping it opens a single-choice
        // dialog with that value preselected, and the pick updates the label, groupFilter and
        // storage in one step.
        View filterByPersonal = new Card(GroupFilterByStoriesActivity.this)
                .addViews(
                        new Title(GroupFilterByStoriesActivity.this, R.string.personal_stats).getView(),
                        new Label(GroupFilterByStoriesActivity.this, R.string.employment_category)
                                .setDescriptionText(employmentOptions[groupFilter.getEmploymentCategory()])
                                .setOnClickListener(label -> {
                                    new MaterialDialog.Builder(GroupFilterByStoriesActivity.this)
                                            .title(R.string.job_field)
                                            .items((CharSequence[]) employmentOptions)
                                            .itemsColorRes(R.color.blackTransparent)
                                            .itemsCallbackSingleChoice(groupFilter.getEmploymentCategory(), (dialog, itemView, which, text) -> {
                                                label.setDescriptionText(text.toString());
                                                // which is the position in employmentOptions and is
                                                // stored directly, so choosing the first entry
                                                // stores 0, meaning any.
                                                groupFilter.setEmploymentCategory(which);
                                                saveFilters();
                                                // Returning true lets the dialog accept the chosen
                                                // radio item.
                                                return true;
                                            })
                                            .positiveText(R.string.ok)
                                            .negativeText(R.string.cancel)
                                            .show();
                                }, false)
                                .getView(true),
                        new Label(GroupFilterByStoriesActivity.this, R.string.age)
                                .setDescriptionText(groupFilter.getAgeRange() == 0 ? getString(R.string.any) : Age.getRange(groupFilter.getAgeRange()).toString(GroupFilterByStoriesActivity.this))
                                .setOnClickListener(label -> {
                                    // The stored age value is a range id, not a position:
                                    // Age.getPositionOnArray turns it into the preselected
                                    // position, and a stored 0 is described as "any".
                                    new MaterialDialog.Builder(GroupFilterByStoriesActivity.this)
                                            .title(R.string.age)
                                            .items((CharSequence[]) ageRangeOptions)
                                            .itemsColorRes(R.color.blackTransparent)
                                            .itemsCallbackSingleChoice(Age.getPositionOnArray(groupFilter.getAgeRange()), (dialog, itemView, which, text) -> {
                                                label.setDescriptionText(text.toString());
                                                // Turns the picked position back into the range id,
                                                // so storage keeps ids that do not depend on array
                                                // order.
                                                groupFilter.setAgeRange(Age.ranges[which].getId());
                                                saveFilters();
                                                return true;
                                            })
                                            .positiveText(R.string.ok)
                                            .negativeText(R.string.cancel)
                                            .show();
                                }, false)
                                .getView(true),
                        new Label(GroupFilterByStoriesActivity.this, R.string.gender)
                                .setDescriptionText(genderOptions[groupFilter.getGenderOption()])
                                .setOnClickListener(label -> {
                                    new MaterialDialog.Builder(GroupFilterByStoriesActivity.this)
                                            .title(R.string.gender)
                                            .items((CharSequence[]) genderOptions)
                                            .itemsColorRes(R.color.blackTransparent)
                                            .itemsCallbackSingleChoice(groupFilter.getGenderOption(), (dialog, itemView, which, text) -> {
                                                label.setDescriptionText(text.toString());
                                                // Stores the gender position directly; picking the
                                                // last position stores the "any" option.
                                                groupFilter.setGenderOption(which);
                                                saveFilters();
                                                return true;
                                            })
                                            .positiveText(R.string.ok)
                                            .onPositive((dialog, which) -> {
                                            })
                                            .negativeText(R.string.cancel)
                                            .show();
                                }, false)
                                .getView(true)
                )
                .getView();
        // The finished card goes into llContent.
        llContent.addView(filterByPersonal);

    }

    private void buildStoryItemsSelector() {
        // Replaced on each build, so only the items currently in the grid are reset by
        // deselectAll.
        this.myStoryItemList = new ArrayList<>();

        // The active flags are set on the shared MyStory.items entries, each from the saved
        // filter, so flags left over from earlier use (e.g. My story) are cleared.
        for (MyStory.Item item : MyStory.items)
            item.setActive(this.groupFilter.getStories().contains(item.getId()));

        // Sets the starting color from the saved selection; the click callbacks below only change
        // it when the count crosses between 0 and 1.
        if (this.groupFilter.getStories().size() > 0)
            tvDeselectAll.setTextColor(ContextCompat.getColor(this, R.color.colorText));

        LinkedList<View> views = new LinkedList<>();

        for (MyStory.Item item : MyStory.items) {
            // Runs after an item is toggled. Going from 1 to 2 selections leaves the color alone,
            // and going from 1 to 0 turns it gray.
            MyStoryItem mSI = new MyStoryItem(this, item, item1 -> {
                if (item1.isActive()) {
                    groupFilter.addToStoryFilters(item1.getId());
                    if (groupFilter.getStories().size() == 1)
                        tvDeselectAll.setTextColor(ContextCompat.getColor(this, R.color.colorText));
                } else {
                    groupFilter.removeFromStoryFilters(item1.getId());
                    if (groupFilter.getStories().size() == 0)
                        tvDeselectAll.setTextColor(ContextCompat.getColor(this, R.color.dark_gray));
                }
                // Each toggle is saved at once, so leaving the screen needs no extra save.
                saveFilters();
            });
            this.myStoryItemList.add(mSI);
            views.add(mSI.getView());
        }

        // The grid gets the views in MyStory.items order.
        this.pgvGrid.setChilds(views);

    }
}
