/*
 * Connects RunActivity to its layout. It looks up each view by id and stores it in the activity's
 * fields. It attaches click handlers that call disableBroadcasting, toggleSafeMode and
 * toggleNightMode, and a check-change handler that calls showMap. It also loads the day, night and
 * safe-mode colours and the moon, sun and map-switch drawables into the activity. The views that
 * carry listeners are also kept here, so unbind can detach those listeners after it has nulled the
 * activity's fields. unbind may run only once per binding.
 */
package com.calrabex.pursuitapp.android.main.run;

import android.content.Context;
import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.gms.maps.MapView;
import com.calrabex.pursuitapp.android.R;
import com.thebrownarrow.customfont.CustomFontTextView;

public class RunActivity_ViewBinding implements Unbinder {
  /**
   * Null after unbind, which is how a second unbind call is detected.
   */
  private RunActivity target;

  /**
   * Kept apart from the activity's fields so unbind can still reach this view to remove its
   * listener after those fields are nulled.
   */
  private View llDisableBroadcastingView;

  private View ibToggleSafeModeView;

  private View ibToggleNightModeView;

  private View scMapSwitchView;

  @UiThread
  public RunActivity_ViewBinding(RunActivity target) {
    // Uses the window's decor view as the root, so each id below is searched for across the whole
    // activity window.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public RunActivity_ViewBinding(final RunActivity target, View source) {
    this.target = target;

    // findRequiredView and its castView and AsType variants throw when an id is absent or has the
    // wrong type; each quoted string only names the field and method in that error message.
    View view;
    target.flScreen = Utils.findRequiredViewAsType(source, R.id.flScreen, "field 'flScreen'", FrameLayout.class);
    target.rlContent = Utils.findRequiredViewAsType(source, R.id.rlContent, "field 'rlContent'", RelativeLayout.class);
    view = Utils.findRequiredView(source, R.id.llDisableBroadcasting, "field 'llDisableBroadcasting' and method 'disableBroadcasting'");
    target.llDisableBroadcasting = Utils.castView(view, R.id.llDisableBroadcasting, "field 'llDisableBroadcasting'", LinearLayout.class);
    llDisableBroadcastingView = view;
    // The debouncing listener drops a further click that arrives before the main thread has
    // handled the first, so a quick double tap calls disableBroadcasting once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.disableBroadcasting();
      }
    });
    target.vSafeView = Utils.findRequiredView(source, R.id.vSafeView, "field 'vSafeView'");
    target.vProgress = Utils.findRequiredView(source, R.id.vProgress, "field 'vProgress'");
    target.ibLockScreen = Utils.findRequiredViewAsType(source, R.id.ibLockScreen, "field 'ibLockScreen'", ImageButton.class);
    view = Utils.findRequiredView(source, R.id.ibToggleSafeMode, "field 'ibToggleSafeMode' and method 'toggleSafeMode'");
    target.ibToggleSafeMode = Utils.castView(view, R.id.ibToggleSafeMode, "field 'ibToggleSafeMode'", ImageButton.class);
    ibToggleSafeModeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.toggleSafeMode();
      }
    });
    view = Utils.findRequiredView(source, R.id.ibToggleNightMode, "field 'ibToggleNightMode' and method 'toggleNightMode'");
    target.ibToggleNightMode = Utils.castView(view, R.id.ibToggleNightMode, "field 'ibToggleNightMode'", ImageButton.class);
    ibToggleNightModeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.toggleNightMode();
      }
    });
    target.tvSongTitle = Utils.findRequiredViewAsType(source, R.id.tvSongTitle, "field 'tvSongTitle'", TextView.class);
    target.tvDistance = Utils.findRequiredViewAsType(source, R.id.tvDistance, "field 'tvDistance'", CustomFontTextView.class);
    target.tvDistanceLabel = Utils.findRequiredViewAsType(source, R.id.tvDistanceLabel, "field 'tvDistanceLabel'", TextView.class);
    target.tvTime = Utils.findRequiredViewAsType(source, R.id.tvTime, "field 'tvTime'", CustomFontTextView.class);
    target.tvPace = Utils.findRequiredViewAsType(source, R.id.tvPace, "field 'tvPace'", CustomFontTextView.class);
    target.flMapSwitch = Utils.findRequiredViewAsType(source, R.id.flMapSwitch, "field 'flMapSwitch'", FrameLayout.class);
    // The map switch gets a check-change listener, not a click listener, so showMap runs on every
    // change, including setChecked calls from code; isChecked is not passed on.
    view = Utils.findRequiredView(source, R.id.scMapSwitch, "field 'scMapSwitch' and method 'showMap'");
    target.scMapSwitch = Utils.castView(view, R.id.scMapSwitch, "field 'scMapSwitch'", SwitchCompat.class);
    scMapSwitchView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        target.showMap();
      }
    });
    target.mvMap = Utils.findRequiredViewAsType(source, R.id.mvMap, "field 'mvMap'", MapView.class);
    target.llCounters = Utils.findRequiredViewAsType(source, R.id.llCounters, "field 'llCounters'", LinearLayout.class);
    target.cvMusicPlayer = Utils.findRequiredViewAsType(source, R.id.cvMusicPlayer, "field 'cvMusicPlayer'", CardView.class);
    target.lPauseUnlockResume = Utils.findRequiredView(source, R.id.lPauseUnlockResume, "field 'lPauseUnlockResume'");
    target.lEndRun = Utils.findRequiredView(source, R.id.lEndRun, "field 'lEndRun'");
    target.llPauseUnlockResume = Utils.findRequiredViewAsType(source, R.id.llPauseUnlockResume, "field 'llPauseUnlockResume'", LinearLayout.class);
    target.llEndRun = Utils.findRequiredViewAsType(source, R.id.llEndRun, "field 'llEndRun'", LinearLayout.class);

    // Colours and drawables are resolved once here through the source view's context, so they
    // reflect the configuration at bind time.
    Context context = source.getContext();
    target.screenColorDay = ContextCompat.getColor(context, R.color.colorPrimary);
    target.screenColorNight = ContextCompat.getColor(context, R.color.runNightBackground);
    target.accentColorDay = ContextCompat.getColor(context, android.R.color.white);
    target.accentColorNight = ContextCompat.getColor(context, R.color.yellowMessageBackground);
    target.safeColorRed = ContextCompat.getColor(context, R.color.runSecureBackground);
    target.safeColorTransparent = ContextCompat.getColor(context, android.R.color.transparent);
    target.padlockColor = ContextCompat.getColor(context, android.R.color.white);
    target.moonIcon = ContextCompat.getDrawable(context, R.drawable.ic_moon_20dp);
    target.sunIcon = ContextCompat.getDrawable(context, R.drawable.ic_sun_20dp);
    target.mapSwitchBackground = ContextCompat.getDrawable(context, R.drawable.run_map_switch_background_frame);
  }

  @Override
  @CallSuper
  public void unbind() {
    RunActivity target = this.target;
    // A second unbind throws rather than doing nothing; target is cleared before anything else, so
    // the binding counts as released.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields stops the activity from holding on to the view tree after unbinding.
    target.flScreen = null;
    target.rlContent = null;
    target.llDisableBroadcasting = null;
    target.vSafeView = null;
    target.vProgress = null;
    target.ibLockScreen = null;
    target.ibToggleSafeMode = null;
    target.ibToggleNightMode = null;
    target.tvSongTitle = null;
    target.tvDistance = null;
    target.tvDistanceLabel = null;
    target.tvTime = null;
    target.tvPace = null;
    target.flMapSwitch = null;
    target.scMapSwitch = null;
    target.mvMap = null;
    target.llCounters = null;
    target.cvMusicPlayer = null;
    target.lPauseUnlockResume = null;
    target.lEndRun = null;
    target.llPauseUnlockResume = null;
    target.llEndRun = null;

    // Listeners are removed because each anonymous listener captures target, which would keep the
    // activity reachable from these views.
    llDisableBroadcastingView.setOnClickListener(null);
    llDisableBroadcastingView = null;
    ibToggleSafeModeView.setOnClickListener(null);
    ibToggleSafeModeView = null;
    ibToggleNightModeView.setOnClickListener(null);
    ibToggleNightModeView = null;
    ((CompoundButton) scMapSwitchView).setOnCheckedChangeListener(null);
    scMapSwitchView = null;
  }
}
