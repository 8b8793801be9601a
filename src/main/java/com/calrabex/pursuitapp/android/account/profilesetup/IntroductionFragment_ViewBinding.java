/*
 * ButterKnife binding for IntroductionFragment. The constructor finds the three text fields and
 * the Next button in the inflated view by id, assigns them to the fragment, and routes the
 * button's clicks to next() through a debouncing listener. unbind reverses this by nulling the
 * fields and removing the listener.
 */
package com.calrabex.pursuitapp.android.account.profilesetup;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.TextInputEditText;
import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.calrabex.pursuitapp.android.R;

public class IntroductionFragment_ViewBinding implements Unbinder {
  private IntroductionFragment target;

  private View bNextView;

  @UiThread
  public IntroductionFragment_ViewBinding(final IntroductionFragment target, View source) {
    this.target = target;

    target.tietFirstName = Utils.findRequiredViewAsType(source, R.id.tietFirstName, "field 'tietFirstName'", TextInputEditText.class);
    target.tietLastName = Utils.findRequiredViewAsType(source, R.id.tietLastName, "field 'tietLastName'", TextInputEditText.class);
    target.tietDisplayName = Utils.findRequiredViewAsType(source, R.id.tietDisplayName, "field 'tietDisplayName'", TextInputEditText.class);
    // The description names both the field and the method, so an error for a missing view states
    // what depends on it.
    bNextView = Utils.findRequiredView(source, R.id.bNext, "field 'bNext' and method 'next'");
    target.bNext = Utils.castView(bNextView, R.id.bNext, "field 'bNext'", Button.class);
    bNextView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.next();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    IntroductionFragment target = this.target;
    // Clearing target first makes a second unbind throw rather than repeat.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tietFirstName = null;
    target.tietLastName = null;
    target.tietDisplayName = null;
    target.bNext = null;

    bNextView.setOnClickListener(null);
    bNextView = null;
  }
}
