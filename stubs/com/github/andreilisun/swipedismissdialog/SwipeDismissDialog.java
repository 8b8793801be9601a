/*
 * Stand-in for com.github.andreilisun.swipedismissdialog.SwipeDismissDialog (not served): a
 * full-screen dialog that shows a view over an overlay colour. Dragging the view moves it; let go
 * after dragging it more than a third of its width or height away and the dialog is dismissed,
 * otherwise it slides back. A tap on the overlay outside the view, or Back, dismisses it too.
 */
package com.github.andreilisun.swipedismissdialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SwipeDismissDialog extends Dialog {

    private final View view;
    private float downX;
    private float downY;

    private SwipeDismissDialog(Context context, View view, int overlayColor) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        this.view = view;

        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(overlayColor);
        root.setOnClickListener(v -> dismiss());
        if (view.getLayoutParams() == null) {
            root.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        } else {
            root.addView(view);
        }
        view.setOnTouchListener(this::onViewTouch);
        setContentView(root);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    private boolean onViewTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                view.setTranslationX(event.getRawX() - downX);
                view.setTranslationY(event.getRawY() - downY);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean farEnough = Math.abs(view.getTranslationX()) > view.getWidth() / 3f
                        || Math.abs(view.getTranslationY()) > view.getHeight() / 3f;
                if (event.getActionMasked() == MotionEvent.ACTION_UP && farEnough) {
                    dismiss();
                } else {
                    view.animate().translationX(0).translationY(0).start();
                }
                break;
            default:
                break;
        }
        return true;
    }

    public static class Builder {

        private final Context context;
        private View view;
        private int overlayColor = Color.argb(128, 0, 0, 0);

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setView(View view) {
            this.view = view;
            return this;
        }

        public Builder setOverlayColor(int color) {
            overlayColor = color;
            return this;
        }

        public SwipeDismissDialog build() {
            if (view == null) {
                throw new IllegalStateException("The view must be set");
            }
            return new SwipeDismissDialog(context, view, overlayColor);
        }
    }
}
