/*
 * Sets FeedbackOptionsActivity's lToolbar and llContent from views in a source view, the window's
 * decor view by default, and nulls both on unbind. A repeated unbind throws, since target is
 * cleared on the first.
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
 * Binds the toolbar and content container of FeedbackOptionsActivity. The binding holds no listeners.
 */
public class FeedbackOptionsActivity_ViewBinding implements Unbinder {
  private FeedbackOptionsActivity target;

  @UiThread
  public FeedbackOptionsActivity_ViewBinding(FeedbackOptionsActivity target) {
    // The decor view holds the layout only after the content view is set, so that must happen
    // first.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public FeedbackOptionsActivity_ViewBinding(FeedbackOptionsActivity target, View source) {
    this.target = target;

    // lToolbar stays a plain View, while llContent must be a LinearLayout; a missing id throws.
    target.lToolbar = Utils.findRequiredView(source, R.id.lToolbar, "field 'lToolbar'");
    target.llContent = Utils.findRequiredViewAsType(source, R.id.llContent, "field 'llContent'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    FeedbackOptionsActivity target = this.target;
    // A second unbind reaches this check with target already null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.lToolbar = null;
    target.llContent = null;
  }
}
