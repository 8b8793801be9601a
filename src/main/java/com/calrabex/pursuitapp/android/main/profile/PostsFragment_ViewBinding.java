/*
 * Looks up a PostsFragment's empty-state layouts, description text and list in a source view
 * hierarchy, stores them in the fragment's fields, and routes clicks on the go-running button to
 * goRunning. The constructor does all the binding at once. unbind undoes it and may run only once
 * per binding, because it clears the stored target.
 */
package com.calrabex.pursuitapp.android.main.profile;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.calrabex.pursuitapp.android.R;

public class PostsFragment_ViewBinding implements Unbinder {
  private PostsFragment target;

  /**
   * Kept so unbind can detach the listener it attached to this button.
   */
  private View bGoRunningView;

  @UiThread
  public PostsFragment_ViewBinding(final PostsFragment target, View source) {
    this.target = target;

    View view;
    // Throws if the id is missing or the view isn't a LinearLayout; the quoted text names the
    // field in that error.
    target.llNoPosts = Utils.findRequiredViewAsType(source, R.id.llNoPosts, "field 'llNoPosts'", LinearLayout.class);
    target.llButtons = Utils.findRequiredViewAsType(source, R.id.llButtons, "field 'llButtons'", LinearLayout.class);
    target.tvDescription = Utils.findRequiredViewAsType(source, R.id.tvDescription, "field 'tvDescription'", TextView.class);
    target.rvList = Utils.findRequiredViewAsType(source, R.id.rvList, "field 'rvList'", RecyclerView.class);
    view = Utils.findRequiredView(source, R.id.bGoRunning, "method 'goRunning'");
    bGoRunningView = view;
    // The debouncing listener drops a click that comes right after another, so a quick double tap
    // calls goRunning once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.goRunning();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    PostsFragment target = this.target;
    // A null target means unbind already ran, so a second call fails here instead of clearing
    // fields twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.llNoPosts = null;
    target.llButtons = null;
    target.tvDescription = null;
    target.rvList = null;

    // Removing the listener drops the anonymous class's hold on the fragment.
    bGoRunningView.setOnClickListener(null);
    bGoRunningView = null;
  }
}
