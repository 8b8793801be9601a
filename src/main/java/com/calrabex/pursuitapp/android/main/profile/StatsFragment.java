/*
 * Shows running statistics on a profile screen, either for the signed-in user or, when the
 * isOtherUser argument is set, for the friend held by the hosting ProfileActivity. onCreateView
 * builds three cards of Label rows, registers a broadcast receiver and then calls updateStats.
 * updateStats fetches runs through getRuns and either fills the labels or switches to the
 * empty-state layout. The receiver reruns updateStats whenever a matching broadcast arrives, so
 * the labels follow later changes without rebuilding the views. isOtherUser selects the data
 * source, the broadcast actions, the extras sent to detail screens and whether the manual-run
 * entries and buttons appear.
 */
package com.calrabex.pursuitapp.android.main.profile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.elvishew.xlog.XLog;
import com.google.firebase.crash.FirebaseCrash;
import com.google.gson.Gson;
import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.firebase.models.Run;
import com.calrabex.pursuitapp.android.main.MainActivity;
import com.calrabex.pursuitapp.android.utils.FriendUser;
import com.calrabex.pursuitapp.android.utils.Functions;
import com.calrabex.pursuitapp.android.utils.RunsStats;
import com.calrabex.pursuitapp.android.utils.UserSingleton;
import com.calrabex.pursuitapp.android.utils.UserUtils;
import com.calrabex.pursuitapp.android.utils.views.settings.Card;
import com.calrabex.pursuitapp.android.utils.views.settings.Label;
import com.calrabex.pursuitapp.android.utils.views.settings.Title;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.joda.time.LocalDate;

public class StatsFragment extends Fragment {
    @BindView(R.id.llContent)
    LinearLayout llContent;
    @BindView(R.id.llNoResults)
    LinearLayout llNoResults;
    @BindView(R.id.llButtons)
    LinearLayout llButtons;
    @BindView(R.id.tvDescription)
    TextView tvDescription;
    /**
     * These labels are kept as fields so updateStats can rewrite their text and click targets on
     * each refresh after the cards are built.
     */
    private Label labelAveragePace, labelAverageDistance;
    private Label labelFurthestRun, labelLongestRun;
    private BroadcastReceiver runsBroadcastReceiver;
    private Unbinder unbinder;

    /**
     * Stays false unless the arguments carry isOtherUser as true; it is read once in onCreateView
     * before any view or receiver setup depends on it.
     */
    private boolean isOtherUser = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Read before inflating so the empty-state layout, the cards and the receiver filter below
        // all see the final value.
        if(getArguments() != null){
            isOtherUser = getArguments().getBoolean("isOtherUser", false);
        }

        View view = inflater.inflate(R.layout.fragment_main_profile_stats, container, false);
        unbinder = ButterKnife.bind(this, view);

        // For another user the empty-state buttons are hidden and the description text is
        // replaced.
        if(isOtherUser){
            llButtons.setVisibility(View.GONE);
            tvDescription.setText(R.string.this_user_has_not_yet_tracked_a_rum);
        }

        labelFurthestRun = new Label(getContext(), R.string.furthest_run);
        labelLongestRun = new Label(getContext(), R.string.longest_run);

        llContent.addView(
                new Card(getContext())
                        .addViews(
                                new Title(getContext(), R.string.best_scores).getView(),
                                labelFurthestRun.getView(true),
                                labelLongestRun.getView()
                        )
                        .getView()
        );

        labelAveragePace = new Label(getContext(), R.string.average_pace);
        labelAverageDistance = new Label(getContext(), R.string.average_distance);

        llContent.addView(
                new Card(getContext())
                        .addViews(
                                new Title(getContext(), R.string.average_scores).getView(),
                                labelAveragePace.getView(true),
                                labelAverageDistance.getView()
                        )
                        .getView()
        );

        // The run-history row is built in both cases. For another user its click sends the
        // friend's id and the friend's whole run list as Gson JSON in the intent extras; for the
        // own user no extras are added.
        Card card = new Card(getContext())
                .addViews(
                        new Title(getContext(), R.string.runs).getView(),
                        new Label(getContext(), R.string.run_history)
                                .setOnClickListener(label -> {
                                    Intent intent = new Intent(getContext(), RunHistoryActivity.class);

                                    if(isOtherUser){
                                        intent.putExtra("otherUserId", ((ProfileActivity) getActivity()).friendUser.user.id);
                                        intent.putExtra("otherUserRun", new Gson().toJson(((ProfileActivity) getActivity()).friendUser.runs));
                                    }

                                    startActivity(intent);
                                }, false)
                                .getView(!isOtherUser)
                );

