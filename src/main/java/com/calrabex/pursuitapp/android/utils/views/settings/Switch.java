/*
 * A settings row with a switch and an optional icon on the left, built on the label row. It
 * inflates the switch layout once, passes switch changes with this row to an optional listener,
 * and adds chained setters for state, the switch's clickability and the left icon.
 */
package com.calrabex.pursuitapp.android.utils.views.settings;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.StringRes;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.ImageView;

import com.calrabex.pursuitapp.android.R;

public class Switch extends Label {

    private int layout = R.layout.view_settings_switch;

    private OnChangedListener onChangedListener;
    private SwitchCompat sSwitch;
    private ImageView ivExtraLeftIcon;

    public interface OnChangedListener {
        void onChanged(Switch aSwitch, boolean isChecked);
    }

    public Switch(Context context, @StringRes int stringRes) {
        super(context, stringRes);
        init(context, context.getResources().getString(stringRes), layout);
    }

    public Switch(Context context, String string) {
        super(context, string);
        init(context, string, layout);
    }

    /**
     * The first call, from Label's constructor with the default label layout, finds rlContainer
     * still null because Label.init skips inflation for a Switch, so it returns at once. The
     * second call, from this constructor, inflates the switch layout and wires the switch. The
     * left icon is looked up before the switch check, so it is set even without a switch.
     */
    @Override
    protected void init(Context context, String string, @LayoutRes int layout) {
        super.init(context, string, layout);

        if (rlContainer == null) {
            return;
        }

        sSwitch = rlContainer.findViewById(R.id.sSwitch);
        ivExtraLeftIcon = rlContainer.findViewById(R.id.ivExtraLeftIcon);

        if (sSwitch == null) {
            return;
        }

        sSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (onChangedListener != null) {
                onChangedListener.onChanged(Switch.this, isChecked);
            }
        });
    }

    public Switch setOnChangedListener(OnChangedListener onChangedListener) {
        this.onChangedListener = onChangedListener;

        return this;
    }

    /**
     * The listener is only told about real changes of state; calling this before
     * setOnChangedListener reports nothing.
     */
    public Switch setChecked(boolean checked) {
        sSwitch.setChecked(checked);

        return this;
    }

    /**
     * Affects only the switch control, not the row, whose clicks are governed separately by
     * Label's setOnClickListener; setChecked still changes the state.
     */
    public Switch setClickable(boolean clickable) {
        sSwitch.setClickable(clickable);

        return this;
    }

    /**
     * A null drawable clears the left icon and hides it; the resource variant always shows it.
     */
    public Switch setExtraLeftIcon(Drawable drawable) {
        ivExtraLeftIcon.setImageDrawable(drawable);
        setExtraLeftIconVisibility(drawable != null);
        return this;
    }

    public Switch setExtraLeftIcon(@DrawableRes int iconRes) {
        ivExtraLeftIcon.setImageResource(iconRes);
        setExtraLeftIconVisibility(true);
        return this;
    }

    public Switch setExtraLeftIconVisibility(boolean visible) {
        ivExtraLeftIcon.setVisibility(visible ? View.VISIBLE : View.GONE);
        return this;
    }
}
