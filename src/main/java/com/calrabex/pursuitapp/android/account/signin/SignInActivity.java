/*
 * Entry screen offering two sign-in routes. The Facebook route is started through the Facebook
 * SDK's LoginManager, and the email-and-password route opens SignInPursuitActivity. The Facebook
 * login's result comes back through onActivityResult and is passed to the FacebookSignIn helper
 * created in onCreate.
 */
package com.calrabex.pursuitapp.android.account.signin;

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

public class SignInActivity extends ToolbarActivity {

    @BindView(R.id.llContent)
    LinearLayout llContent;

    private FacebookSignIn facebookSignIn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_sign_in);

        ButterKnife.bind(this);
        setStatusBarTranslucent(true, llContent);
        setToolbar(null, true);

        // Created in onCreate, which runs before any activity result can be delivered here.
        facebookSignIn = new FacebookSignIn(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every result is passed on to the helper, whatever its request code.
        facebookSignIn.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        colorizeMenuIcons(menu, ContextCompat.getColor(this, R.color.colorPrimaryDark));
        return true;
    }

    @OnClick(R.id.bSignInFacebook)
    public void signInFacebook() {
        // Requests only the public profile and email read permissions.
        LoginManager.getInstance()
                .logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
    }

    @OnClick(R.id.bSignInPursuit)
    public void signInPursuit() {
        startActivity(new Intent(this, SignInPursuitActivity.class));
    }
}
