/*
 * Holds the leaderboard filter choices: timeline, ranking metric, employment category, gender
 * option, age range and a list of story category ids. The defaults are monthly, distance, category
 * 0, gender option 3, age range 0 and no stories. The isSet methods report whether a choice
 * differs from its default. toJsonString serializes the whole object through Gson.
 */
package com.calrabex.pursuitapp.android.main.leaders.utils;

import android.content.Context;

import com.google.gson.Gson;
import com.calrabex.pursuitapp.android.R;

import java.util.ArrayList;
import java.util.List;

public class GroupFilter {

    public static final int TIMELINE_WEEKLY_ID = 1;
    public static final int TIMELINE_MONTHLY_ID = 2;
    public static final int TIMELINE_YEARLY_ID = 3;

    public static final int LEADERBOARD_TYPE_DISTANCE_ID = 1;
    public static final int LEADERBOARD_TYPE_TIME_ID = 2;

    /**
     * These defaults, together with ageRange 0, mean "no filter" to the isSet checks below.
     */
    private static final int DEFAULT_EMPLOYMENT_CATEGORY = 0;
    private static final int DEFAULT_GENDER_OPTION = 3;

    /**
     * The fields are boxed Integers, so setters accept null. A null value then throws a
     * NullPointerException when the name getters unbox it in their switch, or when the isSet
     * checks call equals on it.
     */
    private Integer timeline = TIMELINE_MONTHLY_ID;
    private Integer leaderboardType = LEADERBOARD_TYPE_DISTANCE_ID;
    private Integer employmentCategory = DEFAULT_EMPLOYMENT_CATEGORY;
    private Integer genderOption = DEFAULT_GENDER_OPTION;
    private Integer ageRange = 0;
    private List<Integer> stories = new ArrayList<>();

    public Integer getTimeline() {
        return timeline;
    }

    public void setTimeline(Integer timeline) {
        this.timeline = timeline;
    }

    public String getTimelineName(Context context) {
        // Only ids 1 to 3 have names. Any other value falls through to the
        // UnsupportedOperationException.
        switch (timeline) {
            case TIMELINE_WEEKLY_ID:
                return context.getString(R.string.weekly);
            case TIMELINE_MONTHLY_ID:
                return context.getString(R.string.monthly);
            case TIMELINE_YEARLY_ID:
                return context.getString(R.string.yearly);
        }

        throw new UnsupportedOperationException();
    }

    public Integer getLeaderboardType() {
        return leaderboardType;
    }

    public void setLeaderboardType(Integer leaderboardType) {
        this.leaderboardType = leaderboardType;
    }

    public String getLeaderboardTypeName(Context context) {
        // Only the distance and time ids have names. Any other value throws.
        switch (leaderboardType) {
            case LEADERBOARD_TYPE_DISTANCE_ID:
                return context.getString(R.string.distance);
            case LEADERBOARD_TYPE_TIME_ID:
                return context.getString(R.string.time);
        }

        throw new UnsupportedOperationException();
    }

    public Integer getEmploymentCategory() {
        return employmentCategory;
    }

    public void setEmploymentCategory(Integer employmentCategory) {
        this.employmentCategory = employmentCategory;
    }

    public boolean isSetEmploymentCategory() {
        // Compares by value: the constant 0 is autoboxed. For example, category 0 gives false and
        // category 2 gives true.
        return !employmentCategory.equals(DEFAULT_EMPLOYMENT_CATEGORY);
    }

    public Integer getAgeRange() {
        return ageRange;
    }

    public void setAgeRange(Integer ageRange) {
        this.ageRange = ageRange;
    }

    public boolean isSetAgeRange() {
        return !ageRange.equals(0);
    }

    public Integer getGenderOption() {
        return genderOption;
    }

    public void setGenderOption(Integer genderOption) {
        this.genderOption = genderOption;
    }

    public boolean isSetGenderOption() {
        return !genderOption.equals(DEFAULT_GENDER_OPTION);
    }

    public List<Integer> getStories() {
        return stories;
    }

    public void setStories(List<Integer> stories) {
        this.stories = stories;
    }

    /**
     * Linear scan using equals, so boxed ids outside the Integer cache still match by value.
     */
    public boolean existValueInStoryFilters(Integer storyFilter) {
        for (Integer story : stories) {
            if (story.equals(storyFilter)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Keeps stories free of duplicates only for ids added here. setStories can bring in a list
     * that already has repeats.
     */
    public void addToStoryFilters(Integer storyFilter) {
        if (!existValueInStoryFilters(storyFilter)) {
            stories.add(storyFilter);
        }
    }

    public void removeFromStoryFilters(Integer storyFilter) {
        // The argument is an Integer, so this calls List.remove(Object), which removes the first
        // equal value, not an index. removeFromStoryFilters(2) removes the id 2, not the third
        // element.
        stories.remove(storyFilter);
    }

    public String toJsonString() {
        // Gson reflects over the instance fields, so the JSON keys are the field names. Renaming a
        // field changes the output.
        return new Gson().toJson(this);
    }
}
