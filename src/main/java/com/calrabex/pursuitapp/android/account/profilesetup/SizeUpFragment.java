/*
 * Collects the user's height, weight and preferred units during profile setup, writing each change
 * straight to the shared User. Height and weight are each kept in two units, and every picker
 * callback updates both. As a result, the unit, height and weight dialogs each open with matching
 * values. The user is read from UserSingleton once, when the view is created; if there is none,
 * the defaults stay and no field gets a click listener. A Skip menu action and the Next button
 * move the pager forward.
 */
package com.calrabex.pursuitapp.android.account.profilesetup;

import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.Fragment;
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

import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.firebase.models.User;
import com.calrabex.pursuitapp.android.utils.Functions;
import com.calrabex.pursuitapp.android.utils.UserSingleton;
import com.calrabex.pursuitapp.android.utils.UserUtils;
import com.calrabex.pursuitapp.android.utils.views.HeightPickerDialog;
import com.calrabex.pursuitapp.android.utils.views.MeasureUnitsPickerDialog;
import com.calrabex.pursuitapp.android.utils.views.WeightPickerDialog;

public class SizeUpFragment extends Fragment
{
    private Unbinder unbinder;
    /**
     * Unit labels from measure_options, indexed by the value in measure.
     */
    private String[] measureOptions;
    private int heightCm = User.DEF_HEIGHT_CM, heightInch = User.DEF_HEIGHT_INCH,
            weightKg = User.DEF_WEIGHT_KG, weightLbs = User.DEF_WEIGHT_LBS;
    /**
     * The unit choice: 0 shows feet-inches and pounds, and any higher value shows the cm and kg
     * formats.
     */
    private int measure;

    @BindView(R.id.tietUnits) TextInputEditText tietUnits;
    @BindView(R.id.tietHeight) TextInputEditText tietHeight;
    @BindView(R.id.tietWeight) TextInputEditText tietWeight;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this call, onCreateOptionsMenu is not called and the Skip action never appears.
        setHasOptionsMenu(true);
        // Loaded before updateView, which indexes into this array.
        measureOptions = getResources().getStringArray(R.array.measure_options);
        View view = inflater.inflate(R.layout.fragment_profilesetup_sizeup, container, false);
        unbinder = ButterKnife.bind(this, view);
        User user = UserSingleton.getInstance().user;
        if (user != null) this.updateView(user);
        return view;
    }

    private void updateView(User user)
    {
        // Starts from the user's stored height and weight, each kept in step with its other unit.
        // The default height keeps its own pair, 162 cm with 63 in.
        int storedHeightCm = (int) Math.round(user.height * 100);
        // user.height is in metres, so 1.755 rounds to 176 cm. Inches are recomputed only when
        // this cm value differs from the current one; otherwise the existing inch value stays as
        // it is.
        if (storedHeightCm != heightCm) {
            heightCm = storedHeightCm;
            heightInch = Functions.cm2inch(heightCm);
        }
        weightKg = user.weight;
        // Weight is held as whole kilograms, and the pound value is always derived from it here.
        weightLbs = Functions.kg2lbs(weightKg);
        // Splits the total inches into feet at index 0 and remaining inches at index 1 for the
        // imperial text.
        int[] feetsInches = Functions.getFeetsInchesFromInches(heightInch);
        // The unit preference is stored per user id through UserUtils.
        measure = UserUtils.getUnitsOfMeasure(getContext(), user.id);
        tietUnits.setText(measureOptions[measure]);
        tietHeight.setText(measure > 0 ? String.format(getString(R.string.cm_format), heightCm) : String.format(getString(R.string.feets_inches_format), feetsInches[0], feetsInches[1]));
        tietWeight.setText(measure > 0 ? String.format(getString(R.string.kg_format), weightKg) : String.format(getString(R.string.lbs_format), weightLbs));
        // Writes the rounded height back in metres (176 cm becomes 1.76) along with the weight, so
        // the user holds these values even if no picker is ever opened.
        user.updateField("height", heightCm / 100.0);
        user.updateField("weight", weightKg);
        tietUnits.setOnClickListener(view -> {
            // The dialog gets the current values in both units and returns finished texts; only
            // the unit choice is stored here, and the height and weight fields keep their values.
            new MeasureUnitsPickerDialog((ProfileSetupActivity) getActivity(), measure, heightCm, heightInch, weightKg, weightLbs, (measure, unitsText, heightText, weightText) -> {
                this.measure = measure;
                tietUnits.setText(unitsText);
                tietHeight.setText(heightText);
                tietWeight.setText(weightText);
                UserUtils.saveUnitsOfMeasure(getContext(), user.id, this.measure);
            });
        });
        tietHeight.setOnClickListener(view -> {
            // The dialog reports either a cm or an inch value, depending on the units. Each
            // callback recomputes the other unit so the pair stays in step.
            new HeightPickerDialog((ProfileSetupActivity) getActivity(), measure, heightCm, heightInch, new HeightPickerDialog.OnChangeListener()
            {
                @Override
                public void onCm(int cm)
                {
                    heightCm = cm;
                    heightInch = Functions.cm2inch(heightCm);
                    tietHeight.setText(String.format(getString(R.string.cm_format), heightCm));
                    user.updateField("height", heightCm / 100.0);
                }

                @Override
                public void onInch(int inch, int feet, int remainingInch)
                {
                    heightInch = inch;
                    // Height is always saved from the cm value, so an imperial pick is first
                    // converted to cm and then to metres.
                    heightCm = Functions.inch2cm(heightInch);
                    tietHeight.setText(String.format(getString(R.string.feets_inches_format), feet, remainingInch));
                    user.updateField("height", heightCm / 100.0);
                }
            });
        });
        tietWeight.setOnClickListener(view -> {
            new WeightPickerDialog((ProfileSetupActivity) getActivity(), measure, weightKg, weightLbs, new WeightPickerDialog.OnChangeListener() {
                @Override
                public void onKg(int kg) {
                    weightKg = kg;
                    weightLbs = Functions.kg2lbs(weightKg);
                    tietWeight.setText(String.format(getString(R.string.kg_format), weightKg));
                    user.updateField("weight", weightKg);
                }

                @Override
                public void onLbs(int lbs) {
                    weightLbs = lbs;
                    // A pound pick is converted to whole kilograms before saving, because the user
                    // keeps weight only in kg.
                    weightKg = Functions.lbs2kg(weightLbs);
                    tietWeight.setText(String.format(getString(R.string.lbs_format), weightLbs));
                    user.updateField("weight", weightKg);
                }
            });
        });
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        unbinder.unbind();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        MenuItem skip = menu.add(R.string.skip);
        skip.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        skip.setOnMenuItemClickListener(menuItem -> {
            ProfileSetupActivity activity = (ProfileSetupActivity) getActivity();
            // Skip moves one page forward from the activity's last settled position.
            if (activity != null) activity.skipSetup();
            // Returning false leaves the click unconsumed, so the normal options-item handling
            // still runs.
            return false;
        });
    }

    @OnClick(R.id.bNext)
    public void next()
    {
        ProfileSetupActivity activity = (ProfileSetupActivity) getActivity();
        // Jumps straight to page 2, which is the personal-details step in the activity's adapter.
        if (activity != null) activity.vpPager.setCurrentItem(2);
    }
}
