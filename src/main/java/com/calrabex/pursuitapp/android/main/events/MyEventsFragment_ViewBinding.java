/*
 * Finds the view with id rvList in the inflated layout and assigns it to the fragment's rvList
 * field; unbind sets that field back to null and drops the fragment reference.
 */
package com.calrabex.pursuitapp.android.main.events;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calrabex.pursuitapp.android.R;

public class MyEventsFragment_ViewBinding implements Unbinder {
  private MyEventsFragment target;

  @UiThread
  public MyEventsFragment_ViewBinding(MyEventsFragment target, View source) {
    this.target = target;

    target.rvList = Utils.findRequiredViewAsType(source, R.id.rvList, "field 'rvList'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MyEventsFragment target = this.target;
    // A second unbind throws, because the first one has already cleared the target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rvList = null;
  }
}
