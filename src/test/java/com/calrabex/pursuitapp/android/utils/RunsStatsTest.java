/*
 * Tests RunsStats.calculateStats, which fills totals, averages, counts by type and the furthest
 * and longest runs from a list of Run models. Totals and averages count every run, hidden ones
 * too, while the bests skip hidden runs. A later call with an empty list clears the results of an
 * earlier one.
 */
package com.calrabex.pursuitapp.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.calrabex.pursuitapp.android.firebase.models.Run;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RunsStatsTest {

    /**
     * Builds a Run with distance in km and time in seconds; only the date is the same for every
     * run.
     */
    private static Run run(double km, long seconds, long calories, boolean hidden, long type) {
        Run run = new Run();
        run.distance = km;
        run.time = seconds;
        run.calories = calories;
        run.hidden = hidden;
        run.type = type;
        run.date = "2020-01-15 08:00:00";
        return run;
    }

    @Test
    public void totalsAndAveragesCountEveryRunWhileBestsSkipHiddenOnes() {
        Run furthest = run(10, 3000, 500, false, Run.TYPE_OPEN);
        Run longest = run(5, 3600, 300, false, Run.TYPE_MANUAL);
        // The hidden run beats both others on distance and time, so the identity checks below only
        // pass if bests skip it.
        Run hidden = run(42, 9000, 2000, true, Run.TYPE_OPEN);
        RunsStats stats = new RunsStats();

        stats.calculateStats(Arrays.asList(furthest, longest, hidden));

        // Distance is 10 + 5 + 42 = 57 and time is 3000 + 3600 + 9000 = 15600; the hidden run
        // counts here.
        assertEquals(57, stats.totalDistance, 1e-9);
        assertEquals(15600, stats.totalTime);
        assertEquals(2800, stats.totalCalories);
        assertEquals(19, stats.averageDistance, 1e-9);
        assertEquals(5200, stats.averageTime, 1e-9);
        // Speed is the average distance in metres over the average time, so 19000 m over 5200 s,
        // about 3.65.
        assertEquals(19 * 1000 / 5200.0, stats.averageSpeed, 1e-9);
        assertEquals(2, stats.runsCountByType.get(Run.TYPE_OPEN));
        assertEquals(1, stats.runsCountByType.get(Run.TYPE_MANUAL));
        assertSame(furthest, stats.furthestRun);
        assertSame(longest, stats.longestRun);
    }

    @Test
    public void anEmptyListResetsEverything() {
        RunsStats stats = new RunsStats();
        // The first call leaves non-zero totals and bests, so the empty call must reset them
        // rather than skip work.
        stats.calculateStats(Collections.singletonList(run(10, 3000, 500, false, Run.TYPE_OPEN)));

        stats.calculateStats(Collections.<Run>emptyList());

        assertEquals(0, stats.totalDistance, 0);
        assertEquals(0, stats.totalTime);
        assertNull(stats.furthestRun);
        assertNull(stats.longestRun);
    }
}
