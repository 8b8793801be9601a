/*
 * Connects EventDetailsActivity to its layout. The constructor looks up bFollow and the three
 * clickable views and routes their clicks to the activity's annotated handlers; unbind undoes all
 * of it. The one-argument constructor binds against the window's decor view, so it must run after
 * setContentView.
 */
package com.calrabex.pursuitapp.android.main.events;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.calrabex.pursuitapp.android.R;

public class EventDetailsActivity_ViewBinding implements Unbinder {
    private EventDetailsActivity target;

    private View llLocationView;
    private View bRegistrationView;
    private View bLeaderboardView;

    @UiThread
    public EventDetailsActivity_ViewBinding(EventDetailsActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public EventDetailsActivity_ViewBinding(final EventDetailsActivity target, View source) {
        this.target = target;

        // A missing view makes the lookup throw with the quoted description, so layout ids and
        // field or method names must stay in step.
        target.bFollow = Utils.findRequiredViewAsType(source, R.id.bFollow, "field 'bFollow'", Button.class);

        View view = Utils.findRequiredView(source, R.id.llLocation, "method 'onClickLocation'");
        llLocationView = view;
        // The debouncing listener ignores a second click that arrives before the first has been
        // handled, so a quick double tap calls the handler once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onClickLocation();
            }
        });

        view = Utils.findRequiredView(source, R.id.bRegistration, "method 'onClickRegistration'");
        bRegistrationView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onClickRegistration();
            }
        });

        view = Utils.findRequiredView(source, R.id.bLeaderboard, "method 'onClickLeaderboard'");
        bLeaderboardView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onClickLeaderboard();
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        EventDetailsActivity target = this.target;
        // target is nulled on the first call, so a second unbind throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        this.target = null;

        target.bFollow = null;

        // Removing the listeners stops the views from calling back into the activity after
        // unbinding.
        llLocationView.setOnClickListener(null);
        llLocationView = null;

        bRegistrationView.setOnClickListener(null);
        bRegistrationView = null;

        bLeaderboardView.setOnClickListener(null);
        bLeaderboardView = null;
    }
}
