/*
 * Connects ForgotPasswordActivity's rlContent, etEmail and bResetPassword fields to the layout's
 * views and routes reset-button clicks to resetPassword; unbind clears all of it. The reset button
 * is also kept in view2131296317 so unbind can remove the listener set here.
 */
package com.calrabex.pursuitapp.android.account.signin;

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

public class ForgotPasswordActivity_ViewBinding implements Unbinder {
  private ForgotPasswordActivity target;

  private View view2131296317;

  @UiThread
  public ForgotPasswordActivity_ViewBinding(ForgotPasswordActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ForgotPasswordActivity_ViewBinding(final ForgotPasswordActivity target, View source) {
    this.target = target;

    View view;
    // Required lookups throw, quoting the field name, when a view is absent or of another type.
    target.rlContent = Utils.findRequiredViewAsType(source, R.id.rlContent, "field 'rlContent'", RelativeLayout.class);
    target.etEmail = Utils.findRequiredViewAsType(source, R.id.etEmail, "field 'etEmail'", EditText.class);
    view = Utils.findRequiredView(source, R.id.bResetPassword, "field 'bResetPassword' and method 'resetPassword'");
    target.bResetPassword = Utils.castView(view, R.id.bResetPassword, "field 'bResetPassword'", Button.class);
    view2131296317 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.resetPassword();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ForgotPasswordActivity target = this.target;
    // Calling unbind a second time throws rather than quietly doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rlContent = null;
    target.etEmail = null;
    target.bResetPassword = null;

    // Detaching the listener breaks the button's link to the activity once the bindings are
    // cleared.
    view2131296317.setOnClickListener(null);
    view2131296317 = null;
  }
}
