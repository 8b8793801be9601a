/*
 * Connects GroupActivity's views and click handlers. It assigns the toolbar, list, title, member
 * count, image and time-filter button fields. Clicks on the time filter, the group info area and
 * the stories filter are routed to showFilterByTime, onClickGroupInfo and showFilterByStories. The
 * three clickable views are kept in fields of this class, so unbind can detach their listeners
 * after clearing the activity's fields.
 */
package com.calrabex.pursuitapp.android.main.leaders;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.calrabex.pursuitapp.android.R;

public class GroupActivity_ViewBinding implements Unbinder {
  private GroupActivity target;

  /**
   * Held only so unbind can remove the click listener; the activity's own bFilterTime field is
   * cleared separately.
   */
  private View viewFilterTime;

  private View viewGroupInfo;

  private View viewFilterStories;

  @UiThread
  public GroupActivity_ViewBinding(GroupActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public GroupActivity_ViewBinding(final GroupActivity target, View source) {
    this.target = target;

    View view;
    target.toolbar = Utils.findRequiredView(source, R.id.tToolbar, "field 'toolbar'");
    target.rvList = Utils.findRequiredViewAsType(source, R.id.rvList, "field 'rvList'", RecyclerView.class);
    target.tvGroupTitle = Utils.findRequiredViewAsType(source, R.id.tvGroupTitle, "field 'tvGroupTitle'", TextView.class);
    target.tvGroupMembersCount = Utils.findRequiredViewAsType(source, R.id.tvGroupMembersCount, "field 'tvGroupMembersCount'", TextView.class);
    target.ivGroupImage = Utils.findRequiredViewAsType(source, R.id.ivGroupImage, "field 'ivGroupImage'", ImageView.class);
    // One lookup serves both the bFilterTime field and its click handler, and the message names
    // both for the missing-view error.
    view = Utils.findRequiredView(source, R.id.bFilterTime, "field 'bFilterTime' and method 'showFilterByTime'");
    // castView checks that the found view is a Button before it is assigned.
    target.bFilterTime = Utils.castView(view, R.id.bFilterTime, "field 'bFilterTime'", Button.class);
    viewFilterTime = view;
    // Clicks pass through DebouncingOnClickListener, which ignores rapid repeat clicks before it
    // calls the activity method.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.showFilterByTime();
      }
    });
    // The group info area and the stories button get no field in the activity; only their click
    // listeners are bound.
    view = Utils.findRequiredView(source, R.id.llLeaderboardGroupInfo, "method 'onClickGroupInfo'");
    viewGroupInfo = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickGroupInfo();
      }
    });
    view = Utils.findRequiredView(source, R.id.bFilterStories, "method 'showFilterByStories'");
    viewFilterStories = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.showFilterByStories();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    GroupActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.rvList = null;
    target.tvGroupTitle = null;
    target.tvGroupMembersCount = null;
    target.ivGroupImage = null;
    target.bFilterTime = null;

    // Removing the listeners stops these views from calling into the activity after unbind.
    viewFilterTime.setOnClickListener(null);
    viewFilterTime = null;
    viewGroupInfo.setOnClickListener(null);
    viewGroupInfo = null;
    viewFilterStories.setOnClickListener(null);
    viewFilterStories = null;
  }
}
