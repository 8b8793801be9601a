/*
 * Connects a CommentsActivity to its layout views and routes taps on the send button to
 * sendMessage(). The one-argument constructor binds against the activity window's decor view.
 * unbind() clears the fields and the click listener, and it can run only once.
 */
package com.calrabex.pursuitapp.android.main.feed;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.calrabex.pursuitapp.android.R;

public class CommentsActivity_ViewBinding implements Unbinder {
    private CommentsActivity target;

    /**
     * Kept apart from target.ibSend so that unbind() can still remove the click listener after
     * target's fields are cleared.
     */
    private View ibSendView;

    @UiThread
    public CommentsActivity_ViewBinding(CommentsActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public CommentsActivity_ViewBinding(final CommentsActivity target, View source) {
        this.target = target;

        // lToolbar is stored as a plain View, with no class check.
        target.lToolbar = Utils.findRequiredView(source, R.id.lToolbar, "field 'lToolbar'");
        target.rvList = Utils.findRequiredViewAsType(source, R.id.rvList, "field 'rvList'", RecyclerView.class);
        target.etMessage = Utils.findRequiredViewAsType(source, R.id.etMessage, "field 'etMessage'", EditText.class);
        View viewSource;
        // The send button is looked up once and used both as the field value and as the click
        // source. The description names the method as well, so an error for a missing view reports
        // both.
        viewSource = Utils.findRequiredView(source, R.id.ibSend, "field 'ibSend' and method 'sendMessage'");
        target.ibSend = Utils.castView(viewSource, R.id.ibSend, "field 'ibSend'", ImageButton.class);
        ibSendView = viewSource;
        // The debouncing listener drops a tap that comes too soon after the previous one, before
        // sendMessage has had a chance to disable the button.
        viewSource.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View viewSource) {
                target.sendMessage();
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        CommentsActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.lToolbar = null;
        target.rvList = null;
        target.etMessage = null;
        target.ibSend = null;

        // Removing the listener stops the button from holding a reference back to the activity
        // after unbinding.
        ibSendView.setOnClickListener(null);
        ibSendView = null;
    }
}
