/*
 * Connects EditProfileActivity to its layout with ButterKnife. The constructor looks up the
 * toolbar, content and photo views and gives llEditPhoto a debounced click that calls editPhoto.
 * unbind clears them all.
 */
package com.calrabex.pursuitapp.android.main.profile;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.calrabex.pursuitapp.android.R;

import de.hdodenhof.circleimageview.CircleImageView;

public class EditProfileActivity_ViewBinding implements Unbinder {
  private EditProfileActivity target;

  private View view2131296510;

  @UiThread
  public EditProfileActivity_ViewBinding(EditProfileActivity target) {
    // With no root view given, the views are looked up in the activity's decor view.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public EditProfileActivity_ViewBinding(final EditProfileActivity target, View source) {
    this.target = target;

    target.lToolbar = Utils.findRequiredView(source, R.id.lToolbar, "field 'lToolbar'");
    target.llContent = Utils.findRequiredViewAsType(source, R.id.llContent, "field 'llContent'", LinearLayout.class);
    target.civPhoto = Utils.findRequiredViewAsType(source, R.id.civPhoto, "field 'civPhoto'", CircleImageView.class);
    view2131296510 = Utils.findRequiredView(source, R.id.llEditPhoto, "method 'editPhoto'");
    view2131296510.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.editPhoto();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    EditProfileActivity target = this.target;
    // unbind works once; a second call throws because target is already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.lToolbar = null;
    target.llContent = null;
    target.civPhoto = null;

    view2131296510.setOnClickListener(null);
    view2131296510 = null;
  }
}
