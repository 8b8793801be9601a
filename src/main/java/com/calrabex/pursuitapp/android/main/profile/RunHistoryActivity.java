/*
 * Lists runs grouped for display: one "this week" group first, then one group per calendar day,
 * newest first. onCreate optionally reads another user's runs from the intent as a Gson list. A
 * background AsyncTask then sorts the runs and splits them into RunsGroup objects in runsGroups.
 * On the UI thread it builds the RecyclerView and registers for a runs-changed broadcast. Each
 * broadcast sorts the runs again in the background, regroups them on the UI thread and refreshes
 * the adapter while keeping the scroll position. The adapter is given runsGroups itself, so the
 * list is cleared and refilled in place rather than replaced.
 */
package com.calrabex.pursuitapp.android.main.profile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.View;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.elvishew.xlog.XLog;
import com.google.firebase.crash.FirebaseCrash;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.firebase.models.Run;
import com.calrabex.pursuitapp.android.firebase.models.User;
import com.calrabex.pursuitapp.android.main.profile.utils.runhistory.ListAdapter;
import com.calrabex.pursuitapp.android.utils.AuthActivity;
import com.calrabex.pursuitapp.android.utils.Functions;
import com.calrabex.pursuitapp.android.utils.UserSingleton;
import com.calrabex.pursuitapp.android.utils.UserUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.joda.time.LocalDate;

public class RunHistoryActivity extends AuthActivity {
  private User user;
  /**
   * Parses every Run.date string, both for sorting and for deciding which week or day a run
   * belongs to.
   */
  private SimpleDateFormat dateFormat = Functions.getTorontoDateFormat();
  /**
   * Only its pattern is used, to title each per-day group.
   */
  private SimpleDateFormat simpleDateFormat;
  private List<RunsGroup> runsGroups = new ArrayList<>();
  private String otherUserId = null;
  private List<Run> otherUserRuns = null;
  /**
   * Any value above 0 labels distances in km; 0 or below labels them in mi.
   */
  private int unitsOfMeasure = 0;

  private BroadcastReceiver runsBroadcastReceiver;
  private boolean destroyed = false;

  @BindView(R.id.lToolbar) public View lToolbar;
  @BindView(R.id.rvList) public RecyclerView rvList;

  private ListAdapter listAdapter;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Set here, not with the field: the date format reads the activity's resources.
    simpleDateFormat = (SimpleDateFormat) DateFormat.getMediumDateFormat(this);
    setContentView(R.layout.activity_main_profile_run_history);

    // Both extras are needed; otherwise the user's own runs from UserSingleton are shown.
    if (getIntent().hasExtra("otherUserId") && getIntent().hasExtra("otherUserRun")) {
      this.otherUserId = getIntent().getStringExtra("otherUserId");
      this.otherUserRuns = new Gson()
          .fromJson(
              getIntent().getStringExtra("otherUserRun"),
              new TypeToken<List<Run>>(){}.getType()
          );
    }

    ButterKnife.bind(this);
    setStatusBarTranslucent(true, lToolbar);
    setToolbar(R.string.run_history, true);

    if (UserSingleton.getInstance().user == null) {
      Toast.makeText(this, R.string.unexpected_error_occured, Toast.LENGTH_LONG).show();

      finish();
      return;
    }

