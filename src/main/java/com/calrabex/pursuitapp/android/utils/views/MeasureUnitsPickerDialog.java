package com.calrabex.pursuitapp.android.utils.views;

import com.afollestad.materialdialogs.MaterialDialog;
import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.utils.BaseActivity;
import com.calrabex.pursuitapp.android.utils.Functions;

/**
 * Class for show measure units picker dialog
 */
public class MeasureUnitsPickerDialog {
    /**
     * Interface for handle result
     */
    public interface OnChangeListener {
        /**
         * Calls when user make choice
         *
         * @param position   position in dialog
         * @param systemName system name
         * @param heightText new height string in active system
         * @param weightText new weight string in active system
         */
        void onChange(int position, String systemName, String heightText, String weightText);
    }

    /**
     * Creates dialog
     *
     * @param context        activity context
     * @param selectedUnits  currently selected option (0 - feet, 1 - metric)
     * @param heightInCm     height in centimeters
     * @param heightInInches height in inches
     * @param weightKg       weight in kilograms
     * @param weightLbs      weight in pounds
     * @param listener       result listener
     */
    public MeasureUnitsPickerDialog(BaseActivity context, int selectedUnits, int heightInCm, int heightInInches, int weightKg, int weightLbs, OnChangeListener listener) {
        // Lists the unit systems with the current one preselected. The listener gets height and
        // weight strings already formatted for the newly chosen system.
        new MaterialDialog.Builder(context)
                .title(R.string.units_of_measure)
                .items(R.array.measure_options)
                .itemsColorRes(R.color.blackTransparent)
                .itemsCallbackSingleChoice(selectedUnits, (dialog, itemView, which, text) -> {
                    // Choosing the system already in use reports nothing to the listener.
                    if (selectedUnits == which) {
                        return true;
                    }
                    // Any index above 0 is metric, and index 0 is feet and inches. Both branches
                    // format the stored values as given, without converting between systems.
                    if (which > 0) {
                        //metric
                        listener.onChange(which, text.toString(),
                                String.format(context.getString(R.string.cm_format), heightInCm),
                                String.format(context.getString(R.string.kg_format), weightKg));
                    } else {
                        //feet
                        int[] feetAndInches = Functions.getFeetsInchesFromInches(heightInInches);
                        listener.onChange(which, text.toString(),
                                String.format(context.getString(R.string.feets_inches_format), feetAndInches[0], feetAndInches[1]),
                                String.format(context.getString(R.string.lbs_format), weightLbs));
                    }
                    // Returning true accepts the selection in the dialog.
                    return true;
                })
                .positiveText(R.string.ok)
                .negativeText(R.string.cancel)
                .show();
    }
}
