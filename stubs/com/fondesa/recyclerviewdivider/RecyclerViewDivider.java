/*
 * Stand-in for com.fondesa.recyclerviewdivider.RecyclerViewDivider 2.x (only the AndroidX 3.x line
 * is served): an item decoration that draws a drawable between the lines of a RecyclerView (below
 * each line of a vertical list, right of each line of a horizontal one) and, in a grid, between
 * the items of a line. The divider is as thick as the drawable's intrinsic height (vertical) or
 * width (horizontal), 1 dp when it has none. With hideLastDivider nothing follows the last line.
 * The layout facts come from the library's RecyclerViewDividerUtils.
 */
package com.fondesa.recyclerviewdivider;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class RecyclerViewDivider extends RecyclerView.ItemDecoration {

    private final Drawable drawable;
    private final boolean hideLastDivider;
    private final int defaultSize;

    private RecyclerViewDivider(Drawable drawable, boolean hideLastDivider, int defaultSize) {
        this.drawable = drawable;
        this.hideLastDivider = hideLastDivider;
        this.defaultSize = defaultSize;
    }

    public static Builder with(Context context) {
        return new Builder(context);
    }

    /** Adds the divider to the list; added again, it is not doubled. */
    public void addTo(RecyclerView recyclerView) {
        recyclerView.removeItemDecoration(this);
        recyclerView.addItemDecoration(this);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(0, 0, 0, 0);
        int position = parent.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        boolean vertical = RecyclerViewDividerUtils.getOrientation(parent) == OrientationHelper.VERTICAL;
        int size = size(vertical);
        if (hasLineDivider(parent, position)) {
            if (vertical) {
                outRect.bottom = size;
            } else {
                outRect.right = size;
            }
        }
        if (hasDividerInLine(parent, position)) {
            int crossSize = size(!vertical);
            if (vertical) {
                outRect.right = crossSize;
            } else {
                outRect.bottom = crossSize;
            }
        }
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        boolean vertical = RecyclerViewDividerUtils.getOrientation(parent) == OrientationHelper.VERTICAL;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION) {
                continue;
            }
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            int left = child.getLeft() - params.leftMargin + Math.round(child.getTranslationX());
            int top = child.getTop() - params.topMargin + Math.round(child.getTranslationY());
            int right = child.getRight() + params.rightMargin + Math.round(child.getTranslationX());
            int bottom = child.getBottom() + params.bottomMargin + Math.round(child.getTranslationY());

            if (hasLineDivider(parent, position)) {
                if (vertical) {
                    drawable.setBounds(left, bottom, right, bottom + size(true));
                } else {
                    drawable.setBounds(right, top, right + size(false), bottom);
                }
                drawable.draw(canvas);
            }
            if (hasDividerInLine(parent, position)) {
                if (vertical) {
                    drawable.setBounds(right, top, right + size(false), bottom);
                } else {
                    drawable.setBounds(left, bottom, right, bottom + size(true));
                }
                drawable.draw(canvas);
            }
        }
    }

    /** A divider after the item's line: every line but the last one when that is hidden. */
    private boolean hasLineDivider(RecyclerView parent, int position) {
        if (!hideLastDivider) {
            return true;
        }
        int itemCount = parent.getAdapter() == null ? 0 : parent.getAdapter().getItemCount();
        int lastGroup = RecyclerViewDividerUtils.getGroupCount(parent, itemCount) - 1;
        return RecyclerViewDividerUtils.getGroupIndex(parent, position) != lastGroup;
    }

    /** In a grid, a divider after the item unless it fills its line to the end. */
    private boolean hasDividerInLine(RecyclerView parent, int position) {
        int spanCount = RecyclerViewDividerUtils.getSpanCount(parent);
        if (spanCount == 1) {
            return false;
        }
        int group = RecyclerViewDividerUtils.getGroupIndex(parent, position);
        int spanSize = RecyclerViewDividerUtils.getSpanSize(parent, position);
        return RecyclerViewDividerUtils.getAccumulatedSpanInLine(parent, spanSize, position, group) < spanCount;
    }

    /** Thickness of a divider across a vertical (true) or horizontal (false) flow. */
    private int size(boolean vertical) {
        int intrinsic = vertical ? drawable.getIntrinsicHeight() : drawable.getIntrinsicWidth();
        return intrinsic > 0 ? intrinsic : defaultSize;
    }

    public static class Builder {

        private final Context context;
        private Drawable drawable;
        private boolean hideLastDivider;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder drawable(Drawable drawable) {
            this.drawable = drawable;
            return this;
        }

        public Builder hideLastDivider() {
            hideLastDivider = true;
            return this;
        }

        public RecyclerViewDivider build() {
            if (drawable == null) {
                throw new IllegalStateException("A divider drawable must be set");
            }
            int oneDp = Math.max(1, Math.round(context.getResources().getDisplayMetrics().density));
            return new RecyclerViewDivider(drawable, hideLastDivider, oneDp);
        }
    }
}
