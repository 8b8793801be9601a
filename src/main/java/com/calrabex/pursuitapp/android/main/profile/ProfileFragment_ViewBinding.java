/*
 * Connects ProfileFragment's view fields and three click handlers to views found under a root
 * view, and undoes it all in unbind. The constructor looks up each view by id, assigns it to the
 * fragment, and fails at bind time if any view is absent or has the wrong type. Three buttons get
 * debounced listeners that call back into the fragment. Those three views are kept in fields so
 * unbind can detach the listeners later. unbind works once per binding, because it clears target
 * before anything else.
 */
package com.calrabex.pursuitapp.android.main.profile;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.NestedScrollView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.utils.views.StateButton;
import com.calrabex.pursuitapp.android.utils.views.WrapContentNonSwipeableViewPager;

import de.hdodenhof.circleimageview.CircleImageView;

public class ProfileFragment_ViewBinding implements Unbinder {
  private ProfileFragment target;

  /**
   * These are held only so unbind can remove their listeners; bFriends and bMessage have no
   * matching field on the fragment.
   */
  private View sbAddFriendView;
  private View bFriendsView;
  private View bMessageView;

  @UiThread
  public ProfileFragment_ViewBinding(final ProfileFragment target, View source) {
    this.target = target;

    View view;
    target.tlProfileTabs = Utils.findRequiredViewAsType(source, R.id.tlProfileTabs, "field 'tlProfileTabs'", TabLayout.class);
    target.vpPager = Utils.findRequiredViewAsType(source, R.id.vpPager, "field 'vpPager'", WrapContentNonSwipeableViewPager.class);
    target.civPhoto = Utils.findRequiredViewAsType(source, R.id.civPhoto, "field 'civPhoto'", CircleImageView.class);
    target.tvName = Utils.findRequiredViewAsType(source, R.id.tvName, "field 'tvName'", TextView.class);
    target.tvRunsCounter = Utils.findRequiredViewAsType(source, R.id.tvRunsCounter, "field 'tvRunsCounter'", TextView.class);
    target.tvDistanceCounter = Utils.findRequiredViewAsType(source, R.id.tvDistanceCounter, "field 'tvDistanceCounter'", TextView.class);
    target.tvDistanceLabel = Utils.findRequiredViewAsType(source, R.id.tvDistanceLabel, "field 'tvDistanceLabel'", TextView.class);
    target.llAddFriend = Utils.findRequiredViewAsType(source, R.id.llAddFriend, "field 'llAddFriend'", LinearLayout.class);
    target.llFriends = Utils.findRequiredViewAsType(source, R.id.llFriends, "field 'llFriends'", LinearLayout.class);
    // sbAddFriend is both a field and a click target, so it is looked up as a plain View and then
    // cast; the description names both uses for the error raised when the view is absent.
    view = Utils.findRequiredView(source, R.id.sbAddFriend, "field 'sbAddFriend' and method 'addFriendsButtonClicked'");
    target.sbAddFriend = Utils.castView(view, R.id.sbAddFriend, "field 'sbAddFriend'", StateButton.class);
    sbAddFriendView = view;
    // DebouncingOnClickListener folds rapid repeat taps into a single doClick, so
    // addFriendsButtonClicked is not run twice for a double tap.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.addFriendsButtonClicked();
      }
    });
    target.llNotFriends = Utils.findRequiredViewAsType(source, R.id.llNotFriends, "field 'llNotFriends'", LinearLayout.class);
    target.nscScrollView = Utils.findRequiredViewAsType(source, R.id.nscScrollView, "field 'nscScrollView'", NestedScrollView.class);
    view = Utils.findRequiredView(source, R.id.bFriends, "method 'friendsButtonClicked'");
    bFriendsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.friendsButtonClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.bMessage, "method 'messageButtonClicked'");
    bMessageView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.messageButtonClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ProfileFragment target = this.target;
    // Nulling target first makes a second unbind throw instead of silently running again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tlProfileTabs = null;
    target.vpPager = null;
    target.civPhoto = null;
    target.tvName = null;
    target.tvRunsCounter = null;
    target.tvDistanceCounter = null;
    target.tvDistanceLabel = null;
    target.llAddFriend = null;
    target.llFriends = null;
    target.sbAddFriend = null;
    target.llNotFriends = null;
    target.nscScrollView = null;

    // Clearing the listeners drops the anonymous classes' reference to the fragment, so the views
    // no longer point at it after unbind.
    sbAddFriendView.setOnClickListener(null);
    sbAddFriendView = null;
    bFriendsView.setOnClickListener(null);
    bFriendsView = null;
    bMessageView.setOnClickListener(null);
    bMessageView = null;
  }
}
