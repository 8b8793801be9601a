/*
 * Connects BadgesFragment's grid and counter fields to views in the given root view and clears
 * them again on unbind.
 */
package com.calrabex.pursuitapp.android.main.profile;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.utils.views.PursuitGridView;

public class BadgesFragment_ViewBinding implements Unbinder {
  private BadgesFragment target;

  @UiThread
  public BadgesFragment_ViewBinding(BadgesFragment target, View source) {
    this.target = target;

    // The required lookups throw when an id is missing or the view has the wrong type.
    target.pgvGrid = Utils.findRequiredViewAsType(source, R.id.pgvGrid, "field 'pgvGrid'", PursuitGridView.class);
    target.tvBadgesCounter = Utils.findRequiredViewAsType(source, R.id.tvBadgesCounter, "field 'tvBadgesCounter'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    BadgesFragment target = this.target;
    // Unbinding twice throws, because target is set to null on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.pgvGrid = null;
    target.tvBadgesCounter = null;
  }
}
