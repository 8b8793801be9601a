/*
 * Links a Facebook login to an existing email-and-password account. The launching intent must
 * carry a "facebookToken" extra, and without it the screen closes at once. When the sign-in button
 * is tapped, validFields trims and checks both fields, and Firebase signs in with them. The stored
 * User record is then read by uid, and a Facebook credential built from the saved token is linked
 * to the now-current Firebase user. Only after the link succeeds does User.checkProfileSetup
 * receive the linked uid and the record; each failure along the way ends in the invalid-sign-in
 * dialog.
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
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseError;
import com.klinker.android.link_builder.Link;
import com.klinker.android.link_builder.LinkBuilder;
import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.firebase.models.User;
import com.calrabex.pursuitapp.android.utils.Functions;
import com.calrabex.pursuitapp.android.utils.ToolbarActivity;

public class ConnectAccountActivity extends ToolbarActivity {

    @BindView(R.id.rlContent)
    RelativeLayout rlContent;
    @BindView(R.id.tvForgotPassword)
    TextView tvForgotPassword;
    @BindView(R.id.etEmail)
    EditText etEmail;
    @BindView(R.id.etPassword)
    EditText etPassword;
    @BindView(R.id.bSignIn)
    Button bSignIn;

    /**
     * Facebook access token from the launching intent. It is set once in onCreate and read when
     * the credential is linked, so it is non-null whenever signIn runs.
     */
    private String facebookToken;
    private FirebaseAuth firebaseAuth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_connect_account);

        facebookToken = getIntent().getStringExtra("facebookToken");

        // finish() does not stop onCreate, so the return keeps the views from being bound and the
        // keyboard from opening on a screen that is closing.
        if (facebookToken == null) {
            Toast.makeText(this, R.string.unexpected_error_occured, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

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
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Tints the toolbar's menu icons; returning true lets the menu be shown.
        colorizeMenuIcons(menu, ContextCompat.getColor(this, R.color.colorPrimaryDark));
        return true;
    }

    @OnClick(R.id.bSignIn)
    public void signIn() {
        if (!validFields()) return;

        // The button stays disabled until the sign-in task completes, with or without success, so
        // a second request can't start while one is pending.
        bSignIn.setEnabled(false);

        // The fields already hold the trimmed text that validFields wrote back. Passing the
        // activity scopes the listener to it, so the callback is removed if the activity stops
        // before the task completes.
        firebaseAuth.signInWithEmailAndPassword(etEmail.getText().toString(), etPassword.getText().toString()).addOnCompleteListener(this, task -> {
            bSignIn.setEnabled(true);

            if (task.isSuccessful()) {
                User.getById(task.getResult().getUser().getUid(), new User.OnGetUserListener() {
                    @Override
                    public void onUser(User user) {
                        // Linking needs a signed-in Firebase user as well as the fetched record,
                        // so a null current user is reported as authentication_failed.
                        if (firebaseAuth.getCurrentUser() == null) {
                            showInvalidSigninDialog(R.string.authentication_failed);
                            return;
                        }

                        // Connect the account to Facebook
                        firebaseAuth.getCurrentUser().linkWithCredential(FacebookAuthProvider.getCredential(facebookToken))
                                .addOnCompleteListener(task -> {
                                    // On a failed link the dialog is shown and profile setup is
                                    // not reached.
                                    if (!task.isSuccessful()) {
                                        showInvalidSigninDialog(R.string.authentication_failed);
                                        return;
                                    }

                                    // Uses the uid from the link result together with the record
                                    // read before linking.
                                    User.checkProfileSetup(ConnectAccountActivity.this, task.getResult().getUser().getUid(), user);
                                });
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        // A cancelled read of the user record shows the database error text.
                        showInvalidSigninDialog(databaseError.getMessage());

                    }
                });
            } else {
                // If sign in fails display a message to the user.
                Exception e = task.getException();
                // With no exception to describe, nothing is shown; the button was already
                // re-enabled above.
                if (e == null) return;
                showInvalidSigninDialog(e.getLocalizedMessage());
            }
        });
    }

    /**
     * Resolves the string resource and delegates to the text overload, so both paths share one
     * dialog style.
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
        // Both values are trimmed before checking, so input made only of spaces counts as empty.
        String email = etEmail.getText().toString().trim();
        String password = etPassword.getText().toString().trim();

        boolean valid = true;
        // -1 is only a placeholder. Each branch that sets valid to false replaces it, so the
        // dialog never receives it.
        @StringRes int msgId = -1;

        // Emptiness is checked first, so a malformed email with an empty password reports
        // fields_cannot_be_empty.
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
