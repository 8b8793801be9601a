package com.calrabex.pursuitapp.android.utils.views;

import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.utils.BaseActivity;
import com.calrabex.pursuitapp.android.utils.Functions;

/**
 * Dialog for enter height
 */
public class HeightPickerDialog {
    /**
     * Interface for choose height
     */
    public interface OnChangeListener {
        /**
         * Calls when height set in centimeters
         *
         * @param cm in centimeters
         */
        void onCm(int cm);

        /**
         * Calls when height set in inches
         *
         * @param inches in inches
         * @param feet   feet part
         * @param inch   inch part
         */
        void onInch(int inches, int feet, int inch);
    }

    /**
     * Creates dialog
     *
     * @param context      activity context
     * @param useCm        1 - use centimeters, 0 - use inches
     * @param heightInCm   default height in cm
     * @param heightInInch default height in inches
     * @param listener     result listener
     */
    public HeightPickerDialog(BaseActivity context, int useCm, int heightInCm, int heightInInch, OnChangeListener listener) {
        // Any positive useCm selects centimetres; zero or a negative value selects feet and
        // inches.
        if (useCm > 0) {
            //cm
            NumberPickerDialog.PickerSettings cmSettings = new NumberPickerDialog.PickerSettings(91, 272, heightInCm);

            // The listener runs only when OK is pressed. The cm range is 91 to 272, and
            // PickerSettings clamps a default outside it.
            new NumberPickerDialog(context, R.string.height,
                    () -> listener.onCm(cmSettings.getValue()),
                    cmSettings
            );
        } else {
            //feet
            int[] feetAndInches = Functions.getFeetsInchesFromInches(heightInInch);
            // Feet range from 3 to 8. Inches stop at 11, so the pair never adds up to an extra
            // whole foot.
            NumberPickerDialog.PickerSettings feetSettings = new NumberPickerDialog.PickerSettings(3, 8, feetAndInches[0]);
            NumberPickerDialog.PickerSettings inchesSettings = new NumberPickerDialog.PickerSettings(0, 11, feetAndInches[1]);

            // The total in inches is feet * 12 + inches, e.g. 5 ft 10 in gives 70.
            new NumberPickerDialog(context, R.string.height,
                    () -> listener.onInch(feetSettings.getValue() * 12 + inchesSettings.getValue(), feetSettings.getValue(), inchesSettings.getValue()),
                    feetSettings,
                    inchesSettings
            );
        }
    }
}
