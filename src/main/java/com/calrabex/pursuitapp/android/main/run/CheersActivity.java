/*
 * Shows the cheers for one run of the logged-in user, ordered by date with the earliest first.
 * onCreate checks the run id extra and the logged user, then binds views. startRecycler builds the
 * adapter over the shared `cheers` list before getCheers asks for the data. The fetch callback
 * sorts the result, replaces the list contents in place and notifies the adapter. Resume, pause
 * and destroy are forwarded to the adapter once it exists.
 */
package com.calrabex.pursuitapp.android.main.run;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.elvishew.xlog.XLog;
import com.fondesa.recyclerviewdivider.RecyclerViewDivider;
import com.google.firebase.crash.FirebaseCrash;
import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.firebase.models.Cheer;
import com.calrabex.pursuitapp.android.firebase.models.Run;
import com.calrabex.pursuitapp.android.main.run.utils.cheers.ListAdapter;
import com.calrabex.pursuitapp.android.utils.AuthActivity;
import com.calrabex.pursuitapp.android.utils.Functions;
import com.calrabex.pursuitapp.android.utils.UserSingleton;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class CheersActivity extends AuthActivity {

    @BindView(R.id.lToolbar)
    View lToolbar;
    @BindView(R.id.rvList)
    RecyclerView rvList;

    /**
     * The adapter is built on this same list instance, so the list is refilled in place rather
     * than reassigned, which would leave the adapter showing the old list.
     */
    private List<Cheer> cheers = new ArrayList<>();
    private String runId;

    private ListAdapter listAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_run_cheers);

        runId = getIntent().getStringExtra("runId");
        // Later code reads `user.id` and `runId`, so when either is missing the screen ends before
        // anything is bound or fetched.
        if(runId == null || UserSingleton.getInstance().user == null) {
            Toast.makeText(this, R.string.unexpected_error_occured, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        ButterKnife.bind(this);
        setStatusBarTranslucent(true, lToolbar);
        setToolbar(R.string.cheers, true);

        // The adapter must exist before the fetch, because the callback notifies it.
        startRecycler();
        getCheers();
    }

    private void startRecycler() {
        listAdapter = new ListAdapter(this, cheers);
        rvList.setAdapter(listAdapter);
        RecyclerViewDivider.with(this)
                .drawable(ContextCompat.getDrawable(this, R.drawable.friends_notifications_divider))
                .hideLastDivider()
                .build().addTo(rvList);
    }

    private void getCheers() {
        // The lambda parameter hides the `cheers` field, so inside the callback the bare name is
        // the fetched list and the field is reached as `CheersActivity.this.cheers`.
        Run.getCheers(UserSingleton.getInstance().user.id, runId, cheers -> {
            // An empty result leaves the current list and view untouched.
            if(cheers.isEmpty())
                return;

            // All comparisons share one formatter. Parsing the date strings makes the sort
            // chronological rather than alphabetical.
            final SimpleDateFormat sdf = Functions.getTorontoDateFormat();
            Collections.sort(cheers, new Comparator<Cheer>() {
                @Override
                public int compare(Cheer o1, Cheer o2) {
                    try {
                        Date date1 = sdf.parse(o1.date);
                        Date date2 = sdf.parse(o2.date);

                        return date1.compareTo(date2);

                    } catch (ParseException ex) {
                        XLog.e(ex.getMessage(), ex);
                        FirebaseCrash.report(ex);

                        // An unparseable date makes that pair compare as equal, so the sort still
                        // finishes instead of throwing.
                        return 0;
                    }
                }
            });

            CheersActivity.this.cheers.clear();
            CheersActivity.this.cheers.addAll(cheers);
            // This is the same adapter that startRecycler set, so it redraws from the refilled
            // field list.
            rvList.getAdapter().notifyDataSetChanged();
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        int color = ContextCompat.getColor(this, android.R.color.white);
        colorizeMenuIcons(menu, color);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The adapter is null when onCreate returned early, so each lifecycle hook checks for it
        // first.
        if(listAdapter != null)
            listAdapter.onResume();
    }

    @Override
    protected void onPause() {
        // The adapter is paused before the activity's own pause runs.
        if(listAdapter != null)
            listAdapter.onPause();

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Destroy releases the adapter's player, paused or not.
        if(listAdapter != null)
            listAdapter.onDestroy();

        super.onDestroy();
    }

}
