/*
 * Binds MainActivity's toolbar, bottom navigation and pager fields to their views by id, failing
 * if a required view is missing, and clears them again on unbind. Each binder can be unbound once.
 */
package com.calrabex.pursuitapp.android.main;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.utils.views.NonSwipeableViewPager;

import it.sephiroth.android.library.bottomnavigation.BottomNavigation;

public class MainActivity_ViewBinding implements Unbinder {
  private MainActivity target;

  @UiThread
  public MainActivity_ViewBinding(MainActivity target) {
    // Without an explicit root, the activity window's decor view is searched for the views.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MainActivity_ViewBinding(MainActivity target, View source) {
    this.target = target;

    target.lToolbar = Utils.findRequiredView(source, R.id.lToolbar, "field 'lToolbar'");
    target.bnTabs = Utils.findRequiredViewAsType(source, R.id.bnTabs, "field 'bnTabs'", BottomNavigation.class);
    target.vpPager = Utils.findRequiredViewAsType(source, R.id.vpPager, "field 'vpPager'", NonSwipeableViewPager.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MainActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first makes a second unbind hit the check above and throw.
    this.target = null;

    target.lToolbar = null;
    target.bnTabs = null;
    target.vpPager = null;
  }
}
