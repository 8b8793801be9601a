/*
 * A settings row with a checkbox, built on the label row: it inflates the checkbox layout and
 * passes each change of the checkbox, together with this row, to an optional listener.
 */
package com.calrabex.pursuitapp.android.utils.views.settings;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.annotation.StringRes;
import android.support.v7.widget.AppCompatCheckBox;

import com.calrabex.pursuitapp.android.R;

public class CheckBox extends Label {

    private int layout = R.layout.view_settings_checkbox;

    private AppCompatCheckBox cbCheckbox;
    private OnChangedListener onChangedListener;

    public interface OnChangedListener {
        void onChanged(CheckBox checkBox, boolean isChecked);
    }

    public CheckBox(Context context, @StringRes int stringRes) {
        super(context, stringRes);
        init(context, context.getResources().getString(stringRes), layout);
    }

    public CheckBox(Context context, String string) {
        super(context, string);
        init(context, string, layout);
    }

    /**
     * Runs twice: first from Label's constructor with the plain label layout, where the checkbox
     * may be missing and the null checks end early, then from this class's constructor with the
     * checkbox layout, whose inflated views replace the first ones.
     */
    @Override
    protected void init(Context context, String string, @LayoutRes int layout) {
        super.init(context, string, layout);

        if (rlContainer == null) {
            return;
        }

        cbCheckbox = rlContainer.findViewById(R.id.cbCheckbox);

        if (cbCheckbox == null) {
            return;
        }

        cbCheckbox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (onChangedListener != null) {
                onChangedListener.onChanged(this, isChecked);
            }
        });
    }

    public CheckBox setOnChangedListener(OnChangedListener onChangedListener) {
        this.onChangedListener = onChangedListener;

        return this;
    }

    /**
     * Android only calls the change listener when the state really changes, so setting the state
     * before attaching a listener reports nothing.
     */
    public CheckBox setChecked(boolean checked) {
        cbCheckbox.setChecked(checked);

        return this;
    }
}
