/*
 * Connects RunFragment to its inflated layout. The constructor finds each view by ID, casts it and
 * stores it in the fragment's fields, attaches click listeners on four buttons that call the
 * fragment's handler methods, and loads the two indicator drawables. unbind reverses this by
 * clearing the fields and listeners, so the fragment no longer holds the old view tree.
 * RunFragment creates it through ButterKnife.bind in onCreateView and calls unbind in
 * onDestroyView.
 */
package com.calrabex.pursuitapp.android.main.run;

import android.content.Context;
import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.gms.maps.MapView;
import com.calrabex.pursuitapp.android.R;

public class RunFragment_ViewBinding implements Unbinder {
  /**
   * Cleared in unbind; a null target means the bindings were already released.
   */
  private RunFragment target;

  /**
   * These views are kept so unbind can remove their click listeners. The music and settings
   * buttons have no field in the fragment.
   */
  private View broadcastingButtonView;
  private View startButtonView;
  private View musicButtonView;
  private View settingsButtonView;

  @UiThread
  public RunFragment_ViewBinding(final RunFragment target, View source) {
    this.target = target;

    // Each lookup fails with the quoted description if the view is missing or of another type, so
    // a layout mismatch shows up at bind time.
    target.llContent = Utils.findRequiredViewAsType(source, R.id.llContent, "field 'llContent'",
        LinearLayout.class);
    target.vpPager = Utils.findRequiredViewAsType(source, R.id.vpPager, "field 'vpPager'",
        ViewPager.class);
    target.vIndicator0 = Utils.findRequiredView(source, R.id.vIndicator0, "field 'vIndicator0'");
    target.vIndicator1 = Utils.findRequiredView(source, R.id.vIndicator1, "field 'vIndicator1'");
    target.vIndicator2 = Utils.findRequiredView(source, R.id.vIndicator2, "field 'vIndicator2'");
    View view;
    view = Utils.findRequiredView(source, R.id.bBroadcasting,
        "field 'bBroadcasting' and method 'broadcastingOnOff'");
    target.bBroadcasting = Utils.castView(view, R.id.bBroadcasting, "field 'bBroadcasting'",
        Button.class);
    broadcastingButtonView = view;
    // Clicks go through ButterKnife's debouncing listener, which drops repeat clicks that arrive
    // before the current one has been handled.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.broadcastingOnOff();
      }
    });
    target.tvYellowMessage = Utils.findRequiredViewAsType(source, R.id.tvYellowMessage, "field 'tvYellowMessage'",
        TextView.class);
    target.tvRedMessage = Utils.findRequiredViewAsType(source, R.id.tvRedMessage, "field 'tvRedMessage'",
        TextView.class);
    target.mvMap = Utils.findRequiredViewAsType(source, R.id.mvMap, "field 'mvMap'", MapView.class);
    view = Utils.findRequiredView(source, R.id.bStart, "field 'bStart' and method 'startRun'");
    target.bStart = Utils.castView(view, R.id.bStart, "field 'bStart'", Button.class);
    startButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.startRun();
      }
    });
    view = Utils.findRequiredView(source, R.id.bMusic, "method 'openMusicSettings'");
    musicButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.openMusicSettings();
      }
    });
    view = Utils.findRequiredView(source, R.id.bSettings, "method 'openRunSettings'");
    settingsButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.openRunSettings();
      }
    });

    // Drawables are loaded from the layout's context to fill the fields marked with @BindDrawable.
    Context context = source.getContext();
    target.runModeIndicator = ContextCompat.getDrawable(context, R.drawable.run_mode_indicator);
    target.runModeIndicatorActive = ContextCompat.getDrawable(context, R.drawable.run_mode_indicator_active);
  }

  @Override
  @CallSuper
  public void unbind() {
    RunFragment target = this.target;
    // A second unbind throws instead of clearing twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.llContent = null;
    target.vpPager = null;
    target.vIndicator0 = null;
    target.vIndicator1 = null;
    target.vIndicator2 = null;
    target.bBroadcasting = null;
    target.tvYellowMessage = null;
    target.tvRedMessage = null;
    target.mvMap = null;
    target.bStart = null;

    // Removing the listeners means the old views no longer call into the fragment.
    broadcastingButtonView.setOnClickListener(null);
    broadcastingButtonView = null;
    startButtonView.setOnClickListener(null);
    startButtonView = null;
    musicButtonView.setOnClickListener(null);
    musicButtonView = null;
    settingsButtonView.setOnClickListener(null);
    settingsButtonView = null;
  }
}
