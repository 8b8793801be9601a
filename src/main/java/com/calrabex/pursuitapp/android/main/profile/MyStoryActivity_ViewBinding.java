/*
 * Binds MyStoryActivity's toolbar, content container and grid fields to their views, and nulls
 * them again on unbind; each lookup fails if the view is missing or of the wrong type.
 */
package com.calrabex.pursuitapp.android.main.profile;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.utils.views.PursuitGridView;

public class MyStoryActivity_ViewBinding implements Unbinder {
  private MyStoryActivity target;

  @UiThread
  public MyStoryActivity_ViewBinding(MyStoryActivity target) {
    // Without an explicit root, the search covers the activity's whole window through its decor
    // view.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MyStoryActivity_ViewBinding(MyStoryActivity target, View source) {
    this.target = target;

    target.lToolbar = Utils.findRequiredView(source, R.id.lToolbar, "field 'lToolbar'");
    target.llContent = Utils.findRequiredViewAsType(source, R.id.llContent, "field 'llContent'", LinearLayout.class);
    target.pgvGrid = Utils.findRequiredViewAsType(source, R.id.pgvGrid, "field 'pgvGrid'", PursuitGridView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MyStoryActivity target = this.target;
    // A second unbind throws, because the first one cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.lToolbar = null;
    target.llContent = null;
    target.pgvGrid = null;
  }
}
