/*
 * Binds the five views of a group-settings member row to a GroupSettingsMemberAdapter.ViewHolder,
 * and nulls them again on unbind. The constructor requires every id to be present in the row and
 * to have the expected type. The target is cleared first, so a second unbind fails rather than
 * running twice.
 */
package com.calrabex.pursuitapp.android.main.leaders.utils;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calrabex.pursuitapp.android.R;

import de.hdodenhof.circleimageview.CircleImageView;

public class GroupSettingsMemberAdapter$ViewHolder_ViewBinding implements Unbinder {
  private GroupSettingsMemberAdapter.ViewHolder target;

  @UiThread
  public GroupSettingsMemberAdapter$ViewHolder_ViewBinding(
      GroupSettingsMemberAdapter.ViewHolder target, View source) {
    this.target = target;

    // Throws if the id is missing or has a different type. The quoted field name appears in that
    // error.
    target.civPhoto = Utils.findRequiredViewAsType(source, R.id.civPhoto, "field 'civPhoto'", CircleImageView.class);
    target.tvFullName = Utils.findRequiredViewAsType(source, R.id.tvFullName, "field 'tvFullName'", TextView.class);
    target.tvName = Utils.findRequiredViewAsType(source, R.id.tvName, "field 'tvName'", TextView.class);
    target.ibContextMenu = Utils.findRequiredViewAsType(source, R.id.ibContextMenu, "field 'ibContextMenu'", ImageButton.class);
    target.llMember = Utils.findRequiredViewAsType(source, R.id.llMember, "field 'llMember'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    GroupSettingsMemberAdapter.ViewHolder target = this.target;
    // Signals a repeated unbind on the same binding.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.civPhoto = null;
    target.tvFullName = null;
    target.tvName = null;
    target.ibContextMenu = null;
    target.llMember = null;
  }
}
