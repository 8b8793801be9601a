/*
 * Robolectric tests that drive the four-page profile setup the way a user would. setUp signs in a
 * new email account whose record holds only id and email, then opens the activity. Each test types
 * into fields, taps buttons and dialog rows, and lets posted work run. It then checks the pager's
 * page, the values stored under usersRoot through AccountSupport.read, the photo in storage, or
 * the screen started next. onPage, type and stored find a page's view, fill it in and read back a
 * field of this user's record.
 */
package com.calrabex.pursuitapp.android.account.profilesetup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.StandIns;
import com.calrabex.pursuitapp.android.account.AccountSupport;
import com.calrabex.pursuitapp.android.firebase.models.User;
import com.calrabex.pursuitapp.android.firebase.models.UserDisplayIDs;
import com.calrabex.pursuitapp.android.main.MainActivity;
import com.calrabex.pursuitapp.android.utils.UserSingleton;
import com.calrabex.pursuitapp.android.welcome.SplashActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.storage.FirebaseStorage;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ProfileSetupTest {

    /**
     * The signed-in user's uid, set in setUp; every stored() path is built from it.
     */
    private String uid;
    /**
     * The activity under test; the second test replaces it with a new one opened over the updated
     * record.
     */
    private ProfileSetupActivity activity;

    /** A signed-in user with a new record, as sign-up leaves them, on the first setup page. */
    @Before
    public void setUp() throws Exception {
        // A new data folder comes first, so the account made next is the only one there.
        StandIns.freshData();
        AccountSupport.account("ann@example.com", "secret1");
        // AccountSupport.account signs out after creating the account, so the test signs in again
        // here to get the uid.
        uid = FirebaseAuth.getInstance().signInWithEmailAndPassword("ann@example.com", "secret1").getResult().getUser().getUid();
        User user = new User();
        user.id = uid;
        user.email = "ann@example.com";
        User.addUser(uid, user);
        // The same User object is later taken from UserSingleton and updated by
        // setupOpenedAgainShowsAndKeepsTheStoredAnswers.
        UserSingleton.getInstance().user = user;
        // setup() takes the activity through create, start and resume; settle then runs the work
        // it posted.
        activity = Robolectric.buildActivity(ProfileSetupActivity.class).setup().get();
        StandIns.settle();
    }

    /**
     * Looks for the first attached fragment of the given page class and finds the view inside it.
     * If no fragment of that class is attached, it fails the test with an AssertionError naming
     * the page.
     */
    private View onPage(Class<? extends Fragment> page, int id) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (page.isInstance(fragment)) return fragment.getView().findViewById(id);
        }
        throw new AssertionError("no page " + page.getSimpleName());
    }

    /**
     * Settling after setText lets the app's reaction to the text run before the test checks
     * anything.
     */
    private void type(Class<? extends Fragment> page, int id, String text) throws Exception {
        ((EditText) onPage(page, id)).setText(text);
        StandIns.settle();
    }

    /**
     * Reads usersRoot/users/<uid>/<field>, so stored("fname") is the first name in this user's
     * record.
     */
    private Object stored(String field) throws Exception {
        return AccountSupport.read("usersRoot/users/" + uid + "/" + field);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void setupStoresEachPageAndLetsGoOpensMain() throws Exception {
        type(IntroductionFragment.class, R.id.tietFirstName, "Ann");
        type(IntroductionFragment.class, R.id.tietLastName, "Lee");
        type(IntroductionFragment.class, R.id.tietDisplayName, "Ann_Lee");
        StandIns.click(onPage(IntroductionFragment.class, R.id.bNext));
        // Next moves the pager from page 0 to page 1. The display ID typed as "Ann_Lee" is stored
        // lowercased as "ann_lee", and userDisplayIDs/ann_lee points back to the uid.
        assertEquals(1, activity.vpPager.getCurrentItem());
        assertEquals("Ann", stored("fname"));
        assertEquals("ann_lee", stored("displayID"));
        assertEquals(uid, AccountSupport.read("usersRoot/userDisplayIDs/ann_lee/userID"));

        StandIns.click(onPage(SizeUpFragment.class, R.id.tietUnits));
        // Row 1 of the units dialog is chosen; with it the height 180 picked below is stored as
        // 1.8 (180 / 100) and the weight 60 as 60.
        AccountSupport.choose(1);
        StandIns.click(onPage(SizeUpFragment.class, R.id.tietHeight));
        // turn sets the picker as its wheel does when it stops; OK then closes the dialog with
        // that value.
        AccountSupport.turn(AccountSupport.dialog().getCustomView().findViewById(R.id.npPicker), 180);
        AccountSupport.ok();
        StandIns.click(onPage(SizeUpFragment.class, R.id.tietWeight));
        AccountSupport.turn(AccountSupport.dialog().getCustomView().findViewById(R.id.npPicker), 60);
        AccountSupport.ok();
        StandIns.click(onPage(SizeUpFragment.class, R.id.bNext));
        assertEquals(1.8, ((Number) stored("height")).doubleValue(), 1e-9);
        assertEquals(60, ((Number) stored("weight")).intValue());
        assertEquals(2, activity.vpPager.getCurrentItem());

        StandIns.click(onPage(PersonalFragment.class, R.id.tietGender));
        AccountSupport.choose(1);
        StandIns.click(onPage(PersonalFragment.class, R.id.tietBirthday));
        // The date picker is found by its tag on the platform fragment manager, not the support
        // one that holds the pages.
        DatePickerDialog datePicker = (DatePickerDialog) activity.getFragmentManager().findFragmentByTag("Datepickerdialog");
        // The month argument counts from 0, so 4 is May, and the stored date is "1985-05-12".
        datePicker.onDayOfMonthSelected(1985, 4, 12);
        StandIns.click(datePicker.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok));
        StandIns.click(onPage(PersonalFragment.class, R.id.bNext));
        assertEquals("Female", stored("gender"));
        assertEquals("1985-05-12", stored("dob"));
        assertEquals(3, activity.vpPager.getCurrentItem());

        StandIns.click(onPage(PhotoFragment.class, R.id.llEditPhoto));
        // Row 0 leads to a permission request; allow grants and answers it, and then the app
        // starts the activity whose result photo() builds.
        AccountSupport.choose(0);
        AccountSupport.allow(activity);
        ShadowActivity.IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, AccountSupport.photo(gallery.intent, photo()));
        StandIns.settle();
        // Reads at most 1 << 20 = 1,048,576 bytes of the uploaded image at images/users/<uid>.
        byte[] stored = FirebaseStorage.getInstance().getReference().child("images/users/" + uid).getBytes(1 << 20).getResult();
        // The 800x600 source is red everywhere. A nearly pure red pixel at (320, 320) therefore
        // shows that the upload holds the picked image, at least 321 pixels on each side.
        int pixel = BitmapFactory.decodeByteArray(stored, 0, stored.length).getPixel(320, 320);
        assertTrue(Color.red(pixel) > 250 && Color.green(pixel) < 5 && Color.blue(pixel) < 5);
        CircleImageView shown = (CircleImageView) onPage(PhotoFragment.class, R.id.civPhoto);
        // The bitmap shown in the circle view must still be usable, not recycled.
        assertFalse(((BitmapDrawable) shown.getDrawable()).getBitmap().isRecycled());

        // Earlier started activities, such as the picker, are cleared, so the next started
        // activity read below is the one Let's Go opens.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        StandIns.click(onPage(PhotoFragment.class, R.id.bLetsGo));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Writes an 800x600 solid red PNG to a temporary file; PNG is lossless, so the quality value
     * of 100 does not change the pixels.
     */
    private static File photo() throws Exception {
        File file = File.createTempFile("photo", ".png");
        Bitmap bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void setupOpenedAgainShowsAndKeepsTheStoredAnswers() throws Exception {
        User user = UserSingleton.getInstance().user;
        // The answers are put on the record before a second activity opens over it.
        user.updateField("dob", "1985-05-12");
        user.updateField("gender", "Female");
        user.updateField("height", 1.8);
        user.updateField("weight", 60);

        activity = Robolectric.buildActivity(ProfileSetupActivity.class).setup().get();
        StandIns.settle();

        // Opening setup again must not overwrite what is already stored.
        assertEquals("1985-05-12", stored("dob"));
        assertEquals("Female", stored("gender"));
        assertEquals(1.8, ((Number) stored("height")).doubleValue(), 1e-9);
        assertEquals(60, ((Number) stored("weight")).intValue());
        assertEquals("Female", ((EditText) onPage(PersonalFragment.class, R.id.tietGender)).getText().toString());
        // The stored weight 60 is shown in pounds: 60 × about 2.2046 = 132.3, shown as "132 lbs".
        assertEquals("132 lbs", ((EditText) onPage(SizeUpFragment.class, R.id.tietWeight)).getText().toString());
    }

    @Test
    public void takenOrMalformedDisplayIdKeepsNextDisabled() throws Exception {
        // Gives "bob" to another user, so typing bob finds it taken.
        UserDisplayIDs.updateForUser(null, "bob", "someone-else");
        type(IntroductionFragment.class, R.id.tietFirstName, "Ann");
        type(IntroductionFragment.class, R.id.tietLastName, "Lee");
        View next = onPage(IntroductionFragment.class, R.id.bNext);

        type(IntroductionFragment.class, R.id.tietDisplayName, "bob");
        assertFalse(next.isEnabled());
        // A space in the name keeps Next disabled.
        type(IntroductionFragment.class, R.id.tietDisplayName, "ann lee");
        assertFalse(next.isEnabled());
        // A two-letter name is refused as well.
        type(IntroductionFragment.class, R.id.tietDisplayName, "an");
        assertFalse(next.isEnabled());
        type(IntroductionFragment.class, R.id.tietDisplayName, "annlee");
        assertTrue(next.isEnabled());

        // The answer for a name typed just before arrives after the name has changed.
        EditText name = (EditText) onPage(IntroductionFragment.class, R.id.tietDisplayName);
        name.setText("annie");
        // No settle runs between the two setText calls. The answer for "annie" is therefore still
        // pending when "an" is typed, and that late answer must not enable Next.
        name.setText("an");
        StandIns.settle();
        assertFalse(next.isEnabled());
    }

    @Test
    public void backGoesAPageBackAndSkipGoesOn() throws Exception {
        activity.vpPager.setCurrentItem(2);
        // setCurrentItem animates the change, and Robolectric only advances that animation while
        // drawing, so frames() lets it finish.
        StandIns.frames(activity);
        // Back on page 2 goes to page 1 and does not close the activity.
        activity.onBackPressed();
        StandIns.frames(activity);
        assertEquals(1, activity.vpPager.getCurrentItem());
        assertFalse(activity.isFinishing());

        // Skip is found by its title text in the window's views; it moves from page 1 to page 2.
        StandIns.click(menuItem(activity.getWindow().getDecorView(), activity.getString(R.string.skip)));
        StandIns.frames(activity);
        assertEquals(2, activity.vpPager.getCurrentItem());
    }

    @Test
    public void signOutFromTheMenuGoesBackToTheStart() throws Exception {
        View signOut = menuItem(activity.getWindow().getDecorView(), activity.getString(R.string.sign_out_u));
        StandIns.click(signOut);

        // Sign out clears the signed-in user, opens SplashActivity and finishes this activity.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    /**
     * Depth-first search for a TextView whose text equals the title. It checks the view itself,
     * then each child in order, and returns null if nothing matches. contentEquals compares the
     * characters of a CharSequence, so styled text can still match.
     */
    private static View menuItem(View v, String title) {
        if (v instanceof TextView && title.contentEquals(((TextView) v).getText())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = menuItem(((ViewGroup) v).getChildAt(i), title);
            if (found != null) return found;
        }
        return null;
    }
}
