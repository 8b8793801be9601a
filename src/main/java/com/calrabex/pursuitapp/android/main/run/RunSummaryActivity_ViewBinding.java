/*
 * Assigns RunSummaryActivity's lToolbar to the view with that id and clears it on unbind. The
 * one-argument constructor searches the activity window's decor view. A second unbind throws,
 * because target is nulled first.
 */
package com.calrabex.pursuitapp.android.main.run;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calrabex.pursuitapp.android.R;

public class RunSummaryActivity_ViewBinding implements Unbinder {
  private RunSummaryActivity target;

  @UiThread
  public RunSummaryActivity_ViewBinding(RunSummaryActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public RunSummaryActivity_ViewBinding(RunSummaryActivity target, View source) {
    this.target = target;

    target.lToolbar = Utils.findRequiredView(source, R.id.lToolbar, "field 'lToolbar'");
  }

  @Override
  @CallSuper
  public void unbind() {
    RunSummaryActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.lToolbar = null;
  }
}
