/*
 * Fills a FriendsCardItem.ViewHolder with the title, list, add-friends panel and button found by
 * id in its row layout. unbind nulls those fields and the stored holder again.
 */
package com.calrabex.pursuitapp.android.main.leaders.utils.items;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calrabex.pursuitapp.android.R;

public class FriendsCardItem$ViewHolder_ViewBinding implements Unbinder {
  private FriendsCardItem.ViewHolder target;

  @UiThread
  public FriendsCardItem$ViewHolder_ViewBinding(FriendsCardItem.ViewHolder target, View source) {
    this.target = target;

    // Each lookup fails if the id is absent or the view has a different type. The string names the
    // field in that error.
    target.tvName = Utils.findRequiredViewAsType(source, R.id.tvName, "field 'tvName'", TextView.class);
    target.rvList = Utils.findRequiredViewAsType(source, R.id.rvList, "field 'rvList'", RecyclerView.class);
    target.llAddFriends = Utils.findRequiredViewAsType(source, R.id.llAddFriends, "field 'llAddFriends'", LinearLayout.class);
    target.bAddFriends = Utils.findRequiredViewAsType(source, R.id.bAddFriends, "field 'bAddFriends'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    FriendsCardItem.ViewHolder target = this.target;
    // The first unbind clears the holder reference, so calling it again throws
    // IllegalStateException.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvName = null;
    target.rvList = null;
    target.llAddFriends = null;
    target.bAddFriends = null;
  }
}
