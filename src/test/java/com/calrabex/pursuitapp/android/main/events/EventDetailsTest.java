/*
 * Opens an event's details screen from a Discover card and checks the fields it shows, its friend
 * followers, the map position and the three screens its buttons start. The event is searched by
 * name from 1 January 2027 through EventsScreens.discoverEvent. mapCenter reads the camera
 * position by projecting the middle pixel of the map view back to coordinates, and EventMapTest
 * uses it as well.
 */
package com.calrabex.pursuitapp.android.main.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Point;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.StandIns;
import com.calrabex.pursuitapp.android.firebase.models.User;
import com.calrabex.pursuitapp.android.main.MainActivity;
import com.calrabex.pursuitapp.android.main.leaders.GroupActivity;
import com.calrabex.pursuitapp.android.utils.views.PursuitFollowersView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventDetailsTest {
    /**
     * Holds the signed-in user; its id builds the friends path for the friend who follows the
     * event.
     */
    private User user;

    @Before
    public void setUp() throws Exception {
        user = EventsScreens.signedInUser();
    }

    @Test
    public void cardOpensDetailsWithFriendFollowingMapWebsiteLeaderboardAndLocation() throws Exception {
        // A friend follows the event.
        FirebaseDatabase.getInstance().getReference("usersRoot/friends/" + user.id + "/bob").setValue(true);
        // Bob is both the user's friend and a follower of ev1021, so the followers view has
        // exactly one child.
        FirebaseDatabase.getInstance().getReference("eventsRoot/followers/ev1021/bob").setValue(true);
        MainActivity main = EventsScreens.openEvents(1);
        // Waits until the first row's name starts with "Thames Path", so position 0 below is that
        // event.
        RecyclerView list = EventsScreens.discoverEvent(main, "Thames Path");

        StandIns.click(list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.cvCard));
        // The intent the card click recorded is what starts the details screen, so its extras are
        // the ones the card sends.
        EventDetailsActivity details = Robolectric.buildActivity(EventDetailsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        StandIns.settle();

        assertEquals("Thames Path Marathon", text(details, R.id.tvTitle));
        assertEquals("Tower Bridge Rd, London SE1 2UP, United Kingdom", text(details, R.id.tvAddress));
        // Only the year is checked, so the test does not depend on how the device locale formats
        // the date.
        assertTrue(text(details, R.id.tvDate).contains("2027"));
        assertEquals(1, ((PursuitFollowersView) details.findViewById(R.id.followersView)).getChildCount());
        // Latitude is compared within 0.001 degrees because it comes back through the map
        // projection, not from a stored field.
        assertEquals(51.5055, mapCenter(details).latitude, 0.001);

        StandIns.click(details.findViewById(R.id.bRegistration));
        Intent website = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, website.getAction());
        // The registration button opens the event's website with a plain view intent.
        assertEquals("https://example.com/events/thames-path-marathon", website.getDataString());

        StandIns.click(details.findViewById(R.id.bLeaderboard));
        Intent leaderboard = shadowOf(details).getNextStartedActivity();
        assertEquals(GroupActivity.class.getName(), leaderboard.getComponent().getClassName());
        // leadersGroupType is 4 here; the default 0 passed to getIntExtra would show that the
        // extra was missing.
        assertEquals(4, leaderboard.getIntExtra("leadersGroupType", 0));
        // The event travels as a JSON string, so only its id field is checked.
        assertTrue(leaderboard.getStringExtra("leadersEvent").contains("\"id\":\"ev1021\""));

        StandIns.click(details.findViewById(R.id.llLocation));
        Intent location = shadowOf(details).getNextStartedActivity();
        assertEquals(EventMapActivity.class.getName(), location.getComponent().getClassName());
        assertEquals(51.5055, location.getDoubleExtra("latitude", 0), 0.0001);
        // The location screen gets the same address text the details screen shows.
        assertEquals("Tower Bridge Rd, London SE1 2UP, United Kingdom", location.getStringExtra("address"));
    }

    private static String text(EventDetailsActivity details, int id) {
        return ((TextView) details.findViewById(id)).getText().toString();
    }

    /** Where the map's camera looks: the place at the middle of the map view. */
    static LatLng mapCenter(android.support.v4.app.FragmentActivity activity) throws Exception {
        SupportMapFragment fragment = (SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fMap);
        // A one-slot array lets the lambda hand the map out, since a lambda cannot assign a local
        // variable.
        GoogleMap[] map = new GoogleMap[1];
        fragment.getMapAsync(googleMap -> map[0] = googleMap);
        // The map arrives through a callback, so it is null until settle has run it.
        StandIns.settle();
        View view = fragment.getView();
        // For a map view 320 by 480 pixels, the point (160, 240) is projected back to a latitude
        // and longitude.
        return map[0].getProjection().fromScreenLocation(new Point(view.getWidth() / 2, view.getHeight() / 2));
    }
}
