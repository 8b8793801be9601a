/*
 * Attaches SignInPursuitActivity's six annotated fields to their views and routes sign-in button
 * clicks to signIn; unbind reverses this. The one-argument constructor uses the window's decor
 * view as the search root. The button is also kept in view2131296321 so its listener can be
 * removed later.
 */
package com.calrabex.pursuitapp.android.account.signin;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.calrabex.pursuitapp.android.R;

public class SignInPursuitActivity_ViewBinding implements Unbinder {
  private SignInPursuitActivity target;

  private View view2131296321;

  @UiThread
  public SignInPursuitActivity_ViewBinding(SignInPursuitActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SignInPursuitActivity_ViewBinding(final SignInPursuitActivity target, View source) {
    this.target = target;

    View view;
    // Each required lookup throws, quoting the field name, if the id is missing from the layout or
    // the view has another type.
    target.rlContent = Utils.findRequiredViewAsType(source, R.id.rlContent, "field 'rlContent'", RelativeLayout.class);
    target.tvForgotPassword = Utils.findRequiredViewAsType(source, R.id.tvForgotPassword, "field 'tvForgotPassword'", TextView.class);
    target.tvSignUp = Utils.findRequiredViewAsType(source, R.id.tvSignUp, "field 'tvSignUp'", TextView.class);
    target.etEmail = Utils.findRequiredViewAsType(source, R.id.etEmail, "field 'etEmail'", EditText.class);
    target.etPassword = Utils.findRequiredViewAsType(source, R.id.etPassword, "field 'etPassword'", EditText.class);
    // One lookup serves both the bSignIn field and the click handler, which is why the description
    // names both.
    view = Utils.findRequiredView(source, R.id.bSignIn, "field 'bSignIn' and method 'signIn'");
    target.bSignIn = Utils.castView(view, R.id.bSignIn, "field 'bSignIn'", Button.class);
    view2131296321 = view;
    // Debounced clicks call signIn, which also disables the button itself until its task
    // completes.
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
    SignInPursuitActivity target = this.target;
    // A repeated unbind throws, because nulling target on the first call marks this binding as
    // used.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rlContent = null;
    target.tvForgotPassword = null;
    target.tvSignUp = null;
    target.etEmail = null;
    target.etPassword = null;
    target.bSignIn = null;

    // Removing the listener ends the button's reference to the activity.
    view2131296321.setOnClickListener(null);
    view2131296321 = null;
  }
}
