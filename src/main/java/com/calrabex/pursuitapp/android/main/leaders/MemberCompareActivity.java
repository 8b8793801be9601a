/*
 * Shows a side-by-side comparison of running totals between the signed-in user and another member,
 * whose id arrives in the intent extra "competitorId". onCreate starts two independent GroupMember
 * downloads and loads both profile photos. Each download's completion callback bumps a shared
 * AtomicInteger, and only after both have finished does updateProgress set the toolbar title and
 * fill eight rows of distance and time. compareByDistance and compareByTime draw each row and bold
 * the larger value. The chat button opens an existing chat with the competitor, or creates one
 * first.
 */
package com.calrabex.pursuitapp.android.main.leaders;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.elvishew.xlog.XLog;
import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.storage.FirebaseStorage;
import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.firebase.models.ChatGroup;
import com.calrabex.pursuitapp.android.firebase.models.User;
import com.calrabex.pursuitapp.android.main.leaders.utils.GroupMember;
import com.calrabex.pursuitapp.android.main.profile.ChatActivity;
import com.calrabex.pursuitapp.android.utils.AuthActivity;
import com.calrabex.pursuitapp.android.utils.Functions;
import com.calrabex.pursuitapp.android.utils.RunsStats;
import com.calrabex.pursuitapp.android.utils.UserSingleton;
import com.calrabex.pursuitapp.android.utils.UserUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

public class MemberCompareActivity extends AuthActivity {

    /**
     * Number of completion callbacks updateProgress waits for. It matches the two
     * getGroupMemberById calls in onCreate, so adding another download means raising it.
     */
    private static final int ASYNC_TASKS_COUNT = 2;
    /**
     * Unit setting read from UserUtils in onCreate. A value above zero selects the km suffix and
     * anything else selects mi; the value is passed unchanged to the distance converter.
     */
    private int unitsOfMeasure = 0;
    private GroupMember user;
    private GroupMember competitor;
    private String unitString;
    /**
     * Shared counter incremented by both download callbacks. incrementAndGet gives each callback
     * its own value, so only the callback that brings the count to two triggers the display.
     */
    private AtomicInteger progress = new AtomicInteger(0);

    @BindView(R.id.tToolbar) View toolbar;
    @BindView(R.id.civMyPhoto) CircleImageView civMyPhoto;
    @BindView(R.id.civPhotoCompetitor) CircleImageView civCompetitorPhoto;

