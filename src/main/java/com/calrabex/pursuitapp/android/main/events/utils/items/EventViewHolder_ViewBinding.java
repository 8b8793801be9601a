/*
 * Connects an EventViewHolder to the views in its item layout. The constructor looks up each view
 * by id in source, checks its class and stores it in the matching public field of the holder.
 * unbind() later sets those fields back to null. The binding keeps the holder in target between
 * the two calls, so unbind() can run only once per binding.
 */
package com.calrabex.pursuitapp.android.main.events.utils.items;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.utils.views.PursuitFollowersView;

public class EventViewHolder_ViewBinding implements Unbinder {
    /**
     * Set by the constructor and cleared by unbind(). A null value means the bindings have already
     * been released.
     */
    private EventViewHolder target;

    @UiThread
    public EventViewHolder_ViewBinding(EventViewHolder target, View source) {
        this.target = target;

        // Every lookup is required: a view that is absent from source, or that is of another
        // class, throws. The quoted field description names which field failed.
        target.cvCard = Utils.findRequiredViewAsType(source, R.id.cvCard, "field 'cvCard'", CardView.class);
        target.followersView = Utils.findRequiredViewAsType(source, R.id.followersView, "field 'followersView'", PursuitFollowersView.class);
        target.ivThumbnail = Utils.findRequiredViewAsType(source, R.id.ivThumbnail, "field 'ivThumbnail'", ImageView.class);
        target.tvName = Utils.findRequiredViewAsType(source, R.id.tvName, "field 'tvName'", TextView.class);
        target.tvAddress = Utils.findRequiredViewAsType(source, R.id.tvAddress, "field 'tvAddress'", TextView.class);
        target.tvDate = Utils.findRequiredViewAsType(source, R.id.tvDate, "field 'tvDate'", TextView.class);
        target.tvNumOfFollowers = Utils.findRequiredViewAsType(source, R.id.tvNumOfFollowers, "field 'tvNumOfFollowers'", TextView.class);
        target.btnFollowing = Utils.findRequiredViewAsType(source, R.id.btnFollowing, "field 'btnFollowing'", Button.class);
        target.tvBadge = Utils.findRequiredViewAsType(source, R.id.tvBadge, "field 'tvBadge'", TextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        EventViewHolder target = this.target;
        // A second call finds target already null and throws instead of silently doing nothing.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // After these assignments the holder no longer references any of its card views.
        target.cvCard = null;
        target.followersView = null;
        target.ivThumbnail = null;
        target.tvName = null;
        target.tvAddress = null;
        target.tvDate = null;
        target.tvNumOfFollowers = null;
        target.btnFollowing = null;
        target.tvBadge = null;
    }
}
