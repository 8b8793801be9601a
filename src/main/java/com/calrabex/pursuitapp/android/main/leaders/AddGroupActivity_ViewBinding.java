/*
 * Binds AddGroupActivity's toolbar and name field from its view tree and clears them again in
 * unbind; the one-argument constructor uses the window's decor view as that tree.
 */
package com.calrabex.pursuitapp.android.main.leaders;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calrabex.pursuitapp.android.R;

public class AddGroupActivity_ViewBinding implements Unbinder {
  private AddGroupActivity target;

  @UiThread
  public AddGroupActivity_ViewBinding(AddGroupActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public AddGroupActivity_ViewBinding(AddGroupActivity target, View source) {
    this.target = target;

    // A missing id makes these lookups throw, with the quoted field name in the message.
    target.toolbar = Utils.findRequiredView(source, R.id.tToolbar, "field 'toolbar'");
    target.etName = Utils.findRequiredViewAsType(source, R.id.etName, "field 'etName'", EditText.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    AddGroupActivity target = this.target;
    // A second unbind fails, because target is cleared by the first one.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.etName = null;
  }
}
