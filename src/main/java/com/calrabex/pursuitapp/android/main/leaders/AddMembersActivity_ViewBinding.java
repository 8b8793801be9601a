/*
 * Binds AddMembersActivity's toolbar from the activity's decor view or a given root view, and
 * clears that field in unbind.
 */
package com.calrabex.pursuitapp.android.main.leaders;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calrabex.pursuitapp.android.R;

public class AddMembersActivity_ViewBinding implements Unbinder {
  private AddMembersActivity target;

  @UiThread
  public AddMembersActivity_ViewBinding(AddMembersActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public AddMembersActivity_ViewBinding(AddMembersActivity target, View source) {
    this.target = target;

    // This throws if the layout lacks tToolbar, so ButterKnife.bind must run after setContentView.
    target.toolbar = Utils.findRequiredView(source, R.id.tToolbar, "field 'toolbar'");
  }

  @Override
  @CallSuper
  public void unbind() {
    AddMembersActivity target = this.target;
    // Unbinding twice throws, because target is nulled by the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
  }
}
