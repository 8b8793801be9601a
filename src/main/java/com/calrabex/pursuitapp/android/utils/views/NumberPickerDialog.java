package com.calrabex.pursuitapp.android.utils.views;

import android.content.Context;
import android.support.annotation.StringRes;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.calrabex.pursuitapp.android.R;
import com.shawnlin.numberpicker.NumberPicker;

import java.util.NoSuchElementException;

/**
 * Number picker dialog with one or more numeric fields
 */
public class NumberPickerDialog {
    /**
     * Picker fields settings
     */
    public static class PickerSettings {
        /**
         * The enclosing dialog reads and writes these fields directly; value follows the picker as
         * the user scrolls.
         */
        private int minValue;
        private int maxValue;
        private int value;
        /**
         * Null when no format is given, and the picker then shows plain numbers.
         */
        private String format;

        /**
         * Creates settings with default formatting
         *
         * @param minValue min value
         * @param maxValue max value
         * @param value    default value
         */
        public PickerSettings(int minValue, int maxValue, int value) {
            init(minValue, maxValue, value);
        }

        /**
         * Creates settings with custom format
         *
         * @param context         activity context
         * @param minValue        min value
         * @param maxValue        max value
         * @param value           default value
         * @param formatStringRes string format resource id
         */
        public PickerSettings(Context context, int minValue, int maxValue, int value, @StringRes int formatStringRes) {
            this.format = context.getString(formatStringRes);
            init(minValue, maxValue, value);
        }

        /**
         * Creates settings with custom format
         *
         * @param minValue     min value
         * @param maxValue     max value
         * @param value        default value
         * @param formatString format string
         */
        public PickerSettings(int minValue, int maxValue, int value, String formatString) {
            this.format = formatString;
            init(minValue, maxValue, value);
        }

        private void init(int minValue, int maxValue, int value) {
            // Equal bounds are allowed and give a picker with a single value.
            if (minValue > maxValue) {
                throw new IllegalArgumentException("Max value must be greater than min value.");
            }

            this.minValue = minValue;
            this.maxValue = maxValue;

            // The default is clamped into range: with 3 to 8, a default of 1 becomes 3 and 10
            // becomes 8.
            if (value >= minValue) {
                this.value = value;
            } else {
                this.value = minValue;
            }

            if (this.value > maxValue) {
                this.value = maxValue;
            }
        }

        /**
         * Get picker value
         *
         * @return picker value
         */
        public int getValue() {
            return value;
        }
    }

    /**
     * Interface for return result value
     */
    public interface OnFinishListener {
        /**
         * Calls when dialog closed. Get value from {@link PickerSettings#getValue()}
         */
        void onFinish();
    }


    /**
     * Creates number picker with passed settings
     *
     * @param context        parent activity context
     * @param title          dialog title
     * @param onFinishListener listener for catch picker value, when dialog finished or get value directly from
     *                       settings that was passed
     * @param settings       picker settings
     */
    public NumberPickerDialog(Context context, String title, OnFinishListener onFinishListener, PickerSettings... settings) {
        // Shows the dialog at once; the instance keeps no state afterwards.
        init(context, title, onFinishListener, settings);

    }

    /**
     * Creates number picker with passed settings
     *
     * @param context                 activity context
     * @param titleStringResourceId   title string resource Id
     * @param onFinishListener          listener for catch picker value, when dialog finished or get value directly from
     *                                settings that was passed
     * @param settings                picker settings
     */
    public NumberPickerDialog(Context context, @StringRes int titleStringResourceId, OnFinishListener onFinishListener, PickerSettings... settings) {
        String title = context.getResources().getString(titleStringResourceId);
        init(context, title, onFinishListener, settings);
    }

    private void init(Context context, String title, OnFinishListener onFinishListener, PickerSettings... settings) {
        // Inflated with no parent because the view is handed to the dialog as its custom view.
        View fields = LayoutInflater.from(context).inflate(R.layout.view_dialog_number_picker_container, null);
        LinearLayout container = fields.findViewById(R.id.llContent);

        // Fails at once if the layout lacks the container, instead of showing an empty dialog.
        if (container == null) {
            throw new NoSuchElementException("Number picker containter layout not found.");
        }

        // Adds one picker per settings object to the container, in the order given.
        for (final PickerSettings pickerSettings : settings) {
            FrameLayout pickerLayout = (FrameLayout) LayoutInflater.from(context).inflate(R.layout.view_dialog_number_picked_widget, null);
            NumberPicker picker = pickerLayout.findViewById(R.id.npPicker);

            if (picker == null) {
                throw new NoSuchElementException("Number picker layout not found.");
            }

            // An empty format counts as no format.
            if (pickerSettings.format != null && !pickerSettings.format.isEmpty()) {
                picker.setFormatter(pickerSettings.format);
            }
            picker.setMinValue(pickerSettings.minValue);
            picker.setMaxValue(pickerSettings.maxValue);

            // Min and max are set first, so the value is applied against the final range.
            if (pickerSettings.value > pickerSettings.maxValue) {
                picker.setValue(pickerSettings.maxValue);
            } else if (pickerSettings.value<pickerSettings.minValue) {
                picker.setValue(pickerSettings.minValue);
            } else {
                picker.setValue(pickerSettings.value);
            }

            // Every change is written back to the settings, so they hold the last scrolled value
            // even after Cancel; only OK calls the listener.
            picker.setOnValueChangedListener((picker1, oldVal, newVal) -> pickerSettings.value = newVal);
            container.addView(pickerLayout);
        }

        // The custom content is not wrapped in a scroll view.
        new MaterialDialog.Builder(context)
                .title(title)
                .customView(fields, false)
                .negativeText(R.string.cancel)
                .positiveText(R.string.ok)
                .onPositive((dialog, which) -> onFinishListener.onFinish())
                .show();
    }
}
