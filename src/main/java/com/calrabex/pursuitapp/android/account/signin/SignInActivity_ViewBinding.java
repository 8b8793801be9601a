/*
 * Binds SignInActivity's llContent field and attaches click listeners to the Facebook and email
 * sign-in buttons, which call signInFacebook and signInPursuit. Neither button is stored as a
 * field on the activity. They are held only in view2131296322 and view2131296323 so that unbind
 * can clear their listeners.
 */
package com.calrabex.pursuitapp.android.account.signin;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.calrabex.pursuitapp.android.R;

public class SignInActivity_ViewBinding implements Unbinder {
  private SignInActivity target;

  private View view2131296322;

  private View view2131296323;

  @UiThread
  public SignInActivity_ViewBinding(SignInActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SignInActivity_ViewBinding(final SignInActivity target, View source) {
    this.target = target;

    View view;
    target.llContent = Utils.findRequiredViewAsType(source, R.id.llContent, "field 'llContent'", LinearLayout.class);
    // This button has no field, so the lookup message names only the method; a missing view fails
    // with that text.
    view = Utils.findRequiredView(source, R.id.bSignInFacebook, "method 'signInFacebook'");
    view2131296322 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.signInFacebook();
      }
    });
    view = Utils.findRequiredView(source, R.id.bSignInPursuit, "method 'signInPursuit'");
    view2131296323 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.signInPursuit();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    SignInActivity target = this.target;
    // Clearing target before the fields makes a repeated unbind throw instead of running twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.llContent = null;

    // Both listeners are removed so that neither button keeps the activity reachable.
    view2131296322.setOnClickListener(null);
    view2131296322 = null;
    view2131296323.setOnClickListener(null);
    view2131296323 = null;
  }
}
