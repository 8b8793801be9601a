/*
 * Links GroupFilterByStoriesActivity's annotated fields to views under a root view and sends taps
 * on tvDeselectAll to deselectAll through a debouncing listener. unbind reverses this and can run
 * only once.
 */
package com.calrabex.pursuitapp.android.main.leaders;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.utils.views.PursuitGridView;

public class GroupFilterByStoriesActivity_ViewBinding implements Unbinder {
  private GroupFilterByStoriesActivity target;

  private View view7f0901fc;

  @UiThread
  public GroupFilterByStoriesActivity_ViewBinding(GroupFilterByStoriesActivity target) {
    // Uses the window's decor view as the root, so the views must already be set by
    // setContentView.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public GroupFilterByStoriesActivity_ViewBinding(final GroupFilterByStoriesActivity target,
      View source) {
    this.target = target;

    View view;
    // findRequiredView fails with the given description when the id is absent from the layout.
    target.lToolbar = Utils.findRequiredView(source, R.id.lToolbar, "field 'lToolbar'");
    target.llContent = Utils.findRequiredViewAsType(source, R.id.llContent, "field 'llContent'", LinearLayout.class);
    target.pgvGrid = Utils.findRequiredViewAsType(source, R.id.pgvGrid, "field 'pgvGrid'", PursuitGridView.class);
    view = Utils.findRequiredView(source, R.id.tvDeselectAll, "field 'tvDeselectAll' and method 'deselectAll'");
    target.tvDeselectAll = Utils.castView(view, R.id.tvDeselectAll, "field 'tvDeselectAll'", TextView.class);
    // Kept so that unbind can detach the click listener from the same view.
    view7f0901fc = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.deselectAll();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    GroupFilterByStoriesActivity target = this.target;
    // A second unbind fails here because target was nulled the first time.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.lToolbar = null;
    target.llContent = null;
    target.pgvGrid = null;
    target.tvDeselectAll = null;

    // Removing the listener stops later taps from reaching an activity that is no longer bound.
    view7f0901fc.setOnClickListener(null);
    view7f0901fc = null;
  }
}
