/*
 * Static helpers that read layout facts for a RecyclerView from its LayoutManager. When the
 * manager has no such concept, they return values for a single-column vertical list. Grid
 * positions are grouped into lines through the GridLayoutManager's SpanSizeLookup; for other
 * managers each item is its own group. getAccumulatedSpanInLine builds on getGroupIndex and
 * getSpanSize to sum the spans placed before a position in its line.
 */
package com.fondesa.recyclerviewdivider;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;

public final class RecyclerViewDividerUtils {

    private RecyclerViewDividerUtils() {
        // no-op
    }

    static int getOrientation(@NonNull RecyclerView parent) {
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();

        int orientation = OrientationHelper.VERTICAL;
        // GridLayoutManager extends LinearLayoutManager, so grids take this branch too. Any other
        // manager, or none, yields VERTICAL.
        if (layoutManager instanceof LinearLayoutManager) {
            orientation = ((LinearLayoutManager) layoutManager).getOrientation();
        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
            orientation = ((StaggeredGridLayoutManager) layoutManager).getOrientation();
        }

        return orientation;
    }

    static int getSpanCount(@NonNull RecyclerView parent) {
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();

        int spanCount = 1;
        if (layoutManager instanceof GridLayoutManager) {
            spanCount = ((GridLayoutManager) layoutManager).getSpanCount();
        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
            spanCount = ((StaggeredGridLayoutManager) layoutManager).getSpanCount();
        }

        return spanCount;
    }

    static int getSpanSize(@NonNull RecyclerView parent, int position) {
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();

        // Staggered grids also get 1 here, since only GridLayoutManager has per-position span
        // sizes.
        int spanSize = 1;
        if (layoutManager instanceof GridLayoutManager) {
            spanSize = ((GridLayoutManager) layoutManager).getSpanSizeLookup().getSpanSize(position);
        }

        return spanSize;
    }

    static int getGroupIndex(@NonNull RecyclerView parent, int position) {
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();

        int groupIndex = position;
        if (layoutManager instanceof GridLayoutManager) {
            GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
            groupIndex = gridLayoutManager.getSpanSizeLookup().getSpanGroupIndex(position, gridLayoutManager.getSpanCount());
        }

        return groupIndex;
    }

    static int getGroupCount(@NonNull RecyclerView parent, int itemCount) {
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();

        int groupCount = itemCount;
        if (layoutManager instanceof GridLayoutManager) {
            GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
            GridLayoutManager.SpanSizeLookup spanSizeLookup = gridLayoutManager.getSpanSizeLookup();

            int spanCount = gridLayoutManager.getSpanCount();

            // Counts the items that start a line, meaning those at span index 0. With 3 spans and
            // 7 items of size 1, the indices are 0,1,2,0,1,2,0, giving 3 groups. This costs one
            // lookup per item on every call.
            groupCount = 0;
            for (int i = 0; i < itemCount; i++) {
                int spanIndex = spanSizeLookup.getSpanIndex(i, spanCount);
                if (spanIndex == 0) {
                    groupCount++;
                }
            }
        }

        return groupCount;
    }

    static int getAccumulatedSpanInLine(@NonNull RecyclerView parent, int accumulatedSpan, int position, int group) {
        // Walks back from the previous position while it stays in the same group, adding each span
        // size to the starting value. With 3 spans of size 1, position 5 in group 1 adds items 4
        // and 3 and stops at item 2 in group 0, so the result is the start plus 2.
        for (int i = position - 1; i >= 0 && getGroupIndex(parent, i) == group; i--) {
            accumulatedSpan += getSpanSize(parent, i);
        }
        return accumulatedSpan;
    }

    public static Drawable colorToDrawable(@ColorInt int color) {
        return new ColorDrawable(color);
    }

}
