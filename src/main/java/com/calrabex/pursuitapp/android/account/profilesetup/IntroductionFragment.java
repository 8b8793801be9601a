/*
 * First page of profile setup. It collects a first name, a last name and a display name, and
 * enables Next only when both names are filled and the display name passes local rules and a
 * remote availability lookup. On Next it saves the three values into the shared user and moves the
 * pager to page 1. Text watchers rerun validateFields on every edit, and a second watcher on the
 * display name rewrites its text to lowercase, trimmed form. The unbinder set in onCreateView
 * nulls the bound views in onDestroyView, so the asynchronous lookup callbacks check for a null
 * field before touching the view.
 */
package com.calrabex.pursuitapp.android.account.profilesetup;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.google.firebase.database.DatabaseError;
import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.firebase.models.User;
import com.calrabex.pursuitapp.android.firebase.models.UserDisplayIDs;
import com.calrabex.pursuitapp.android.utils.Functions;
import com.calrabex.pursuitapp.android.utils.UserSingleton;

public class IntroductionFragment extends Fragment {

    @BindView(R.id.tietFirstName)
    TextInputEditText tietFirstName;

    @BindView(R.id.tietLastName)
    TextInputEditText tietLastName;

    @BindView(R.id.tietDisplayName)
    TextInputEditText tietDisplayName;

    @BindView(R.id.bNext)
    Button bNext;

    private Unbinder unbinder;

    /**
     * Holds a lowercase, trimmed copy of the display-name text between the two steps of the
     * rewrite in onTextChanged. It is empty when no rewrite is pending.
     */
    private String storedDisplayStr = "";

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        setHasOptionsMenu(true);

        View view = inflater.inflate(R.layout.fragment_profilesetup_introduction, container, false);

        unbinder = ButterKnife.bind(this, view);

