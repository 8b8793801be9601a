/*
 * Connects LeadersFragment to its layout: it looks up the list and the empty panel into the
 * fragment's fields and sends clicks on the two empty-state buttons to discoverEvents and
 * addFriends. unbind reverses all of this and can run only once.
 */
package com.calrabex.pursuitapp.android.main.leaders;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.calrabex.pursuitapp.android.R;

public class LeadersFragment_ViewBinding implements Unbinder {
    private LeadersFragment target;

    private View discoverEventsView;
    private View addFriendsView;

    @UiThread
    public LeadersFragment_ViewBinding(LeadersFragment target, View source) {
        this.target = target;

        // findRequiredViewAsType throws if the id is missing or the view has another type, so a
        // layout change fails here and not later.
        target.rvList = Utils.findRequiredViewAsType(source, R.id.rvList, "field 'rvList'", RecyclerView.class);
        target.llEmptyLeaderboards = Utils.findRequiredViewAsType(source, R.id.llEmptyLeaderboards, "field 'llEmptyLeaderboards'", LinearLayout.class);

        View topView;

        topView = Utils.findRequiredView(source, R.id.bDiscoverEvents, "method 'discoverEvents'");
        discoverEventsView = topView;
        // DebouncingOnClickListener drops rapid repeat clicks, so one tap starts one action.
        topView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View topView) {
                target.discoverEvents();
            }
        });

        topView = Utils.findRequiredView(source, R.id.bAddFriends, "method 'addFriends'");
        addFriendsView = topView;
        topView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View topView) {
                target.addFriends();
            }
        });
    }

    @CallSuper
    @Override
    public void unbind() {
        LeadersFragment target = this.target;
        // A second unbind call fails loudly instead of clearing views twice.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.rvList = null;
        target.llEmptyLeaderboards = null;

        // Click listeners are removed so the buttons no longer call into a fragment whose view is
        // gone.
        discoverEventsView.setOnClickListener(null);
        discoverEventsView = null;
        addFriendsView.setOnClickListener(null);
        addFriendsView = null;
    }
}
