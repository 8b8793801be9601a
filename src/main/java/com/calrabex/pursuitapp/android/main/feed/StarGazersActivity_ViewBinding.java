/*
 * Binds StarGazersActivity's toolbar and list fields by id under a source view, and nulls them on
 * unbind. A lookup throws for a missing or mistyped view, and a second unbind throws
 * IllegalStateException.
 */
package com.calrabex.pursuitapp.android.main.feed;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calrabex.pursuitapp.android.R;

public class StarGazersActivity_ViewBinding implements Unbinder {
  private StarGazersActivity target;

  @UiThread
  public StarGazersActivity_ViewBinding(StarGazersActivity target) {
    // The decor view covers the whole window, so the content view must already be set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public StarGazersActivity_ViewBinding(StarGazersActivity target, View source) {
    this.target = target;

    target.lToolbar = Utils.findRequiredView(source, R.id.lToolbar, "field 'lToolbar'");
    target.rvList = Utils.findRequiredViewAsType(source, R.id.rvList, "field 'rvList'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    StarGazersActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing the target first makes any repeated unbind fail at the check above.
    this.target = null;

    target.lToolbar = null;
    target.rvList = null;
  }
}
