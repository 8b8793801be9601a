/*
 * Signs up with email and password. validFields trims and checks both inputs, then Firebase Auth
 * creates the account while the button stays disabled. On success the user record is read by uid.
 * If no record exists, a new one holding the id and email is stored, and either way
 * User.checkProfileSetup carries the flow on. Auth and database errors both appear in the same
 * invalid-sign-up dialog.
 */
package com.calrabex.pursuitapp.android.account.signup;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.method.PasswordTransformationMethod;
import android.view.Menu;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseError;
import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.firebase.models.User;
import com.calrabex.pursuitapp.android.utils.Functions;
import com.calrabex.pursuitapp.android.utils.ToolbarActivity;

/**
 * Email/password sign-up: creates the account, stores the user record and continues to profile
 * setup the same way sign-in does.
 */
public class SignUpPursuitActivity extends ToolbarActivity {

    @BindView(R.id.rlContent)
    RelativeLayout rlContent;
    @BindView(R.id.etEmail)
    EditText etEmail;
    @BindView(R.id.etPassword)
    EditText etPassword;
    @BindView(R.id.bSignUp)
    Button bSignUp;

    /**
     * Set in onCreate, before any click can reach signUp.
     */
    private FirebaseAuth firebaseAuth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_sign_up_pursuit);

        firebaseAuth = FirebaseAuth.getInstance();

        ButterKnife.bind(this);
        setStatusBarTranslucent(true, rlContent);
        setToolbar(null, true);

        // Masks the typed password characters.
        etPassword.setTransformationMethod(new PasswordTransformationMethod());

        // Opens the keyboard on the email field as soon as the screen appears.
        Functions.showKeyboard(this, etEmail);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        colorizeMenuIcons(menu, ContextCompat.getColor(this, R.color.colorPrimaryDark));
        return true;
    }

    @OnClick(R.id.bSignUp)
    public void signUp() {
        // On failure, validFields has already shown its own dialog, so nothing else happens here.
        if (!validFields()) return;

        // Re-enabled on every completion, so a failed attempt can be retried.
        bSignUp.setEnabled(false);

        // Read after validFields wrote the trimmed text back, so the value is already trimmed; it
        // is final because the nested listener uses it.
        final String email = etEmail.getText().toString();
        // Passing the activity ties the listener to its lifecycle, so the callback is dropped if
        // the activity stops before the task completes.
        firebaseAuth.createUserWithEmailAndPassword(email, etPassword.getText().toString()).addOnCompleteListener(this, task -> {
            bSignUp.setEnabled(true);

            if (task.isSuccessful()) {
                // The result is read only on the success branch, where it holds the new account.
                final FirebaseUser firebaseUser = task.getResult().getUser();
                // The uid is looked up first, so an existing record is reused rather than
                // overwritten.
                User.getById(firebaseUser.getUid(), new User.OnGetUserListener() {
                    @Override
                    public void onUser(User user) {
                        if (user == null) {
                            // New account: the record is stored with the email, then profile
                            // setup opens because the names are still the defaults.
                            user = new User();
                            user.id = firebaseUser.getUid();
                            user.email = email;
                            // The object built here, not a re-read record, is what gets passed to
                            // checkProfileSetup below.
                            User.addUser(firebaseUser.getUid(), user);
                        }

                        // Runs for both a new and an existing record.
                        User.checkProfileSetup(SignUpPursuitActivity.this, firebaseUser.getUid(), user);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        // A failed database read ends with the dialog; no record is stored.
                        showInvalidSignupDialog(databaseError.getMessage());
                    }
                });
            } else {
                // e.g. the address is already in use or the password is too weak.
                Exception e = task.getException();
                // A failed task with no exception shows nothing, and the button has already been
                // re-enabled.
                if (e == null) return;
                showInvalidSignupDialog(e.getLocalizedMessage());
            }
        });
    }

    private void showInvalidSignupDialog(String msg) {
        new MaterialDialog.Builder(this)
                .title(R.string.invalid_signup)
                .content(msg)
                .contentColor(ContextCompat.getColor(this, R.color.blackTransparent))
                .positiveText(R.string.ok)
                .show();
    }

    /**
     * Reports only the first problem, empty fields before email format, and writes the trimmed
     * values back either way.
     */
    private boolean validFields() {
        String email = etEmail.getText().toString().trim();
        String password = etPassword.getText().toString().trim();
        // Writing back means signUp's later reads of the fields get the trimmed text.
        etEmail.setText(email);
        etPassword.setText(password);

        if (email.isEmpty() || password.isEmpty()) {
            showInvalidSignupDialog(getString(R.string.fields_cannot_be_empty));
        } else if (!Functions.isEmailValid(email)) {
            showInvalidSignupDialog(getString(R.string.email_not_valid));
        } else {
            return true;
        }
        return false;
    }
}
