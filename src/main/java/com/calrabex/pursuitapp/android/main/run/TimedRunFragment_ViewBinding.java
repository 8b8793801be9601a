/*
 * Wires the fragment's views. tvValue is looked up and assigned, flChangeTime clicks call
 * changeTime, and touches on ibMinus and ibPlus pass their MotionEvent to the hold methods. The
 * views that got listeners are kept so that unbind can detach those listeners and drop every
 * reference.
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

public class TimedRunFragment_ViewBinding implements Unbinder {
  private TimedRunFragment target;

  /**
   * These fields hold the views that got listeners, so unbind can remove the listeners again.
   */
  private View view7f0a017a;
  private View view7f0a01bf;
  private View view7f0a01c1;

  @UiThread
  @SuppressLint("ClickableViewAccessibility")
  public TimedRunFragment_ViewBinding(final TimedRunFragment target, View source) {
    this.target = target;

    View view;
    // The required lookups fail if the id is missing from the layout; the text names the field or
    // method for that error.
    target.tvValue = Utils.findRequiredViewAsType(source, R.id.tvValue, "field 'tvValue'", TextView.class);
    view = Utils.findRequiredView(source, R.id.flChangeTime, "method 'changeTime'");
    view7f0a017a = view;
    // DebouncingOnClickListener ignores rapid repeat clicks, so a double tap opens the picker
    // once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.changeTime();
      }
    });
    view = Utils.findRequiredView(source, R.id.ibMinus, "method 'subtractTimeHold'");
    view7f0a01bf = view;
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View p0, MotionEvent p1) {
        // The hold method's result is returned as-is, and it is always true, so Android treats the
        // touch as handled.
        return target.subtractTimeHold(p1);
      }
    });
    view = Utils.findRequiredView(source, R.id.ibPlus, "method 'addTimeHold'");
    view7f0a01c1 = view;
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View p0, MotionEvent p1) {
        return target.addTimeHold(p1);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    TimedRunFragment target = this.target;
    // A second unbind throws, because the target is cleared on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvValue = null;

    view7f0a017a.setOnClickListener(null);
    view7f0a017a = null;
    view7f0a01bf.setOnTouchListener(null);
    view7f0a01bf = null;
    view7f0a01c1.setOnTouchListener(null);
    view7f0a01c1 = null;
  }
}
