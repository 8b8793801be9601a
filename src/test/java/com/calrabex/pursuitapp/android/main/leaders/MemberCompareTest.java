/*
 * Robolectric test of MemberCompareActivity, which shows Ann's stats beside a friend's and opens a
 * one-to-one chat with that friend. setUp gives Bob 8 km in 2400 s now. It gives Ann 5 km in 3000
 * s now plus 10 km in 3600 s two years ago, so only the all-time figures include her old run.
 * compare() opens the screen with Bob as competitorId.
 */
package com.calrabex.pursuitapp.android.main.leaders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.widget.TextView;

import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.StandIns;
import com.calrabex.pursuitapp.android.main.profile.ChatActivity;
import com.google.firebase.database.DataSnapshot;

import org.joda.time.LocalDateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MemberCompareTest {
    private String ann, bob;

    @Before
    public void setUp() throws Exception {
        StandIns.freshData();
        ann = Runners.signUp("Ann", "Lee", "1990-01-01", "Female");
        bob = Runners.signUp("Bob", "Day", "1985-01-01", "Male");
        Runners.befriend(bob, ann);
        Runners.run(bob, 8, 2400, LocalDateTime.now());
        Runners.run(ann, 5, 3000, LocalDateTime.now());
        Runners.run(ann, 10, 3600, LocalDateTime.now().minusYears(2));
        Runners.signIn(ann);
    }

    @After
    public void tearDown() {
        Runners.signOut();
    }

    private MemberCompareActivity compare() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MemberCompareActivity.class);
        intent.putExtra("competitorId", bob);
        MemberCompareActivity activity = Robolectric.buildActivity(MemberCompareActivity.class, intent).setup().get();
        StandIns.settle();
        return activity;
    }

    /**
     * Returns the text of the TextView with the given id.
     */
    private static String text(MemberCompareActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsBothSidesAndTheChatButtonCreatesTheOneToOneChat() throws Exception {
        MemberCompareActivity activity = compare();

        // The title joins the two first names.
        assertEquals("Ann vs. Bob", activity.getSupportActionBar().getTitle().toString());
        assertEquals("3.11 mi", text(activity, R.id.tvMyWeekDistance));
        assertEquals("4.97 mi", text(activity, R.id.tvCompetitorWeekDistance));
        // Bob's larger weekly distance, 4.97 mi against 3.11 mi, is shown in bold.
        assertEquals(Typeface.BOLD, ((TextView) activity.findViewById(R.id.tvCompetitorWeekDistance)).getTypeface().getStyle());
        // Ann's month holds only the 3000 s run, which shows as 50:00.
        assertEquals("50:00", text(activity, R.id.tvMyMonthlyTime));
        // All-time distance is 5 + 10 = 15 km, or 9.32 mi. All-time time is 3000 + 3600 = 6600 s,
        // or 1:50:00, against Bob's 2400 s, or 40:00.
        assertEquals("9.32 mi", text(activity, R.id.tvMyAllDistance));
        assertEquals("1:50:00", text(activity, R.id.tvMyAllTime));
        assertEquals("40:00", text(activity, R.id.tvCompetitorAllTime));

        // The first click creates the chat as type 0, with Ann stored as true and Bob as false.
        StandIns.click(activity.findViewById(R.id.bChat));
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        String chatId = chat.getStringExtra("chatId");
        DataSnapshot group = Runners.read("chatsRoot/groups/" + chatId);
        assertEquals(0L, group.child("info/type").getValue());
        assertEquals(true, group.child("recipients/" + ann).getValue());
        assertEquals(false, group.child("recipients/" + bob).getValue());

        // A second click reuses the existing chat, so the id is the same and there is still only
        // one group.
        StandIns.click(activity.findViewById(R.id.bChat));
        assertEquals(chatId, shadowOf(activity).getNextStartedActivity().getStringExtra("chatId"));
        assertTrue(Runners.read("chatsRoot/groups").getChildrenCount() == 1);
    }
}
