/*
 * Binds SearchFriendsActivity's view fields. The constructor finds each id under the source view,
 * which defaults to the window's decor view, and fails through Utils when a view is missing or has
 * the wrong type; unbind() later sets the fields to null.
 */
package com.calrabex.pursuitapp.android.main.profile;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calrabex.pursuitapp.android.R;

public class SearchFriendsActivity_ViewBinding implements Unbinder {
  /**
   * Null once unbind() has run, which marks the bindings as cleared.
   */
  private SearchFriendsActivity target;

  @UiThread
  public SearchFriendsActivity_ViewBinding(SearchFriendsActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SearchFriendsActivity_ViewBinding(SearchFriendsActivity target, View source) {
    this.target = target;

    target.lToolbar = Utils.findRequiredView(source, R.id.lToolbar, "field 'lToolbar'");
    target.tvNoResults = Utils.findRequiredViewAsType(source, R.id.tvNoResults, "field 'tvNoResults'", TextView.class);
    target.nsvContainer = Utils.findRequiredViewAsType(source, R.id.nsvContainer, "field 'nsvContainer'", NestedScrollView.class);
    target.tvResultsTitle = Utils.findRequiredViewAsType(source, R.id.tvResultsTitle, "field 'tvResultsTitle'", TextView.class);
    target.rvResultList = Utils.findRequiredViewAsType(source, R.id.rvList, "field 'rvResultList'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SearchFriendsActivity target = this.target;
    // A second unbind() throws instead of clearing the fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.lToolbar = null;
    target.tvNoResults = null;
    target.nsvContainer = null;
    target.tvResultsTitle = null;
    target.rvResultList = null;
  }
}
