/*
 * Binds SizeUpFragment's three text fields and its Next button, and sends a click on the button to
 * next(). unbind clears the fields, removes the button's listener and throws if it is called
 * twice.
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

public class SizeUpFragment_ViewBinding implements Unbinder {
  private SizeUpFragment target;

  /**
   * Holds the Next button so that unbind can remove its click listener.
   */
  private View view2131296313;

  @UiThread
  public SizeUpFragment_ViewBinding(final SizeUpFragment target, View source) {
    this.target = target;

    View view;
    // Each lookup throws an exception naming the field if the layout lacks the id or the view has
    // a different type.
    target.tietUnits = Utils.findRequiredViewAsType(source, R.id.tietUnits, "field 'tietUnits'", TextInputEditText.class);
    target.tietHeight = Utils.findRequiredViewAsType(source, R.id.tietHeight, "field 'tietHeight'", TextInputEditText.class);
    target.tietWeight = Utils.findRequiredViewAsType(source, R.id.tietWeight, "field 'tietWeight'", TextInputEditText.class);
    view = Utils.findRequiredView(source, R.id.bNext, "method 'next'");
    view2131296313 = view;
    // The debouncing listener ignores a repeat click that arrives before the earlier one has been
    // handled, so a quick double tap does not run next() twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.next();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    SizeUpFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target before the fields makes a repeated unbind fail at once instead of touching
    // views again.
    this.target = null;

    target.tietUnits = null;
    target.tietHeight = null;
    target.tietWeight = null;

    view2131296313.setOnClickListener(null);
    view2131296313 = null;
  }
}
