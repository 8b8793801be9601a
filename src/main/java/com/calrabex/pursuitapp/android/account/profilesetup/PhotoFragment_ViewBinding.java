/*
 * Connects PhotoFragment to its inflated layout. The constructor fills civPhoto and sends clicks
 * on the two targets to letsGo and editPhoto. unbind undoes each of these, so the fragment stops
 * holding views after onDestroyView.
 */
package com.calrabex.pursuitapp.android.account.profilesetup;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.calrabex.pursuitapp.android.R;

import de.hdodenhof.circleimageview.CircleImageView;

public class PhotoFragment_ViewBinding implements Unbinder {
  private PhotoFragment target;

  /**
   * Each click target is kept in a field so that unbind can detach its listener.
   */
  private View view2131296510;

  private View view2131296310;

  @UiThread
  public PhotoFragment_ViewBinding(final PhotoFragment target, View source) {
    this.target = target;

    View view;
    // If the layout lacks the id or the view has a different type, the lookup throws an exception
    // naming the field.
    target.civPhoto = Utils.findRequiredViewAsType(source, R.id.civPhoto, "field 'civPhoto'", CircleImageView.class);
    view = Utils.findRequiredView(source, R.id.bLetsGo, "method 'letsGo'");
    view2131296310 = view;
    // The debouncing listener drops a repeat click that arrives before the earlier one has been
    // handled, so a quick double tap does not start MainActivity twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.letsGo();
      }
    });
    view = Utils.findRequiredView(source, R.id.llEditPhoto, "method 'editPhoto'");
    view2131296510 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.editPhoto();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    PhotoFragment target = this.target;
    // Clearing target first makes a second call to unbind throw instead of detaching listeners
    // that are already gone.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.civPhoto = null;

    view2131296310.setOnClickListener(null);
    view2131296310 = null;
    view2131296510.setOnClickListener(null);
    view2131296510 = null;
  }
}
