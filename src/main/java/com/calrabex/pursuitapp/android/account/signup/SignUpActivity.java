/*
 * Shows the sign-up choice screen. The Facebook button starts a Facebook login that asks for the
 * public profile and email. The other button opens SignUpPursuitActivity for email and password.
 * The login result comes back through onActivityResult and goes to the FacebookSignIn built in
 * onCreate, so that object must exist before any result can arrive.
 */
package com.calrabex.pursuitapp.android.account.signup;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.facebook.login.LoginManager;
import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.utils.FacebookSignIn;
import com.calrabex.pursuitapp.android.utils.ToolbarActivity;

import java.util.Arrays;

/**
 * Entry screen offering Facebook sign-up or the email/password sign-up screen.
 */
public class SignUpActivity extends ToolbarActivity {

    @BindView(R.id.llContent)
    LinearLayout llContent;

    /**
     * Created in onCreate and read in onActivityResult, where it receives the result of the login
     * that signUpFacebook starts.
     */
    private FacebookSignIn facebookSignIn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_sign_up);

        // Must run before setStatusBarTranslucent, which receives llContent; until binding, that
        // field is null.
        ButterKnife.bind(this);
        setStatusBarTranslucent(true, llContent);
        setToolbar(null, true);

        // A Facebook account is signed up the same way it is signed in: FacebookSignIn creates the
        // user record for a new user and opens profile setup.
        facebookSignIn = new FacebookSignIn(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every result is handed on without checking requestCode here, so results from other
        // activities also reach FacebookSignIn.
        facebookSignIn.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        colorizeMenuIcons(menu, ContextCompat.getColor(this, R.color.colorPrimaryDark));
        // Returning true keeps the menu shown after its icons are tinted.
        return true;
    }

    @OnClick(R.id.bSignUpFacebook)
    public void signUpFacebook() {
        LoginManager.getInstance()
                .logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
    }

    @OnClick(R.id.bSignUpPursuit)
    public void signUpPursuit() {
        startActivity(new Intent(this, SignUpPursuitActivity.class));
    }
}
