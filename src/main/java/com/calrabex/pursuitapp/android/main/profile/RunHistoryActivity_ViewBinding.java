/*
 * Assigns RunHistoryActivity's lToolbar and rvList to views found by id and clears both on unbind.
 * The one-argument constructor searches the window's decor view. rvList must be a RecyclerView, or
 * the lookup fails at bind time. A second unbind throws, because target is nulled first.
 */
package com.calrabex.pursuitapp.android.main.profile;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calrabex.pursuitapp.android.R;

public class RunHistoryActivity_ViewBinding implements Unbinder {
  private RunHistoryActivity target;

  @UiThread
  public RunHistoryActivity_ViewBinding(RunHistoryActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public RunHistoryActivity_ViewBinding(RunHistoryActivity target, View source) {
    this.target = target;

    target.lToolbar = Utils.findRequiredView(source, R.id.lToolbar, "field 'lToolbar'");
    target.rvList = Utils.findRequiredViewAsType(source, R.id.rvList, "field 'rvList'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    RunHistoryActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.lToolbar = null;
    target.rvList = null;
  }
}