    @BindView(R.id.tvMyWeekDistance) TextView tvMyWeekDistance;
    @BindView(R.id.tvMyWeekTime) TextView tvMyWeekTime;
    @BindView(R.id.tvMyMonthlyDistance) TextView tvMyMonthlyDistance;
    @BindView(R.id.tvMyMonthlyTime) TextView tvMyMonthlyTime;
    @BindView(R.id.tvMyYearlyDistance) TextView tvMyYearlyDistance;
    @BindView(R.id.tvMyYearlyTime) TextView tvMyYearlyTime;
    @BindView(R.id.tvMyAllDistance) TextView tvMyAllDistance;
    @BindView(R.id.tvMyAllTime) TextView tvMyAllTime;
    @BindView(R.id.tvCompetitorWeekDistance) TextView tvCompetitorWeekDistance;
    @BindView(R.id.tvCompetitorWeekTime) TextView tvCompetitorWeekTime;
    @BindView(R.id.tvCompetitorMonthlyDistance) TextView tvCompetitorMonthlyDistance;
    @BindView(R.id.tvCompetitorMonthlyTime) TextView tvCompetitorMonthlyTime;
    @BindView(R.id.tvCompetitorYearlyDistance) TextView tvCompetitorYearlyDistance;
    @BindView(R.id.tvCompetitorYearlyTime) TextView tvCompetitorYearlyTime;
    @BindView(R.id.tvCompetitorAllDistance) TextView tvCompetitorAllDistance;
    @BindView(R.id.tvCompetitorAllTime) TextView tvCompetitorAllTime;
    @BindView(R.id.bChat) Button bChat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main_leaders_member_compare);

        // Without a competitor id there is nothing to compare. The activity shows an error toast
        // and finishes, returning before ButterKnife binds views, so no field below is touched.
        String competitorId = getIntent().getStringExtra("competitorId");
        if (competitorId == null) {
            problemWithUserToCompare();
            return;
        }
        ButterKnife.bind(this);

        setStatusBarTranslucent(true, toolbar);
        setToolbar(R.string.leaderboards, true);
        // The chat button stays deactivated until the competitor's data has arrived and its label
        // can name them.
        bChat.setActivated(false);

        UserSingleton userInstance = UserSingleton.getInstance();
        unitsOfMeasure = UserUtils.getUnitsOfMeasure(this, userInstance.user.id);
        // Example: unitsOfMeasure 1 gives the km string and 0 gives mi. This suffix is appended to
        // every distance shown.
        unitString = getString(unitsOfMeasure > 0 ? R.string.km : R.string.mi);

        user = new GroupMember();
        // Only the completion callback acts, because onUser, failure and cancellation are empty.
        // If either download fails or is cancelled, the counter never reaches two and the stats
        // and title stay unset.
        user.getGroupMemberById(userInstance.user.id, new GroupMember.OnGetUserListener() {
            @Override public void onUser(User _user) {}
            @Override public void onDownloadingCompleteDataFinished() {
                updateProgress(progress.incrementAndGet());
            }
            @Override public void onDownloadFailed() {}
            @Override public void onCancelled() {}
        });

        competitor = new GroupMember();
        competitor.getGroupMemberById(competitorId, new GroupMember.OnGetUserListener() {
            @Override public void onUser(User _user) {}
            @Override public void onDownloadingCompleteDataFinished() {
                updateProgress(progress.incrementAndGet());

                // Competitor data is complete here, so the label can use their first and last name
                // before the button is activated.
                bChat.setText(getString(R.string.chat_with,
                        String.format(Locale.getDefault(), "%s %s",
                        competitor.user.fname, competitor.user.lname)));
                bChat.setActivated(true);
            }
            @Override public void onDownloadFailed() {}
            @Override public void onCancelled() {}
        });

        // An IllegalArgumentException or RejectedExecutionException from either photo call is
        // logged and reported instead of propagating. Because both calls share one try, a throw
        // from the first skips the competitor's photo. The own photo passes the stored last-update
        // value, while the competitor's passes null.
        try {
            FirebaseStorage storage = FirebaseStorage.getInstance();

            Functions.setFirebaseUserImage(MemberCompareActivity.this,
                    storage.getReference("images/users/" + userInstance.user.id), civMyPhoto,
                    false, UserUtils.getLastProfilePictureUpdate(this,
                    userInstance.user.id));
            Functions.setFirebaseUserImage(MemberCompareActivity.this,
                    storage.getReference("images/users/" + competitorId), civCompetitorPhoto,
                    false, null);

        } catch (IllegalArgumentException | RejectedExecutionException e){
            XLog.e(e.getMessage(), e);
            FirebaseCrash.report(e);
        }
    }

    /**
     * Receives the counter value after an increment. With ASYNC_TASKS_COUNT at 2, the call
     * carrying 1 does nothing and the call carrying 2 fills the screen, because only then are both
     * members' user and runsStats loaded.
     */
    private void updateProgress(int progress) {
        if (progress == ASYNC_TASKS_COUNT) {
            setToolbarTitle(String.format(Locale.getDefault(), "%s vs. %s",
                    user.user.fname, competitor.user.fname));
            setupRunsStats();
        }
    }

    /**
     * Fills four periods (week, month, year, all time), each with one distance and one time
     * comparison. Each pairs the same RunsStats field of both members.
     */
    private void setupRunsStats() {
        RunsStats userRunsStats = user.runsStats;
        RunsStats competitorRunsStats = competitor.runsStats;

        compareByDistance(userRunsStats.thisWeekDistance,
                competitorRunsStats.thisWeekDistance,
                tvMyWeekDistance, tvCompetitorWeekDistance);
        compareByTime(userRunsStats.thisWeekTime, competitorRunsStats.thisWeekTime,
                tvMyWeekTime, tvCompetitorWeekTime);

        compareByDistance(userRunsStats.thisMonthDistance,
                competitorRunsStats.thisMonthDistance,
                tvMyMonthlyDistance, tvCompetitorMonthlyDistance);
        compareByTime(userRunsStats.thisMonthTime, competitorRunsStats.thisMonthTime,
                tvMyMonthlyTime, tvCompetitorMonthlyTime);

        compareByDistance(userRunsStats.thisYearDistance,
                competitorRunsStats.thisYearDistance,
                tvMyYearlyDistance, tvCompetitorYearlyDistance);
        compareByTime(userRunsStats.thisYearTime, competitorRunsStats.thisYearTime,
                tvMyYearlyTime, tvCompetitorYearlyTime);

        compareByDistance(userRunsStats.totalDistance,
                competitorRunsStats.totalDistance,
                tvMyAllDistance, tvCompetitorAllDistance);
        compareByTime(userRunsStats.totalTime, competitorRunsStats.totalTime,
                tvMyAllTime, tvCompetitorAllTime);
    }

    /**
     * Both raw distances are multiplied by 1000, converted with the current unit setting, and
     * shown via formatValue plus the unit suffix. The comparison uses the converted values: the
     * larger is bolded and a tie bolds neither. For example, 5.0 versus 3.2 bolds the user's view,
     * and 4.0 versus 4.0 leaves both plain.
     */
    private void compareByDistance(double userDistance, double competitorDistance,
                                   TextView tvUserValue, TextView tvCompetitorValue) {
        double userDistanceInUnitsOfMeasure =
                Functions.convertDistanceToKmOrMi(userDistance * 1000, unitsOfMeasure);
        double competitorDistanceInUnitsOfMeasure =
                Functions.convertDistanceToKmOrMi(competitorDistance * 1000, unitsOfMeasure);

        tvUserValue.setText(Functions.formatValue(userDistanceInUnitsOfMeasure) + " " +
                unitString);
        tvCompetitorValue.setText(Functions.formatValue(
                competitorDistanceInUnitsOfMeasure) + " " + unitString);

        if (userDistanceInUnitsOfMeasure > competitorDistanceInUnitsOfMeasure) {
            tvUserValue.setTypeface(null, Typeface.BOLD);
        } else if (competitorDistanceInUnitsOfMeasure > userDistanceInUnitsOfMeasure) {
            tvCompetitorValue.setTypeface(null, Typeface.BOLD);
        }
    }

    /**
     * Shows both durations through secondsToHoursStringFormat and bolds the strictly larger raw
     * value. Equal times, including both zero, bold neither.
     */
    private void compareByTime(long userTime, long competitorTime,
                               TextView tvUserValue, TextView tvCompetitorValue) {
        tvUserValue.setText(Functions.secondsToHoursStringFormat(userTime));
        tvCompetitorValue.setText(Functions.secondsToHoursStringFormat(competitorTime));

        if (userTime > competitorTime) {
            tvUserValue.setTypeface(null, Typeface.BOLD);
        } else if (competitorTime > userTime) {
            tvCompetitorValue.setTypeface(null, Typeface.BOLD);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Icons are tinted white before the superclass produces the menu result.
        colorizeMenuIcons(menu, ContextCompat.getColor(this, android.R.color.white));
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Exit path for a missing competitor: the toast is shown first, then the activity is finished.
     */
    private void problemWithUserToCompare() {
        showErrorToast();
        finish();
    }

    private void showErrorToast() {
        Toast.makeText(this, R.string.unexpected_error_occured, Toast.LENGTH_LONG).show();
    }

    /**
     * Looks up an existing chat with the competitor. A lookup error shows a toast, a found id
     * opens ChatActivity directly, and a null id first creates a one-member TYPE_CHAT group. The
     * same intent is reused in the creation callback. A failed creation or a null group id ends
     * with the error toast instead of opening the chat.
     */
    @OnClick(R.id.bChat)
    public void chatWithCompetitor() {
        ChatGroup.findChatGroupForUser(competitor.user.id, (chatId, error) -> {
            if (error) {
                showErrorToast();
                return;
            }
            Intent intent = new Intent(this, ChatActivity.class);

            if (chatId != null) {
                intent.putExtra("chatId", chatId);
                startActivity(intent);
            } else {
                // create group after found nothing
                ChatGroup.createGroup(
                        Collections.singletonList(competitor.user.id),
                        ChatGroup.TYPE_CHAT,
                        null,
                        (success, groupId) -> {
                            if (success && groupId != null) {
                                intent.putExtra("chatId", groupId);
                                startActivity(intent);
                            } else {
                                showErrorToast();
                            }
                        });
            }
        });
    }
}
