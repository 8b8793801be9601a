/*
 * Fills RunShareActivity's four bound view fields by looking up their ids under a root view, and
 * clears them again in unbind.
 */
package com.calrabex.pursuitapp.android.main.run;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calrabex.pursuitapp.android.R;

public class RunShareActivity_ViewBinding implements Unbinder {
    private RunShareActivity target;

    @UiThread
    public RunShareActivity_ViewBinding(RunShareActivity target) {
        // Uses the window's decor view as the root, so the ids are found anywhere in the
        // activity's layout.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public RunShareActivity_ViewBinding(RunShareActivity target, View source) {
        this.target = target;

        // The findRequired lookups throw when an id is missing or has the wrong type, naming the
        // field; the target fields are package-private so this class can assign them.
        target.lToolbar = Utils.findRequiredView(source, R.id.lToolbar, "field 'lToolbar'");
        target.llContainer = Utils.findRequiredViewAsType(source, R.id.llContainer, "field 'llContainer'", LinearLayout.class);
        target.etShareContentDescription = Utils.findRequiredViewAsType(source, R.id.etShareContentDescription, "field 'etShareContentDescription'", EditText.class);
        target.thumbnail = Utils.findRequiredViewAsType(source, R.id.ivShareThumbnail, "field 'thumbnail'", ImageView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        RunShareActivity target = this.target;
        // A second unbind throws, because target is set to null on the first.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.lToolbar = null;
        target.llContainer = null;
        target.etShareContentDescription = null;
        target.thumbnail = null;
    }
}
