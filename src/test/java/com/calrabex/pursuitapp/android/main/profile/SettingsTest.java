/*
 * Robolectric tests of the profile settings, the edit-profile form and the story tags, with Ann
 * signed in and Bob present as a second account. Robolectric only records an activity that another
 * one starts. So each test checks the recorded intent through Profiles.nextStarted and builds the
 * next activity itself. Edits go through MaterialDialog inputs filled by typeInDialog and end with
 * the Save menu item. Results are read back from the usersRoot tree or from the text on screen,
 * which covers what is stored, which display IDs are accepted and how a unit switch changes the
 * distances shown on the profile.
 */
package com.calrabex.pursuitapp.android.main.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.StandIns;
import com.calrabex.pursuitapp.android.firebase.models.User;
import com.calrabex.pursuitapp.android.utils.UserSingleton;
import com.calrabex.pursuitapp.android.welcome.SplashActivity;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private User ann;
    /**
     * Bob's account matters only for the display ID bobray, which Ann must not be allowed to take.
     */
    private User bob;

    @Before
    public void setUp() throws Exception {
        // Starts from empty data, so these two accounts and their display IDs are the only ones
        // present.
        Profiles.reset();
        ann = Profiles.account("Ann", "Lee", "annlee");
        bob = Profiles.account("Bob", "Ray", "bobray");
        Profiles.signIn(ann);
    }

    /**
     * Fills the newest dialog's input and settles, so the dialog has checked the text before its
     * buttons are read.
     */
    private static void typeInDialog(String text) throws Exception {
        EditText input = ((MaterialDialog) ShadowDialog.getLatestDialog()).getInputEditText();
        input.setText(text);
        StandIns.settle();
    }

    @Test
    public void settingsOpensEditProfileAndMyStoryAndSignsOut() throws Exception {
        ProfileActivity profile = Profiles.profile(ann);
        Profiles.menu(profile, R.string.settings);
        // The menu only records the start, so the settings screen is built by hand on the next
        // line.
        assertEquals(SettingsActivity.class.getName(), Profiles.nextStarted().getComponent().getClassName());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        View screen = settings.getWindow().getDecorView();
        // Each tap is followed by a check of the one activity it started, so the recorded starts
        // are taken in the order they were made.
        Profiles.tap(screen, settings.getString(R.string.edit_profile));
        assertEquals(EditProfileActivity.class.getName(), Profiles.nextStarted().getComponent().getClassName());
        Profiles.tap(screen, settings.getString(R.string.my_story));
        assertEquals(MyStoryActivity.class.getName(), Profiles.nextStarted().getComponent().getClassName());

        // Signing out clears both the Firebase session and UserSingleton's user, then starts the
        // splash screen.
        Profiles.tap(screen, settings.getString(R.string.sign_out_u));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(UserSingleton.getInstance().user);
        assertEquals(SplashActivity.class.getName(), Profiles.nextStarted().getComponent().getClassName());
    }

    @Test
    public void editProfileSavesTheNewNamesAndDisplayId() throws Exception {
        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        View screen = edit.getWindow().getDecorView();

        // Each field opens an input dialog, and its text reaches the form only when the positive
        // button is pressed.
        Profiles.tap(screen, edit.getString(R.string.first_name_u));
        typeInDialog("Annie");
        Profiles.dialog(DialogAction.POSITIVE);
        Profiles.tap(screen, edit.getString(R.string.display_id));
        typeInDialog("annie");
        Profiles.dialog(DialogAction.POSITIVE);
        // Save writes the names and moves the display ID in the userDisplayIDs index.
        Profiles.menu(edit, R.string.save);

        assertEquals("Annie", Profiles.value("usersRoot/users/" + ann.id + "/fname"));
        assertEquals("annie", Profiles.value("usersRoot/users/" + ann.id + "/displayID"));
        // The userDisplayIDs index is keyed by display ID and holds the owner's id; saving adds
        // the new key and must drop the old annlee key.
        assertEquals(ann.id, Profiles.value("usersRoot/userDisplayIDs/annie/userID"));
        assertNull(Profiles.value("usersRoot/userDisplayIDs/annlee"));
        assertTrue(edit.isFinishing());
    }

    @Test
    public void savingKeepsTheHeightToTheCentimetre() throws Exception {
        // Set on the signed-in user before the form opens, so the form starts from 2.01 m; with a
        // tolerance of 1e-9, a height that came back as 2.00 or 2.0100001 would fail.
        ann.height = 2.01;
        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        Profiles.menu(edit, R.string.save);

        assertEquals(2.01, ((Number) Profiles.value("usersRoot/users/" + ann.id + "/height")).doubleValue(), 1e-9);
    }

    @Test
    public void aDisplayIdTakenBySomeoneElseIsRefused() throws Exception {
        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class).setup().get();

        Profiles.tap(edit.getWindow().getDecorView(), edit.getString(R.string.display_id));
        // bobray belongs to Bob, so the positive button stays disabled while it is typed.
        typeInDialog("bobray");
        assertFalse(((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).isEnabled());
        typeInDialog("annlee"); // her own stays allowed
        assertTrue(((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).isEnabled());
    }

    @Test
    public void switchingToMetricConvertsTheShownDistances() throws Exception {
        // 10.0 km is 6.2137 mi, shown as 6.21 both in the total counter and on the run in the
        // pager.
        Profiles.run(ann, "2024-05-01 08:00:00", 10.0, 3000, false);
        ProfileActivity profile = Profiles.profile(ann);
        TextView total = profile.findViewById(R.id.tvDistanceCounter);
        assertEquals("6.21", total.getText().toString());
        assertNotNull(Profiles.find(profile.findViewById(R.id.vpPager), "6.21 mi"));

        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        Profiles.tap(edit.getWindow().getDecorView(), edit.getString(R.string.units_of_measure));
        // Index 1 of measure_options is the metric choice, as the checks below show, picked from
        // the dialog's list.
        Profiles.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), edit.getResources().getStringArray(R.array.measure_options)[1]);
        Profiles.dialog(DialogAction.POSITIVE);
        // The form redraws the height in centimetres at once, before Save.
        assertNotNull(Profiles.find(edit.getWindow().getDecorView(), "162 cm"));
        Profiles.menu(edit, R.string.save);

        // The profile built before the edit updates after Save without being rebuilt: the total
        // now reads 10, the label reads total km, and the run shows as "10 km".
        assertEquals("10", total.getText().toString());
        assertEquals(profile.getString(R.string.total) + " " + profile.getString(R.string.km),
                ((TextView) profile.findViewById(R.id.tvDistanceLabel)).getText().toString());
        assertNotNull(Profiles.find(profile.findViewById(R.id.vpPager), "10 km"));
    }

    @Test
    public void myStoryTogglesTheTagsLeaderboardFiltersUse() throws Exception {
        MyStoryActivity story = Robolectric.buildActivity(MyStoryActivity.class).setup().get();
        StandIns.settle();
        View grid = story.findViewById(R.id.pgvGrid);

        // married is tapped on and then off again, so of the three taps only student stays
        // selected; each tap is written at once, with no save step.
        Profiles.tap(grid, story.getString(R.string.married));
        Profiles.tap(grid, story.getString(R.string.student));
        Profiles.tap(grid, story.getString(R.string.married));

        // Stored categories are keyed by number, with true for a selected tag and no entry at all
        // for a tag turned off.
        assertEquals(true, Profiles.value("usersRoot/stories/" + ann.id + "/categories/11"));
        assertNull(Profiles.value("usersRoot/stories/" + ann.id + "/categories/1"));
    }
}
