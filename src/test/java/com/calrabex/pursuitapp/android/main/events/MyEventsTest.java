/*
 * Checks the "My events" page of the Events tab. With nothing followed it opens with a "Suggested
 * events" header. With followed events it splits them around a fixed clock into upcoming and past
 * sections, each under its own header.
 */
package com.calrabex.pursuitapp.android.main.events;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;

import com.calrabex.pursuitapp.android.StandIns;
import com.calrabex.pursuitapp.android.firebase.EventUtil;
import com.calrabex.pursuitapp.android.main.MainActivity;

import java.util.Arrays;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyEventsTest {

    @Before
    public void setUp() throws Exception {
        EventsScreens.signedInUser();
    }

    @After
    public void tearDown() {
        // Returns the Joda clock to system time so the fixed time does not carry into later tests.
        DateTimeUtils.setCurrentMillisSystem();
    }

    @Test
    public void withNothingFollowedSuggestsEvents() throws Exception {
        // Runs under a locale whose digits differ from ASCII, to show the page still loads its
        // suggestions.
        Locale.setDefault(Locale.forLanguageTag("ar-EG")); // a device whose language writes other digits
        MainActivity main = EventsScreens.openEvents(0);
        RecyclerView list = EventsScreens.list(main, 0);
        EventsScreens.await(() -> list.getAdapter().getItemCount() > 0);

        assertEquals("Suggested events", EventsScreens.names(list).get(0));
    }

    @Test
    public void followedEventsSplitIntoUpcomingAndPastByStartTime() throws Exception {
        // With the clock fixed at 15 January 2027, 12:00 UTC, start times before it count as past
        // and later ones as upcoming.
        DateTimeUtils.setCurrentMillisFixed(new DateTime("2027-01-15T12:00:00.250Z").getMillis());
        for (String id : new String[]{"ev1030", "ev1005", "ev1016", "ev1020", "ev1014"}) {
            // Follows as the user signed in by setUp; the result callbacks are ignored, and one
            // settle after the loop lets every write finish.
            EventUtil.followEvent(id, success -> { });
        }
        StandIns.settle();

        MainActivity main = EventsScreens.openEvents(0);
        RecyclerView list = EventsScreens.list(main, 0);
        // Seven rows are two headers plus the five followed events.
        EventsScreens.await(() -> list.getAdapter().getItemCount() == 7);

        // Upcoming soonest first, past latest first, each under its header.
        assertEquals(Arrays.asList("Upcoming events", "Cherry Blossom Half", "Holiday Lights 5K",
                "Past events", "New Year's Resolution 10K", "Turkey Trot 5K", "Royal Parks 10K"), EventsScreens.names(list));
    }
}
