/*
 * Connects each view field of a DiscoverListAdapter.ViewHolder to the child view with the matching
 * id under a source view, and clears those fields again. The constructor looks up ten views and
 * casts each one to the type of its field. unbind nulls the same fields and works once per
 * binding, because it clears the stored target first.
 */
package com.calrabex.pursuitapp.android.main.events.utils;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.utils.views.PursuitFollowersView;

public class DiscoverListAdapter$ViewHolder_ViewBinding implements Unbinder {
  /**
   * Holds the holder until unbind runs; a null value means this binding has already been cleared.
   */
  private DiscoverListAdapter.ViewHolder target;

  @UiThread
  public DiscoverListAdapter$ViewHolder_ViewBinding(DiscoverListAdapter.ViewHolder target,
      View source) {
    this.target = target;

    // Butterknife's findRequiredViewAsType throws if the id is missing under source or the view
    // has another type. The quoted field description is only used in that error message.
    target.cvCard = Utils.findRequiredViewAsType(source, R.id.cvCard, "field 'cvCard'", CardView.class);
    target.llEventInfo = Utils.findRequiredViewAsType(source, R.id.llEventInfo, "field 'llEventInfo'", LinearLayout.class);
    target.followersView = Utils.findRequiredViewAsType(source, R.id.followersView, "field 'followersView'", PursuitFollowersView.class);
    target.ivThumbnail = Utils.findRequiredViewAsType(source, R.id.ivThumbnail, "field 'ivThumbnail'", ImageView.class);
    target.tvName = Utils.findRequiredViewAsType(source, R.id.tvName, "field 'tvName'", TextView.class);
    target.tvAddress = Utils.findRequiredViewAsType(source, R.id.tvAddress, "field 'tvAddress'", TextView.class);
    target.tvDate = Utils.findRequiredViewAsType(source, R.id.tvDate, "field 'tvDate'", TextView.class);
    target.tvNumOfFollowers = Utils.findRequiredViewAsType(source, R.id.tvNumOfFollowers, "field 'tvNumOfFollowers'", TextView.class);
    target.btnFollowing = Utils.findRequiredViewAsType(source, R.id.btnFollowing, "field 'btnFollowing'", Button.class);
    target.tvBadge = Utils.findRequiredViewAsType(source, R.id.tvBadge, "field 'tvBadge'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    DiscoverListAdapter.ViewHolder target = this.target;
    // A second unbind call reaches this throw, because the first call set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The field is cleared before the views are released, so any later call fails at the check
    // above instead of touching the holder again.
    this.target = null;

    target.cvCard = null;
    target.llEventInfo = null;
    target.followersView = null;
    target.ivThumbnail = null;
    target.tvName = null;
    target.tvAddress = null;
    target.tvDate = null;
    target.tvNumOfFollowers = null;
    target.btnFollowing = null;
    target.tvBadge = null;
  }
}
