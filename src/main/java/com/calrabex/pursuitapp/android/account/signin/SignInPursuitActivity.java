/*
 * Email-and-password sign-in screen with links to password recovery and sign-up. signIn runs
 * validFields, disables the button and asks Firebase to sign in. On success it reads the stored
 * User record by uid and passes the uid and the record to User.checkProfileSetup. A failed sign-in
 * or a cancelled record read shows the invalid-sign-in dialog. setLinks must run after
 * ButterKnife.bind, because it writes to the bound text views.
 */
package com.calrabex.pursuitapp.android.account.signin;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.text.method.PasswordTransformationMethod;
import android.view.Menu;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseError;
import com.klinker.android.link_builder.Link;
import com.klinker.android.link_builder.LinkBuilder;
import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.account.signup.SignUpPursuitActivity;
import com.calrabex.pursuitapp.android.firebase.models.User;
import com.calrabex.pursuitapp.android.utils.Functions;
import com.calrabex.pursuitapp.android.utils.ToolbarActivity;

public class SignInPursuitActivity extends ToolbarActivity {

    @BindView(R.id.rlContent)
    RelativeLayout rlContent;
    @BindView(R.id.tvForgotPassword)
    TextView tvForgotPassword;
    @BindView(R.id.tvSignUp)
    TextView tvSignUp;
    @BindView(R.id.etEmail)
    EditText etEmail;
    @BindView(R.id.etPassword)
    EditText etPassword;
    @BindView(R.id.bSignIn)
    Button bSignIn;

    private FirebaseAuth firebaseAuth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_sign_in_pursuit);

        firebaseAuth = FirebaseAuth.getInstance();

        ButterKnife.bind(this);
        setStatusBarTranslucent(true, rlContent);
        setToolbar(null, true);
        setLinks();

        etPassword.setTransformationMethod(new PasswordTransformationMethod());

        Functions.showKeyboard(this, etEmail);
    }

    private void setLinks() {
        Link forgotPasswordPursuitLink = new Link(getResources().getString(R.string.forgot_password))
                .setUnderlined(false)
                .setBold(true)
                .setOnClickListener(s -> {
                    startActivity(new Intent(this, ForgotPasswordActivity.class));
                });
        LinkBuilder.on(tvForgotPassword)
                .addLink(forgotPasswordPursuitLink)
                .build();

        // The sign-up sentence is built by placing the link word into the format string, so that
        // the same word can then be matched and turned into a link below.
        String signUpText = String.format(getString(R.string.need_an_account_sign_up), getString(R.string.need_an_account_sign_up_link));
        tvSignUp.setText(signUpText);

        // A bold, non-underlined link on the inserted word that opens SignUpPursuitActivity.
        Link signUpPursuitLink = new Link(getResources().getString(R.string.need_an_account_sign_up_link))
                .setUnderlined(false)
                .setBold(true)
                .setOnClickListener(s -> {
                    startActivity(new Intent(this, SignUpPursuitActivity.class));
                });
        LinkBuilder.on(tvSignUp)
                .addLink(signUpPursuitLink)
                .build();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        colorizeMenuIcons(menu, ContextCompat.getColor(this, R.color.colorPrimaryDark));
        return true;
    }

    @OnClick(R.id.bSignIn)
    public void signIn() {
        if (!validFields()) return;

        // Kept disabled until the task completes, so a second sign-in can't start in the meantime.
        bSignIn.setEnabled(false);

        // Reads the trimmed text that validFields wrote back. The activity argument scopes the
        // listener, so it is removed if the activity stops before the task completes.
        firebaseAuth.signInWithEmailAndPassword(etEmail.getText().toString(), etPassword.getText().toString()).addOnCompleteListener(this, task -> {
            bSignIn.setEnabled(true);

            if (task.isSuccessful()) {
                // Profile setup waits for the stored user record; if that read is cancelled
                // the user is signed out and shown the error.
                User.getById(task.getResult().getUser().getUid(), new User.OnGetUserListener() {
                    @Override
                    public void onUser(User user) {
                        // The uid comes from the sign-in result and the record from the read that
                        // just finished.
                        User.checkProfileSetup(SignInPursuitActivity.this, task.getResult().getUser().getUid(), user);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        firebaseAuth.signOut();
                        showInvalidSigninDialog(databaseError.getMessage());
                    }
                });
            } else {
                // If sign in fails display a message to the user.
                Exception e = task.getException();
                // Without an exception there is nothing to show; the button is already enabled
                // again.
                if (e == null) return;
                showInvalidSigninDialog(e.getLocalizedMessage());
            }
        });
    }

    /**
     * Resolves the resource and delegates, so both overloads produce the same dialog.
     */
    private void showInvalidSigninDialog(@StringRes int msgId) {
        showInvalidSigninDialog(getString(msgId));
    }

    private void showInvalidSigninDialog(String msg) {
        new MaterialDialog.Builder(this)
                .title(R.string.invalid_signin)
                .content(msg)
                .contentColor(ContextCompat.getColor(this, R.color.blackTransparent))
                .positiveText(R.string.ok)
                .show();
    }

    private boolean validFields() {
        String email = etEmail.getText().toString().trim();
        // Input made only of whitespace trims to empty and is reported as an empty field.
        String password = etPassword.getText().toString().trim();

        boolean valid = true;
        // -1 never reaches the dialog, because every branch that clears valid also sets a real
        // message.
        @StringRes int msgId = -1;

        // Emptiness is checked before format; for example, email 'abc' with an empty password
        // reports fields_cannot_be_empty.
        if (email.isEmpty() || password.isEmpty()) {
            valid = false;
            msgId = R.string.fields_cannot_be_empty;
        }  else if (!Functions.isEmailValid(email)){
            valid = false;
            msgId = R.string.email_not_valid;
        }

        if (!valid) showInvalidSigninDialog(msgId);

        etEmail.setText(email);
        etPassword.setText(password);

        return valid;
    }
}
