/*
 * Plays out one live-run session end to end. Alice starts a live run with three route points and a
 * distance, and bob opens it from his feed card. Bob sends a text cheer and a recorded voice
 * cheer, and the test checks the stored cheers, the saved recording file and the cheer counter. It
 * then pauses and deletes the run directly in the database and watches the status label move from
 * Live to Paused to Finished.
 */
package com.calrabex.pursuitapp.android.main.feed;

import static com.calrabex.pursuitapp.android.main.feed.FeedData.card;
import static com.calrabex.pursuitapp.android.main.feed.FeedData.feed;
import static com.calrabex.pursuitapp.android.main.feed.FeedData.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;
import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.StandIns;
import com.calrabex.pursuitapp.android.firebase.models.LiveRun;
import com.calrabex.pursuitapp.android.firebase.models.LiveRunPoint;
import com.calrabex.pursuitapp.android.firebase.models.User;

import java.io.File;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Watching a friend's live run from the feed and cheering. */
@RunWith(RobolectricTestRunner.class)
public class LiveBroadcastTest {
    /**
     * The data directory returned by StandIns.freshData; the voice cheer's recording file is
     * looked up under it.
     */
    private File data;

    @Before
    public void setUp() throws Exception {
        data = StandIns.freshData();
        FeedData.startApi();
    }

    @Test
    public void watchingALiveRunAndCheering() throws Exception {
        User alice = FeedData.signUp("Alice", "Runner", "alice");
        User bob = FeedData.signUp("Bob", "Jogger", "bob");
        FeedData.befriend(alice, bob);
        String liveRun = FeedData.liveRun(alice);
        for (int i = 0; i < 3; i++) {
            LiveRunPoint point = new LiveRunPoint();
            point.index = (long) i;
            point.pLat = 43.6532 + i * 0.001;
            point.pLong = -79.3832 + i * 0.001;
            LiveRunPoint.insert(liveRun, point, null);
        }
        LiveRun.Stats.getReference(liveRun).child("distance").setValue(1.5);
        FeedData.signIn(bob);
        // The microphone permission is granted before the screen opens, so the recording buttons
        // below can run without a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);

        StandIns.click(card(feed(FeedData.openFeed()), 0).findViewById(R.id.tvStartSpectating));
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(liveRun, open.getStringExtra("liveRunId"));
        assertEquals("alice", open.getStringExtra("userDisplayId"));
        // The activity is built from the captured intent, so it receives the same liveRunId and
        // userDisplayId extras that the feed card passed.
        LiveBroadcastActivity live = Robolectric.buildActivity(LiveBroadcastActivity.class, open).setup().get();
        StandIns.settle();
        assertEquals("Live", text(live, R.id.tvPauseStatus));
        assertEquals("@alice", text(live, R.id.tvUserName));

        // The keyboard icon shows the message field, and send posts the text as one cheer.
        StandIns.click(live.findViewById(R.id.ivKeyboard));
        ((EditText) live.findViewById(R.id.etMessage)).setText("Go Alice!");
        StandIns.click(live.findViewById(R.id.ibSend));

        StandIns.click(live.findViewById(R.id.ivMicrophone));
        // The first click on the record button starts one recording and the second stops it; the
        // send button then sends it as the second cheer.
        StandIns.click(live.findViewById(R.id.bRecordButton));
        StandIns.click(live.findViewById(R.id.bRecordButton));
        StandIns.click(live.findViewById(R.id.bSendButton));

        Map<?, ?> cheers = (Map<?, ?>) read("usersRoot/liveRuns/" + liveRun + "/cheers");
        assertEquals(2, cheers.size());
        String voice = null;
        // Each cheer is keyed by its id. Type 0 marks the voice cheer, whose key is also the
        // recording's file name; any other type must carry the typed text.
        for (Map.Entry<?, ?> cheer : cheers.entrySet()) {
            Map<?, ?> value = (Map<?, ?>) cheer.getValue();
            assertEquals(bob.id, value.get("userID"));
            if (((Number) value.get("type")).intValue() == 0) voice = (String) cheer.getKey();
            else assertEquals("Go Alice!", value.get("text"));
        }
        assertTrue(new File(data, "storage/files/recordings/cheers/" + voice + ".m4a").exists());
        // cheerCount is stored as a Long, hence 2L, and the screen's label follows it as "2
        // cheers".
        assertEquals(2L, read("usersRoot/liveRuns/" + liveRun + "/stats/cheerCount"));
        assertEquals("2 cheers", text(live, R.id.tvCheers));

        LiveRun.Stats.getReference(liveRun).child("paused").setValue(true);
        StandIns.settle();
        assertEquals("Paused", text(live, R.id.tvPauseStatus));
        // Removing the whole live-run node, rather than setting a flag, is what the screen reports
        // as finished.
        FirebaseDatabase.getInstance().getReference("usersRoot/liveRuns/" + liveRun).removeValue();
        StandIns.settle();
        assertEquals("Finished", text(live, R.id.tvPauseStatus));
    }

    /**
     * Reads a view's text by id from the activity, since FeedData.text takes a View rather than an
     * activity.
     */
    private static String text(LiveBroadcastActivity live, int id) {
        return ((TextView) live.findViewById(id)).getText().toString();
    }
}
