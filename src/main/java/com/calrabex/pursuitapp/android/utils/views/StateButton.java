/*
 * Adds a custom "greyed" drawable state to a button, so a state-list drawable or colour can style
 * it using the state_greyed attribute.
 */
package com.calrabex.pursuitapp.android.utils.views;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

import com.calrabex.pursuitapp.android.R;

public class StateButton extends AppCompatButton {
  public StateButton(Context context) {
    super(context);
  }

  public StateButton(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public StateButton(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  private boolean isGreyed = false;

  public boolean isGreyed() {
    return isGreyed;
  }

  public void setGreyed(boolean state) {
    this.isGreyed = state;

    // The refresh is posted so it runs on the view's message queue, and the drawable state is
    // rebuilt from the new flag.
    post(this::refreshDrawableState);
  }

  private static final int[] STATE_GREYED = new int[]{R.attr.state_greyed};

  @Override
  protected int[] onCreateDrawableState(int extraSpace) {
    // Asks for one extra slot so mergeDrawableStates has room to append the greyed state.
    final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);

    if (isGreyed) {
      mergeDrawableStates(drawableState, STATE_GREYED);
    }

    return drawableState;
  }
}
