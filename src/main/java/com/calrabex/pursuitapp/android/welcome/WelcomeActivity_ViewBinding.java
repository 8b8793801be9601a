/*
 * Connects WelcomeActivity to its layout. It finds the pager, the content and the bottom bar by id
 * and stores them in the activity's fields. It also attaches click handlers to the sign-up and
 * sign-in buttons that call the matching activity methods. unbind reverses all of this, and may be
 * called only once.
 */
package com.calrabex.pursuitapp.android.welcome;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.calrabex.pursuitapp.android.R;

public class WelcomeActivity_ViewBinding implements Unbinder {
  private WelcomeActivity target;

  /**
   * The two button views are kept so unbind can detach their click listeners.
   */
  private View view2131296324;

  private View view2131296321;

  @UiThread
  public WelcomeActivity_ViewBinding(WelcomeActivity target) {
    // Uses the window's decor view as the root, so every id is looked up across the whole activity
    // layout.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public WelcomeActivity_ViewBinding(final WelcomeActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws if the id is absent or the view has a different type, so a
    // layout change that drops one of these ids fails here at bind time.
    target.vpPager = Utils.findRequiredViewAsType(source, R.id.vpPager, "field 'vpPager'", ViewPager.class);
    target.rlContent = Utils.findRequiredViewAsType(source, R.id.rlContent, "field 'rlContent'", RelativeLayout.class);
    target.rlBottomBar = Utils.findRequiredViewAsType(source, R.id.rlBottomBar, "field 'rlBottomBar'", RelativeLayout.class);
    view = Utils.findRequiredView(source, R.id.bSignUp, "method 'signUp'");
    view2131296324 = view;
    // DebouncingOnClickListener ignores further clicks until the next frame, so a quick double tap
    // opens sign-up only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.signUp();
      }
    });
    view = Utils.findRequiredView(source, R.id.bSignIn, "method 'signIn'");
    view2131296321 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.signIn();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    WelcomeActivity target = this.target;
    // A second call throws, because target is cleared on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.vpPager = null;
    target.rlContent = null;
    target.rlBottomBar = null;

    view2131296324.setOnClickListener(null);
    view2131296324 = null;
    view2131296321.setOnClickListener(null);
    view2131296321 = null;
  }
}
