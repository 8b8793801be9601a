/*
 * Binds LiveBroadcastActivity's view fields to views found by id under a source view, and wires
 * click handlers that forward to the activity's methods; unbind() undoes both. The one-argument
 * constructor searches the window's decor view, so it must run after the content view is set, or
 * the required lookups fail. Every clickable view is kept in its own private field, so unbind can
 * detach its listener even when the activity has no field for that view. The object unbinds only
 * once; a second call throws IllegalStateException.
 */
package com.calrabex.pursuitapp.android.main.feed;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.gms.maps.MapView;
import com.calrabex.pursuitapp.android.R;

import de.hdodenhof.circleimageview.CircleImageView;

public class LiveBroadcastActivity_ViewBinding implements Unbinder {
  /**
   * Set in the constructor and cleared first in unbind, so it also serves as the guard against
   * unbinding twice.
   */
  private LiveBroadcastActivity target;

  private View viewIbSend;

  private View viewIvMoveCamera;

  private View viewVCover;

  private View viewRlTextButton;

  private View viewRlVoiceButton;

  @UiThread
  public LiveBroadcastActivity_ViewBinding(LiveBroadcastActivity target) {
    // The decor view is the root of the whole window, so every id in the activity's layout can be
    // found from it.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public LiveBroadcastActivity_ViewBinding(final LiveBroadcastActivity target, View source) {
    this.target = target;

    View view;
    target.lToolbar = Utils.findRequiredView(source, R.id.lToolbar, "field 'lToolbar'");
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tvTitle, "field 'tvTitle'", TextView.class);
    target.tvUserName = Utils.findRequiredViewAsType(source, R.id.tvUserName, "field 'tvUserName'", TextView.class);
    target.tvDistance = Utils.findRequiredViewAsType(source, R.id.tvDistance, "field 'tvDistance'", TextView.class);
    target.tvDuration = Utils.findRequiredViewAsType(source, R.id.tvDuration, "field 'tvDuration'", TextView.class);
    target.tvPace = Utils.findRequiredViewAsType(source, R.id.tvPace, "field 'tvPace'", TextView.class);
    target.tvPauseStatus = Utils.findRequiredViewAsType(source, R.id.tvPauseStatus, "field 'tvPauseStatus'", TextView.class);
    target.tvCheers = Utils.findRequiredViewAsType(source, R.id.tvCheers, "field 'tvCheers'", TextView.class);
    target.civPhoto = Utils.findRequiredViewAsType(source, R.id.civPhoto, "field 'civPhoto'", CircleImageView.class);
    // One lookup serves both the field and the click handler, and the description names both so a
    // failed lookup reports both uses.
    view = Utils.findRequiredView(source, R.id.ivMoveCamera, "field 'ivMoveCamera' and method 'toggleMoveCamera'");
    target.ivMoveCamera = Utils.castView(view, R.id.ivMoveCamera, "field 'ivMoveCamera'", ImageView.class);
    // Kept so unbind can remove the listener, which otherwise keeps a reference to the activity
    // through the anonymous class.
    viewIvMoveCamera = view;
    // The debouncing listener ignores a second click that arrives before the first is handled, so
    // a quick double tap calls toggleMoveCamera once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.toggleMoveCamera();
      }
    });
    target.mvMap = Utils.findRequiredViewAsType(source, R.id.mvMap, "field 'mvMap'", MapView.class);
    target.rlCompose = Utils.findRequiredViewAsType(source, R.id.rlCompose, "field 'rlCompose'", RelativeLayout.class);
    target.flRecord = Utils.findRequiredViewAsType(source, R.id.flRecord, "field 'flRecord'", FrameLayout.class);
    target.etMessage = Utils.findRequiredViewAsType(source, R.id.etMessage, "field 'etMessage'", EditText.class);
    view = Utils.findRequiredView(source, R.id.ibSend, "field 'ibSend' and method 'sendTextCheer'");
    target.ibSend = Utils.castView(view, R.id.ibSend, "field 'ibSend'", ImageButton.class);
    viewIbSend = view;
    // Debouncing here keeps a double tap on send from calling sendTextCheer twice for one message.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.sendTextCheer();
      }
    });
    view = Utils.findRequiredView(source, R.id.vCover, "field 'vCover' and method 'onCoverClick'");
    // Bound as a plain View, so no cast is needed.
    target.vCover = view;
    viewVCover = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCoverClick();
      }
    });
    // This view has no field on the activity; it exists here only to carry the click handler, and
    // viewRlTextButton is the sole reference to it.
    view = Utils.findRequiredView(source, R.id.rlTextButton, "method 'showTextInput'");
    viewRlTextButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showTextInput();
      }
    });
    view = Utils.findRequiredView(source, R.id.rlVoiceButton, "method 'showVoiceRecord'");
    viewRlVoiceButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showVoiceRecord();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    LiveBroadcastActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before any field is nulled, so a repeated call hits the guard above instead of
    // running on half-cleared state.
    this.target = null;

    target.lToolbar = null;
    target.tvTitle = null;
    target.tvUserName = null;
    target.tvDistance = null;
    target.tvDuration = null;
    target.tvPace = null;
    target.tvPauseStatus = null;
    target.tvCheers = null;
    target.civPhoto = null;
    target.ivMoveCamera = null;
    target.mvMap = null;
    target.rlCompose = null;
    target.flRecord = null;
    target.etMessage = null;
    target.ibSend = null;
    target.vCover = null;

    // The listeners are removed as well as the fields, so the views no longer hold the activity
    // once it is gone.
    viewIvMoveCamera.setOnClickListener(null);
    viewIvMoveCamera = null;
    viewIbSend.setOnClickListener(null);
    viewIbSend = null;
    viewVCover.setOnClickListener(null);
    viewVCover = null;
    viewRlTextButton.setOnClickListener(null);
    viewRlTextButton = null;
    viewRlVoiceButton.setOnClickListener(null);
    viewRlVoiceButton = null;
  }
}
