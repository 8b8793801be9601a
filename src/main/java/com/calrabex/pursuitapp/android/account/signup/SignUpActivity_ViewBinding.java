/*
 * Connects SignUpActivity to its layout. The constructor finds llContent and both buttons in the
 * source view and routes their clicks to signUpFacebook or signUpPursuit through
 * DebouncingOnClickListener. Each button is kept in its own field so that unbind can detach its
 * listener. unbind clears target before touching any view, which is why a second call throws
 * IllegalStateException.
 */
package com.calrabex.pursuitapp.android.account.signup;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.calrabex.pursuitapp.android.R;

/**
 * Binds the layout root and both sign-up buttons' click handlers; unbind may run only once.
 */
public class SignUpActivity_ViewBinding implements Unbinder {
  private SignUpActivity target;

  private View view2131296325;

  private View view2131296326;

  @UiThread
  public SignUpActivity_ViewBinding(SignUpActivity target) {
    // Searches the whole window from the decor view, so the activity's content view must be set
    // before this runs.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SignUpActivity_ViewBinding(final SignUpActivity target, View source) {
    this.target = target;

    View view;
    // The findRequired lookups throw if the id is absent from source, so the layout must contain
    // llContent, bSignUpFacebook and bSignUpPursuit.
    target.llContent = Utils.findRequiredViewAsType(source, R.id.llContent, "field 'llContent'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.bSignUpFacebook, "method 'signUpFacebook'");
    view2131296325 = view;
    // The debouncing listener drops further clicks until the main thread re-enables them, so a
    // double tap starts only one login.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.signUpFacebook();
      }
    });
    view = Utils.findRequiredView(source, R.id.bSignUpPursuit, "method 'signUpPursuit'");
    view2131296326 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.signUpPursuit();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    // The field is read into a local and cleared first, so the null check also guards every view
    // access below it.
    SignUpActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.llContent = null;

    // Removing the listeners drops the references from the buttons back to the activity.
    view2131296325.setOnClickListener(null);
    view2131296325 = null;
    view2131296326.setOnClickListener(null);
    view2131296326 = null;
  }
}