    new AsyncTask<Void, Void, Void>() {
      @Override
      protected Void doInBackground(Void... voids) {
        user = UserSingleton.getInstance().user;
        unitsOfMeasure = UserUtils.getUnitsOfMeasure(RunHistoryActivity.this, user.id);
        List<Run> runs = getSortedList();
        thisWeekRuns(runs);
        return null;
      }

      @Override
      protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        if (destroyed) {
          return;
        }
        startRecycler();

        // The receiver is registered only after startRecycler, so updateList never runs before
        // listAdapter exists.
        runsBroadcastReceiver = new BroadcastReceiver() {
          @Override
          public void onReceive(Context context, Intent intent) {
            updateList();
          }
        };

        IntentFilter runsIntentFilter = new IntentFilter();
        runsIntentFilter.addAction("com.calrabex.pursuitapp.android.RUNSCHANGED");
        registerReceiver(runsBroadcastReceiver, runsIntentFilter);
      }
    }.execute();
  }

  private List<Run> getSortedList() {
    // The list is copied so that filtering and the removals during grouping never change
    // UserSingleton's list or the intent data.
    List<Run> runs =
      new ArrayList<>(otherUserId != null && otherUserRuns != null
          ? otherUserRuns
          : UserSingleton.getInstance().runs
      );

    // Hidden runs are filtered out only for another user's runs; the user's own hidden runs stay
    // listed.
    if (otherUserId != null && otherUserRuns != null) {
      Iterator<Run> iter = runs.iterator();
      while (iter.hasNext()) {
        if (iter.next().hidden) {
          iter.remove();
        }
      }
    }

    if (!runs.isEmpty()) {
      Collections.sort(runs, (Run l, Run r) -> {
        try {
          // Swapping 1 and -1 reverses Date.compareTo, putting the newest run first. A date that
          // fails to parse is reported and compares as equal.
          switch (dateFormat.parse(l.date).compareTo(dateFormat.parse(r.date))) {
            case 1: return -1;
            case -1: return 1;
          }
        } catch (ParseException e) {
          XLog.e(e.getMessage(), e);
          FirebaseCrash.report(e);
        }

        return 0;
      });
    }

    return runs;
  }

  private void startRecycler() {
    LinearLayoutManager linearLayoutManager = new LinearLayoutManager(RunHistoryActivity.this);

    listAdapter = new ListAdapter(this, runsGroups, unitsOfMeasure);
    listAdapter.setListener(run -> {
      Intent intent = new Intent(RunHistoryActivity.this, RunDetailsActivity.class);
      intent.putExtra("runId", run.id);
      if (otherUserId != null && otherUserRuns != null) {
        intent.putExtra("otherUserId", otherUserId);
        intent.putExtra("otherUserRun", new Gson().toJson(run));
      }
      startActivity(intent);
    });
    rvList.setLayoutManager(linearLayoutManager);
    rvList.setAdapter(listAdapter);
    rvList.setItemAnimator(new DefaultItemAnimator());
    ((SimpleItemAnimator) rvList.getItemAnimator()).setSupportsChangeAnimations(false);
  }

  private void thisWeekRuns(List<Run> list) {
    if (list.isEmpty()) {
      return;
    }

    // The cutoff is the start of the day seven days ago, so if today is a Wednesday, runs from
    // last Wednesday onward count as this week.
    LocalDate weekDate = LocalDate.now().minusDays(7);
    List<Run> thisWeekRuns = new ArrayList<>();
    double totalDistance = 0;
    for (Run run : list) {
      try {
        if (dateFormat.parse(run.date).getTime() >= weekDate.toDate().getTime()) {
          totalDistance += run.distance;
          thisWeekRuns.add(run);
        }
      } catch (ParseException e) {
        XLog.e(e.getMessage(), e);
        FirebaseCrash.report(e);
      }
    }

    if (!thisWeekRuns.isEmpty()) {
      for (Run run : thisWeekRuns) {
        // Removing the week's runs leaves restOfRuns only the older runs, still sorted newest
        // first.
        list.remove(list.indexOf(run));
      }

      RunsGroup runsGroup = new RunsGroup();
      runsGroup.title = getString(R.string.this_week);
      runsGroup.distance = Functions.formatValue(totalDistance) +
          " " + getString(
              unitsOfMeasure > 0
                  ? R.string.km
                  : R.string.mi
          );

      runsGroup.runs = thisWeekRuns;

      runsGroups.add(runsGroup);
    }

    if (!list.isEmpty()) {
      restOfRuns(list);
    }
  }

  /**
   * Starting from the front of the sorted list, this collects runs that fall on the same day as
   * the first one and stops at the first different day. It adds them as a titled group, removes
   * them, and recurses on what remains, once per distinct day. For example, runs on days D, D and
   * D-1 give a group of two and then a group of one.
   */
  private void restOfRuns(List<Run> list) {
    if (list.isEmpty()) {
      return;
    }

    RunsGroup runsGroup = new RunsGroup();

    double totalDistance = 0;

    // -1 means no day has been picked yet, so the first run that parses always starts the group.
    long date = -1;
    for (Run run : list) {
      try {
        long localDate = LocalDate.fromDateFields(dateFormat.parse(run.date)).toDate().getTime();

        if (date == -1 || localDate == date) {
          date = localDate;
          totalDistance += run.distance;
          runsGroup.runs.add(run);
        } else {
          // runs are sorted, so the first different day ends this group
          break;
        }
      } catch (ParseException e) {
        XLog.e(e.getMessage(), e);
        FirebaseCrash.report(e);
      }
    }

    if (!runsGroup.runs.isEmpty()) {
      // Joda formats the group title with Android's medium-date pattern in the default locale.
      runsGroup.title = LocalDate.fromDateFields(new Date(date))
          .toString(simpleDateFormat.toPattern(), Locale.getDefault()
          );

      runsGroup.distance = Functions.formatValue(totalDistance) +
          " " + getString(
              unitsOfMeasure > 0
                  ? R.string.km
                  : R.string.mi
          );

      runsGroups.add(runsGroup);

      for (Run run : runsGroup.runs) {
        list.remove(list.indexOf(run));
      }
    }

    if (!runsGroup.runs.isEmpty() && !list.isEmpty()) {
      restOfRuns(list);
    }
  }

  private void updateList() {
    new AsyncTask<Void, Void, Void>() {
      private int offsetV = 0;
      private int offsetH = 0;
      private List<Run> runs;

      @Override
      protected void onPreExecute() {
        super.onPreExecute();

        // Offsets are read on the UI thread before the rebuild, because the refresh below can
        // reset the scroll position.
        offsetV = rvList.computeVerticalScrollOffset();
        offsetH = rvList.computeHorizontalScrollOffset();
      }

      @Override
      protected Void doInBackground(Void... voids) {
        runs = getSortedList();
        return null;
      }

      @Override
      protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        // runsGroups is the adapter's own list, so it is refilled in place on the UI thread and
        // shown only by the notifyDataSetChanged call that follows.
        runsGroups.clear();
        thisWeekRuns(runs);

        rvList.removeAllViews();
        listAdapter.notifyDataSetChanged();

        if (offsetV > 0 || offsetH > 0) {
          // Scrolling by the saved offsets puts the user back near where they were before the
          // refresh.
          rvList.scrollBy(offsetH, offsetV);
          offsetV = 0;
          offsetH = 0;
        }
      }
    }.execute();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    destroyed = true;
    // The receiver is null if the activity is destroyed before the first background task finishes.
    // A receiver that is not registered throws IllegalArgumentException, which is only logged.
    if (runsBroadcastReceiver != null) {
      try {
        unregisterReceiver(runsBroadcastReceiver);
      } catch (IllegalArgumentException e) {
        XLog.e(e.getMessage(), e);
      }
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    colorizeMenuIcons(menu, ContextCompat.getColor(this, android.R.color.white));
    return super.onCreateOptionsMenu(menu);
  }

  /**
   * Holds one section of the list: a header title, the summed distance as text that already
   * includes its unit, and the runs in that section.
   */
  public static class RunsGroup {
    public String title;
    public String distance;
    public List<Run> runs = new ArrayList<>();
  }
}
