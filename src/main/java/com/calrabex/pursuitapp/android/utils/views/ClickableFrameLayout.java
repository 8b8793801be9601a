/*
 * A FrameLayout that keeps its own copy of the click listener, so it can decide in
 * onInterceptTouchEvent whether to take touches away from its children. Once a listener is set,
 * the whole layout acts as one click target.
 */
package com.calrabex.pursuitapp.android.utils.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class ClickableFrameLayout extends FrameLayout {

    private View.OnClickListener onClickListener;

    public ClickableFrameLayout(@NonNull Context context) {
        super(context);
    }

    public ClickableFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ClickableFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ClickableFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr, @StyleRes int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void setOnClickListener(@Nullable View.OnClickListener l) {
        super.setOnClickListener(l);
        // Kept here so onInterceptTouchEvent can test whether a listener exists; passing null
        // turns interception off again.
        this.onClickListener = l;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true routes the gesture to this layout's own onTouchEvent, and so to the
        // listener; with no listener, children receive touches as usual.
        if (onClickListener == null) {
            return false;
        } else {
            return true;
        }
    }
}
