package com.calrabex.pursuitapp.android.main.events;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.StandIns;
import com.calrabex.pursuitapp.android.firebase.models.User;
import com.calrabex.pursuitapp.android.main.MainActivity;
import com.calrabex.pursuitapp.android.utils.UserSingleton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import restapi.RestApiServer;

/** Shared steps of the events tests: a signed-in user, the REST stand-in, the device location, the Events tab. */
final class EventsScreens {
    private static RestApiServer server;

    private EventsScreens() {
    }

    /** Fresh stand-in data, the REST stand-in, and a newly signed-up user whose profile is set up. */
    static User signedInUser() throws Exception {
        StandIns.freshData();
        if (server == null) server = RestApiServer.start();
        System.setProperty("pursuit.api.url", server.baseUrl());
        UserSingleton.getInstance().signOut();
        String uid = FirebaseAuth.getInstance().createUserWithEmailAndPassword("ann@example.com", "secret123")
                .getResult().getUser().getUid();
        User user = new User();
        user.id = uid;
        user.fname = "Ann";
        user.lname = "Runner";
        user.displayID = "annrun";
        User.addUser(uid, user);
        UserSingleton.getInstance().user = user;
        return user;
    }

    /** The device's last GPS fix, as the platform location manager reports it. */
    static void deviceAt(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /** MainActivity on the Events tab, on its "My events" (0) or "Discover" (1) page. */
    static MainActivity openEvents(int page) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandIns.settle();
        main.bnTabs.setSelectedIndex(1, false);
        StandIns.settle();
        main.getTabLayout().getTabAt(page).select();
        StandIns.settle();
        return main;
    }

    /** Types the text into the toolbar's search bar and presses the keyboard's search (Enter) key. */
    static void search(MainActivity main, String text) throws Exception {
        TextView field = main.findViewById(R.id.search_bar_text);
        field.setText(text);
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        StandIns.settle();
    }

    /** Opens the search bar's date picker, taps the day and presses OK. */
    static void pickDate(MainActivity main, int year, int month, int day) throws Exception {
        StandIns.click(main.findViewById(R.id.search_bar_mic_or_ex));
        DatePickerDialog picker = (DatePickerDialog) main.getFragmentManager().findFragmentByTag("Datepickerdialog");
        picker.onDayOfMonthSelected(year, month - 1, day);
        StandIns.click(picker.getDialog().findViewById(R.id.mdtp_ok));
    }

    /** Searches Discover for events from 2027 on with that text in the name; the list of them. */
    static RecyclerView discoverEvent(MainActivity main, String name) throws Exception {
        RecyclerView list = list(main, 1);
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        pickDate(main, 2027, 1, 1);
        search(main, name);
        await(() -> names(list).get(0).startsWith(name));
        return list;
    }

    /** One read of the database at that path, as the app's listeners see it. */
    static DataSnapshot read(String path) {
        DataSnapshot[] snapshot = new DataSnapshot[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                snapshot[0] = dataSnapshot;
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        try {
            await(() -> snapshot[0] != null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return snapshot[0];
    }

    /** Lets background work (HTTP answers, database callbacks) finish until the condition holds. */
    static void await(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) StandIns.settle();
        StandIns.settle();
    }

    /** The events page's list: page 0 or 1 of the Events tab's own pager. */
    static RecyclerView list(MainActivity main, int page) {
        EventsFragment events = (EventsFragment) main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof EventsFragment).findFirst().get();
        Class<?> pageClass = page == 0 ? MyEventsFragment.class : DiscoverFragment.class;
        return events.getChildFragmentManager().getFragments().stream()
                .filter(pageClass::isInstance).findFirst().get().getView().findViewById(R.id.rvList);
    }

    /** The texts of the rows' name views (tvName), in list order, after laying out every row. */
    static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 320, 2000);
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            TextView name = holder.itemView.findViewById(R.id.tvName);
            names.add(name.getText().toString());
        }
        return names;
    }
}
