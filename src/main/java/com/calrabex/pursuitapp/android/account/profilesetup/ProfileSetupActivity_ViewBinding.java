/*
 * Binds the activity's llContent and vpPager to views in its content. When no root view is given,
 * it searches from the window's decor view. unbind sets both fields to null and throws if it is
 * called a second time.
 */
package com.calrabex.pursuitapp.android.account.profilesetup;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.utils.views.NonSwipeableViewPager;

public class ProfileSetupActivity_ViewBinding implements Unbinder {
  private ProfileSetupActivity target;

  @UiThread
  public ProfileSetupActivity_ViewBinding(ProfileSetupActivity target) {
    // The decor view is the root of the whole window and contains the layout from setContentView,
    // so binding must happen after that call.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ProfileSetupActivity_ViewBinding(ProfileSetupActivity target, View source) {
    this.target = target;

    // A missing view, or one of the wrong type, fails here with an exception naming the field.
    target.llContent = Utils.findRequiredViewAsType(source, R.id.llContent, "field 'llContent'", LinearLayout.class);
    target.vpPager = Utils.findRequiredViewAsType(source, R.id.vpPager, "field 'vpPager'", NonSwipeableViewPager.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ProfileSetupActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.llContent = null;
    target.vpPager = null;
  }
}
