/*
 * Renders one achievement badge as an inflated view_badge layout whose text view shows the title
 * with the icon above it. When active, the icon is tinted and the text colored with the primary
 * color; otherwise the text is dark gray. All three constructors lead into init, which stores the
 * resources, inflates the view, wires a click that opens a MaterialDialog, and draws once through
 * updateView. Each setter stores its value and redraws.
 */
package com.calrabex.pursuitapp.android.main.profile.utils;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.utils.Achievements;

public class BadgeItem {

    private View frameView;
    private TextView textView;

    private Context context;

    @StringRes
    private int title, description;
    @DrawableRes
    private int icon;

    private boolean active = false;

    public BadgeItem(Context context, @StringRes int title, @StringRes int description, @DrawableRes int icon) {
        init(context, title, description, icon);
    }

    /**
     * active is assigned before init so that the first updateView already draws the active state.
     */
    public BadgeItem(Context context, @StringRes int title, @StringRes int description, @DrawableRes int icon, boolean active) {
        this.active = active;
        init(context, title, description, icon);
    }

    /**
     * Title, description, icon and active flag are read from the achievement once, at
     * construction.
     */
    public BadgeItem(Context context, Achievements.Achievement achievement){
        this.active = achievement.isActive();

        init(context, achievement.getTitle(), achievement.getDescription(), achievement.getIcon());
    }

    private void init(Context context, @StringRes int title, @StringRes int description, @DrawableRes int icon){
        this.title = title;
        this.description = description;
        this.icon = icon;

        this.context = context;

        // The layout is inflated with no parent, so getView supplies the layout params.
        frameView = LayoutInflater.from(context).inflate(R.layout.view_badge, null);
        textView = (TextView) frameView.findViewById(R.id.tvBadge);
        // The lambda reads init's parameters, so the dialog shows the title, description and icon
        // given at construction. The active flag, by contrast, is the field and is read at click
        // time.
        textView.setOnClickListener(view -> {
            Drawable drawable = ContextCompat.getDrawable(context, icon);

            if(active){
                // mutate gives this drawable its own state, so the color filter does not tint
                // other drawables loaded from the same resource.
                drawable.mutate();
                drawable.setColorFilter(
                        ContextCompat.getColor(context, R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP
                );
            }

            new MaterialDialog.Builder(context)
                    .title(title)
                    .content(description)
                    .contentColor(ContextCompat.getColor(context, R.color.blackTransparent))
                    .icon(drawable)
                    .positiveText(R.string.dismiss)
                    .show();

        });

        updateView();
    }

    /**
     * Redraws the title, the text color and the top compound drawable from the current fields; the
     * description appears only in the dialog.
     */
    private void updateView(){
        textView.setText(title);

        Drawable drawable = ContextCompat.getDrawable(context, icon);

        if(active){
            int color = ContextCompat.getColor(context, R.color.colorPrimary);

            drawable.mutate();
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

            textView.setTextColor(color);
        }else{
            textView.setTextColor(
                    ContextCompat.getColor(context, R.color.darkerGray)
            );
        }

        textView.setCompoundDrawablesWithIntrinsicBounds(
                null, drawable,
                null, null
        );
    }

    @StringRes
    public int getTitle() {
        return title;
    }

    public void setTitle(@StringRes int title) {
        this.title = title;

        updateView();
    }

    @StringRes
    public int getDescription() {
        return description;
    }

    public void setDescription(@StringRes int description) {
        this.description = description;

        updateView();
    }

    @DrawableRes
    public int getIcon() {
        return icon;
    }

    public void setIcon(@DrawableRes int icon) {
        this.icon = icon;

        updateView();
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;

        updateView();
    }

    public View getView(){
        // Both row and column specs have weight 1, so badges in a GridLayout share free space
        // equally; the params are reset on every call.
        GridLayout.LayoutParams layoutParams =
                new GridLayout.LayoutParams(
                        GridLayout.spec(GridLayout.UNDEFINED, 1f),
                        GridLayout.spec(GridLayout.UNDEFINED, 1f)
                );
        frameView.setLayoutParams(layoutParams);

        return frameView;
    }

}
