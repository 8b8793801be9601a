/*
 * Connects SignUpPursuitActivity's fields to views found in the source: the content layout, both
 * text fields and the sign-up button. The button is assigned to bSignUp and also given a debounced
 * listener that calls signUp. That view is kept in view2131296324 so unbind can remove the
 * listener after nulling all four fields.
 */
package com.calrabex.pursuitapp.android.account.signup;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.calrabex.pursuitapp.android.R;

/**
 * Binds the sign-up views and the sign-up button's click handler; unbind may run only once.
 */
public class SignUpPursuitActivity_ViewBinding implements Unbinder {
  private SignUpPursuitActivity target;

  private View view2131296324;

  @UiThread
  public SignUpPursuitActivity_ViewBinding(SignUpPursuitActivity target) {
    // Searches from the window's decor view, so the content view must already be set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SignUpPursuitActivity_ViewBinding(final SignUpPursuitActivity target, View source) {
    this.target = target;

    View view;
    target.rlContent = Utils.findRequiredViewAsType(source, R.id.rlContent, "field 'rlContent'", RelativeLayout.class);
    target.etEmail = Utils.findRequiredViewAsType(source, R.id.etEmail, "field 'etEmail'", EditText.class);
    target.etPassword = Utils.findRequiredViewAsType(source, R.id.etPassword, "field 'etPassword'", EditText.class);
    // A single lookup serves both the field and the click method.
    view = Utils.findRequiredView(source, R.id.bSignUp, "field 'bSignUp' and method 'signUp'");
    // castView throws if the view with this id is not a Button.
    target.bSignUp = Utils.castView(view, R.id.bSignUp, "field 'bSignUp'", Button.class);
    view2131296324 = view;
    // Debouncing drops repeat clicks until the main thread re-enables them, on top of signUp
    // disabling the button itself.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.signUp();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    SignUpPursuitActivity target = this.target;
    // target is nulled on the first call, so any later call fails here before touching views.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rlContent = null;
    target.etEmail = null;
    target.etPassword = null;
    target.bSignUp = null;

    // Detaching the listener removes the button's reference back to the activity.
    view2131296324.setOnClickListener(null);
    view2131296324 = null;
  }
}
