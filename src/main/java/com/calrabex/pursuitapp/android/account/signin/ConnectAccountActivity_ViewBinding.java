/*
 * Wires ConnectAccountActivity's annotated fields and its sign-in click handler to views in the
 * layout, and undoes that wiring in unbind. The one-argument constructor searches from the
 * window's decor view. The two-argument form does the lookups, keeps the button in view2131296321
 * so unbind can detach its listener, and routes clicks to target.signIn().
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

public class ConnectAccountActivity_ViewBinding implements Unbinder {
  private ConnectAccountActivity target;

  private View view2131296321;

  @UiThread
  public ConnectAccountActivity_ViewBinding(ConnectAccountActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ConnectAccountActivity_ViewBinding(final ConnectAccountActivity target, View source) {
    this.target = target;

    View view;
    // Each lookup throws an exception naming the field if the id is missing or the view has the
    // wrong type, so a layout change shows up at bind time.
    target.rlContent = Utils.findRequiredViewAsType(source, R.id.rlContent, "field 'rlContent'", RelativeLayout.class);
    target.tvForgotPassword = Utils.findRequiredViewAsType(source, R.id.tvForgotPassword, "field 'tvForgotPassword'", TextView.class);
    target.etEmail = Utils.findRequiredViewAsType(source, R.id.etEmail, "field 'etEmail'", EditText.class);
    target.etPassword = Utils.findRequiredViewAsType(source, R.id.etPassword, "field 'etPassword'", EditText.class);
    view = Utils.findRequiredView(source, R.id.bSignIn, "field 'bSignIn' and method 'signIn'");
    target.bSignIn = Utils.castView(view, R.id.bSignIn, "field 'bSignIn'", Button.class);
    view2131296321 = view;
    // The debouncing listener drops rapid repeat clicks, on top of the button disabling inside
    // signIn.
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
    ConnectAccountActivity target = this.target;
    // A second unbind throws, because target is cleared on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rlContent = null;
    target.tvForgotPassword = null;
    target.etEmail = null;
    target.etPassword = null;
    target.bSignIn = null;

    // Removing the listener drops the button's reference back to the activity.
    view2131296321.setOnClickListener(null);
    view2131296321 = null;
  }
}
