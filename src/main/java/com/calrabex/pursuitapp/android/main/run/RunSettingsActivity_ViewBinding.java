/*
 * Sets RunSettingsActivity's lToolbar and llContent from views in a source view, the window's
 * decor view by default, and nulls both on unbind. Calling unbind twice throws, because target is
 * cleared first.
 */
package com.calrabex.pursuitapp.android.main.run;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calrabex.pursuitapp.android.R;

/**
 * Binds the toolbar and content container of RunSettingsActivity. The binding holds no listeners.
 */
public class RunSettingsActivity_ViewBinding implements Unbinder {
  private RunSettingsActivity target;

  @UiThread
  public RunSettingsActivity_ViewBinding(RunSettingsActivity target) {
    // Uses the decor view as the search root, so the activity's content view must be set first.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public RunSettingsActivity_ViewBinding(RunSettingsActivity target, View source) {
    this.target = target;

    // lToolbar is kept as a plain View, while llContent is cast to LinearLayout; a missing id
    // throws.
    target.lToolbar = Utils.findRequiredView(source, R.id.lToolbar, "field 'lToolbar'");
    target.llContent = Utils.findRequiredViewAsType(source, R.id.llContent, "field 'llContent'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    RunSettingsActivity target = this.target;
    // Fails a second unbind, since the first one nulled target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.lToolbar = null;
    target.llContent = null;
  }
}
