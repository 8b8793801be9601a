/*
 * Fills GroupFilterByTimeActivity's llContent and toolbar from a source view, by default the
 * activity window's decor view, and clears both on unbind. A repeated unbind fails on the null
 * target.
 */
package com.calrabex.pursuitapp.android.main.leaders;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calrabex.pursuitapp.android.R;

/**
 * Binds the content container and toolbar of GroupFilterByTimeActivity. The binding holds no
 * listeners.
 */
public class GroupFilterByTimeActivity_ViewBinding implements Unbinder {
  private GroupFilterByTimeActivity target;

  @UiThread
  public GroupFilterByTimeActivity_ViewBinding(GroupFilterByTimeActivity target) {
    // The decor view only holds the layout once the content view is set, so that must happen
    // first.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public GroupFilterByTimeActivity_ViewBinding(GroupFilterByTimeActivity target, View source) {
    this.target = target;

    target.llContent = Utils.findRequiredViewAsType(source, R.id.llContent, "field 'llContent'", LinearLayout.class);
    // The toolbar field is looked up under the id tToolbar, a different name from the field, and
    // is kept as a plain View with no type check.
    target.toolbar = Utils.findRequiredView(source, R.id.tToolbar, "field 'toolbar'");
  }

  @Override
  @CallSuper
  public void unbind() {
    GroupFilterByTimeActivity target = this.target;
    // target is cleared on the first unbind, so a second call throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.llContent = null;
    target.toolbar = null;
  }
}