        // The three fields share this watcher, so an edit to any of them reruns validation.
        TextWatcher validationWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The button may be set twice per edit: disabled at once, then set again when the
                // lookup answers.
                validateFields(validationSuccess -> bNext.setEnabled(validationSuccess));
            }
        };

        tietFirstName.addTextChangedListener(validationWatcher);
        tietLastName.addTextChangedListener(validationWatcher);
        tietDisplayName.addTextChangedListener(validationWatcher);

        // Shows the keyboard when a field gains focus. An example hint shows only while that field
        // has focus and is cleared when it loses focus.
        View.OnFocusChangeListener onFocusChangeListener = (v, hasFocus) -> {
            if (hasFocus) {
                Functions.showKeyboard(v.getContext(), v);
            }

            switch (v.getId()) {
                case R.id.tietFirstName:
                case R.id.tietLastName:
                case R.id.tietDisplayName:
                    TextInputEditText textInputEditText = (TextInputEditText) v;
                    if (hasFocus) {
                        switch (v.getId()) {
                            case R.id.tietFirstName:
                                textInputEditText.setHint(R.string.eg_john);
                                break;
                            case R.id.tietLastName:
                                textInputEditText.setHint(R.string.eg_doe);
                                break;
                            case R.id.tietDisplayName:
                                textInputEditText.setHint(R.string.eg_jdoe);
                                break;
                        }
                    } else {
                        textInputEditText.setHint(null);
                    }
                    break;
            }
        };

        tietFirstName.setOnFocusChangeListener(onFocusChangeListener);
        tietLastName.setOnFocusChangeListener(onFocusChangeListener);
        tietDisplayName.setOnFocusChangeListener(onFocusChangeListener);

        tietDisplayName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each edit is rewritten in a round trip. Typing "J" stores "j" and clears the
                // field. The clear re-enters with empty text and appends "j". That append
                // re-enters with "j", which equals the stored value, so nothing more happens, and
                // the stored value is then reset to empty. Without the equality check the append
                // would clear the field again and loop. Appending also leaves the cursor at the
                // end.
                String text = s.toString();

                if (text.isEmpty()) {
                    tietDisplayName.append(storedDisplayStr);
                    storedDisplayStr = "";
                } else {
                    if (!text.equals(storedDisplayStr)) {
                        storedDisplayStr = text.toLowerCase().trim();
                        tietDisplayName.setText("");
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        return view;
    }

    /**
     * Reports false first, so Next stays disabled while a lookup is pending or when a local rule
     * fails; only the lookup callback can report true. The clear icon shows while the display name
     * is non-empty, and a check icon replaces it once the name is found free.
     */
    private void validateFields(OnValidationChangeListener onValidationChangeListener) {
        String firstStr = tietFirstName.getText().toString().trim();
        String lastStr = tietLastName.getText().toString().trim();
        String displayStr = tietDisplayName.getText().toString().trim();

        boolean success = false;

        onValidationChangeListener.onValidationChange(success);

        Drawable clearIcon = displayStr.length() > 0 ? Functions.getDrawableWithColor(getContext(), R.drawable.ic_action_clear, R.color.colorPrimary) : null;
        tietDisplayName.setCompoundDrawablesWithIntrinsicBounds(null, null, clearIcon, null);

        // Each name needs only one non-blank character after trimming. This result is not reported
        // here; it is carried into the lookup callback.
        if (firstStr.length() >= 1 && lastStr.length() >= 1) {
            success = true;
        }

        // Display names must be 3 to 15 characters after trimming. For example, "jd" ends
        // validation here and leaves Next disabled.
        if ((displayStr.length() < 3) || (displayStr.length() > 15)) {
            return;
        }

        if (!Functions.isDisplayIdValid(displayStr)) {
            return;
        }

        // Copied into an effectively final local so the anonymous callback can read it.
        boolean finalSuccess = success;
        // The answer arrives later. It is ignored if the view is gone or the text has changed
        // since the lookup started.
        User.checkIfDisplayNameInUse(displayStr, new User.OnCheckDisplayNameInUseListener() {
            @Override
            public void onCheckDisplayNameInUse(boolean inUse) {
                if (tietDisplayName == null || getContext() == null
                        || !displayStr.equals(tietDisplayName.getText().toString().trim())) return;
                if (!inUse) {
                    tietDisplayName.setCompoundDrawablesWithIntrinsicBounds(null, null,
                            Functions.getDrawableWithColor(getContext(), R.drawable.ic_action_check, R.color.colorPrimary), null);
                }

                // A free display name still leaves Next disabled if either name field is blank.
                onValidationChangeListener.onValidationChange(finalSuccess && !inUse);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                if (tietDisplayName == null
                        || !displayStr.equals(tietDisplayName.getText().toString().trim())) return;
                // A failed lookup disables Next.
                onValidationChangeListener.onValidationChange(false);
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // bNext serves only as a view through which the keyboard is hidden.
        Functions.hideKeyboard(getContext(), bNext);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // After this the bound views are null, which the pending lookup callbacks test for.
        unbinder.unbind();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        MenuItem menuItem = menu.add(R.string.sign_out_u);
        menuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // Sign-out always shows in the action bar. Returning false leaves the click unconsumed.
        menuItem.setOnMenuItemClickListener(item -> {
            UserSingleton.getInstance().signOut(true);
            return false;
        });
    }

    @OnClick(R.id.bNext)
    public void next() {
        User user = UserSingleton.getInstance().user;
        if (user == null) return;

        // Captured before the field is overwritten, so that updateForUser receives both the old
        // and the new display id.
        String oldDisplayId = user.displayID;

        user.fname = tietFirstName.getText().toString().trim();
        user.lname = tietLastName.getText().toString().trim();
        user.displayID = tietDisplayName.getText().toString().trim();

        User.updateUser(user.id, user);
        UserDisplayIDs.updateForUser(oldDisplayId, user.displayID, user.id);

        ProfileSetupActivity profileSetupActivity = ((ProfileSetupActivity) getActivity());

        if (profileSetupActivity != null) {
            // The null check covers a fragment with no activity. A host of another type would fail
            // the cast.
            profileSetupActivity.vpPager.setCurrentItem(1);
        }
    }

    /**
     * Receives validateFields results; one validation can call it twice.
     */
    private interface OnValidationChangeListener {
        void onValidationChange(boolean success);
    }
}
