/*
 * Builds a settings card: the constructor inflates a frame holding an inner linear layout, each
 * added view is appended to that inner layout in call order, and getView returns the outer frame
 * to place on screen.
 */
package com.calrabex.pursuitapp.android.utils.views.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.calrabex.pursuitapp.android.R;

public class Card extends ViewAbstract {

    private LinearLayout llCardContainer;
    private FrameLayout flContainer;

    public Card(Context context) {
        flContainer = (FrameLayout) LayoutInflater.from(context).inflate(R.layout.view_settings_card, null);
        llCardContainer = flContainer.findViewById(R.id.llCardContainer);
    }

    public Card addView(View view) {
        llCardContainer.addView(view);

        return this;
    }

    /**
     * Adds the views in argument order; an empty call adds nothing and still returns this card.
     */
    public Card addViews(View... views) {
        for (View v : views) {
            addView(v);
        }

        return this;
    }

    @Override
    public View getView() {
        return flContainer;
    }
}
