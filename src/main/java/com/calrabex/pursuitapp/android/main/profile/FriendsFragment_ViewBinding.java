/*
 * Fills FriendsFragment's four bound view fields from the inflated layout and routes clicks on
 * llAddFriend to onClickAddFriend through a debouncing listener. unbind reverses the binding: it
 * nulls the fields and detaches the click listener.
 */
package com.calrabex.pursuitapp.android.main.profile;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.calrabex.pursuitapp.android.R;

public class FriendsFragment_ViewBinding implements Unbinder {
  private FriendsFragment target;

  private View llAddFriendView;

  @UiThread
  public FriendsFragment_ViewBinding(final FriendsFragment target, View source) {
    this.target = target;

    View view;
    target.cvRequests = Utils.findRequiredViewAsType(source, R.id.cvRequests, "field 'cvRequests'", CardView.class);
    target.rvListRequests = Utils.findRequiredViewAsType(source, R.id.rvListRequests, "field 'rvListRequests'", RecyclerView.class);
    target.rvList = Utils.findRequiredViewAsType(source, R.id.rvList, "field 'rvList'", RecyclerView.class);
    // llAddFriend is looked up once for both the field and the click handler, and the view is kept
    // so unbind can remove the listener.
    view = Utils.findRequiredView(source, R.id.llAddFriend, "field 'llAddFriend' and method 'onClickAddFriend'");
    target.llAddFriend = Utils.castView(view, R.id.llAddFriend, "field 'llAddFriend'", LinearLayout.class);
    llAddFriendView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickAddFriend();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    FriendsFragment target = this.target;
    // Binding can be cleared only once; a second unbind throws IllegalStateException because
    // target was nulled on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.cvRequests = null;
    target.rvListRequests = null;
    target.rvList = null;
    target.llAddFriend = null;

    llAddFriendView.setOnClickListener(null);
    llAddFriendView = null;
  }
}
