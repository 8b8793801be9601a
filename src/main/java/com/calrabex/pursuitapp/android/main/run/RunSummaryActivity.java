/*
 * Shows the summary of the run that RunActivity has just saved, in a RunSummaryFragment fed with
 * RunActivity's extras, and then the achievements unlocked during the run, one dialog at a time.
 * RunActivity has already cleared the task, so leaving this screen (Back, the up arrow) opens
 * MainActivity, and the Share item asks the fragment to go on to MainActivity when sharing is done.
 * deleteRun is the delete action of RunDetailsActivity's menu.
 */
package com.calrabex.pursuitapp.android.main.run;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.firebase.models.Run;
import com.calrabex.pursuitapp.android.main.MainActivity;
import com.calrabex.pursuitapp.android.main.run.utils.DeleteSendRunsService;
import com.calrabex.pursuitapp.android.utils.Achievements;
import com.calrabex.pursuitapp.android.utils.AuthActivity;
import com.calrabex.pursuitapp.android.utils.Functions;
import com.calrabex.pursuitapp.android.utils.realm.TempRun;

import io.realm.Realm;

public class RunSummaryActivity extends AuthActivity {
    @BindView(R.id.lToolbar)
    View lToolbar;

    private RunSummaryFragment runSummaryFragment;

    /**
     * Achievement ids still to be shown; each dialog removes its id.
     */
    private SparseBooleanArray newAchievements = new SparseBooleanArray(0);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_run_run_summary);
        ButterKnife.bind(this);

        setStatusBarTranslucent(true, lToolbar);
        setToolbar(true);

        Intent intent = getIntent();
        Bundle args = new Bundle();
        args.putString("runId", intent.getStringExtra("runId"));
        args.putLong("runTime", intent.getLongExtra("runTime", 0));
        args.putDouble("runDistance", intent.getDoubleExtra("runDistance", 0));
        args.putDouble("runAvgSpeed", intent.getDoubleExtra("runAvgSpeed", 0));
        args.putDouble("caloriesBurned", intent.getDoubleExtra("caloriesBurned", 0));
        // A new run is visible in the history and not rated yet.
        args.putBoolean("isVisibleInHistory", true);
        args.putInt("rating", 0);

        runSummaryFragment = new RunSummaryFragment();
        runSummaryFragment.setArguments(args);

        getSupportFragmentManager().beginTransaction()
                .add(R.id.flFragmentContainer, runSummaryFragment)
                .commit();

        // RunService has already stored these achievements; they are only shown here.
        String achievementsJson = intent.getStringExtra("newAchievements");
        if (achievementsJson != null) {
            newAchievements = new Gson().fromJson(achievementsJson, SparseBooleanArray.class);
            showNewAchievementDialog();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem itemShareRun = menu.add(R.string.share_run);
        itemShareRun.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
        itemShareRun.setOnMenuItemClickListener(item -> {
            // true: once shared, the share screen opens MainActivity, as nothing is left below
            // this screen.
            runSummaryFragment.customizeShare(true);
            return false;
        });

        colorizeMenuIcons(menu, ContextCompat.getColor(this, android.R.color.white));
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        // RunActivity cleared the task, so there is nothing to go back to: open the main screen on
        // the profile tab, where the new run is counted.
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("openProfileTab", true);
        startActivity(intent);
        super.onBackPressed();
    }

    private void showNewAchievementDialog() {
        if (newAchievements.size() == 0) return;

        int achievementKey = newAchievements.keyAt(0);
        boolean isNew = newAchievements.valueAt(0);
        newAchievements.delete(achievementKey);

        Achievements.Achievement achievement = Achievements.getById(achievementKey);
        if (!isNew || achievement == null) {
            showNewAchievementDialog();
            return;
        }

        new MaterialDialog.Builder(this)
                .icon(Functions.getDrawableWithColor(this, achievement.getIcon(), R.color.colorPrimary))
                .title(achievement.getTitle())
                .content(achievement.getDescription())
                .contentColor(ContextCompat.getColor(this, R.color.blackTransparent))
                .positiveText(R.string.dismiss)
                .dismissListener(dialogInterface -> showNewAchievementDialog())
                .build()
                .show();
    }

    /**
     * Removes the run from the database and marks its locally stored track deleted, so that
     * DeleteSendRunsService removes the uploaded track file and the local copy.
     */
    public static void deleteRun(Activity activity, String uid, String runId) {
        Run.delete(uid, runId);

        Realm realm = Realm.getDefaultInstance();
        TempRun tempRun = realm.where(TempRun.class).equalTo("userId", uid).equalTo("runId", runId).findFirst();
        if (tempRun != null) {
            realm.beginTransaction();
            tempRun.setDeleted(true);
            realm.commitTransaction();
        }
        realm.close();

        if (!DeleteSendRunsService.isRunning(activity)) {
            activity.startService(new Intent(activity, DeleteSendRunsService.class));
        }
    }
}
