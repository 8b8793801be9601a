/*
 * Arranges a list of views into rows of a fixed column count. Each row is inflated from a layout
 * resource given by attribute. The row's weightSum is set to the column count and each cell gets
 * zero width with weight 1, so cells share the row equally. A short final row is padded with empty
 * cells. Without a row layout resource the view stays empty, and build errors are logged and
 * reported.
 */
package com.calrabex.pursuitapp.android.utils.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.LinearLayoutCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TableRow;

import com.elvishew.xlog.XLog;
import com.google.firebase.crash.FirebaseCrash;
import com.calrabex.pursuitapp.android.R;

import java.util.LinkedList;

public class PursuitGridView extends LinearLayoutCompat {
  private Context context;

  private int columns = 3;
  /**
   * 0 means no row layout was given; setChilds does nothing until a positive resource id is set
   * through attributes.
   */
  private int rowViewId = 0;

  public PursuitGridView(Context context) {
    super(context);

    this.context = context;
  }

  public PursuitGridView(Context context, AttributeSet attrs) {
    super(context, attrs);

    this.context = context;
    parseAttrs(context, attrs);
  }

  public PursuitGridView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);

    this.context = context;
    parseAttrs(context, attrs, defStyleAttr);
  }

  private void parseAttrs(Context context, AttributeSet attrs) {
    TypedArray themedAttributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.PursuitGridView, 0, 0);

    parseTypedArray(themedAttributes);
  }

  private void parseAttrs(Context context, AttributeSet attrs, int defStyleAttr) {
    TypedArray themedAttributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.PursuitGridView, defStyleAttr, 0);

    parseTypedArray(themedAttributes);
  }

  private void parseTypedArray(TypedArray themedAttributes) {
    columns = themedAttributes.getInt(R.styleable.PursuitGridView_columns, 3);
    rowViewId = themedAttributes.getResourceId(R.styleable.PursuitGridView_row_view_id, 0);
    themedAttributes.recycle();
  }

  /**
   * A null list throws inside the try and is only logged; an empty list or a missing row layout
   * just clears the view.
   */
  public void setChilds(LinkedList<View> childs) {
    removeAllViewsInLayout();

    try {
      if (childs.isEmpty() || rowViewId <= 0) {
        invalidate();

        return;
      }

      // Each row is a fresh copy of the row layout, inflated without a parent so it can be added
      // to this view as a new row.
      LinearLayout rowLayout = (LinearLayout) LayoutInflater.from(context).inflate(rowViewId, null);
      rowLayout.setWeightSum(columns);

      // Zero width with weight 1 lets the row split its width by weight; with weightSum equal to
      // columns, each cell gets 1/columns of the width.
      TableRow.LayoutParams childParams = new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);

      int columnCounter = 0;

      for (View child : childs) {
        child.setLayoutParams(childParams);
        columnCounter++;
        rowLayout.addView(child);

        // When the row is full it is added, and a new empty row replaces it; for example 7 views
        // in 3 columns give rows of 3, 3 and then 1 left over.
        if (columnCounter == columns) {
          addView(rowLayout);

          rowLayout = (LinearLayout) LayoutInflater.from(context).inflate(rowViewId, null);
          rowLayout.setWeightSum(columns);

          columnCounter = 0;
        }
      }

      // Only a partly filled row still needs adding, because a full row was added inside the loop
      // and the new row replacing it has no children.
      if (rowLayout.getChildCount() > 0) {
        // fill the last row with empty cells so the items keep their width
        int difference = columns - rowLayout.getChildCount();
        // Continuing the example, the last row holding 1 view in 3 columns gets 2 empty
        // FrameLayouts.
        if (difference > 0) {
          for (int i = 0; i < difference; i++) {
            FrameLayout frameLayout = new FrameLayout(context);
            frameLayout.setLayoutParams(childParams);
            rowLayout.addView(frameLayout);
          }
        }

        addView(rowLayout);
      }
    } catch (Exception e) {
      XLog.e(getClass().getSimpleName() + ": set childs problem", e);
      FirebaseCrash.report(e);
    }

    invalidate();
  }
}
