/*
 * Fills WelcomeSlideFragment's eight view fields from the inflated slide's root view. These are
 * the content container, the image, the text and five indicator views. unbind nulls them all and
 * forbids a second call. There are no click handlers here, so no views are kept besides the
 * target.
 */
package com.calrabex.pursuitapp.android.welcome;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calrabex.pursuitapp.android.R;

public class WelcomeSlideFragment_ViewBinding implements Unbinder {
  private WelcomeSlideFragment target;

  @UiThread
  public WelcomeSlideFragment_ViewBinding(WelcomeSlideFragment target, View source) {
    this.target = target;

    // Each lookup throws if the id is missing or, for the typed lookups, has the wrong class. Both
    // slide layouts the fragment inflates must therefore supply all eight ids.
    target.rlContent = Utils.findRequiredViewAsType(source, R.id.rlContent, "field 'rlContent'", RelativeLayout.class);
    target.ivImage = Utils.findRequiredViewAsType(source, R.id.ivImage, "field 'ivImage'", ImageView.class);
    target.tvText = Utils.findRequiredViewAsType(source, R.id.tvText, "field 'tvText'", TextView.class);
    // Plain findRequiredView is used because the fragment only sets a background on the indicators
    // and needs no specific subclass.
    target.vIndicator0 = Utils.findRequiredView(source, R.id.vIndicator0, "field 'vIndicator0'");
    target.vIndicator1 = Utils.findRequiredView(source, R.id.vIndicator1, "field 'vIndicator1'");
    target.vIndicator2 = Utils.findRequiredView(source, R.id.vIndicator2, "field 'vIndicator2'");
    target.vIndicator3 = Utils.findRequiredView(source, R.id.vIndicator3, "field 'vIndicator3'");
    target.vIndicator4 = Utils.findRequiredView(source, R.id.vIndicator4, "field 'vIndicator4'");
  }

  @Override
  @CallSuper
  public void unbind() {
    WelcomeSlideFragment target = this.target;
    // Throws on a repeated unbind, since target is cleared on the first call. Clearing the fields
    // afterwards lets the fragment drop references to views that are being destroyed.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rlContent = null;
    target.ivImage = null;
    target.tvText = null;
    target.vIndicator0 = null;
    target.vIndicator1 = null;
    target.vIndicator2 = null;
    target.vIndicator3 = null;
    target.vIndicator4 = null;
  }
}
