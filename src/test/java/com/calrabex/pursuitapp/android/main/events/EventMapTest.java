/*
 * Builds EventMapActivity from the latitude, longitude and address extras that the details screen
 * sends. Using EventDetailsTest.mapCenter, it checks that the camera centres on that point within
 * 0.001 degrees.
 */
package com.calrabex.pursuitapp.android.main.events;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.calrabex.pursuitapp.android.StandIns;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EventMapTest {

    @Before
    public void setUp() throws Exception {
        EventsScreens.signedInUser();
    }

    @Test
    public void mapCentresOnTheEventLocation() throws Exception {
        // The extra keys match those the details screen puts on its location intent.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EventMapActivity.class)
                .putExtra("latitude", 48.2108).putExtra("longitude", 16.3578).putExtra("address", "Rathausplatz 1, 1010 Wien, Austria");
        EventMapActivity map = Robolectric.buildActivity(EventMapActivity.class, intent).setup().get();
        StandIns.settle();

        LatLng center = EventDetailsTest.mapCenter(map);
        assertEquals(48.2108, center.latitude, 0.001);
        assertEquals(16.3578, center.longitude, 0.001);
    }
}
