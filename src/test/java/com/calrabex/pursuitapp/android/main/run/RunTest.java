/*
 * Robolectric tests that record a run from start to summary, share and delete it, and check the
 * rules behind the counters and voice feedback. Each test fixes Joda time at noon, starts from
 * fresh data and signs a user in through RunSupport. A run starts as RunActivity with a mode and a
 * target, and RunSupport.runServices starts the services the app asked for. RunSupport.gps feeds
 * fixes while moving the clock, so timers and the service work as on a device. Results are read
 * back from the Firebase database and storage through read and stored, from Realm through tempRun,
 * and from the text-to-speech engine's spoken list.
 */
package com.calrabex.pursuitapp.android.main.run;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.StandIns;
import com.calrabex.pursuitapp.android.firebase.models.Cheer;
import com.calrabex.pursuitapp.android.firebase.models.RunPost;
import com.calrabex.pursuitapp.android.firebase.models.User;
import com.calrabex.pursuitapp.android.main.MainActivity;
import com.calrabex.pursuitapp.android.main.run.utils.DeleteSendRunsService;
import com.calrabex.pursuitapp.android.main.run.utils.RunService;
import com.calrabex.pursuitapp.android.main.run.utils.RunSettings;
import com.calrabex.pursuitapp.android.utils.Functions;
import com.calrabex.pursuitapp.android.utils.UserUtils;
import com.calrabex.pursuitapp.android.utils.realm.TempRun;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;

import io.realm.Realm;
import it.sephiroth.android.library.bottomnavigation.BottomNavigation;

import java.util.List;
import java.util.Locale;

import org.joda.time.DateTimeUtils;
import org.joda.time.LocalDateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import restapi.RestApiServer;

@RunWith(RobolectricTestRunner.class)
public class RunTest {
    /** 0.0001 degrees of latitude apart (about 11.1 m), heading north. */
    private static final double[][] PATH = northPath(30);

    /**
     * The account RunSupport.signIn made in setUp; database paths are built from its id.
     */
    private User user;

    @Before
    public void setUp() throws Exception {
        // noon of an ordinary day on the phone's clock: a run earns no night, early-morning or holiday badge
        DateTimeUtils.setCurrentMillisFixed(new LocalDateTime(2027, 3, 17, 12, 0).toDateTime().getMillis());
        // Fresh data comes before sign-in, so the new account is the only one.
        StandIns.freshData();
        user = RunSupport.signIn();
    }

    @After
    public void tearDown() {
        // Puts Joda time back on the system clock, so the fixed noon does not reach later tests.
        DateTimeUtils.setCurrentMillisSystem();
    }

    /**
     * Each point is 0.0001 degrees further north than the last, at one longitude; n points give n
     * − 1 steps, so 30 points span about 322 m.
     */
    private static double[][] northPath(int points) {
        double[][] path = new double[points][];
        for (int i = 0; i < points; i++) path[i] = new double[] {43.6532 + 0.0001 * i, -79.3832};
        return path;
    }

    /**
     * Sums Location.distanceBetween in metres over each consecutive pair of points; a path of
     * fewer than two points gives 0.
     */
    private static double length(double[][] path) {
        double meters = 0;
        float[] result = new float[1];
        for (int i = 1; i < path.length; i++) {
            Location.distanceBetween(path[i - 1][0], path[i - 1][1], path[i][0], path[i][1], result);
            meters += result[0];
        }
        return meters;
    }

    /**
     * Granted on the application, so RunActivity finds location allowed without a permission
     * prompt.
     */
    private void allowLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Kept so that endRun can take the same activity through pause, stop and destroy.
     */
    private ActivityController<RunActivity> runScreen;

