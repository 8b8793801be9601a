/*
 * Binds ProfileActivity's toolbar view into lToolbar and clears it on unbind. The one-argument
 * constructor searches the window's decor view, so it works only after the content view is set.
 */
package com.calrabex.pursuitapp.android.main.profile;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calrabex.pursuitapp.android.R;

public class ProfileActivity_ViewBinding implements Unbinder {
  private ProfileActivity target;

  @UiThread
  public ProfileActivity_ViewBinding(ProfileActivity target) {
    // Uses the decor view as the root, so the search covers the whole window.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ProfileActivity_ViewBinding(ProfileActivity target, View source) {
    this.target = target;

    target.lToolbar = Utils.findRequiredView(source, R.id.lToolbar, "field 'lToolbar'");
  }

  @Override
  @CallSuper
  public void unbind() {
    ProfileActivity target = this.target;
    // A second unbind throws, because the first one set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.lToolbar = null;
  }
}
