/*
 * Builds the run-settings screen for the signed-in user. Three cards of settings rows are created
 * in code and added to llContent, and each row is bound to one field of a RunSettings object
 * loaded once in onCreate. Every switch listener writes its field into that shared object and
 * saves it at once under the user's id, so there is no separate save step. Turning on
 * pause-for-calls may need the phone-state permission first: the switch listener sends the
 * request, and onRequestPermissionsResult turns the switch back on once the permission is granted.
 */
package com.calrabex.pursuitapp.android.main.run;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.firebase.models.User;
import com.calrabex.pursuitapp.android.main.run.utils.RunSettings;
import com.calrabex.pursuitapp.android.utils.AuthActivity;
import com.calrabex.pursuitapp.android.utils.UserSingleton;
import com.calrabex.pursuitapp.android.utils.UserUtils;
import com.calrabex.pursuitapp.android.utils.views.settings.Card;
import com.calrabex.pursuitapp.android.utils.views.settings.Label;
import com.calrabex.pursuitapp.android.utils.views.settings.Switch;
import com.calrabex.pursuitapp.android.utils.views.settings.Title;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Only the toolbar and the llContent container are bound from the layout; every settings row is
 * created in onCreate.
 */
public class RunSettingsActivity extends AuthActivity {
    /**
     * Bound fields must not be private because ButterKnife assigns them directly.
     */
    @BindView(R.id.lToolbar)
    public View lToolbar;

    @BindView(R.id.llContent)
    LinearLayout llContent;

    /**
     * Kept as a field, unlike the other switches, because onRequestPermissionsResult has to turn
     * it back on after the permission is granted.
     */
    private Switch switchPauseForCalls;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_run_run_settings);
        // Must run after setContentView so the bound ids exist in the inflated layout; lToolbar
        // and llContent are null until then.
        ButterKnife.bind(this);
        setStatusBarTranslucent(true, lToolbar);
        setToolbar(R.string.run_settings, true);

        User user = UserSingleton.getInstance().user;
        // Without a signed-in user there is no id to load or save settings under, so the screen
        // closes; the return keeps the rest of onCreate from dereferencing null.
        if (user == null) {
            Toast.makeText(this, R.string.unexpected_error_occured, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // One RunSettings instance is shared by all the listeners below; each change updates it
        // and saves the whole object for user.id.
        final RunSettings runSettings = UserUtils.getRunSettings(this, user.id);

        Card settingsCard = new Card(this);
        settingsCard.addViews(
                new Title(this, R.string.general_settings).getView(),
                new Label(this, R.string.auto_voice_feedback).setOnClickListener((view) -> {
                    // Voice feedback options live on their own screen; this row only navigates
                    // there and holds no value itself.
                    startActivity(new Intent(this, FeedbackOptionsActivity.class));
                }).getView()
        );
        llContent.addView(settingsCard.getView());

        switchPauseForCalls = new Switch(this, R.string.pause_run_for_calls)
                .setOnChangedListener((switchItem, isChecked) -> {
                    // Runtime permission checks apply only from API 23 (M) up, so below that the
                    // else branch stores the value directly. When the permission is missing, the
                    // switch is forced back off and the stored value stays unchanged until the
                    // user answers the request.
                    if (isChecked && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                        switchItem.setChecked(false);
                        List<String> permissions = new ArrayList<>();
                        permissions.add(Manifest.permission.READ_PHONE_STATE);
                        requestPermissions(permissions.toArray(new String[permissions.size()]), getResources().getInteger(R.integer.PERMISSION_REQUEST_PHONE_STATE));
                    } else {
                        runSettings.setPauseRunForCalls(isChecked);
                    }
                    // Runs on both branches, so a blocked attempt still saves, with the
                    // pause-for-calls value left as it was.
                    runSettings.save(this, user.id);
                })
                .setChecked(runSettings.isPauseRunForCalls(this));

        Card pauseSettingsCard = new Card(this);
        pauseSettingsCard.addViews(
                new Title(this, R.string.pause_settings).getView(),
                switchPauseForCalls.getView(true),
                new Switch(this, R.string.auto_pause_run)
                        .setOnChangedListener((switchItem, isChecked) -> {
                            runSettings.setAutoPauseRun(isChecked);
                            runSettings.save(this, user.id);
                        })
                        .setChecked(runSettings.isAutoPauseRun())
                        .getView(true),
                new Switch(this, R.string.pause_music_if_run_is_paused)
                        .setOnChangedListener((switchItem, isChecked) -> {
                            runSettings.setPauseMusicIfRunIsPaused(isChecked);
                            runSettings.save(this, user.id);
                        })
                        .setChecked(runSettings.isPauseMusicIfRunIsPaused())
                        .getView()
        );
        llContent.addView(pauseSettingsCard.getView());

        Card cheerSettingsCard = new Card(this);
        cheerSettingsCard.addViews(
                new Title(this, R.string.cheer_settings).setSubtitle(R.string.cheer_settings_info).getView(),
                new Switch(this, R.string.allow_audio_cheers_while_running)
                        .setOnChangedListener((switchItem, isChecked) -> {
                            runSettings.setAllowAudioCheersWhileRunning(isChecked);
                            runSettings.save(this, user.id);
                        })
                        .setChecked(runSettings.isAllowAudioCheersWhileRunning())
                        .getView()
        );
        llContent.addView(cheerSettingsCard.getView());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        // The base class sees the result first; this screen then handles only its own phone-state
        // request code.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && requestCode == getResources().getInteger(R.integer.PERMISSION_REQUEST_PHONE_STATE)) {
            // The map is seeded with PERMISSION_DENIED so the later get never returns null,
            // because unboxing a null Integer in the == test would throw. Any entry from the
            // result arrays overwrites the seed, so a cancelled request counts as denied.
            Map<String, Integer> perms = new HashMap<>();
            perms.put(Manifest.permission.READ_PHONE_STATE, PackageManager.PERMISSION_DENIED);
            for (int index = 0; index < permissions.length; index++) {
                perms.put(permissions[index], grantResults[index]);
            }

            if (perms.get(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                // Re-checking the switch is how the setting gets turned on after a grant, since
                // the earlier listener call forced it off.
                switchPauseForCalls.setChecked(true);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Tints every icon in this menu white through colorizeMenuIcons before deferring to the
        // base class's result.
        colorizeMenuIcons(menu, ContextCompat.getColor(this, android.R.color.white));
        return super.onCreateOptionsMenu(menu);
    }
}
