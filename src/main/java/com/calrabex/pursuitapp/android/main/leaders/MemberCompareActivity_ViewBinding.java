/*
 * Connects MemberCompareActivity's annotated fields and click handler to the views of its layout,
 * and later releases them. The constructor looks up each view by id in the given root and stores
 * it in the activity's field. It also wires the chat button to chatWithCompetitor. unbind reverses
 * every assignment and removes that listener. The activity must have set its content view before
 * construction, since the lookups run immediately.
 */
package com.calrabex.pursuitapp.android.main.leaders;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.calrabex.pursuitapp.android.R;

import de.hdodenhof.circleimageview.CircleImageView;

public class MemberCompareActivity_ViewBinding implements Unbinder {
  /**
   * Activity being bound. unbind sets it to null, which is how a second unbind call is detected.
   */
  private MemberCompareActivity target;

  /**
   * Kept so unbind can detach the click listener from the chat button.
   */
  private View chatClickView;

  @UiThread
  public MemberCompareActivity_ViewBinding(MemberCompareActivity target) {
    // Binds against the window's decor view, so any view in the activity's content hierarchy can
    // be found.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MemberCompareActivity_ViewBinding(final MemberCompareActivity target, View source) {
    this.target = target;

    View view;
    // Each required lookup fails with an exception naming the field when the id is absent from the
    // hierarchy. The typed variant also checks the view's class.
    target.toolbar = Utils.findRequiredView(source, R.id.tToolbar, "field 'toolbar'");
    target.civMyPhoto = Utils.findRequiredViewAsType(source, R.id.civMyPhoto, "field 'civMyPhoto'", CircleImageView.class);
    target.civCompetitorPhoto = Utils.findRequiredViewAsType(source, R.id.civPhotoCompetitor, "field 'civCompetitorPhoto'", CircleImageView.class);
    target.tvMyWeekDistance = Utils.findRequiredViewAsType(source, R.id.tvMyWeekDistance, "field 'tvMyWeekDistance'", TextView.class);
    target.tvMyWeekTime = Utils.findRequiredViewAsType(source, R.id.tvMyWeekTime, "field 'tvMyWeekTime'", TextView.class);
    target.tvMyMonthlyDistance = Utils.findRequiredViewAsType(source, R.id.tvMyMonthlyDistance, "field 'tvMyMonthlyDistance'", TextView.class);
    target.tvMyMonthlyTime = Utils.findRequiredViewAsType(source, R.id.tvMyMonthlyTime, "field 'tvMyMonthlyTime'", TextView.class);
    target.tvMyYearlyDistance = Utils.findRequiredViewAsType(source, R.id.tvMyYearlyDistance, "field 'tvMyYearlyDistance'", TextView.class);
    target.tvMyYearlyTime = Utils.findRequiredViewAsType(source, R.id.tvMyYearlyTime, "field 'tvMyYearlyTime'", TextView.class);
    target.tvMyAllDistance = Utils.findRequiredViewAsType(source, R.id.tvMyAllDistance, "field 'tvMyAllDistance'", TextView.class);
    target.tvMyAllTime = Utils.findRequiredViewAsType(source, R.id.tvMyAllTime, "field 'tvMyAllTime'", TextView.class);
    target.tvCompetitorWeekDistance = Utils.findRequiredViewAsType(source, R.id.tvCompetitorWeekDistance, "field 'tvCompetitorWeekDistance'", TextView.class);
    target.tvCompetitorWeekTime = Utils.findRequiredViewAsType(source, R.id.tvCompetitorWeekTime, "field 'tvCompetitorWeekTime'", TextView.class);
    target.tvCompetitorMonthlyDistance = Utils.findRequiredViewAsType(source, R.id.tvCompetitorMonthlyDistance, "field 'tvCompetitorMonthlyDistance'", TextView.class);
    target.tvCompetitorMonthlyTime = Utils.findRequiredViewAsType(source, R.id.tvCompetitorMonthlyTime, "field 'tvCompetitorMonthlyTime'", TextView.class);
    target.tvCompetitorYearlyDistance = Utils.findRequiredViewAsType(source, R.id.tvCompetitorYearlyDistance, "field 'tvCompetitorYearlyDistance'", TextView.class);
    target.tvCompetitorYearlyTime = Utils.findRequiredViewAsType(source, R.id.tvCompetitorYearlyTime, "field 'tvCompetitorYearlyTime'", TextView.class);
    target.tvCompetitorAllDistance = Utils.findRequiredViewAsType(source, R.id.tvCompetitorAllDistance, "field 'tvCompetitorAllDistance'", TextView.class);
    target.tvCompetitorAllTime = Utils.findRequiredViewAsType(source, R.id.tvCompetitorAllTime, "field 'tvCompetitorAllTime'", TextView.class);
    // The chat button is looked up once, then cast to Button for the field and reused for the
    // listener. DebouncingOnClickListener drops repeated clicks that arrive in quick succession,
    // so a double tap does not start chatWithCompetitor twice.
    view = Utils.findRequiredView(source, R.id.bChat, "field 'bChat' and method 'chatWithCompetitor'");
    target.bChat = Utils.castView(view, R.id.bChat, "field 'bChat'", Button.class);
    chatClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.chatWithCompetitor();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    MemberCompareActivity target = this.target;
    // A second unbind throws IllegalStateException, because the first call cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.civMyPhoto = null;
    target.civCompetitorPhoto = null;
    target.tvMyWeekDistance = null;
    target.tvMyWeekTime = null;
    target.tvMyMonthlyDistance = null;
    target.tvMyMonthlyTime = null;
    target.tvMyYearlyDistance = null;
    target.tvMyYearlyTime = null;
    target.tvMyAllDistance = null;
    target.tvMyAllTime = null;
    target.tvCompetitorWeekDistance = null;
    target.tvCompetitorWeekTime = null;
    target.tvCompetitorMonthlyDistance = null;
    target.tvCompetitorMonthlyTime = null;
    target.tvCompetitorYearlyDistance = null;
    target.tvCompetitorYearlyTime = null;
    target.tvCompetitorAllDistance = null;
    target.tvCompetitorAllTime = null;
    target.bChat = null;

    // Removing the listener drops the activity reference held by the anonymous click class, which
    // captured target.
    chatClickView.setOnClickListener(null);
    chatClickView = null;
  }
}
