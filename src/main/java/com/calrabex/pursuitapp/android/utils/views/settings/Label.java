/*
 * Base settings row: inflates a relative layout holding a label, badge, description, right-hand
 * text, right arrow, extra right icon and divider, and offers chained setters that fill each part
 * and show or hide it. Subclasses hook in by overriding init, which the constructor calls before
 * their own fields are initialized; they then call init again with their own layout, and the views
 * found last win.
 */
package com.calrabex.pursuitapp.android.utils.views.settings;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.StringRes;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calrabex.pursuitapp.android.R;

public class Label extends ViewAbstract {

    /**
     * Set by init and replaced on each later init call; subclasses look up their own controls in
     * rlContainer.
     */
    protected RelativeLayout rlContainer;
    protected TextView tvLabel,
            tvBadge,
            tvDescription,
            tvRightText;

    protected ImageView ivRightArrow,
            ivExtraRightIcon;

    /**
     * Subclasses declare a private field of the same name that hides this one; init compares its
     * argument against this field to recognize the first pass made for a Switch.
     */
    protected int layout = R.layout.view_settings_label;

    protected View vDivider;

    public interface OnClickListener {
        void onClick(Label label);
    }

    public Label(Context context, @StringRes int stringRes) {
        init(context, context.getResources().getString(stringRes), layout);
    }

    public Label(Context context, String string) {
        init(context, string, layout);
    }

    protected void init(Context context, String string, @LayoutRes int layout) {
        // For a Switch the first call, made by this constructor with the default layout, inflates
        // nothing and leaves rlContainer null, which Switch.init checks for; other subclasses
        // inflate the default layout here and replace it in their own init.
        if (this instanceof Switch && layout == this.layout) {
            return;
        }

        rlContainer = (RelativeLayout) LayoutInflater.from(context).inflate(layout, null);

        tvLabel = rlContainer.findViewById(R.id.tvLabel);
        tvBadge = rlContainer.findViewById(R.id.tvBadge);
        tvDescription = rlContainer.findViewById(R.id.tvDescription);
        tvRightText = rlContainer.findViewById(R.id.tvRightText);
        ivExtraRightIcon = rlContainer.findViewById(R.id.ivExtraRightIcon);
        ivRightArrow = rlContainer.findViewById(R.id.ivRightArrow);
        vDivider = rlContainer.findViewById(R.id.vDivider);
        tvLabel.setText(string);
    }

    public Label setLabel(String label) {
        tvLabel.setText(label);
        return this;
    }

    public Label setLabel(@StringRes int stringRes) {
        tvLabel.setText(stringRes);
        return this;
    }

    /**
     * Null hides the badge but keeps its old text; any non-null string, even an empty one, shows
     * it. The description and right-text setters below follow the same rule.
     */
    public Label setBadgeText(String label) {
        if (label != null) {
            tvBadge.setText(label);
            setBadgeVisibility(true);
        } else {
            setBadgeVisibility(false);
        }

        return this;
    }

    /**
     * The resource variant always shows the badge; only the String variant or setBadgeVisibility
     * can hide it.
     */
    public Label setBadgeText(@StringRes int stringRes) {
        tvBadge.setText(stringRes);
        setBadgeVisibility(true);
        return this;
    }

    public Label setBadgeVisibility(boolean visible) {
        if (visible) {
            tvBadge.setVisibility(View.VISIBLE);
        } else {
            tvBadge.setVisibility(View.GONE);
        }

        return this;
    }

    public Label setDescriptionText(String label) {
        if (label != null) {
            tvDescription.setText(label);
            setDescriptionVisibility(true);
        } else {
            setDescriptionVisibility(false);
        }

        return this;
    }

    public Label setDescriptionText(@StringRes int stringRes) {
        tvDescription.setText(stringRes);
        setDescriptionVisibility(true);
        return this;
    }

    public Label setDescriptionVisibility(boolean visible) {
        tvDescription.setVisibility(visible ? View.VISIBLE : View.GONE);
        return this;
    }

    public Label setRightText(String label) {
        if (label != null) {
            tvRightText.setText(label);
            setRightTextVisibility(true);
        } else {
            setRightTextVisibility(false);
        }

        return this;
    }

    public Label setRightText(@StringRes int stringRes) {
        tvRightText.setText(stringRes);
        setRightTextVisibility(true);
        return this;
    }

    public Label setRightTextVisibility(boolean visible) {
        tvRightText.setVisibility(visible ? View.VISIBLE : View.GONE);
        return this;
    }

    public Label setRightIconVisibility(boolean visible) {
        ivRightArrow.setVisibility(visible ? View.VISIBLE : View.GONE);
        return this;
    }

    /**
     * A null drawable clears the icon and hides it; the resource variant below always shows it.
     */
    public Label setExtraRightIcon(Drawable drawable) {
        ivExtraRightIcon.setImageDrawable(drawable);
        setExtraRightIconVisibility(drawable != null);
        return this;
    }

    public Label setExtraRightIcon(@DrawableRes int iconRes) {
        ivExtraRightIcon.setImageResource(iconRes);
        setExtraRightIconVisibility(true);
        return this;
    }

    public Label setExtraRightIconVisibility(boolean visible) {
        ivExtraRightIcon.setVisibility(visible ? View.VISIBLE : View.GONE);
        return this;
    }

    /**
     * The right arrow follows the listener: shown when one is set, hidden when it is cleared with
     * null.
     */
    public Label setOnClickListener(OnClickListener onClickListener) {
        setOnClickListenerFinal(onClickListener);
        setRightIconVisibility(onClickListener != null);

        return this;
    }

    /**
     * The arrow is shown only when a listener is set and showRightIcon is true.
     */
    public Label setOnClickListener(OnClickListener onClickListener, boolean showRightIcon) {
        setOnClickListenerFinal(onClickListener);
        setRightIconVisibility(onClickListener != null && showRightIcon);

        return this;
    }

    /**
     * The whole row takes clicks and hands this Label to the listener, so one listener can serve
     * several rows; null makes the row unclickable again.
     */
    private void setOnClickListenerFinal(OnClickListener onClickListener) {
        if (onClickListener != null) {
            rlContainer.setClickable(true);
            rlContainer.setOnClickListener(v -> onClickListener.onClick(Label.this));
        } else {
            rlContainer.setClickable(false);
            rlContainer.setOnClickListener(null);
        }
    }

    @Override
    public View getView() {
        return rlContainer;
    }

    /**
     * Passing true shows the divider; false does not hide one shown earlier.
     */
    public View getView(boolean showDivider) {
        if (showDivider) {
            vDivider.setVisibility(View.VISIBLE);
        }

        return getView();
    }
}
