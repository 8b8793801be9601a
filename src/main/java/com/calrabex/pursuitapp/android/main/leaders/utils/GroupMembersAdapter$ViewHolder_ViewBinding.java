/*
 * Binds the six views of a group-member row to the fields of a GroupMembersAdapter.ViewHolder, and
 * clears them again. The constructor looks up each id inside the row's view. unbind nulls every
 * field and may run only once per binding.
 */
package com.calrabex.pursuitapp.android.main.leaders.utils;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calrabex.pursuitapp.android.R;

import de.hdodenhof.circleimageview.CircleImageView;

public class GroupMembersAdapter$ViewHolder_ViewBinding implements Unbinder {
  private GroupMembersAdapter.ViewHolder target;

  @UiThread
  public GroupMembersAdapter$ViewHolder_ViewBinding(GroupMembersAdapter.ViewHolder target,
      View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is absent from the row layout or has a different
    // type. The quoted field name is used in that error message.
    target.tvNumber = Utils.findRequiredViewAsType(source, R.id.tvNumber, "field 'tvNumber'", TextView.class);
    target.civPhoto = Utils.findRequiredViewAsType(source, R.id.civPhoto, "field 'civPhoto'", CircleImageView.class);
    target.tvFullName = Utils.findRequiredViewAsType(source, R.id.tvFullName, "field 'tvFullName'", TextView.class);
    target.tvName = Utils.findRequiredViewAsType(source, R.id.tvName, "field 'tvName'", TextView.class);
    target.tvDistance = Utils.findRequiredViewAsType(source, R.id.tvDistance, "field 'tvDistance'", TextView.class);
    target.pbLoading = Utils.findRequiredViewAsType(source, R.id.pbLoading, "field 'pbLoading'", ProgressBar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    GroupMembersAdapter.ViewHolder target = this.target;
    // A second unbind call finds target already null and throws here, so each binding is released
    // exactly once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvNumber = null;
    target.civPhoto = null;
    target.tvFullName = null;
    target.tvName = null;
    target.tvDistance = null;
    target.pbLoading = null;
  }
}
