/*
 * Connects AddManualRunActivity's three view fields to views in its layout and clears them again
 * on unbind.
 */
package com.calrabex.pursuitapp.android.main.profile;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calrabex.pursuitapp.android.R;

import io.techery.properratingbar.ProperRatingBar;

public class AddManualRunActivity_ViewBinding implements Unbinder {
  private AddManualRunActivity target;

  @UiThread
  public AddManualRunActivity_ViewBinding(AddManualRunActivity target) {
    // Searches the activity's whole decor view for the bound ids.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public AddManualRunActivity_ViewBinding(AddManualRunActivity target, View source) {
    this.target = target;

    // The required lookups throw if an id is missing or has the wrong type, so a layout lacking
    // any of these views fails as soon as it is bound.
    target.lToolbar = Utils.findRequiredView(source, R.id.lToolbar, "field 'lToolbar'");
    target.llContent =
        Utils.findRequiredViewAsType(source, R.id.llContent, "field 'llContent'", LinearLayout.class);
    target.prbRatingBar = Utils.findRequiredViewAsType(source, R.id.prbRatingBar, "field "
        + "'prbRatingBar'", ProperRatingBar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    AddManualRunActivity target = this.target;
    // A second unbind throws, because target is cleared on the first one.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.lToolbar = null;
    target.llContent = null;
    target.prbRatingBar = null;
  }
}
