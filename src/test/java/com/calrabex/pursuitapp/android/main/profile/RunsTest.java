/*
 * Robolectric tests of the profile's run screens, each starting from Profiles.reset() with Ann
 * signed in as the only account. Runs are written straight into the data through Profiles.run.
 * Each screen is then built and given time through StandIns.settle, and is checked by the text it
 * shows or by values read back from the usersRoot tree. The history test checks the grouping and
 * the hidden-run marker. The details test deletes a run through its menu and a confirm dialog, and
 * the manual-run test fills the add form through input dialogs and checks what is saved.
 */
package com.calrabex.pursuitapp.android.main.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.StandIns;
import com.calrabex.pursuitapp.android.firebase.models.User;
import com.calrabex.pursuitapp.android.utils.Functions;

import io.techery.properratingbar.ProperRatingBar;

import java.util.Map;

import org.joda.time.LocalDateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RunsTest {
    private User ann;

    @Before
    public void setUp() throws Exception {
        // Clears what earlier tests left, so each test sees only the runs it writes itself.
        Profiles.reset();
        ann = Profiles.account("Ann", "Lee", "annlee");
        Profiles.signIn(ann);
    }

    @Test
    public void runHistoryGroupsThisWeekThenByDayAndMarksHiddenRuns() throws Exception {
        // Dated now in Toronto time, this run falls in the current-week group, while the other two
        // lie far in the past.
        Profiles.run(ann, Functions.convertToTorontoDateTime(LocalDateTime.now()), 5.0, 1500, false);
        // a minute apart from a whole hour on, so the two fall on one day in every time zone
        Profiles.run(ann, "2024-05-01 12:00:00", 3.0, 1200, true);
        Profiles.run(ann, "2024-05-01 12:01:00", 4.0, 1300, false);

        // setup() takes the activity through create, start and resume, and settle then lets the
        // loads it began answer before the list is read.
        RunHistoryActivity history = Robolectric.buildActivity(RunHistoryActivity.class).setup().get();
        StandIns.settle();
        RecyclerView list = history.findViewById(R.id.rvList);

        // Two adapter items: the current-week group and a single day group holding both May runs.
        assertEquals(2, list.getAdapter().getItemCount());
        assertNotNull(Profiles.find(list, history.getString(R.string.this_week)));
        // Distances go in as km and show as miles: 3.0 km is 1.864 mi, shown as "1.86 mi", and
        // that is the run stored as hidden; the text's parent is the row that holds the extra
        // icon.
        View hiddenRun = (View) Profiles.find(list, "1.86 mi").getParent();
        assertEquals(View.VISIBLE, hiddenRun.findViewById(R.id.ivExtraRightIcon).getVisibility());
        // 4.0 km is 2.485 mi, shown as "2.49 mi"; that run is not hidden, so its icon stays gone.
        assertEquals(View.GONE, ((View) Profiles.find(list, "2.49 mi").getParent()).findViewById(R.id.ivExtraRightIcon).getVisibility());
    }

    @Test
    public void deleteRunInRunDetailsRemovesTheRun() throws Exception {
        // Profiles.run returns the new run's key, which RunDetailsActivity takes as its runId
        // extra.
        String runId = Profiles.run(ann, "2024-05-01 08:00:00", 5.0, 1500, false);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RunDetailsActivity.class).putExtra("runId", runId);
        RunDetailsActivity details = Robolectric.buildActivity(RunDetailsActivity.class, intent).setup().get();
        StandIns.settle();
        // 5.0 km reads as 3.11 mi (5 / 1.609344 = 3.107), which shows the run was loaded before it
        // is deleted.
        assertNotNull(Profiles.find(details.getWindow().getDecorView(), "3.11 mi"));

        Profiles.menu(details, R.string.delete_run);
        // The delete happens only once the confirm dialog's positive button is pressed.
        Profiles.dialog(DialogAction.POSITIVE);

        assertNull(Profiles.value("usersRoot/runs/" + ann.id + "/" + runId));
        assertTrue(details.isFinishing());
    }

    /**
     * Puts text into the input of the newest MaterialDialog and settles, so the dialog's check on
     * the text has run before its buttons are asserted on.
     */
    private static void typeInDialog(String text) throws Exception {
        EditText input = ((MaterialDialog) ShadowDialog.getLatestDialog()).getInputEditText();
        input.setText(text);
        StandIns.settle();
    }

    @Test
    public void addManualRunStoresWhatWasEnteredAndRefusesAnEmptyDistance() throws Exception {
        AddManualRunActivity add = Robolectric.buildActivity(AddManualRunActivity.class).setup().get();
        View screen = add.getWindow().getDecorView();

        Profiles.tap(screen, "Distance (MI)");
        typeInDialog("");
        // An empty distance keeps the positive button disabled, so no distance can be accepted
        // from it.
        assertFalse(((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).isEnabled());
        typeInDialog("3.1");
        Profiles.dialog(DialogAction.POSITIVE);
        Profiles.tap(screen, add.getString(R.string.calories) + " (" + add.getString(R.string.optional) + ")");
        typeInDialog("350");
        Profiles.dialog(DialogAction.POSITIVE);
        // The rating bar's children are its stars counted from zero, so child 3 gives a rating of
        // 4.
        StandIns.click(((ProperRatingBar) add.findViewById(R.id.prbRatingBar)).getChildAt(3));
        Profiles.menu(add, R.string.save);

        // Ann has no other runs after reset, so the first value under her runs is the one just
        // saved.
        Map<?, ?> runs = (Map<?, ?>) Profiles.value("usersRoot/runs/" + ann.id);
        Map<?, ?> run = (Map<?, ?>) runs.values().iterator().next();
        // Worked through: 3.1 × 1609.344 = 4988.97 m, cut to 4988 m and stored as 4.988.
        assertEquals(4.988, ((Number) run.get("distance")).doubleValue(), 1e-9); // 3.1 mi in whole metres, as km
        assertEquals(350L, ((Number) run.get("calories")).longValue());
        assertEquals(4L, ((Number) run.get("rating")).longValue());
        assertEquals(4L, ((Number) run.get("type")).longValue());
        // Saving also closes the form.
        assertTrue(add.isFinishing());
    }
}
