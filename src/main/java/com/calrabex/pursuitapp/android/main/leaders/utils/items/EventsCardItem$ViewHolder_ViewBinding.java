/*
 * Connects an EventsCardItem.ViewHolder to the views of its row layout. The constructor finds each
 * view by id under the source view and stores it in the matching holder field. unbind clears those
 * same four fields and drops the holder reference.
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

public class EventsCardItem$ViewHolder_ViewBinding implements Unbinder {
  private EventsCardItem.ViewHolder target;

  @UiThread
  public EventsCardItem$ViewHolder_ViewBinding(EventsCardItem.ViewHolder target, View source) {
    this.target = target;

    // findRequiredViewAsType fails when the id is missing from the layout or has another view
    // type. The quoted field name is the label its error message reports.
    target.tvName = Utils.findRequiredViewAsType(source, R.id.tvName, "field 'tvName'", TextView.class);
    target.rvList = Utils.findRequiredViewAsType(source, R.id.rvList, "field 'rvList'", RecyclerView.class);
    target.llDiscoverEvents = Utils.findRequiredViewAsType(source, R.id.llDiscoverEvents, "field 'llDiscoverEvents'", LinearLayout.class);
    target.bDiscoverEvents = Utils.findRequiredViewAsType(source, R.id.bDiscoverEvents, "field 'bDiscoverEvents'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    EventsCardItem.ViewHolder target = this.target;
    // The holder reference is cleared on the first unbind, so a second call on the same binding
    // throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvName = null;
    target.rvList = null;
    target.llDiscoverEvents = null;
    target.bDiscoverEvents = null;
  }
}
