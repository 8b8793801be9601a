/*
 * Connects ChatActivity's bound fields to views in its layout and routes clicks on the attach and
 * send buttons to sendPicture and sendMessage. unbind reverses this by nulling the fields and
 * click listeners, and it can run only once.
 */
package com.calrabex.pursuitapp.android.main.profile;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.calrabex.pursuitapp.android.R;

public class ChatActivity_ViewBinding implements Unbinder {
  private ChatActivity target;

  /**
   * The click targets are kept here so unbind can remove their listeners.
   */
  private View ibAttachView;

  private View ibSendView;

  @UiThread
  public ChatActivity_ViewBinding(ChatActivity target) {
    // Uses the window's decor view as the root when looking up the activity's views.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ChatActivity_ViewBinding(final ChatActivity target, View source) {
    this.target = target;

    View view;
    // Each lookup fails with the quoted field description if the layout lacks that id.
    target.lToolbar = Utils.findRequiredView(source, R.id.lToolbar, "field 'lToolbar'");
    target.rvList = Utils.findRequiredViewAsType(source, R.id.rvList, "field 'rvList'", RecyclerView.class);
    view = Utils.findRequiredView(source, R.id.ibAttach, "field 'ibAttach' and method 'sendPicture'");
    target.ibAttach = Utils.castView(view, R.id.ibAttach, "field 'ibAttach'", ImageButton.class);
    ibAttachView = view;
    // DebouncingOnClickListener drops a click that arrives right after another, limiting double
    // taps on attach and send.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.sendPicture();
      }
    });
    target.etMessage = Utils.findRequiredViewAsType(source, R.id.etMessage, "field 'etMessage'", EditText.class);
    view = Utils.findRequiredView(source, R.id.ibSend, "field 'ibSend' and method 'sendMessage'");
    target.ibSend = Utils.castView(view, R.id.ibSend, "field 'ibSend'", ImageButton.class);
    ibSendView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.sendMessage();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ChatActivity target = this.target;
    // A second unbind call throws, because target was nulled on the first one.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.lToolbar = null;
    target.rvList = null;
    target.ibAttach = null;
    target.etMessage = null;
    target.ibSend = null;

    ibAttachView.setOnClickListener(null);
    ibAttachView = null;
    ibSendView.setOnClickListener(null);
    ibSendView = null;
  }
}
