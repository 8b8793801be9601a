/*
 * Robolectric tests of email sign-up: a new account is created and leads to profile setup; an
 * address already in use is refused with the authentication error; empty fields and a malformed
 * address are refused. Each test starts from a fresh data folder, fills in the form through signUp
 * and checks the dialog, the signed-in user and the screen started next.
 */
package com.calrabex.pursuitapp.android.account.signup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.StandIns;
import com.calrabex.pursuitapp.android.account.AccountSupport;
import com.calrabex.pursuitapp.android.account.profilesetup.ProfileSetupActivity;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

    @Before
    public void setUp() throws Exception {
        StandIns.freshData();
    }

    /**
     * Opens the sign-up screen, types the address and password, taps Sign up and lets the app
     * answer.
     */
    private static SignUpPursuitActivity signUp(String email, String password) throws Exception {
        SignUpPursuitActivity activity = Robolectric.buildActivity(SignUpPursuitActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.etEmail)).setText(email);
        ((EditText) activity.findViewById(R.id.etPassword)).setText(password);
        StandIns.click(activity.findViewById(R.id.bSignUp));
        return activity;
    }

    @Test
    public void signUpWithEmailCreatesTheAccountAndOpensProfileSetup() throws Exception {
        SignUpPursuitActivity activity = signUp(" ann@example.com ", "secret1");

        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        assertEquals("ann@example.com", FirebaseAuth.getInstance().getCurrentUser().getEmail());
        assertEquals("ann@example.com", AccountSupport.read("usersRoot/users/" + uid + "/email"));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProfileSetupActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void addressInUseIsRefusedWithTheAuthError() throws Exception {
        // An account with this address already exists before sign-up is tried.
        AccountSupport.account("ann@example.com", "secret1");

        SignUpPursuitActivity activity = signUp("ann@example.com", "other12");

        // The title comes from the app's strings; the message is the authentication error text.
        assertEquals(activity.getString(R.string.invalid_signup), AccountSupport.dialog().getTitleView().getText().toString());
        assertEquals("The email address is already in use by another account.",
                AccountSupport.dialog().getContentView().getText().toString());
        // The refused sign-up leaves no one signed in and opens no screen.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void emptyFieldsAndMalformedAddressAreRefusedBeforeAnAccountIsMade() throws Exception {
        // A password of a single space counts as empty.
        SignUpPursuitActivity activity = signUp("ann@example.com", " ");
        assertEquals(activity.getString(R.string.fields_cannot_be_empty), AccountSupport.dialog().getContentView().getText().toString());

        // An address without a dot after the @, such as "ann@example", is refused as not valid.
        activity = signUp("ann@example", "secret1");
        assertEquals(activity.getString(R.string.email_not_valid), AccountSupport.dialog().getContentView().getText().toString());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }
}
