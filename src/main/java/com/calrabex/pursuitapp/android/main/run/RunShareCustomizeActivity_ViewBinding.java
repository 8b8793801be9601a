/*
 * Fills RunShareCustomizeActivity's bound view fields by looking up their ids under a root view,
 * and clears them again in unbind.
 */
package com.calrabex.pursuitapp.android.main.run;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calrabex.pursuitapp.android.R;

/**
 * Binds RunShareCustomizeActivity's views and keeps the activity in target until unbind, so a
 * single binding instance can clear the fields exactly once.
 */
public class RunShareCustomizeActivity_ViewBinding implements Unbinder {
    /**
     * Non-null from construction until unbind; unbind reads null as a sign that the fields were
     * already cleared.
     */
    private RunShareCustomizeActivity target;

    @UiThread
    public RunShareCustomizeActivity_ViewBinding(RunShareCustomizeActivity target) {
        // The decor view holds the content view, so this constructor only finds the views after
        // setContentView has run, as RunShareCustomizeActivity.onCreate does before binding.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public RunShareCustomizeActivity_ViewBinding(RunShareCustomizeActivity target, View source) {
        this.target = target;

        // lToolbar stays a plain View, so it needs no type check; each other field is also checked
        // against its declared class, and a missing id fails at once instead of leaving a null
        // field.
        target.lToolbar = Utils.findRequiredView(source, R.id.lToolbar, "field 'lToolbar'");
        target.flSnapshot = Utils.findRequiredViewAsType(source, R.id.flSnapshot, "field 'flSnapshot'", FrameLayout.class);
        target.ivMapSnapshot = Utils.findRequiredViewAsType(source, R.id.ivMapSnapshot, "field 'ivMapSnapshot'", ImageView.class);
        target.lRunStats = Utils.findRequiredViewAsType(source, R.id.lRunStats, "field 'lRunStats'", LinearLayout.class);
        target.tvDistance = Utils.findRequiredViewAsType(source, R.id.tvDistance, "field 'tvDistance'", TextView.class);
        target.tvDuration = Utils.findRequiredViewAsType(source, R.id.tvDuration, "field 'tvDuration'", TextView.class);
        target.tvPace = Utils.findRequiredViewAsType(source, R.id.tvPace, "field 'tvPace'", TextView.class);
        target.llContainer = Utils.findRequiredViewAsType(source, R.id.llContainer, "field 'llContainer'", LinearLayout.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        RunShareCustomizeActivity target = this.target;
        // A second unbind throws here, before any field is touched.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Nulling every field drops the activity's references to its views, so they can be
        // released with the layout.
        target.lToolbar = null;
        target.flSnapshot = null;
        target.ivMapSnapshot = null;
        target.lRunStats = null;
        target.tvDistance = null;
        target.tvDuration = null;
        target.tvPace = null;
        target.llContainer = null;
    }
}
