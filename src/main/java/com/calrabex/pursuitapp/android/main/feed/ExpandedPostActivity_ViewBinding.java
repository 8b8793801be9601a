/*
 * Connects an ExpandedPostActivity to its toolbar and list views, looking them up by default in
 * the activity window's decor view. unbind() clears both fields and throws if it is called a
 * second time.
 */
package com.calrabex.pursuitapp.android.main.feed;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calrabex.pursuitapp.android.R;

public class ExpandedPostActivity_ViewBinding implements Unbinder {
    private ExpandedPostActivity target;

    @UiThread
    public ExpandedPostActivity_ViewBinding(ExpandedPostActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public ExpandedPostActivity_ViewBinding(ExpandedPostActivity target, View source) {
        this.target = target;

        // The toolbar is stored as a plain View. Only rvList is checked against its class.
        target.lToolbar = Utils.findRequiredView(source, R.id.lToolbar, "field 'lToolbar'");
        target.rvList = Utils.findRequiredViewAsType(source, R.id.rvList, "field 'rvList'", RecyclerView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        ExpandedPostActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.lToolbar = null;
        target.rvList = null;
    }
}
