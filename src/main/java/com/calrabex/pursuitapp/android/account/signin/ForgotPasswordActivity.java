/*
 * Sends a Firebase password-reset email to the address typed in the single field. resetPassword
 * first runs validFields, which trims the text, writes it back and shows an error dialog for an
 * empty or malformed address. Only an address that passes is sent. The button stays disabled while
 * the request is pending, and showDialogMessage reports the outcome with a success or error title
 * and message.
 */
package com.calrabex.pursuitapp.android.account.signin;

import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.auth.FirebaseAuth;
import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.utils.Functions;
import com.calrabex.pursuitapp.android.utils.ToolbarActivity;

public class ForgotPasswordActivity extends ToolbarActivity {

    @BindView(R.id.rlContent)
    RelativeLayout rlContent;
    @BindView(R.id.etEmail)
    EditText etEmail;
    @BindView(R.id.bResetPassword)
    Button bResetPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_forgot_password);

        ButterKnife.bind(this);

        setStatusBarTranslucent(true, rlContent);
        setToolbar(null, true);

        Functions.showKeyboard(this, etEmail);
    }

    @OnClick(R.id.bResetPassword)
    public void resetPassword() {
        if (!validFields()) return;

        // Re-enabled in the completion callback whatever the result, so only one request is
        // pending at a time.
        bResetPassword.setEnabled(false);

        // This trim repeats the one validFields applied, so the address sent matches the text now
        // in the field.
        FirebaseAuth.getInstance().sendPasswordResetEmail(etEmail.getText().toString().trim())
                .addOnCompleteListener(task -> {
                    bResetPassword.setEnabled(true);

                    if (task.isSuccessful()) {
                        showDialogMessage(R.string.reset_password_ok_title, R.string.reset_password_ok_message);
                    } else {
                        // Every failure shows the same reset_password_email_error message, and the
                        // exception text is not shown.
                        showDialogMessage(R.string.error, R.string.reset_password_email_error);
                    }
                });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        colorizeMenuIcons(menu, ContextCompat.getColor(this, R.color.colorPrimaryDark));
        return true;
    }

    /**
     * Check that the required fields are filled and valid
     * @return true if valid, false in another case.
     */
    private boolean validFields() {
        String email = etEmail.getText().toString().trim();

        boolean valid = true;

        // -1 is replaced in every invalid branch before the dialog uses it.
        int msgId = -1;
        if (email.isEmpty()) {
            valid = false;
            msgId = R.string.fields_cannot_be_empty;
        } else {
            // check if email is valid
            if (!Functions.isEmailValid(email)) {
                // A malformed address uses the same message as a failed send, so the user sees the
                // same text for both.
                msgId = R.string.reset_password_email_error;
                valid = false;
            }
        }

        if (!valid) {
            showDialogMessage(R.string.error, msgId);
        }

        etEmail.setText(email);

        return valid;
    }

    private void showDialogMessage(@StringRes int titleId, @StringRes int msgId) {
        new MaterialDialog.Builder(this)
                .title(titleId)
                .content(msgId)
                .positiveText(R.string.ok)
                .show();
    }
}
