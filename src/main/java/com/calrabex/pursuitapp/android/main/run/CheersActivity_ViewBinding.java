/*
 * Sets CheersActivity's toolbar and list fields from a view tree and clears them on unbind. The
 * one-argument constructor uses the window's decor view as the root. Each binding can be cleared
 * only once.
 */
package com.calrabex.pursuitapp.android.main.run;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calrabex.pursuitapp.android.R;

public class CheersActivity_ViewBinding implements Unbinder {
  private CheersActivity target;

  @UiThread
  public CheersActivity_ViewBinding(CheersActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public CheersActivity_ViewBinding(CheersActivity target, View source) {
    this.target = target;

    target.lToolbar = Utils.findRequiredView(source, R.id.lToolbar, "field 'lToolbar'");
    target.rvList = Utils.findRequiredViewAsType(source, R.id.rvList, "field 'rvList'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    CheersActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target is cleared before the fields, so a second unbind call hits the check above and
    // throws.
    this.target = null;

    target.lToolbar = null;
    target.rvList = null;
  }
}
