/*
 * Assigns FeedFragment's SwipeRefreshLayout and RecyclerView fields from the inflated layout, then
 * nulls them again on unbind. The fragment's ButterKnife.bind call creates this binding, and
 * onDestroyView calls unbind.
 */
package com.calrabex.pursuitapp.android.main.feed;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calrabex.pursuitapp.android.R;

public class FeedFragment_ViewBinding implements Unbinder {
  private FeedFragment target;

  @UiThread
  public FeedFragment_ViewBinding(FeedFragment target, View source) {
    this.target = target;

    target.srlRefresh = Utils.findRequiredViewAsType(source, R.id.srlRefresh, "field 'srlRefresh'", SwipeRefreshLayout.class);
    target.rvList = Utils.findRequiredViewAsType(source, R.id.rvList, "field 'rvList'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    FeedFragment target = this.target;
    // A second unbind finds target already null and throws IllegalStateException.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.srlRefresh = null;
    target.rvList = null;
  }
}