    /** RunActivity as RunFragment's Start opens it, with its RunService running. */
    private RunActivity startRun(int mode, long time, long distance) throws Exception {
        // Modes as the tests use them: 0 counts down a time in seconds and 1 counts down a
        // distance in metres.
        allowLocation();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RunActivity.class)
                .putExtra("selectedMode", mode).putExtra("selectedTime", time).putExtra("selectedDistance", distance);
        runScreen = Robolectric.buildActivity(RunActivity.class, intent).setup();
        settle();
        // The activity only asked for RunService; runServices creates and starts it, so fixes are
        // recorded from here on.
        RunSupport.runServices();
        return runScreen.get();
    }

    /** Pauses, holds End run (shown once paused); returns the summary intent RunActivity started once it has closed. */
    private Intent endRun(RunActivity run) throws Exception {
        // The pause click must come before the hold, and the hold lasts 3 s of clock time.
        click(run.findViewById(R.id.lPauseUnlockResume));
        RunSupport.hold(run.findViewById(R.id.lEndRun), 3000);
        assertTrue(run.isFinishing());
        // Robolectric does not take a finishing activity down by itself, so the lifecycle is run
        // down here; runServices then handles the stop requests that follow.
        runScreen.pause().stop().destroy();
        RunSupport.runServices();
        Intent summary = shadowOf(run).getNextStartedActivity();
        assertEquals(RunSummaryActivity.class.getName(), summary.getComponent().getClassName());
        return summary;
    }

    /** Picks the options-menu item with that title, as a tap on it does. */
    private static void option(AppCompatActivity activity, int title) throws Exception {
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // At most 20 passes, with the loop header settling after each pass that does not find the
        // title.
        for (int tries = 0; tries < 20; tries++, settle()) { // the menu is made on a later frame
            for (int i = 0; i < menu.size(); i++) {
                // contentEquals compares the string with the item's CharSequence title, whatever
                // type that title has.
                if (activity.getString(title).contentEquals(menu.getItem(i).getTitle())) {
                    ((MenuBuilder) menu).performItemAction(menu.getItem(i), 0);
                    settle();
                    return;
                }
            }
        }
        // Reached only if the item never appeared in 20 passes.
        throw new AssertionError("no menu item " + activity.getString(title));
    }

    /** Lets the app answer; during and after a run, drawing follows the clock (see RunSupport). */
    private static void settle() throws Exception {
        // StandIns.settle lets pending work answer; runServices then starts or stops the services
        // the app asked for and, during a run, moves drawing on by a frame.
        StandIns.settle();
        RunSupport.runServices();
    }

    private static void click(View view) throws Exception {
        view.performClick();
        settle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Reads a value once through a single-value listener and settles until it answers, at most 100
     * times; null comes back for an absent value, a cancelled read or no answer.
     */
    private static Object read(String path) throws Exception {
        Object[] value = {null};
        boolean[] done = {false};
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
                done[0] = true;
            }

            @Override
            public void onCancelled(DatabaseError error) {
                done[0] = true;
            }
        });
        for (int i = 0; i < 100 && !done[0]; i++) settle();
        return value[0];
    }

    /**
     * found[1] marks that the download answered at all and ends the wait; found[0] is set only on
     * success, so a missing file gives false.
     */
    private static boolean stored(String path) throws Exception {
        boolean[] found = {false, false};
        FirebaseStorage.getInstance().getReference(path).getBytes(Long.MAX_VALUE)
                .addOnSuccessListener(bytes -> found[0] = found[1] = true).addOnFailureListener(e -> found[1] = true);
        for (int i = 0; i < 100 && !found[1]; i++) settle();
        return found[0];
    }

    /**
     * The local Realm record of the run, matched on both user id and run id; null once it is
     * deleted.
     */
    private static TempRun tempRun(String uid, String runId) {
        return Realm.getDefaultInstance().where(TempRun.class).equalTo("userId", uid).equalTo("runId", runId).findFirst();
    }

    /**
     * The first fragment of that class in the list, or null.
     */
    private static <T extends Fragment> T fragment(List<Fragment> fragments, Class<T> cls) {
        for (Fragment f : fragments) if (cls.isInstance(f)) return cls.cast(f);
        return null;
    }

    // --- one test per job ---

    @Test
    public void prepareRunAsksForLocationKeepsTheTargetAndTurnsBroadcastingOn() throws Exception {
        RestApiServer api = RestApiServer.start(); // the feed asks it for friend suggestions
        System.setProperty("pursuit.api.url", api.baseUrl());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigation) main.findViewById(R.id.bnTabs)).setSelectedIndex(2, false);
        settle();
        RunFragment runTab = fragment(main.getSupportFragmentManager().getFragments(), RunFragment.class);
        // Without location permission, the tab shows the no-location message and hides Start.
        assertEquals(main.getString(R.string.no_location_info), runTab.tvRedMessage.getText().toString());
        assertEquals(View.GONE, runTab.bStart.getVisibility());

        // Tapping the message asks for the permission, and allowing it makes Start appear.
        click(runTab.tvRedMessage);
        RunSupport.allow(main);
        assertEquals(View.VISIBLE, runTab.bStart.getVisibility());

        // One page past FIRST_PAGE is the timed-run page.
        runTab.vpPager.setCurrentItem(RunFragment.FIRST_PAGE + 1, false);
        settle();
        TimedRunFragment timed = fragment(runTab.getChildFragmentManager().getFragments(), TimedRunFragment.class);
        // A hold of 0 ms is a single tap on plus; the new target is stored per user and read back
        // as 315.
        RunSupport.hold(timed.getView().findViewById(R.id.ibPlus), 0);
        assertEquals(315, UserUtils.getRunSelectedTime(main, user.id));

        // Broadcasting turns on only after the confirm dialog's positive button, and the choice is
        // stored per user.
        click(runTab.bBroadcasting);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        settle();
        assertTrue(UserUtils.getRunBroadcasting(main, user.id));
        assertEquals(main.getString(R.string.broadcasting_on), runTab.bBroadcasting.getText().toString());
        api.stop();
    }

    @Test
    public void recordingKeepsEveryFixAndShowsWhatTheServiceWorksOut() throws Exception {
        // 30 fixes 4 s apart, and the clock also moves 4 s after the last fix, so the time reads
        // 120 s.
        RunActivity run = startRun(2, 300, 1000);
        RunSupport.gps(PATH, 4000);

        String runId = runIdOf(run);
        // Every fix, the first included, is kept in the local TempRun.
        assertEquals(PATH.length, tempRun(user.id, runId).getRunPoints().size());
        assertEquals(Functions.secondsToHoursStringFormat(PATH.length * 4), text(run, R.id.tvTime));
        // The distance shown is truncated, not rounded, to two decimals: about 322 m is 0.2002 mi,
        // shown as 0.20.
        assertEquals(String.format(Locale.US, "%.2f", (int) (Functions.convertDistanceToKmOrMi((long) length(PATH), 0) * 100) / 100.0),
                text(run, R.id.tvDistance));
        // 9:39 per mile matches the 116 s between the first and last fix (29 gaps of 4 s) over
        // 0.2002 mi: 116 / 0.2002 ≈ 579 s.
        assertEquals("9:39", text(run, R.id.tvPace));
        assertEquals(Boolean.TRUE, read("usersRoot/achievements/" + user.id + "/4"));
    }

    /**
     * runId is a private field of RunActivity, read by reflection because the id is needed before
     * any summary carries it.
     */
    private static String runIdOf(RunActivity run) throws Exception {
        java.lang.reflect.Field field = RunActivity.class.getDeclaredField("runId");
        field.setAccessible(true);
        return (String) field.get(run);
    }

    @Test
    public void holdingEndRunSavesTheRunUploadsTheTrackAndOpensTheSummary() throws Exception {
        RunActivity run = startRun(2, 300, 1000);
        RunSupport.gps(PATH, 4000);
        String runId = runIdOf(run);

        // A further runServices lets the services started when the run ended finish and stop.
        Intent summary = endRun(run);
        RunSupport.runServices();

        assertEquals(runId, summary.getStringExtra("runId"));
        // The summary carries the distance in metres (checked within 0.5 m), while the database
        // stores kilometres, hence the division by 1000.
        assertEquals(length(PATH), summary.getDoubleExtra("runDistance", 0), 0.5);
        assertEquals(length(PATH) / 1000, ((Number) read("usersRoot/runs/" + user.id + "/" + runId + "/distance")).doubleValue(), 0.001);
        // The track is uploaded under files/runs by run id, and the local TempRun is marked as
        // sent.
        assertTrue(stored("files/runs/" + runId));
        assertTrue(tempRun(user.id, runId).isSent());
        // Neither service is still running afterwards.
        assertNull(RunSupport.service(RunService.class));
        assertNull(RunSupport.service(DeleteSendRunsService.class));
    }

    /**
     * Records the 30-point run, ends it, and opens the summary from the intent RunActivity
     * started.
     */
    private RunSummaryActivity recordAndReview() throws Exception {
        RunActivity run = startRun(2, 300, 1000);
        RunSupport.gps(PATH, 4000);
        Intent summary = endRun(run);
        RunSupport.runServices();
        RunSummaryActivity review = Robolectric.buildActivity(RunSummaryActivity.class, summary).setup().get();
        settle();
        return review;
    }

    @Test
    public void summaryShowsTheStatsDrawsTheRouteAndKeepsRatingAndVisibility() throws Exception {
        RunSummaryActivity review = recordAndReview();
        String runId = review.getIntent().getStringExtra("runId");
        // This is the user's first run, so the summary opens a dialog titled First Run.
        assertEquals("First Run", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.md_title)).getText().toString());

        assertEquals("0.20 mi", text(review, R.id.tvDistance));
        ViewGroup map = review.findViewById(R.id.mvMap);
        // The route image reaches the map later; up to 100 settles wait until the map's last child
        // is an ImageView holding a bitmap.
        for (int i = 0; i < 100 && !(map.getChildAt(map.getChildCount() - 1) instanceof ImageView
                && ((ImageView) map.getChildAt(map.getChildCount() - 1)).getDrawable() instanceof BitmapDrawable); i++) settle();
        ImageView route = (ImageView) map.getChildAt(map.getChildCount() - 1);
        assertTrue(route.getDrawable() instanceof BitmapDrawable);

        // Each tap is written at once: the visibility row sets hidden to true, and star index 3
        // gives a rating of 4.
        click(review.findViewById(R.id.rlHistoryVisibility));
        assertEquals(Boolean.TRUE, read("usersRoot/runs/" + user.id + "/" + runId + "/hidden"));
        io.techery.properratingbar.ProperRatingBar rating = review.findViewById(R.id.prbRatingBar);
        click(((ViewGroup) rating).getChildAt(3));
        assertEquals(4L, read("usersRoot/runs/" + user.id + "/" + runId + "/rating"));
    }

    @Test
    public void sharingPostsTheRunWithItsImageToTheFeed() throws Exception {
        RunSummaryActivity review = recordAndReview();
        ViewGroup map = review.findViewById(R.id.mvMap);
        for (int i = 0; i < 100 && map.getChildCount() == 0; i++) settle(); // the route is drawn
        RunSummaryFragment summary = fragment(review.getSupportFragmentManager().getFragments(), RunSummaryFragment.class);
        // customizeShare(true) asks for a permission first; once it is allowed, the customize
        // screen starts, possibly some settles later.
        summary.customizeShare(true);
        RunSupport.allow(review);
        Intent customizeIntent = shadowOf(review).getNextStartedActivity(); // the permission request
        // Intents without a component, such as the recorded permission request, are skipped until
        // the customize screen's start appears.
        for (int i = 0; i < 100 && (customizeIntent == null || customizeIntent.getComponent() == null); i++) {
            settle();
            customizeIntent = shadowOf(review).getNextStartedActivity();
        }
        assertEquals(RunShareCustomizeActivity.class.getName(), customizeIntent.getComponent().getClassName());

        RunShareCustomizeActivity customize = Robolectric.buildActivity(RunShareCustomizeActivity.class, customizeIntent).setup().get();
        option(customize, R.string.done);
        // Done starts the share screen for a result, with the overlay choices as extras; the
        // colour is checked as the string that was passed.
        Intent shareIntent = shadowOf(customize).getNextStartedActivityForResult().intent;
        assertTrue(shareIntent.getBooleanExtra("overlayVisible", false));
        assertEquals("#22a3d8", shareIntent.getStringExtra("overlayColor"));

        RunShareActivity share = Robolectric.buildActivity(RunShareActivity.class, shareIntent).setup().get();
        settle();
        ((TextView) share.findViewById(R.id.etShareContentDescription)).setText("Morning loop");
        // Done on the share screen posts the run.
        option(share, R.string.done);

        assertEquals(1L, read("usersRoot/users/" + user.id + "/numShares"));
        assertEquals(Boolean.TRUE, read("usersRoot/achievements/" + user.id + "/11"));
        // The feed had no posts before, so the first entry under postsRoot/posts is this one, and
        // its key also names the post image in storage.
        java.util.Map<?, ?> posts = (java.util.Map<?, ?>) read("postsRoot/posts");
        java.util.Map<?, ?> post = (java.util.Map<?, ?>) posts.values().iterator().next();
        assertEquals("Morning loop", post.get("content"));
        assertEquals(review.getIntent().getStringExtra("runId"), post.get("runID"));
        assertTrue(stored("images/posts/" + posts.keySet().iterator().next()));
    }

    @Test
    public void editingASharedRunChangesOnlyItsText() throws Exception {
        // The post is inserted directly with a three-byte image, and its new key comes back
        // through the callback once settled.
        RunPost post = new RunPost();
        post.content = "Old text";
        post.runID = "run1";
        String[] postId = {null};
        RunPost.insert(post, new byte[] {1, 2, 3}, (success, key) -> postId[0] = key);
        settle();

        RunShareActivity edit = Robolectric.buildActivity(RunShareActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RunShareActivity.class).putExtra("postId", postId[0])).setup().get();
        settle();
        TextView text = edit.findViewById(R.id.etShareContentDescription);
        assertEquals("Old text", text.getText().toString());
        text.setText("New text");
        // Done saves the edit: the content changes, while runID keeps its earlier value.
        option(edit, R.string.done);

        assertEquals("New text", read("postsRoot/posts/" + postId[0] + "/content"));
        assertEquals("run1", read("postsRoot/posts/" + postId[0] + "/runID"));
        assertTrue(edit.isFinishing());
    }

    @Test
    public void settingsKeepTheFeedbackChoicesAndThePreviewSpeaks() throws Exception {
        // Each screen here is started by the one before it, and the recorded intent is used to
        // build the next one.
        RunSettingsActivity settings = Robolectric.buildActivity(RunSettingsActivity.class).setup().get();
        tap(settings, R.string.auto_voice_feedback);
        FeedbackOptionsActivity options = Robolectric.buildActivity(FeedbackOptionsActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        // Lets the options screen's text-to-speech engine report that it is ready, so the preview
        // can speak.
        RunSupport.runServices();

        tap(options, R.string.preview_voice_over);
        assertNotNull(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());

        tap(options, R.string.feedback_frequency);
        FeedbackFrequencyActivity frequency = Robolectric.buildActivity(FeedbackFrequencyActivity.class,
                shadowOf(options).getNextStartedActivity()).setup().get();
        List<View> radios = new java.util.ArrayList<>();
        collect(frequency.getWindow().getDecorView(), R.id.rbRadio, radios);
        // The fifth radio (index 4) is stored as a time frequency with value 5, and index 2 is
        // left unchecked.
        click(radios.get(4));

        RunSettings saved = UserUtils.getRunSettings(frequency, user.id);
        assertEquals(RunSettings.FeedbackOptions.FEEDBACK_FREQUENCY_UNIT_TIME, saved.getFeedbackOptions().getFeedbackFrequencyUnit());
        assertEquals(5f, saved.getFeedbackOptions().getFeedbackFrequencyValue(), 0);
        assertFalse(((android.widget.CompoundButton) radios.get(2)).isChecked());
    }

    /**
     * Finds the label's TextView and climbs to its first clickable ancestor, the row that takes
     * the click; a label that is not on screen gives null, so the loop throws.
     */
    private static void tap(Activity activity, int label) throws Exception {
        View v = withText(activity.getWindow().getDecorView(), activity.getString(label));
        while (!v.isClickable()) v = (View) v.getParent();
        click(v);
    }

    /**
     * Depth-first in child order: returns the first TextView whose text equals the string, or
     * null.
     */
    private static View withText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = withText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Adds every view with that id in tree order, each parent before its children.
     */
    private static void collect(View v, int id, List<View> found) {
        if (v.getId() == id) found.add(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), id, found);
    }

    @Test
    public void cheersSentDuringABroadcastRunAreSpokenKeptAndListed() throws Exception {
        User friend = new User();
        friend.id = "friend1";
        friend.fname = "Bo";
        friend.lname = "Cheerer";
        User.addUser(friend.id, friend);
        // Broadcasting is saved before the run starts, so the run is published under liveRuns.
        UserUtils.saveRunBroadcasting(RuntimeEnvironment.getApplication(), user.id, true);
        RunActivity run = startRun(2, 300, 1000);
        // After three fixes exactly one live run is expected, and its key is where the cheer goes.
        RunSupport.gps(northPath(3), 4000);
        java.util.Map<?, ?> live = (java.util.Map<?, ?>) read("usersRoot/liveRuns");
        assertEquals(1, live.size());

        Cheer cheer = new Cheer();
        cheer.type = Cheer.TYPE_TEXT;
        cheer.text = "Go Ann";
        cheer.userID = friend.id;
        cheer.date = Functions.getTorontoDateFormat().format(new java.util.Date());
        // Inserted under the live run's key; settling lets the running screen receive the cheer
        // and speak its text.
        Cheer.insert((String) live.keySet().iterator().next(), cheer, (ok, id) -> { });
        settle();
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList().toString().contains("Go Ann"));

        // Once the run ends, the cheers screen for that run lists the single cheer.
        String runId = endRun(run).getStringExtra("runId");
        CheersActivity cheers = Robolectric.buildActivity(CheersActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CheersActivity.class).putExtra("runId", runId)).setup().get();
        settle();
        assertEquals(1, ((RecyclerView) cheers.findViewById(R.id.rvList)).getAdapter().getItemCount());
    }

    @Test
    public void deleteRunRemovesTheRunAndTheServiceRemovesItsTrack() throws Exception {
        RunSummaryActivity review = recordAndReview();
        String runId = review.getIntent().getStringExtra("runId");
        assertTrue(stored("files/runs/" + runId));

        // deleteRun is called directly with the summary as context; the track and the TempRun are
        // removed by DeleteSendRunsService, which runServices starts and then sees stop.
        RunSummaryActivity.deleteRun(review, user.id, runId);
        RunSupport.runServices();

        assertNull(read("usersRoot/runs/" + user.id + "/" + runId));
        assertFalse(stored("files/runs/" + runId));
        assertNull(tempRun(user.id, runId));
        assertNull(RunSupport.service(DeleteSendRunsService.class));
    }

    // --- the rules the jobs rest on ---

    private static double[][] part(int from, int to) {
        // Points from index from, up to but not including index to.
        return java.util.Arrays.copyOfRange(PATH, from, to);
    }

    @Test
    public void aPauseLeavesItsTimeAndDistanceOut() throws Exception {
        RunActivity run = startRun(2, 300, 1000);
        // 5 fixes take 20 s; then 3 fixes 10 s apart lie far to the north while paused (30 s);
        // then 5 more take 20 s. Only the 40 s outside the pause count, and the distance leaves
        // out the paused points and the jumps to and from them.
        RunSupport.gps(part(0, 5), 4000);
        click(run.findViewById(R.id.lPauseUnlockResume));
        RunSupport.gps(new double[][] {{43.70, -79.3832}, {43.71, -79.3832}, {43.72, -79.3832}}, 10000);
        click(run.findViewById(R.id.lPauseUnlockResume));
        RunSupport.gps(part(10, 15), 4000);

        Intent summary = endRun(run);
        assertEquals(40, summary.getLongExtra("runTime", 0));
        assertEquals(length(part(0, 5)) + length(part(10, 15)), summary.getDoubleExtra("runDistance", 0), 0.5);
    }

    @Test
    public void aKilometreSlowerThanFiveMinutesEarnsNoFastSplitBadge() throws Exception {
        startRun(2, 300, 1000);
        RunSupport.gps(northPath(100), 4000); // 1.1 km at 6 minutes a kilometre

        assertNull(read("usersRoot/achievements/" + user.id + "/33"));
    }

    @Test
    public void aTimedRunCountsDownToItsGoalThenUp() throws Exception {
        // Counts down from 60 s: 6 fixes at 4 s leave 60 − 24 = 36 s, shown as 0:36; 12 more make
        // 72 s, past the goal, so the time counts up and shows 1:12.
        RunActivity run = startRun(0, 60, 1000);
        assertEquals("1:00", text(run, R.id.tvTime));
        RunSupport.gps(part(0, 6), 4000);
        assertEquals("0:36", text(run, R.id.tvTime));
        RunSupport.gps(part(6, 18), 4000);
        assertEquals("1:12", text(run, R.id.tvTime));
    }

    @Test
    public void aDistanceRunCountsDownToItsGoalThenUp() throws Exception {
        // 200 m is 0.124 mi, shown as 0.12. part(9, 30) starts again at point 9, so the repeated
        // point adds no distance. At about 322 m in all, past the goal, the total 0.20 mi is
        // shown.
        RunActivity run = startRun(1, 300, 200);
        assertEquals("0.12", text(run, R.id.tvDistance));
        RunSupport.gps(part(0, 10), 4000);
        assertEquals(String.format(Locale.US, "%.2f", (int) (Functions.convertDistanceToKmOrMi(200 - (long) length(part(0, 10)), 0) * 100) / 100.0),
                text(run, R.id.tvDistance));
        RunSupport.gps(part(9, 30), 4000);
        assertEquals("0.20", text(run, R.id.tvDistance));
    }

    /** Statistics spoken by the run's text-to-speech. */
    private static List<String> spoken() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
    }

    /**
     * Saved before the run starts, so the run picks these settings up.
     */
    private void feedbackEvery(int unit, float value, boolean pace) {
        RunSettings settings = UserUtils.getRunSettings(RuntimeEnvironment.getApplication(), user.id);
        settings.getFeedbackOptions().setFeedbackFrequencyUnit(unit);
        settings.getFeedbackOptions().setFeedbackFrequencyValue(value);
        settings.getFeedbackOptions().setFeedbackPace(pace);
        settings.save(RuntimeEnvironment.getApplication(), user.id);
    }

    @Test
    public void feedbackIsSpokenAtTheSetDistance() throws Exception {
        // Points 0.001 degrees apart are about 111 m, so 10 points cover about 1000 m, or 0.62 mi;
        // quarter-mile steps are passed at 0.25 and 0.50, hence two announcements, both with pace.
        feedbackEvery(RunSettings.FeedbackOptions.FEEDBACK_FREQUENCY_UNIT_DISTANCE, 0.25f, true);
        startRun(2, 300, 1000);
        double[][] kilometer = new double[10][];
        for (int i = 0; i < 10; i++) kilometer[i] = new double[] {43.6532 + 0.001 * i, -79.3832};
        RunSupport.gps(kilometer, 30000);

        assertEquals(2, spoken().size());
        assertTrue(spoken().get(0).contains("pace"));
    }

    @Test
    public void feedbackIsSpokenAtTheSetTimeAlsoWithPaceOff() throws Exception {
        // 23 fixes with 30 s after each make 690 s, or 11.5 minutes, so the 5-minute step is
        // passed at 5 and 10 minutes: two announcements, both without pace.
        feedbackEvery(RunSettings.FeedbackOptions.FEEDBACK_FREQUENCY_UNIT_TIME, 5f, false);
        startRun(2, 300, 1000);
        RunSupport.gps(northPath(23), 30000);

        assertEquals(2, spoken().size());
        assertTrue(spoken().get(1).contains("minutes"));
        assertFalse(spoken().get(1).contains("pace"));
    }
}
