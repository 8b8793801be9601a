/*
 * Aggregates a list of runs into totals, averages, per-type counts, record runs and sums for the
 * current year, month and week, all kept in public fields. calculateStats must run before the
 * fields mean anything, and each call resets everything and recomputes from the given list.
 * getRunStatByFilter then returns one of the period sums, chosen by a leaderboard filter's type
 * and timeline.
 */
package com.calrabex.pursuitapp.android.utils;

import android.util.SparseIntArray;

import com.elvishew.xlog.XLog;
import com.google.firebase.crash.FirebaseCrash;
import com.calrabex.pursuitapp.android.firebase.models.Run;
import com.calrabex.pursuitapp.android.main.leaders.utils.GroupFilter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;

public class RunsStats {

    public double totalDistance = 0;
    public double averageDistance = 0;
    public long totalTime = 0;
    public double averageTime = 0;
    public double thisYearDistance = 0;
    public long thisYearTime = 0;
    public double thisMonthDistance = 0;
    public long thisMonthTime = 0;
    public double thisWeekDistance = 0;
    public long thisWeekTime = 0;
    /**
     * Maps run type to its run count; types never seen read as 0 through get(type, 0).
     */
    public SparseIntArray runsCountByType = new SparseIntArray(0);
    public long totalCalories = 0;
    public double averageSpeed = 0;
    /**
     * Chosen from non-hidden runs only; both stay null when the list is empty or every run is
     * hidden.
     */
    public Run longestRun, furthestRun;

    public void calculateStats(List<Run> runs) {
        runsCountByType = new SparseIntArray(0);
        totalDistance = 0;
        averageDistance = 0;
        totalTime = 0;
        averageTime = 0;
        thisYearDistance = 0;
        thisYearTime = 0;
        thisMonthDistance = 0;
        thisMonthTime = 0;
        thisWeekDistance = 0;
        thisWeekTime = 0;
        totalCalories = 0;
        averageSpeed = 0;
        furthestRun = null;
        longestRun = null;

        DateTime now = new DateTime();
        SimpleDateFormat simpleDateFormat = Functions.getTorontoDateFormat();

        // An empty list returns here with every field zeroed, which also avoids dividing by a zero
        // size below.
        if (runs.isEmpty()) return;
        // Starting at -1 lets the first non-hidden run win even with zero distance or time; the
        // strict > keeps the earliest run on ties.
        double furthest = -1;
        double longest = -1;
        for (Run run : runs) {
            // Hidden runs still count towards totals, averages and per-type counts.
            totalDistance += run.distance;
            totalTime += run.time;
            totalCalories += run.calories;
            int type = run.type.intValue();
            runsCountByType.put(type, runsCountByType.get(type, 0) + 1);

            if (!run.hidden && run.distance > furthest) {
                furthest = run.distance;
                furthestRun = run;
            }
            if (!run.hidden && run.time > longest) {
                longest = run.time;
                longestRun = run;
            }

            try {
                Date d = simpleDateFormat.parse(run.date);
                DateTime runDate = new DateTime(d.getTime());
                // Checks are nested, so week sums only include runs in the current month and year;
                // a run on Tuesday the 31st is left out when now is Thursday the 2nd of the same
                // week.
                if (runDate.getYear() == now.getYear()) {
                    thisYearDistance += run.distance;
                    thisYearTime += run.time;

                    if (runDate.getMonthOfYear() == now.getMonthOfYear()) {
                        thisMonthDistance += run.distance;
                        thisMonthTime += run.time;

                        if (runDate.getWeekOfWeekyear() == now.getWeekOfWeekyear()) {
                            thisWeekDistance += run.distance;
                            thisWeekTime += run.time;
                        }
                    }
                }
            } catch (ParseException e) {
                XLog.e(e.getMessage(), e);
                FirebaseCrash.report(e);
            }


        }
        averageDistance = totalDistance / (double) runs.size();
        averageTime = totalTime / (double) runs.size();
        // Equals totalDistance * 1000 / totalTime; two runs totalling 10 distance and 3000 time
        // give 5 * 1000 / 1500 = 3.33, and a zero total time gives Infinity or NaN instead of an
        // exception.
        averageSpeed = averageDistance * 1000 / averageTime;
    }

    public double getRunStatByFilter(GroupFilter filter) {
        // Type 1 selects distances and type 2 selects times, which are widened from long;
        // timelines 1, 2 and 3 mean week, month and year, and any other combination falls through
        // to the exception.
        if (filter.getLeaderboardType().equals(GroupFilter.LEADERBOARD_TYPE_DISTANCE_ID)) {
            switch (filter.getTimeline()) {
                case GroupFilter.TIMELINE_WEEKLY_ID:
                    return thisWeekDistance;
                case GroupFilter.TIMELINE_MONTHLY_ID:
                    return thisMonthDistance;
                case GroupFilter.TIMELINE_YEARLY_ID:
                    return thisYearDistance;
            }
        } else if (filter.getLeaderboardType().equals(GroupFilter.LEADERBOARD_TYPE_TIME_ID)) {
            switch (filter.getTimeline()) {
                case GroupFilter.TIMELINE_WEEKLY_ID:
                    return thisWeekTime;
                case GroupFilter.TIMELINE_MONTHLY_ID:
                    return thisMonthTime;
                case GroupFilter.TIMELINE_YEARLY_ID:
                    return thisYearTime;
            }
        }
        throw new UnsupportedOperationException();
    }
}
