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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class RunTest {
    /** 0.0001 degrees of latitude apart (about 11.1 m), heading north. */
    private static final double[][] PATH = northPath(30);

    private User user;

    @Before
    public void setUp() throws Exception {
        StandIns.freshData();
        user = RunSupport.signIn();
    }

    private static double[][] northPath(int points) {
        double[][] path = new double[points][];
        for (int i = 0; i < points; i++) path[i] = new double[] {43.6532 + 0.0001 * i, -79.3832};
        return path;
    }

    private static double length(double[][] path) {
        double meters = 0;
        float[] result = new float[1];
        for (int i = 1; i < path.length; i++) {
            Location.distanceBetween(path[i - 1][0], path[i - 1][1], path[i][0], path[i][1], result);
            meters += result[0];
        }
        return meters;
    }

    private void allowLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private ActivityController<RunActivity> runScreen;

    /** RunActivity as RunFragment's Start opens it, with its RunService running. */
    private RunActivity startRun(int mode, long time, long distance) throws Exception {
        allowLocation();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RunActivity.class)
                .putExtra("selectedMode", mode).putExtra("selectedTime", time).putExtra("selectedDistance", distance);
        runScreen = Robolectric.buildActivity(RunActivity.class, intent).setup();
        StandIns.settle();
        RunSupport.runServices();
        return runScreen.get();
    }

    /** Holds End run; returns the summary intent RunActivity started once it has closed. */
    private Intent endRun(RunActivity run) throws Exception {
        RunSupport.hold(run.findViewById(R.id.lEndRun), 2000);
        assertTrue(run.isFinishing());
        runScreen.pause().stop().destroy();
        RunSupport.runServices();
        Intent summary = shadowOf(run).getNextStartedActivity();
        assertEquals(RunSummaryActivity.class.getName(), summary.getComponent().getClassName());
        return summary;
    }

    /** Picks the options-menu item with that title, as a tap on it does. */
    private static void option(AppCompatActivity activity, int title) throws Exception {
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (activity.getString(title).contentEquals(menu.getItem(i).getTitle())) {
                ((MenuBuilder) menu).performItemAction(menu.getItem(i), 0);
                StandIns.settle();
                return;
            }
        }
        throw new AssertionError("no menu item " + activity.getString(title));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Object read(String path) throws Exception {
        Object[] value = {null};
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        StandIns.settle();
        return value[0];
    }

    private static boolean stored(String path) throws Exception {
        boolean[] found = {false};
        FirebaseStorage.getInstance().getReference(path).getBytes(Long.MAX_VALUE).addOnSuccessListener(bytes -> found[0] = true);
        StandIns.settle();
        return found[0];
    }

    private static TempRun tempRun(String uid, String runId) {
        return Realm.getDefaultInstance().where(TempRun.class).equalTo("userId", uid).equalTo("runId", runId).findFirst();
    }

    private static <T extends Fragment> T fragment(List<Fragment> fragments, Class<T> cls) {
        for (Fragment f : fragments) if (cls.isInstance(f)) return cls.cast(f);
        return null;
    }

    // --- one test per job ---

    @Test
    public void prepareRunAsksForLocationKeepsTheTargetAndTurnsBroadcastingOn() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigation) main.findViewById(R.id.bnTabs)).setSelectedIndex(2, false);
        StandIns.settle();
        RunFragment runTab = fragment(main.getSupportFragmentManager().getFragments(), RunFragment.class);
        assertEquals(main.getString(R.string.no_location_info), runTab.tvRedMessage.getText().toString());
        assertEquals(View.GONE, runTab.bStart.getVisibility());

        StandIns.click(runTab.tvRedMessage);
        RunSupport.allow(main);
        assertEquals(View.VISIBLE, runTab.bStart.getVisibility());

        runTab.vpPager.setCurrentItem(RunFragment.FIRST_PAGE + 1, false);
        StandIns.settle();
        TimedRunFragment timed = fragment(runTab.getChildFragmentManager().getFragments(), TimedRunFragment.class);
        RunSupport.hold(timed.getView().findViewById(R.id.ibPlus), 0);
        assertEquals(315, UserUtils.getRunSelectedTime(main, user.id));

        StandIns.click(runTab.bBroadcasting);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        StandIns.settle();
        assertTrue(UserUtils.getRunBroadcasting(main, user.id));
        assertEquals(main.getString(R.string.broadcasting_on), runTab.bBroadcasting.getText().toString());
    }

    @Test
    public void recordingKeepsEveryFixAndShowsWhatTheServiceWorksOut() throws Exception {
        RunActivity run = startRun(2, 300, 1000);
        RunSupport.gps(PATH, 4000);

        String runId = runIdOf(run);
        assertEquals(PATH.length, tempRun(user.id, runId).getRunPoints().size());
        assertEquals(Functions.secondsToHoursStringFormat((PATH.length - 1) * 4), text(run, R.id.tvTime));
        assertEquals(String.format(Locale.US, "%.2f", (int) (Functions.convertDistanceToKmOrMi((long) length(PATH), 0) * 100) / 100.0),
                text(run, R.id.tvDistance));
        assertEquals(Boolean.TRUE, read("usersRoot/achievements/" + user.id + "/4"));
    }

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

        Intent summary = endRun(run);
        RunSupport.runServices();

        assertEquals(runId, summary.getStringExtra("runId"));
        assertEquals(length(PATH), summary.getDoubleExtra("runDistance", 0), 0.5);
        assertEquals(length(PATH) / 1000, ((Number) read("usersRoot/runs/" + user.id + "/" + runId + "/distance")).doubleValue(), 0.001);
        assertTrue(stored("files/runs/" + runId));
        assertTrue(tempRun(user.id, runId).isSent());
        assertNull(RunSupport.service(RunService.class));
        assertNull(RunSupport.service(DeleteSendRunsService.class));
    }

    private RunSummaryActivity recordAndReview() throws Exception {
        RunActivity run = startRun(2, 300, 1000);
        RunSupport.gps(PATH, 4000);
        Intent summary = endRun(run);
        RunSupport.runServices();
        RunSummaryActivity review = Robolectric.buildActivity(RunSummaryActivity.class, summary).setup().get();
        StandIns.settle();
        return review;
    }

    @Test
    public void summaryShowsTheStatsDrawsTheRouteAndKeepsRatingAndVisibility() throws Exception {
        RunSummaryActivity review = recordAndReview();
        String runId = review.getIntent().getStringExtra("runId");
        assertEquals("First Run", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.md_title)).getText().toString());

        assertEquals("0.20 mi", text(review, R.id.tvDistance));
        ViewGroup map = review.findViewById(R.id.mvMap);
        ImageView route = (ImageView) map.getChildAt(map.getChildCount() - 1);
        assertTrue(route.getDrawable() instanceof BitmapDrawable);

        StandIns.click(review.findViewById(R.id.rlHistoryVisibility));
        assertEquals(Boolean.TRUE, read("usersRoot/runs/" + user.id + "/" + runId + "/hidden"));
        io.techery.properratingbar.ProperRatingBar rating = review.findViewById(R.id.prbRatingBar);
        StandIns.click(((ViewGroup) rating).getChildAt(3));
        assertEquals(4L, read("usersRoot/runs/" + user.id + "/" + runId + "/rating"));
    }

    @Test
    public void sharingPostsTheRunWithItsImageToTheFeed() throws Exception {
        RunSummaryActivity review = recordAndReview();
        RunSummaryFragment summary = fragment(review.getSupportFragmentManager().getFragments(), RunSummaryFragment.class);
        summary.customizeShare(true);
        RunSupport.allow(review);
        Intent customizeIntent = shadowOf(review).getNextStartedActivity();
        assertEquals(RunShareCustomizeActivity.class.getName(), customizeIntent.getComponent().getClassName());

        RunShareCustomizeActivity customize = Robolectric.buildActivity(RunShareCustomizeActivity.class, customizeIntent).setup().get();
        option(customize, R.string.done);
        Intent shareIntent = shadowOf(customize).getNextStartedActivityForResult().intent;
        assertTrue(shareIntent.getBooleanExtra("overlayVisible", false));
        assertEquals("#22a3d8", shareIntent.getStringExtra("overlayColor"));

        RunShareActivity share = Robolectric.buildActivity(RunShareActivity.class, shareIntent).setup().get();
        StandIns.settle();
        ((TextView) share.findViewById(R.id.etShareContentDescription)).setText("Morning loop");
        option(share, R.string.done);

        assertEquals(1L, read("usersRoot/users/" + user.id + "/numShares"));
        assertEquals(Boolean.TRUE, read("usersRoot/achievements/" + user.id + "/11"));
        java.util.Map<?, ?> posts = (java.util.Map<?, ?>) read("postsRoot/posts");
        java.util.Map<?, ?> post = (java.util.Map<?, ?>) posts.values().iterator().next();
        assertEquals("Morning loop", post.get("content"));
        assertEquals(review.getIntent().getStringExtra("runId"), post.get("runID"));
        assertTrue(stored("images/posts/" + posts.keySet().iterator().next()));
    }

    @Test
    public void editingASharedRunChangesOnlyItsText() throws Exception {
        RunPost post = new RunPost();
        post.content = "Old text";
        post.runID = "run1";
        String[] postId = {null};
        RunPost.insert(post, new byte[] {1, 2, 3}, (success, key) -> postId[0] = key);
        StandIns.settle();

        RunShareActivity edit = Robolectric.buildActivity(RunShareActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RunShareActivity.class).putExtra("postId", postId[0])).setup().get();
        StandIns.settle();
        TextView text = edit.findViewById(R.id.etShareContentDescription);
        assertEquals("Old text", text.getText().toString());
        text.setText("New text");
        option(edit, R.string.done);

        assertEquals("New text", read("postsRoot/posts/" + postId[0] + "/content"));
        assertEquals("run1", read("postsRoot/posts/" + postId[0] + "/runID"));
        assertTrue(edit.isFinishing());
    }

    @Test
    public void settingsKeepTheFeedbackChoicesAndThePreviewSpeaks() throws Exception {
        RunSettingsActivity settings = Robolectric.buildActivity(RunSettingsActivity.class).setup().get();
        tap(settings, R.string.auto_voice_feedback);
        FeedbackOptionsActivity options = Robolectric.buildActivity(FeedbackOptionsActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        RunSupport.runServices();

        tap(options, R.string.preview_voice_over);
        assertNotNull(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());

        tap(options, R.string.feedback_frequency);
        FeedbackFrequencyActivity frequency = Robolectric.buildActivity(FeedbackFrequencyActivity.class,
                shadowOf(options).getNextStartedActivity()).setup().get();
        List<View> radios = new java.util.ArrayList<>();
        collect(frequency.getWindow().getDecorView(), R.id.rbRadio, radios);
        StandIns.click(radios.get(4));

        RunSettings saved = UserUtils.getRunSettings(frequency, user.id);
        assertEquals(RunSettings.FeedbackOptions.FEEDBACK_FREQUENCY_UNIT_TIME, saved.getFeedbackOptions().getFeedbackFrequencyUnit());
        assertEquals(5f, saved.getFeedbackOptions().getFeedbackFrequencyValue(), 0);
        assertFalse(((android.widget.CompoundButton) radios.get(2)).isChecked());
    }

    private static void tap(Activity activity, int label) throws Exception {
        View v = withText(activity.getWindow().getDecorView(), activity.getString(label));
        while (!v.isClickable()) v = (View) v.getParent();
        StandIns.click(v);
    }

    private static View withText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = withText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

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
        UserUtils.saveRunBroadcasting(RuntimeEnvironment.getApplication(), user.id, true);
        RunActivity run = startRun(2, 300, 1000);
        RunSupport.gps(northPath(3), 4000);
        java.util.Map<?, ?> live = (java.util.Map<?, ?>) read("usersRoot/liveRuns");
        assertEquals(1, live.size());

        Cheer cheer = new Cheer();
        cheer.type = Cheer.TYPE_TEXT;
        cheer.text = "Go Ann";
        cheer.userID = friend.id;
        cheer.date = Functions.getTorontoDateFormat().format(new java.util.Date());
        Cheer.insert((String) live.keySet().iterator().next(), cheer, (ok, id) -> { });
        StandIns.settle();
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList().toString().contains("Go Ann"));

        String runId = endRun(run).getStringExtra("runId");
        CheersActivity cheers = Robolectric.buildActivity(CheersActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CheersActivity.class).putExtra("runId", runId)).setup().get();
        StandIns.settle();
        assertEquals(1, ((RecyclerView) cheers.findViewById(R.id.rvList)).getAdapter().getItemCount());
    }

    @Test
    public void deleteRunRemovesTheRunAndTheServiceRemovesItsTrack() throws Exception {
        RunSummaryActivity review = recordAndReview();
        String runId = review.getIntent().getStringExtra("runId");
        assertTrue(stored("files/runs/" + runId));

        RunSummaryActivity.deleteRun(review, user.id, runId);
        RunSupport.runServices();

        assertNull(read("usersRoot/runs/" + user.id + "/" + runId));
        assertFalse(stored("files/runs/" + runId));
        assertNull(tempRun(user.id, runId));
        assertNull(RunSupport.service(DeleteSendRunsService.class));
    }
}
