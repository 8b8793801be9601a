/*
 * Stand-in for io.techery.properratingbar.ProperRatingBar (not served): a horizontal row of five
 * star ticks. Tapping the n-th star sets the rating to n and tells the listener; the first n stars
 * are drawn in the selected colour. setClickable(false) makes it read-only.
 */
package io.techery.properratingbar;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ProperRatingBar extends LinearLayout {

    public interface RatingListener {
        void onRatePicked(ProperRatingBar ratingBar);
    }

    private static final int TOTAL_TICKS = 5;
    private static final String TICK = "\u2605";
    private static final int SELECTED_COLOR = Color.rgb(255, 193, 7);
    private static final int NORMAL_COLOR = Color.rgb(189, 189, 189);

    private int rating;
    private RatingListener listener;

    public ProperRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setClickable(true);
        for (int i = 0; i < TOTAL_TICKS; i++) {
            final int tickRating = i + 1;
            TextView tick = new TextView(context);
            tick.setText(TICK);
            tick.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
            tick.setContentDescription(tickRating + "/" + TOTAL_TICKS);
            tick.setOnClickListener(v -> {
                if (isClickable()) {
                    setRating(tickRating);
                    if (listener != null) {
                        listener.onRatePicked(this);
                    }
                }
            });
            addView(tick);
        }
        updateTicks();
    }

    public int getRating() {
        return rating;
    }

    /** Sets the rating (0 to 5) without telling the listener. */
    public void setRating(int rating) {
        this.rating = Math.max(0, Math.min(TOTAL_TICKS, rating));
        updateTicks();
    }

    public void setListener(RatingListener listener) {
        this.listener = listener;
    }

    private void updateTicks() {
        for (int i = 0; i < getChildCount(); i++) {
            ((TextView) getChildAt(i)).setTextColor(i < rating ? SELECTED_COLOR : NORMAL_COLOR);
        }
    }
}
