/*
 * Shows one MyStory.Item as a toggle tile in a grid. The title and active flag are read from and
 * written to the passed item. A tap flips the flag, redraws, and then passes the item to the
 * listener, while setTitle and setActive redraw without notifying it. Active tiles get white text
 * and the active background; inactive ones get blackTransparent text and the default background.
 */
package com.calrabex.pursuitapp.android.main.profile.utils;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.utils.MyStory;

public class MyStoryItem {

    public interface OnChangeListener{

        void onChange(MyStory.Item item);

    }

    private View frameView;
    private FrameLayout frame;
    private TextView textView;

    private Context context;
    private MyStory.Item item;

    public MyStoryItem(@NonNull Context context, @NonNull MyStory.Item item, @NonNull OnChangeListener onChangeListener) {
        this.context = context;
        this.item = item;

        frameView = LayoutInflater.from(context).inflate(R.layout.view_my_story_item, null);

        frame = (FrameLayout) frameView.findViewById(R.id.llFrame);
        textView = (TextView) frameView.findViewById(R.id.tvItem);
        // The redraw happens before onChange, so the tile already shows the new state when the
        // listener runs.
        frameView.setOnClickListener(view -> {
            item.setActive(!item.isActive());

            updateView();

            onChangeListener.onChange(item);
        });

        updateView();
    }

    /**
     * Text color and background both depend on item.isActive, so the two always change together.
     */
    private void updateView(){
        textView.setText(item.getTitle());

        textView.setTextColor(
                ContextCompat.getColor(context, item.isActive() ? android.R.color.white : R.color.blackTransparent)
        );

        frame.setBackground(
                ContextCompat.getDrawable(context, item.isActive() ? R.drawable.my_story_item_active : R.drawable.my_story_item_default)
        );
    }

    public int getTitle() {
        return item.getTitle();
    }

    public void setTitle(@StringRes int title) {
        item.setTitle(title);

        updateView();
    }

    public boolean isActive() {
        return item.isActive();
    }

    public void setActive(boolean active) {
        item.setActive(active);

        updateView();
    }

    /**
     * Uses the same weight-1 grid params as the badge tiles, reset on each call, because the view
     * was inflated without a parent.
     */
    public View getView(){
        GridLayout.LayoutParams layoutParams =
                new GridLayout.LayoutParams(
                        GridLayout.spec(GridLayout.UNDEFINED, 1f),
                        GridLayout.spec(GridLayout.UNDEFINED, 1f)
                );
        frameView.setLayoutParams(layoutParams);

        return frameView;
    }

}
