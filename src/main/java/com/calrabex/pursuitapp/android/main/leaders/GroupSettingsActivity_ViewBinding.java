/*
 * Wires GroupSettingsActivity's annotated fields and click handlers to its layout for ButterKnife.
 * The constructor looks up each required view by id, stores it in the activity's package-visible
 * fields, and attaches debouncing click listeners that call onClickShowAll, onClickInviteFriends
 * and onClickLeaveGroup. unbind reverses this by clearing the fields and listeners, and a second
 * call throws because target is already null.
 */
package com.calrabex.pursuitapp.android.main.leaders;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.calrabex.pursuitapp.android.R;

public class GroupSettingsActivity_ViewBinding implements Unbinder {
    private GroupSettingsActivity target;

    private View llShowAllView;
    private View llInviteFriendsView;
    private View cvLeaveGroupView;

    @UiThread
    public GroupSettingsActivity_ViewBinding(GroupSettingsActivity target) {
        // With no view given, lookups run against the window's decor view, so the activity's
        // content must already be set.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public GroupSettingsActivity_ViewBinding(final GroupSettingsActivity target, View source) {
        this.target = target;

        target.toolbar = Utils.findRequiredView(source, R.id.tToolbar, "field 'toolbar'");
        target.etName = Utils.findRequiredViewAsType(source, R.id.etName, "field 'etName'", EditText.class);
        target.tvEdit = Utils.findRequiredViewAsType(source, R.id.tvEdit, "field 'tvEdit'", TextView.class);
        target.tvMembers = Utils.findRequiredViewAsType(source, R.id.tvMembers, "field 'tvMembers'", TextView.class);
        target.rvList = Utils.findRequiredViewAsType(source, R.id.rvMembersList, "field 'rvList'", RecyclerView.class);
        View view;
        // llShowAll is both a field and a click target, so it is found once, cast for the field,
        // and given the listener.
        view = Utils.findRequiredView(source, R.id.llShowAll, "field 'llShowAll' and method 'onClickShowAll'");
        target.llShowAll = Utils.castView(view, R.id.llShowAll, "field 'llShowAll'", LinearLayout.class);
        // The clickable views are kept so unbind can detach their listeners.
        llShowAllView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickShowAll();
            }
        });
        view = Utils.findRequiredView(source, R.id.llInviteFriends, "method 'onClickInviteFriends'");
        llInviteFriendsView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickInviteFriends();
            }
        });
        view = Utils.findRequiredView(source, R.id.cvLeaveGroup, "method 'onClickLeaveGroup'");
        cvLeaveGroupView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickLeaveGroup();
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        // target doubles as the bound flag: null means unbind already ran, which is why the check
        // comes before anything else is cleared.
        GroupSettingsActivity target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.toolbar = null;
        target.etName = null;
        target.tvEdit = null;
        target.tvMembers = null;
        target.rvList = null;
        target.llShowAll = null;

        llShowAllView.setOnClickListener(null);
        llShowAllView = null;
        llInviteFriendsView.setOnClickListener(null);
        llInviteFriendsView = null;
        cvLeaveGroupView.setOnClickListener(null);
        cvLeaveGroupView = null;
    }
}
