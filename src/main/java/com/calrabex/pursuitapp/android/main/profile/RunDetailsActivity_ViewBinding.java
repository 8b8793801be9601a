/*
 * Assigns RunDetailsActivity's lToolbar to the view with that id and clears it on unbind. The
 * one-argument constructor searches the activity window's decor view. A second unbind throws,
 * because target is nulled first.
 */
package com.calrabex.pursuitapp.android.main.profile;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calrabex.pursuitapp.android.R;

public class RunDetailsActivity_ViewBinding implements Unbinder {
  private RunDetailsActivity target;

  @UiThread
  public RunDetailsActivity_ViewBinding(RunDetailsActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public RunDetailsActivity_ViewBinding(RunDetailsActivity target, View source) {
    this.target = target;

    target.lToolbar = Utils.findRequiredView(source, R.id.lToolbar, "field 'lToolbar'");
  }

  @Override
  @CallSuper
  public void unbind() {
    RunDetailsActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.lToolbar = null;
  }
}
