/*
 * Second step of sharing a run: shows the map snapshot that RunSummaryFragment saved, with the
 * run's distance, duration and pace on a coloured overlay over it. The user can hide the overlay
 * and pick its colour. Done saves the snapshot with the overlay as a second image and opens
 * RunShareActivity with both image paths and the overlay choice. When RunShareActivity reports
 * RESULT_OK the share is complete and this screen closes too, passing the result on.
 */
package com.calrabex.pursuitapp.android.main.run;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.elvishew.xlog.XLog;
import com.google.firebase.crash.FirebaseCrash;
import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.utils.AuthActivity;
import com.calrabex.pursuitapp.android.utils.Functions;
import com.calrabex.pursuitapp.android.utils.UserSingleton;
import com.calrabex.pursuitapp.android.utils.UserUtils;
import com.calrabex.pursuitapp.android.utils.views.settings.Card;
import com.calrabex.pursuitapp.android.utils.views.settings.ColorPicker;
import com.calrabex.pursuitapp.android.utils.views.settings.Switch;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

public class RunShareCustomizeActivity extends AuthActivity {
    @BindView(R.id.lToolbar)
    View lToolbar;
    @BindView(R.id.flSnapshot)
    FrameLayout flSnapshot;
    @BindView(R.id.ivMapSnapshot)
    ImageView ivMapSnapshot;
    @BindView(R.id.lRunStats)
    LinearLayout lRunStats;
    @BindView(R.id.tvDistance)
    TextView tvDistance;
    @BindView(R.id.tvDuration)
    TextView tvDuration;
    @BindView(R.id.tvPace)
    TextView tvPace;
    @BindView(R.id.llContainer)
    LinearLayout llContainer;

    private static final int REQUEST_CODE_SHARE_RUN = 1;

    /**
     * The first colour is the overlay colour a run post has by default (RunPost.overlayColour).
     */
    private static final String[] OVERLAY_COLORS = {"#22a3d8", "#e53935", "#fdd835", "#43a047", "#212121"};

    private String runId;
    private String mapSnapshotFilePath;
    private boolean startMainActivityOnFinish;

    private boolean overlayVisible = true;
    private String overlayColor = OVERLAY_COLORS[0];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_run_run_share_customize);
        ButterKnife.bind(this);
        setStatusBarTranslucent(true, lToolbar);
        setToolbar(R.string.share_run, true);

        Intent intent = getIntent();
        runId = intent.getStringExtra("runId");
        mapSnapshotFilePath = intent.getStringExtra("mapSnapshotFilePath");
        startMainActivityOnFinish = intent.getBooleanExtra("startMainActivityOnFinish", false);

        ivMapSnapshot.setImageBitmap(BitmapFactory.decodeFile(mapSnapshotFilePath));
        setRunStats(intent.getLongExtra("runTime", 0), intent.getDoubleExtra("runDistance", 0), intent.getDoubleExtra("runAvgSpeed", 0));

        Switch overlaySwitch = new Switch(this, R.string.show_run_statistics)
                .setOnChangedListener((switchItem, isChecked) -> {
                    overlayVisible = isChecked;
                    lRunStats.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                })
                .setChecked(overlayVisible);

        int[] colors = new int[OVERLAY_COLORS.length];
        for (int i = 0; i < OVERLAY_COLORS.length; i++) {
            colors[i] = Color.parseColor(OVERLAY_COLORS[i]);
        }
        ColorPicker colorPicker = new ColorPicker(this, R.string.overlay_color, colors)
                .setOnColorChangedListener(color -> {
                    overlayColor = String.format("#%06x", 0xFFFFFF & color);
                    lRunStats.setBackgroundColor(color);
                })
                .setSelected(0);

        Card card = new Card(this);
        card.addViews(
                overlaySwitch.getView(true),
                colorPicker.getView()
        );
        llContainer.addView(card.getView());
    }

    /**
     * Same figures and formats as the run summary, in the user's units.
     */
    private void setRunStats(long runTime, double runDistance, double runAvgSpeed) {
        int unit = UserUtils.getUnitsOfMeasure(this, UserSingleton.getInstance().user.id);
        String unitString = unit > 0 ? getString(R.string.km) : getString(R.string.mi);
        double distance = Functions.convertDistanceToKmOrMi(runDistance, unit);
        tvDistance.setText(Functions.formatValue(distance).replace(',', '.') + " " + unitString);
        tvDuration.setText(Functions.secondsToHoursStringFormat(runTime));
        tvPace.setText(String.format(Locale.getDefault(), "%1$s/%2$s", Functions.secondsToHoursStringFormat(Functions.calculatePace(unit, runAvgSpeed)), unitString));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.add(R.string.done);
        menuItem.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_action_check));
        menuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menuItem.setOnMenuItemClickListener(item -> {
            share();
            return false;
        });
        colorizeMenuIcons(menu, ContextCompat.getColor(this, android.R.color.white));
        return super.onCreateOptionsMenu(menu);
    }

    private void share() {
        File mapWithStatsFile = saveMapWithRunStatistics();
        if (mapWithStatsFile == null) return;

        Intent intent = new Intent(this, RunShareActivity.class);
        intent.putExtra("mapSnapshotFilePath", mapSnapshotFilePath);
        intent.putExtra("mapWithRunStatisticsSnapshotFilePath", mapWithStatsFile.getAbsolutePath());
        intent.putExtra("overlayVisible", overlayVisible);
        intent.putExtra("overlayColor", overlayColor);
        intent.putExtra("runId", runId);
        intent.putExtra("startMainActivityOnFinish", startMainActivityOnFinish);
        startActivityForResult(intent, REQUEST_CODE_SHARE_RUN);
    }

    /**
     * Draws the snapshot with the overlay as shown on screen into a file in the snapshot's folder;
     * returns null (after a toast) when that fails.
     */
    private File saveMapWithRunStatistics() {
        try {
            File file = new File(new File(mapSnapshotFilePath).getParentFile(), "PURSUIT_SHARE_RUN_MAP_WITH_STATISTICS");
            FileOutputStream out = new FileOutputStream(file);
            Functions.getBitmapFromView(flSnapshot).compress(Bitmap.CompressFormat.PNG, 80, out);
            out.close();
            return file;
        } catch (IOException e) {
            Toast.makeText(this, getString(R.string.error_while_creating_a_temporary_file), Toast.LENGTH_LONG).show();
            XLog.e(e.getMessage(), e);
            FirebaseCrash.report(e);
            return null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_OK: the run was shared (or sharing was dismissed with Done), so this step is over
        // as well. Back from the share screen returns here to change the image.
        if (requestCode == REQUEST_CODE_SHARE_RUN && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }
}
