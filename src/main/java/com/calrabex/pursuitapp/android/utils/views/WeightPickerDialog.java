/*
 * Opens a number picker for body weight in either pounds or kilograms and reports the chosen value
 * through the matching listener method.
 */
package com.calrabex.pursuitapp.android.utils.views;

import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.utils.BaseActivity;

public class WeightPickerDialog {
  public interface OnChangeListener {
    void onKg(int kg);
    void onLbs(int lbs);
  }

  public WeightPickerDialog(BaseActivity activity, int preferredUnit, int kg, int lbs, OnChangeListener onChangeListener) {
    // Lbs
    if (preferredUnit <= 0) {
      NumberPickerDialog.PickerSettings lbsSettings = new NumberPickerDialog.PickerSettings(50, 599, lbs);

      // The callback reads the settings value when it runs, not when the dialog is built.
      new NumberPickerDialog(activity, R.string.weight, () -> onChangeListener.onLbs(lbsSettings.getValue()), lbsSettings);
      // KG
    } else {
      NumberPickerDialog.PickerSettings kgSettings = new NumberPickerDialog.PickerSettings(23, 272, kg);

      new NumberPickerDialog(activity, R.string.weight, () -> onChangeListener.onKg(kgSettings.getValue()), kgSettings);
    }
  }
}
