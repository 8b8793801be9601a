/*
 * Robolectric tests of the sign-in screens: Facebook sign-in, linking Facebook to an email
 * account, email sign-in and password reset. Each test starts from a fresh data folder, creates
 * any accounts through AccountSupport, then drives an activity and checks three things: the screen
 * started next, the dialog on screen, and who is signed in. The Facebook login screen is never
 * shown; its result is built by AccountSupport.facebookLogin and handed to the activity.
 */
package com.calrabex.pursuitapp.android.account.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.StandIns;
import com.calrabex.pursuitapp.android.account.AccountSupport;
import com.calrabex.pursuitapp.android.account.profilesetup.ProfileSetupActivity;
import com.calrabex.pursuitapp.android.firebase.models.User;
import com.calrabex.pursuitapp.android.main.MainActivity;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * The fresh data folder; the password reset tests look for mail.log in it.
     */
    private File data;

    @Before
    public void setUp() throws Exception {
        data = StandIns.freshData();
    }

    /** Taps "Sign in with Facebook" and hands in what Facebook's login screen returns for TOKEN. */
    private static SignInActivity signInWithFacebook(String token, String email) throws Exception {
        SignInActivity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
        StandIns.click(activity.findViewById(R.id.bSignInFacebook));
        // The intent the app started for Facebook's login screen, which carries the request that
        // the result must hand back.
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        // Cleared so that the next started activity is the screen chosen after sign-in, not the
        // login screen.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK, AccountSupport.facebookLogin(login.intent, token, email));
        StandIns.settle();
        return activity;
    }

    /**
     * Opens the screen with the given intent (null for a plain start), types the address and
     * password, and taps Sign in. The click also runs the app's posted work.
     */
    private static <T extends Activity> T signIn(Class<T> screen, Intent intent, String email, String password) throws Exception {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        ((EditText) activity.findViewById(R.id.etEmail)).setText(email);
        ((EditText) activity.findViewById(R.id.etPassword)).setText(password);
        StandIns.click(activity.findViewById(R.id.bSignIn));
        return activity;
    }

    /**
     * Returns null when the activity started nothing.
     */
    private static String nextScreen(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /**
     * The message text of the dialog on screen.
     */
    private static String dialogText() {
        return AccountSupport.dialog().getContentView().getText().toString();
    }

    @Test
    public void facebookSignInOfANewPersonMakesTheUserAndOpensProfileSetup() throws Exception {
        SignInActivity activity = signInWithFacebook("tok1", "bob@example.com");

        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // The new user's record takes its address from Facebook's identity for tok1.
        assertEquals("bob@example.com", AccountSupport.read("usersRoot/users/" + uid + "/email"));
        assertEquals(ProfileSetupActivity.class.getName(), nextScreen(activity));
    }

    @Test
    public void facebookAddressOfAnEmailAccountAsksToConnectTheAccounts() throws Exception {
        AccountSupport.account("ann@example.com", "secret1");

        SignInActivity activity = signInWithFacebook("tok2", "ann@example.com");

        // Facebook gives an address that an email account already uses. The app hands the token on
        // to ConnectAccountActivity and leaves no one signed in.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConnectAccountActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("tok2", next.getStringExtra("facebookToken"));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void connectAccountLinksFacebookToTheEmailAccount() throws Exception {
        String uid = AccountSupport.account("ann@example.com", "secret1");
        // With no login screen in this test, the identity behind tok2 is written directly.
        AccountSupport.facebookIdentity("tok2", "ann@example.com");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConnectAccountActivity.class).putExtra("facebookToken", "tok2");

        // A wrong password shows the invalid_signin dialog and opens no screen.
        ConnectAccountActivity wrong = signIn(ConnectAccountActivity.class, intent, "ann@example.com", "wrong12");
        assertEquals(wrong.getString(R.string.invalid_signin), AccountSupport.dialog().getTitleView().getText().toString());
        assertNull(nextScreen(wrong));

        ConnectAccountActivity activity = signIn(ConnectAccountActivity.class, intent, "ann@example.com", "secret1");
        assertEquals(ProfileSetupActivity.class.getName(), nextScreen(activity));
        FirebaseAuth.getInstance().signOut();
        // After signing out, signing in with Facebook's tok2 credential gives the email account's
        // uid, so the two were linked.
        assertEquals(uid, FirebaseAuth.getInstance().signInWithCredential(FacebookAuthProvider.getCredential("tok2"))
                .getResult().getUser().getUid());
    }

    @Test
    public void emailSignInOpensMainForACompleteProfileAndProfileSetupOtherwise() throws Exception {
        String uid = AccountSupport.account("ann@example.com", "secret1");
        AccountSupport.account("bob@example.com", "secret2");
        User ann = new User();
        ann.fname = "Ann";
        ann.lname = "Lee";
        ann.displayID = "annlee";
        // Ann's record has first name, last name and display ID; Bob has no record.
        User.addUser(uid, ann);

        // Ann's complete profile leads to MainActivity.
        assertEquals(MainActivity.class.getName(), nextScreen(signIn(SignInPursuitActivity.class, null, "ann@example.com", "secret1")));
        // Ann is signed out so that Bob's sign-in starts with no one signed in.
        FirebaseAuth.getInstance().signOut();
        assertEquals(ProfileSetupActivity.class.getName(), nextScreen(signIn(SignInPursuitActivity.class, null, "bob@example.com", "secret2")));
    }

    @Test
    public void wrongPasswordUnknownAddressEmptyFieldsAndMalformedAddressShowTheErrorDialog() throws Exception {
        AccountSupport.account("ann@example.com", "secret1");

        // Each call opens a new activity, and dialog() reads the latest dialog shown.
        Activity activity = signIn(SignInPursuitActivity.class, null, "ann@example.com", "wrong12");
        // The first two messages are the authentication error texts; the last two come from the
        // app's strings.
        assertEquals("The password is invalid or the user does not have a password.", dialogText());
        signIn(SignInPursuitActivity.class, null, "nobody@example.com", "secret1");
        assertTrue(dialogText().startsWith("There is no user record"));
        signIn(SignInPursuitActivity.class, null, "", "secret1");
        assertEquals(activity.getString(R.string.fields_cannot_be_empty), dialogText());
        signIn(SignInPursuitActivity.class, null, "ann.example.com", "secret1");
        assertEquals(activity.getString(R.string.email_not_valid), dialogText());
        // None of the four attempts leaves anyone signed in.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    /**
     * Opens the reset screen, types the address and taps Reset.
     */
    private static ForgotPasswordActivity resetPassword(String email) throws Exception {
        ForgotPasswordActivity activity = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.etEmail)).setText(email);
        StandIns.click(activity.findViewById(R.id.bResetPassword));
        return activity;
    }

    @Test
    public void resetPasswordSendsTheMail() throws Exception {
        AccountSupport.account("ann@example.com", "secret1");

        ForgotPasswordActivity activity = resetPassword("ann@example.com");

        assertEquals(activity.getString(R.string.reset_password_ok_title), AccountSupport.dialog().getTitleView().getText().toString());
        // Sending the reset mail adds a "password-reset <address>" line to mail.log in the data
        // folder.
        String mail = new String(Files.readAllBytes(new File(data, "mail.log").toPath()), StandardCharsets.UTF_8);
        assertTrue(mail.contains("password-reset ann@example.com"));
    }

    @Test
    public void resetPasswordForAnUnknownAddressShowsTheError() throws Exception {
        ForgotPasswordActivity activity = resetPassword("nobody@example.com");

        assertEquals(activity.getString(R.string.reset_password_email_error), dialogText());
        // No mail is sent, so mail.log is never created.
        assertTrue(!new File(data, "mail.log").exists());
    }
}
