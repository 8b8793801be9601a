/*
 * ButterKnife binding for PersonalFragment. It binds the birthday and gender fields by id and
 * routes Next button clicks to next() through a debouncing listener, without storing the button in
 * the fragment. unbind nulls the fields, removes the click listener and throws if called twice.
 */
package com.calrabex.pursuitapp.android.account.profilesetup;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.TextInputEditText;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.calrabex.pursuitapp.android.R;

public class PersonalFragment_ViewBinding implements Unbinder {
  private PersonalFragment target;

  private View bNextView;

  @UiThread
  public PersonalFragment_ViewBinding(final PersonalFragment target, View source) {
    this.target = target;

    target.tietBirthday = Utils.findRequiredViewAsType(source, R.id.tietBirthday, "field 'tietBirthday'", TextInputEditText.class);
    target.tietGender = Utils.findRequiredViewAsType(source, R.id.tietGender, "field 'tietGender'", TextInputEditText.class);
    // The button is looked up only to attach the click handler.
    bNextView = Utils.findRequiredView(source, R.id.bNext, "method 'next'");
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
    PersonalFragment target = this.target;
    // Clearing target before the fields makes any later unbind throw.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tietBirthday = null;
    target.tietGender = null;

    bNextView.setOnClickListener(null);
    bNextView = null;
  }
}
