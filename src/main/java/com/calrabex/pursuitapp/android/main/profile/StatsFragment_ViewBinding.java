/*
 * Connects StatsFragment to its inflated layout. The constructor looks up the four container and
 * text views into the fragment's fields, and attaches debounced click listeners to bGoRunning and
 * bAddManualRun that call goRunning and addManualRun. unbind reverses all of it.
 */
package com.calrabex.pursuitapp.android.main.profile;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.calrabex.pursuitapp.android.R;

public class StatsFragment_ViewBinding implements Unbinder {
  private StatsFragment target;

  /**
   * Holds the bGoRunning view so unbind can detach its listener; view2131296292 holds
   * bAddManualRun for the same purpose.
   */
  private View view2131296305;

  private View view2131296292;

  @UiThread
  public StatsFragment_ViewBinding(final StatsFragment target, View source) {
    this.target = target;

    View view;
    // The required lookups throw if an id is missing or the view has a different type, so a layout
    // mismatch fails at bind time.
    target.llContent = Utils.findRequiredViewAsType(source, R.id.llContent, "field 'llContent'", LinearLayout.class);
    target.llNoResults = Utils.findRequiredViewAsType(source, R.id.llNoResults, "field 'llNoResults'", LinearLayout.class);
    target.llButtons = Utils.findRequiredViewAsType(source, R.id.llButtons, "field 'llButtons'", LinearLayout.class);
    target.tvDescription = Utils.findRequiredViewAsType(source, R.id.tvDescription, "field 'tvDescription'", TextView.class);
    view = Utils.findRequiredView(source, R.id.bGoRunning, "method 'goRunning'");
    view2131296305 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.goRunning();
      }
    });
    view = Utils.findRequiredView(source, R.id.bAddManualRun, "method 'addManualRun'");
    view2131296292 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.addManualRun();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    StatsFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // target is cleared first, so a second unbind hits the IllegalStateException above instead of
    // touching the views again.
    this.target = null;

    target.llContent = null;
    target.llNoResults = null;
    target.llButtons = null;
    target.tvDescription = null;

    // Removing the listeners drops the button views' references to the fragment.
    view2131296305.setOnClickListener(null);
    view2131296305 = null;
    view2131296292.setOnClickListener(null);
    view2131296292 = null;
  }
}