        // The add-manual-run row is appended only for the own user, after the history row.
        if(!isOtherUser){
            card.addView(
                    new Label(getContext(), R.string.add_manual_run)
                            .setOnClickListener(label ->
                                startActivity(new Intent(getContext(), AddManualRunActivity.class))
                            , false)
                            .getView()
            );
        }

        llContent.addView(card.getView());

        // The receiver is registered before the first updateStats so that later broadcasts refresh
        // the labels. onDestroyView unregisters it, which keeps one registration per created view.
        setRunsBroadcastReceiver();
        updateStats();

        return view;
    }

    private void setRunsBroadcastReceiver(){
        IntentFilter intentFilter = new IntentFilter();

        // Views of the own user refresh on run or unit changes, because the unit affects every
        // displayed figure; a friend's view refreshes only on FRIENDSRUNSCHANGED.
        if(!isOtherUser){
            intentFilter.addAction("com.calrabex.pursuitapp.android.RUNSCHANGED");
            intentFilter.addAction("com.calrabex.pursuitapp.android.UNITSCHANGED");
        }else{
            intentFilter.addAction("com.calrabex.pursuitapp.android.FRIENDSRUNSCHANGED");
        }

        runsBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateStats();
            }
        };

        // The receiver is registered on the activity, so onDestroyView must unregister it through
        // getActivity.
        getActivity().registerReceiver(runsBroadcastReceiver, intentFilter);
    }

    /**
     * getRuns invokes the callback directly, so the whole refresh runs on the caller's thread,
     * whether that is onCreateView or onReceive.
     */
    private void updateStats(){
        getRuns((runs, runsStats) -> {

            // An empty run list shows llNoResults and hides the cards, and leaves the labels as an
            // earlier fill set them.
            if(runs.isEmpty()){
                llNoResults.setVisibility(View.VISIBLE);
                llContent.setVisibility(View.GONE);

                return;
            }

            // The unit preference always comes from the signed-in user, even when a friend's stats
            // are shown; with no signed-in user, units stays 0.
            int units = 0;
            UserSingleton userSingleton = UserSingleton.getInstance();

            if(userSingleton.user != null){
                units = UserUtils.getUnitsOfMeasure(getContext(), userSingleton.user.id);
            }

            llNoResults.setVisibility(View.GONE);
            llContent.setVisibility(View.VISIBLE);

            // Any positive units value picks the km label, and zero or a negative value picks mi;
            // for example, with no signed-in user units is 0 and the suffix is the mi string.
            String unit = getString(units > 0 ? R.string.km : R.string.mi);

            // Run dates are parsed with the Toronto format and re-rendered with the device's long
            // date pattern. Both formats are fetched once per refresh and shared by the two
            // best-run rows.
            SimpleDateFormat torontoDateFormat = Functions.getTorontoDateFormat();
            SimpleDateFormat hostDateFormat = (SimpleDateFormat) DateFormat.getLongDateFormat(getContext());

            // Update pace
            labelAveragePace.setDescriptionText(
                    Functions.secondsToHoursStringFormat(
                            Functions.calculatePace(units, runsStats.averageSpeed)
                    ) + "/" + unit
            );

            // Update distance
            double distance = Functions.convertDistanceToKmOrMi(
                    runsStats.averageDistance * 1000, units
            );
            // The average distance was scaled by 1000 before conversion; for example, an average
            // of 5.2 is passed in as 5200.0 together with units.
            labelAverageDistance.setDescriptionText(
                    Functions.formatValue(distance) + " " + unit
            );

            // Update the furthest run
            if(runsStats.furthestRun != null){
                // The click listener is replaced on each refresh and captures that refresh's
                // runsStats, so it opens the run that was furthest when the labels were last
                // filled. For a friend, the run itself is also sent as JSON together with the
                // friend's id.
                labelFurthestRun.setOnClickListener(view -> {
                    Intent intent = new Intent(getContext(), RunDetailsActivity.class);
                    intent.putExtra("runId", runsStats.furthestRun.id);

                    if(isOtherUser){
                        intent.putExtra("otherUserId", ((ProfileActivity) getActivity()).friendUser.user.id);
                        intent.putExtra("otherUserRun", new Gson().toJson(runsStats.furthestRun));
                    }

                    startActivity(intent);
                });

                // Update distance
                double maxDistance = Functions.convertDistanceToKmOrMi(
                        runsStats.furthestRun.distance.doubleValue() * 1000, units
                );
                // The furthest run's own distance gets the same 1000 scaling as the average.
                labelFurthestRun.setRightText(
                        Functions.formatValue(maxDistance) + " " + unit
                );

                // The stored date string is parsed to a Date, turned into a Joda LocalDate and
                // printed with the host's long date pattern in the default locale.
                try {
                    // Update date
                    Date date = torontoDateFormat.parse(runsStats.furthestRun.date);
                    LocalDate localDate = LocalDate.fromDateFields(date);

                    labelFurthestRun.setDescriptionText(
                            localDate.toString(hostDateFormat.toPattern(), Locale.getDefault())
                    );
                } catch (ParseException e) {
                    // When the date fails to parse, the description is cleared so no stale date
                    // remains, and the error is logged and reported to crash reporting. The
                    // distance and the click target stay set.
                    labelFurthestRun.setDescriptionText(null);

                    XLog.e(e.getMessage(), e);
                    FirebaseCrash.report(e);
                }
            }else{
                // With no furthest run, the click target and both texts are cleared so nothing
                // from an earlier refresh remains.
                labelFurthestRun.setOnClickListener(null);
                labelFurthestRun.setDescriptionText(null);
                labelFurthestRun.setRightText(null);
            }

            // Update the longest run
            if(runsStats.longestRun != null){
                // This branch mirrors the furthest-run branch but is keyed on longestRun. Its
                // right text shows the run's time through secondsToHoursStringFormat instead of a
                // distance.
                labelLongestRun.setOnClickListener(view -> {
                    Intent intent = new Intent(getContext(), RunDetailsActivity.class);
                    intent.putExtra("runId", runsStats.longestRun.id);

                    if(isOtherUser){
                        intent.putExtra("otherUserId", ((ProfileActivity) getActivity()).friendUser.user.id);
                        intent.putExtra("otherUserRun", new Gson().toJson(runsStats.longestRun));
                    }

                    startActivity(intent);
                });

                // Update time
                labelLongestRun.setRightText(
                        Functions.secondsToHoursStringFormat(runsStats.longestRun.time.longValue())
                );

                // The date goes through the same parse and format steps as for the furthest run.
                try {
                    // Update date
                    Date date = torontoDateFormat.parse(runsStats.longestRun.date);
                    LocalDate localDate = LocalDate.fromDateFields(date);

                    labelLongestRun.setDescriptionText(
                            localDate.toString(hostDateFormat.toPattern(), Locale.getDefault())
                    );
                } catch (ParseException e) {
                    // A failed parse clears only the description here too.
                    labelLongestRun.setDescriptionText(null);

                    XLog.e(e.getMessage(), e);
                    FirebaseCrash.report(e);
                }
            }else{
                labelLongestRun.setOnClickListener(null);
                labelLongestRun.setDescriptionText(null);
                labelLongestRun.setRightText(null);
            }
        });
    }

    /**
     * Uses the friend's runs and stats only when the host is a ProfileActivity and isOtherUser is
     * set; every other case falls back to the UserSingleton data.
     */
    private void getRuns(OnGetRunsListener onGetRunsListener){

        if(getActivity() instanceof ProfileActivity && isOtherUser){
            FriendUser friendUser = ((ProfileActivity) getActivity()).friendUser;

            onGetRunsListener.onGetRuns(friendUser.runs, friendUser.runsStats);
        }else{
            UserSingleton userSingleton = UserSingleton.getInstance();

            onGetRunsListener.onGetRuns(userSingleton.runs, userSingleton.runsStats);
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Unbinding clears the bound view fields and button listeners, and it runs once per
        // onDestroyView.
        unbinder.unbind();

        // The null check and the reset keep unregistering to one call per registration.
        if(runsBroadcastReceiver != null){
            getActivity().unregisterReceiver(runsBroadcastReceiver);
            runsBroadcastReceiver = null;
        }
    }

    @OnClick(R.id.bGoRunning)
    public void goRunning() {
        MainActivity mainActivity = (MainActivity) getActivity();

        if(mainActivity != null){
            // Selects index 2 of bnTabs. Nothing happens when getActivity returns null because the
            // fragment is detached.
            mainActivity.bnTabs.setSelectedIndex(2, true);
        }
    }

    @OnClick(R.id.bAddManualRun)
    public void addManualRun() {
        // Opens the same screen as the add-manual-run label in the runs card.
        startActivity(new Intent(getContext(), AddManualRunActivity.class));
    }

    /**
     * getRuns uses this callback to hand over a run list and its matching stats together, so
     * updateStats reads both from the same source.
     */
    private interface OnGetRunsListener{

        void onGetRuns(List<Run> runs, RunsStats runsStats);

    }
}
