/*
 * A non-swipeable view pager whose height follows the page being shown, not its tallest page. Each
 * page change requests a new layout, and onMeasure sizes the pager to the current child's natural
 * height.
 */
package com.calrabex.pursuitapp.android.utils.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class WrapContentNonSwipeableViewPager extends NonSwipeableViewPager {
  public WrapContentNonSwipeableViewPager(Context context) {
    super(context);

    initPageChangeListener();
  }

  public WrapContentNonSwipeableViewPager(Context context, AttributeSet attrs) {
    super(context, attrs);

    initPageChangeListener();
  }

  private void initPageChangeListener() {
    addOnPageChangeListener(new SimpleOnPageChangeListener() {
      @Override
      public void onPageSelected(int position) {
        requestLayout();
      }
    });
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // let the current child decide the height (not maximum child)
    View child = getChildAt(getCurrentItem());
    if (child != null) {
      // An unspecified height lets the child report its natural height, which then becomes the
      // pager's exact height.
      child.measure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
      heightMeasureSpec = MeasureSpec.makeMeasureSpec(child.getMeasuredHeight(), MeasureSpec.EXACTLY);
    }

    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

  /**
   * For callers whose current page changed height without a page change, such as new content.
   */
  public void reMeasureCurrentPage() {
    requestLayout();
  }
}
