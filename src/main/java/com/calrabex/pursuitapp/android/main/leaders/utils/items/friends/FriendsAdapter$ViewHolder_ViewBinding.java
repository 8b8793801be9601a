/*
 * Binds the four views of a friends-list row, including the custom thumbnail view, to the public
 * fields of FriendsAdapter.ViewHolder, and clears them again. The constructor looks up each view
 * in source by id and fails when one is absent or of another type. unbind nulls all four fields.
 */
package com.calrabex.pursuitapp.android.main.leaders.utils.items.friends;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.utils.views.PursuitFriendsView;

public class FriendsAdapter$ViewHolder_ViewBinding implements Unbinder {
  private FriendsAdapter.ViewHolder target;

  @UiThread
  public FriendsAdapter$ViewHolder_ViewBinding(FriendsAdapter.ViewHolder target, View source) {
    this.target = target;

    target.pfvThumbnails = Utils.findRequiredViewAsType(source, R.id.pfvThumbnails, "field 'pfvThumbnails'", PursuitFriendsView.class);
    target.tvName = Utils.findRequiredViewAsType(source, R.id.tvName, "field 'tvName'", TextView.class);
    target.tvNumOfMembers = Utils.findRequiredViewAsType(source, R.id.tvNumOfMembers, "field 'tvNumOfMembers'", TextView.class);
    target.ivUnreadMessage = Utils.findRequiredViewAsType(source, R.id.ivUnreadMessage, "field 'ivUnreadMessage'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    FriendsAdapter.ViewHolder target = this.target;
    // A repeat unbind finds target null and throws, so each binding is cleared only once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.pfvThumbnails = null;
    target.tvName = null;
    target.tvNumOfMembers = null;
    target.ivUnreadMessage = null;
  }
}
