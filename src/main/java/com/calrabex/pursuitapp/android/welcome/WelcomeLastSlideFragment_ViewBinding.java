/*
 * Wires the last welcome slide's three buttons (back, create account and sign in) to the
 * fragment's matching methods. Each button gets a debouncing click listener. unbind detaches those
 * listeners and can run only once.
 */
package com.calrabex.pursuitapp.android.welcome;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.calrabex.pursuitapp.android.R;

/**
 * It binds no fields on the fragment. The only state kept is the button views, so their listeners
 * can be removed later.
 */
public class WelcomeLastSlideFragment_ViewBinding implements Unbinder {
  private WelcomeLastSlideFragment target;

  private View view2131296293;

  private View view2131296297;

  private View view2131296321;

  @UiThread
  public WelcomeLastSlideFragment_ViewBinding(final WelcomeLastSlideFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws if the inflated slide layout has no view with this id. All three
    // buttons must exist.
    view = Utils.findRequiredView(source, R.id.bBack, "method 'backToSlides'");
    view2131296293 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.backToSlides();
      }
    });
    view = Utils.findRequiredView(source, R.id.bCreateAccount, "method 'createAccount'");
    view2131296297 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.createAccount();
      }
    });
    // The same id name as the activity's sign-in button. Lookup here is scoped to the fragment's
    // root view, so it finds the button in this slide only.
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
    // target acts as the bound flag. Clearing it first makes any later call throw instead of
    // touching null views.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    view2131296293.setOnClickListener(null);
    view2131296293 = null;
    view2131296297.setOnClickListener(null);
    view2131296297 = null;
    view2131296321.setOnClickListener(null);
    view2131296321 = null;
  }
}
