/*
 * Shows a captioned row of color swatches, one per entry in the colors array, and marks the chosen
 * one with a check icon. Every selection, whether tapped or made through setSelected, goes through
 * the swatch's click handler. The handler clears all check marks, checks that swatch and passes
 * its color value to the listener if one is set.
 */
package com.calrabex.pursuitapp.android.utils.views.settings;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.calrabex.pursuitapp.android.R;

public class ColorPicker extends ViewAbstract {

    private Context context;
    private LinearLayout view;
    private View vDivider;
    private OnColorChangedListener onColorChangedListener;
    private String text;
    private int[] colors;
    /**
     * Parallel to colors: rivs[i] is filled with colors[i] and indexed the same way by
     * setSelected.
     */
    private RoundedImageView[] rivs;

    public ColorPicker(Context context, @StringRes int textRes, int[] colors) {
        this(context, context.getResources().getString(textRes), colors);
    }

    public ColorPicker(Context context, String text, int[] colors) {
        this.context = context;
        this.text = text;
        this.colors = colors;
        init();
    }

    public interface OnColorChangedListener {
        void onColorChanged(int color);
    }

    private void init() {
        view = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.view_settings_color_picker, null);
        vDivider = view.findViewById(R.id.vDivider);
        // One drawable instance is moved to whichever swatch is chosen; clearCheckMark runs first,
        // so at most one swatch shows it at a time.
        Drawable dCheckMark = ContextCompat.getDrawable(context, R.drawable.ic_action_check);

        TextView tvLabel = view.findViewById(R.id.tvLabel);
        LinearLayout llColorsContainer = view.findViewById(R.id.llColorsContainer);

        tvLabel.setText(text);
        rivs = new RoundedImageView[colors.length];

        for (int i = 0; i < colors.length; i++) {
            FrameLayout flColorView = (FrameLayout) LayoutInflater.from(context).inflate(R.layout.view_settings_color_item, null);
            rivs[i] = flColorView.findViewById(R.id.rivColorView);
            rivs[i].setBackgroundColor(colors[i]);
            // A final copy of the loop index is needed for the lambda, so each handler refers to
            // its own swatch and color.
            final int iColor = i;

            rivs[iColor].setOnClickListener(view -> {
                clearCheckMark();
                rivs[iColor].setImageDrawable(dCheckMark);
                // The listener is only notified once one has been set.
                if (onColorChangedListener != null) {
                    onColorChangedListener.onColorChanged(colors[iColor]);
                }
            });

            llColorsContainer.addView(flColorView);
        }
    }

    private void clearCheckMark() {
        for (RoundedImageView riv : rivs) {
            riv.setImageDrawable(null);
        }
    }

    /**
     * Positions past the end are clamped to the last swatch, e.g. 7 with five colors selects index
     * 4; there must be at least one color and the position must not be negative. The click is
     * simulated, so attach the listener first if this initial choice should be reported.
     */
    public ColorPicker setSelected(int position) {
        position = position > colors.length - 1 ? colors.length - 1 : position;
        rivs[position].performClick();

        return this;
    }

    public ColorPicker setOnColorChangedListener(OnColorChangedListener onColorChangedListener) {
        this.onColorChangedListener = onColorChangedListener;

        return this;
    }

    @Override
    public View getView() {
        return view;
    }

    /**
     * Passing true shows the divider; false leaves it as it is and does not hide one shown
     * earlier.
     */
    public View getView(boolean showDivider) {
        if (showDivider) {
            vDivider.setVisibility(View.VISIBLE);
        }

        return getView();
    }
}
