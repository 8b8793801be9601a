/*
 * Turns an existing view into a button that works in one of two modes: a plain click, or a
 * press-and-hold that must last the full animation. In hold mode, pressing starts a 1.5 second
 * linear animation that widens the progress card by changing its layout weight. Reaching the end
 * calls onHold, and releasing early cancels and calls onHoldCancel. setOnHold and setOnClick swap
 * between the two modes; the constructor starts in click mode.
 */
package com.calrabex.pursuitapp.android.utils.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.support.annotation.StringRes;
import android.support.v7.widget.CardView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;

import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.utils.BaseActivity;

import me.grantland.widget.AutofitTextView;

public class RunProgressButton {
  public interface OnActionListener {
    void onHold();

    void onHoldCancel();

    void onClick();
  }

  private BaseActivity activity;

  private ValueAnimator progressAnimation;
  private View.OnTouchListener onTouchListener;
  private View.OnClickListener onClickListener;

  /**
   * isPressed stops a second ACTION_DOWN from restarting a running animation. isHoldAction marks a
   * press that began in hold mode so the click handler can tell it apart from a plain click.
   */
  private boolean isPressed = false;
  private boolean isHoldAction = false;

  private View button;
  private AutofitTextView atvText;
  private CardView cvProgress;

  public RunProgressButton(BaseActivity activity, View button, OnActionListener onActionListener) {
    this.activity = activity;
    this.button = button;

    // The button view must contain views with ids atvText and cvProgress; the progress card starts
    // hidden.
    atvText = this.button.findViewById(R.id.atvText);
    cvProgress = this.button.findViewById(R.id.cvProgress);
    cvProgress.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    cvProgress.setVisibility(View.GONE);

    // The animated int is used directly as the card's layout weight, so the bar grows from 0 to
    // 101 in 1500 ms; how wide that is depends on the parent's weights.
    progressAnimation = ValueAnimator.ofInt(0, 101);
    progressAnimation.setDuration(1500L);
    progressAnimation.setInterpolator(new LinearInterpolator());
    progressAnimation.addUpdateListener(animator -> cvProgress.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, (int) animator.getAnimatedValue())));
    progressAnimation.addListener(new AnimatorListenerAdapter() {
      // ValueAnimator.cancel() calls onAnimationCancel and then onAnimationEnd, so this flag lets
      // onAnimationEnd tell a finished hold from a cancelled one.
      private boolean isCanceled = false;

      @Override
      public void onAnimationStart(Animator animation) {
        isCanceled = false;

        cvProgress.setVisibility(View.VISIBLE);
      }

      @Override
      public void onAnimationEnd(Animator animation) {
        // Only a hold that ran to the end resets the bar and fires onHold. After a cancel, this
        // callback only hides the card.
        if (!isCanceled) {
          cvProgress.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.0f));

          isPressed = false;

          if (onActionListener != null) {
            onActionListener.onHold();
          }
        }

        cvProgress.setVisibility(View.GONE);
        cvProgress.setLayerType(View.LAYER_TYPE_NONE, null);
      }

      @Override
      public void onAnimationCancel(Animator animation) {
        isCanceled = true;

        // An early release shrinks the bar back to zero weight and clears isPressed, so the next
        // press can start a new hold.
        cvProgress.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.0f));

        isPressed = false;

        if (onActionListener != null) {
          onActionListener.onHoldCancel();
        }
      }
    });

    onTouchListener = (view, event) -> {
      switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN: {
          if (!isPressed) {
            isPressed = true;
            isHoldAction = true;

            startAnimation();
          }
          break;
        }
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_UP: {
          if (isPressed) {
            cancelAnimation();
          }
          break;
        }
      }

      // Returning false leaves the touch event unconsumed, so the view's own press handling still
      // runs.
      return false;
    };

    onClickListener = view -> {
      // A click is passed on only when no hold press preceded it; either way the flag is cleared
      // afterwards.
      if (!isHoldAction && onActionListener != null) {
        onActionListener.onClick();
      }

      isHoldAction = false;
    };

    setOnClick();
  }

  public void startAnimation() {
    progressAnimation.start();
  }

  public void cancelAnimation() {
    progressAnimation.cancel();
  }

  public void setText(@StringRes int resId) {
    setText(activity.getString(resId));
  }

  public void setText(String text) {
    atvText.setText(text);
  }

  /**
   * Hold mode removes the click listener, so only the touch listener's hold and cancel callbacks
   * fire.
   */
  public void setOnHold() {
    button.setOnClickListener(null);
    button.setOnTouchListener(onTouchListener);
  }

  /**
   * Click mode removes the touch listener, so no progress animation can start.
   */
  public void setOnClick() {
    button.setOnClickListener(onClickListener);
    button.setOnTouchListener(null);
  }
}
