/*
 * Wires DistanceRunFragment to its layout. It sets `tvValue` and sends clicks on the distance area
 * to changeDistance through a debouncing listener. Raw touch events on the minus and plus buttons
 * go to the hold handlers, and their return value decides whether the touch is consumed. The bound
 * views are kept so unbind can detach the listeners, drop the references and clear the target.
 * Unbinding works once and throws on a second call.
 */
package com.calrabex.pursuitapp.android.main.run;

import android.annotation.SuppressLint;
import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.calrabex.pursuitapp.android.R;

public class DistanceRunFragment_ViewBinding implements Unbinder {
  private DistanceRunFragment target;

  /**
   * These are held only so unbind can remove the listeners it added.
   */
  private View subtractDistanceView;
  private View addDistanceView;
  private View changeDistanceView;

  @UiThread
  @SuppressLint("ClickableViewAccessibility")
  public DistanceRunFragment_ViewBinding(final DistanceRunFragment target, View source) {
    this.target = target;

    View view;
    target.tvValue = Utils.findRequiredViewAsType(source, R.id.tvValue, "field 'tvValue'", TextView.class);
    view = Utils.findRequiredView(source, R.id.flChangeDistance, "method 'changeDistance'");
    changeDistanceView = view;
    // The debouncing listener ignores rapid repeat taps, so one quick double tap does not open two
    // dialogs.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.changeDistance();
      }
    });
    view = Utils.findRequiredView(source, R.id.ibMinus, "method 'subtractDistanceHold'");
    subtractDistanceView = view;
    // A touch listener is used instead of a click listener because the hold logic needs both the
    // press and the release.
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View p0, MotionEvent p1) {
        return target.subtractDistanceHold(p1);
      }
    });
    view = Utils.findRequiredView(source, R.id.ibPlus, "method 'addDistanceHold'");
    addDistanceView = view;
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View p0, MotionEvent p1) {
        return target.addDistanceHold(p1);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    DistanceRunFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvValue = null;

    // Detaching the listeners stops later events from reaching a fragment whose binding is gone.
    changeDistanceView.setOnClickListener(null);
    changeDistanceView = null;
    subtractDistanceView.setOnTouchListener(null);
    subtractDistanceView = null;
    addDistanceView.setOnTouchListener(null);
    addDistanceView = null;
  }
}
