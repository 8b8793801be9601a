/*
 * Shows one run's summary in a RunSummaryFragment, either for the signed-in user's own run or for
 * another user's run passed in the intent. A "runId" extra is required. When both "otherUserId"
 * and "otherUserRun" (a Run as Gson JSON) are present, that run is shown directly. Otherwise the
 * run is fetched through UserSingleton.getRunById, with loadFragment as the callback. Share and
 * delete menu items exist only for the user's own runs, and delete asks for confirmation before
 * calling RunSummaryActivity.deleteRun and closing.
 */
package com.calrabex.pursuitapp.android.main.profile;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.firebase.models.Run;
import com.calrabex.pursuitapp.android.firebase.models.User;
import com.calrabex.pursuitapp.android.main.run.RunSummaryActivity;
import com.calrabex.pursuitapp.android.main.run.RunSummaryFragment;
import com.calrabex.pursuitapp.android.utils.AuthActivity;
import com.calrabex.pursuitapp.android.utils.UserSingleton;

public class RunDetailsActivity extends AuthActivity {
  @BindView(R.id.lToolbar) View lToolbar;

  private String runId;
  private String otherUserId;
  private Run otherUserRun;

  private RunSummaryFragment runSummaryFragment;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main_profile_run_details);
    ButterKnife.bind(this);

    setStatusBarTranslucent(true, lToolbar);
    setToolbar(true);

    // Without a runId nothing can be loaded, so the activity shows an error toast and closes
    // before doing any more setup.
    runId = getIntent().getStringExtra("runId");
    if (runId == null) {
      showErrorToast();
      finish();
      return;
    }

    // Both extras must be present; with only one of them the run is treated as the user's own and
    // loaded by id.
    if (getIntent().hasExtra("otherUserId") && getIntent().hasExtra("otherUserRun")) {
      otherUserId = getIntent().getStringExtra("otherUserId");
      otherUserRun = new Gson().fromJson(getIntent().getStringExtra("otherUserRun"), Run.class);
    }

    if (otherUserId == null || otherUserRun == null) {
      UserSingleton.getInstance().getRunById(runId, this::loadFragment);
    } else {
      loadFragment(otherUserRun);
    }
  }

  private void loadFragment(Run run) {
    // A null run returns without adding a fragment, which leaves the container empty.
    if (run == null) {
      return;
    }

    Bundle args = new Bundle();
    args.putString("runId", runId);
    args.putLong("runTime", run.time);
    // Distance is scaled by 1000, and average speed divides that by run.time: distance 5 and time
    // 1500 give 5000 and about 3.33. A time of 0 yields Infinity or NaN, not an exception, because
    // the division is in double.
    args.putDouble("runDistance", run.distance * 1000.0d);
    args.putDouble("runAvgSpeed", (run.distance * 1000.0d) / run.time);
    // longValue drops any fractional calories before the value is stored as a double.
    args.putDouble("caloriesBurned", run.calories.longValue());
    args.putBoolean("isVisibleInHistory", !run.hidden);
    args.putInt("rating", run.rating.intValue());

    // The other-user extras are forwarded so the fragment gets the same run data this activity was
    // given.
    if (otherUserId != null && otherUserRun != null) {
      args.putString("otherUserId", otherUserId);
      args.putString("otherUserRun", new Gson().toJson(otherUserRun));
    }

    runSummaryFragment = new RunSummaryFragment();
    runSummaryFragment.setArguments(args);

    getSupportFragmentManager().beginTransaction()
        .add(R.id.flFragmentContainer, runSummaryFragment)
        .commit();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Runs of another user get no menu items; returning false from the listeners leaves the click
    // unconsumed for normal menu handling.
    if (otherUserId == null || otherUserRun == null) {
      MenuItem itemShareRun = menu.add(R.string.share_run);
      itemShareRun.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
      itemShareRun.setOnMenuItemClickListener(item -> {
        // runSummaryFragment stays null until loadFragment runs, which may be after the async
        // fetch, so an early tap does nothing.
        if (runSummaryFragment != null) {
          runSummaryFragment.customizeShare(false);
        }
        return false;
      });

      MenuItem itemDeleteRun = menu.add(R.string.delete_run);
      itemDeleteRun.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
      itemDeleteRun.setOnMenuItemClickListener(item -> {
        deleteRun();
        return false;
      });
    }

    colorizeMenuIcons(menu, ContextCompat.getColor(this, android.R.color.white));
    return super.onCreateOptionsMenu(menu);
  }

  private void deleteRun() {
    new MaterialDialog.Builder(this)
        .content(R.string.remove_run_from_history)
        .contentColor(ContextCompat.getColor(this, R.color.blackTransparent))
        .positiveText(R.string.remove)
        .onPositive((dialog, which) -> {
          if (runId == null) {
            showErrorToast();
            return;
          }

          User user = UserSingleton.getInstance().user;
          if (user == null) {
            showErrorToast();
            return;
          }

          // Closing right after the delete call keeps the screen from showing a run that was just
          // removed.
          RunSummaryActivity.deleteRun(this, user.id, runId);
          finish();
        })
        .negativeText(R.string.cancel)
        .build().show();
  }

  private void showErrorToast() {
    Toast.makeText(this, R.string.unexpected_error_occured, Toast.LENGTH_LONG).show();
  }
}
