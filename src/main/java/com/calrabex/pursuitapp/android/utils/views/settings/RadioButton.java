/*
 * A settings row with a radio button, built on the label row: it inflates the radio layout and
 * passes each change of the radio button, with this row, to an optional listener. Nothing in this
 * class unchecks other rows.
 */
package com.calrabex.pursuitapp.android.utils.views.settings;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.annotation.StringRes;
import android.support.v7.widget.AppCompatRadioButton;

import com.calrabex.pursuitapp.android.R;

public class RadioButton extends Label {

    private int layout = R.layout.view_settings_radiobutton;

    private AppCompatRadioButton rbRadio;

    private OnChangedListener onChangedListener;

    public interface OnChangedListener {
        void onChanged(RadioButton radioButton, boolean isChecked);
    }

    public RadioButton(Context context, @StringRes int stringRes) {
        super(context, stringRes);
        init(context, context.getResources().getString(stringRes), layout);
    }

    public RadioButton(Context context, String string) {
        super(context, string);
        init(context, string, layout);
    }

    /**
     * Called twice: from Label's constructor with the default label layout, where the radio button
     * may be absent and the null checks stop early, and again from this constructor with the radio
     * layout, whose views replace the first set.
     */
    @Override
    protected void init(Context context, String string, @LayoutRes int layout) {
        super.init(context, string, layout);

        if (rlContainer == null) {
            return;
        }

        rbRadio = rlContainer.findViewById(R.id.rbRadio);

        if (rbRadio == null) {
            return;
        }

        rbRadio.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (onChangedListener != null) {
                onChangedListener.onChanged(RadioButton.this, isChecked);
            }
        });
    }

    public RadioButton setOnChangedListener(OnChangedListener onChangedListener) {
        this.onChangedListener = onChangedListener;

        return this;
    }

    /**
     * The change listener fires only when the checked state actually changes, so setting it before
     * attaching a listener reports nothing.
     */
    public RadioButton setChecked(boolean checked) {
        rbRadio.setChecked(checked);

        return this;
    }
}
