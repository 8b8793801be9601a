/*
 * Profile-setup page for birthday and gender. It fills both fields from the shared user and writes
 * each change straight to the user record through updateField. Its Skip and Next actions hand
 * control back to ProfileSetupActivity. onCreateView shows defaults first, then updateView
 * overwrites them and attaches the click handlers, so the fields open their pickers only when a
 * user is present. Gender is shown from genderOptions but stored as the key at the same index in
 * genderOptionsKeys, so the two arrays must line up.
 */
package com.calrabex.pursuitapp.android.account.profilesetup;

import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.afollestad.materialdialogs.MaterialDialog;
import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.firebase.models.User;
import com.calrabex.pursuitapp.android.utils.UserSingleton;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.joda.time.LocalDate;

public class PersonalFragment extends Fragment {

    @BindView(R.id.tietBirthday)
    TextInputEditText tietBirthday;

    @BindView(R.id.tietGender)
    TextInputEditText tietGender;

    private Unbinder unbinder;

    /**
     * These defaults are shown until updateView replaces them from the user.
     */
    private LocalDate birthDate = new LocalDate("1970-01-01");
    private String gender = "Undisclosed";
    private SimpleDateFormat simpleDateFormat;
    private String[] genderOptions;
    private String[] genderOptionsKeys;
    /**
     * Index into both gender arrays. It defaults to the last option, which stays selected when the
     * user's gender matches no key.
     */
    private int genderInt;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        setHasOptionsMenu(true);

        View view = inflater.inflate(R.layout.fragment_profilesetup_personal, container, false);

        unbinder = ButterKnife.bind(this, view);

        // Cast to SimpleDateFormat to read its pattern, which is used to format the date after a
        // pick. The initial text instead uses the ISO form yyyy-MM-dd.
        simpleDateFormat = (SimpleDateFormat) DateFormat.getMediumDateFormat(getContext());
        genderOptions = getResources().getStringArray(R.array.gender_options);
        genderOptionsKeys = getResources().getStringArray(R.array.gender_options_keys);
        genderInt = genderOptions.length - 1;

        tietBirthday.setText(birthDate.toString());
        tietGender.setText(genderOptions[genderInt]);

        User user = UserSingleton.getInstance().user;

        if (user != null) {
            updateView(user);
        }

        return view;
    }

    /**
     * Starts from the user's stored dob and gender, matches gender to a key, ignoring case, then
     * writes the current dob and gender at once. This happens even if the user changes nothing.
     */
    private void updateView(User user) {
        if (!TextUtils.isEmpty(user.dob)) {
            birthDate = LocalDate.parse(user.dob);
        }
        gender = user.gender;
        for (int i = 0; i < genderOptionsKeys.length; i++) {
            if (genderOptionsKeys[i].toLowerCase().equals(gender.toLowerCase())) {
                genderInt = i;
                break;
            }
        }
        tietBirthday.setText(birthDate.toString());
        tietGender.setText(genderOptions[genderInt]);

        user.updateField("dob", birthDate.toString());
        user.updateField("gender", genderOptionsKeys[genderInt]);

        tietBirthday.setOnClickListener(view -> {
            DatePickerDialog datePickerDialog =
                    DatePickerDialog.newInstance(
                            (datePicker, year, monthOfYear, dayOfMonth) -> {
                                // The picker's month is zero-based and Joda's is one-based. March
                                // arrives as 2 and becomes month 3, and the picker's starting date
                                // subtracts one the other way.
                                birthDate = new LocalDate(year, monthOfYear + 1, dayOfMonth);
                                tietBirthday.setText(birthDate.toString(simpleDateFormat.toPattern(), Locale.getDefault()));
                                // dob is always stored in ISO form, whatever format the field
                                // displays.
                                user.updateField("dob", birthDate.toString());
                            }, birthDate.getYear(), birthDate.getMonthOfYear() - 1, birthDate.getDayOfMonth()
                    );

            // Shown with the activity's platform FragmentManager, not the fragment's support one.
            datePickerDialog.show(getActivity().getFragmentManager(), "Datepickerdialog");
        });

        tietGender.setOnClickListener(view -> {
            new MaterialDialog.Builder(getActivity()).title(R.string.gender)
                    .items((CharSequence[]) genderOptions)
                    .itemsColorRes(R.color.blackTransparent)
                    .itemsCallbackSingleChoice(genderInt, (dialog, view1, which, text) -> {
                        tietGender.setText(text.toString());
                        genderInt = which;
                        gender = text.toString();
                        // The key at the chosen index is stored, not the displayed text.
                        user.updateField("gender", genderOptionsKeys[genderInt]);

                        // Returning true lets the single-choice list apply the choice.
                        return true;
                    })
                    .positiveText(R.string.ok)
                    .negativeText(R.string.cancel)
                    .show();
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        MenuItem menuItem = menu.add(R.string.skip);
        menuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // Skip hands off to skipSetup. Returning false leaves the click unconsumed.
        menuItem.setOnMenuItemClickListener(item -> {
            ProfileSetupActivity profileSetupActivity = ((ProfileSetupActivity) getActivity());

            if (profileSetupActivity != null) {
                profileSetupActivity.skipSetup();
            }
            return false;
        });
    }

    @OnClick(R.id.bNext)
    public void next() {
        ProfileSetupActivity profileSetupActivity = ((ProfileSetupActivity) getActivity());

        if (profileSetupActivity != null) {
            // Moves the setup pager to page 3.
            profileSetupActivity.vpPager.setCurrentItem(3);
        }
    }
}
