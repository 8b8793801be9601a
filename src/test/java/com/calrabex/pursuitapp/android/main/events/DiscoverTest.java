package com.calrabex.pursuitapp.android.main.events;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;

import com.calrabex.pursuitapp.android.StandIns;
import com.calrabex.pursuitapp.android.main.MainActivity;

import java.util.Arrays;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DiscoverTest {

    @Before
    public void setUp() throws Exception {
        EventsScreens.signedInUser();
    }

    @Test
    public void searchesByTextAndPickedDateNearestToTheDeviceFirst() throws Exception {
        EventsScreens.deviceAt(41.88, -87.62); // Chicago
        Locale.setDefault(Locale.forLanguageTag("ar-EG")); // a device whose language writes other digits
        MainActivity main = EventsScreens.openEvents(1);
        RecyclerView list = EventsScreens.list(main, 1);
        EventsScreens.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0); // events from today

        EventsScreens.pickDate(main, 2027, 6, 1);
        EventsScreens.search(main, "marathon");
        EventsScreens.await(() -> list.getAdapter().getItemCount() == 2);

        // Of the marathons from June 2027 on, the one in Chicago comes before the earlier one in Vienna.
        assertEquals(Arrays.asList("Chicago Lakefront Marathon", "Vienna Ring Half Marathon"), EventsScreens.names(list));
    }

    @Test
    public void pagingStopsOnTheLastPage() throws Exception {
        MainActivity main = EventsScreens.openEvents(1);
        RecyclerView list = EventsScreens.list(main, 1);
        EventsScreens.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0); // events from today
        EventsScreens.pickDate(main, 2027, 1, 1);
        EventsScreens.search(main, "");
        EventsScreens.await(() -> EventsScreens.names(list).get(0).equals("New Year's Resolution 10K"));

        // 15 events start in 2027: scrolling to the end loads the second page, and nothing after it.
        list.scrollToPosition(9);
        EventsScreens.await(() -> list.getAdapter().getItemCount() == 15);
        list.scrollToPosition(14);
        for (int i = 0; i < 10; i++) StandIns.settle();
        assertEquals(15, list.getAdapter().getItemCount());
        assertEquals("Holiday Lights 5K", EventsScreens.names(list).get(14));
    }
}
