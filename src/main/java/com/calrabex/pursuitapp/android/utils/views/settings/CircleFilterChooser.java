/*
 * Lays out two or three filter choices as round buttons with captions, one of them marked active,
 * and reports taps to a listener. The constructor picks a layout by item count and fills each slot
 * from the item list by index. The buttons collected while filling form a list shared by every
 * click handler, which activates only the tapped button and recolors each button's top icon to
 * match.
 */
package com.calrabex.pursuitapp.android.utils.views.settings;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.utils.Functions;

import java.util.ArrayList;
import java.util.List;

public class CircleFilterChooser extends ViewAbstract {

    private int layoutFor2Items = R.layout.view_settings_circle_filter_2_items;
    private int layoutFor3Items = R.layout.view_settings_circle_filter_3_items;
    private LinearLayout llContainer;
    private List<CircleFilterItem> items;
    private Context context;
    private CircleFilterChooserListener listener;
    private List<Button> buttons;
    /**
     * Read while the buttons are built to decide which one starts active; a null value matches no
     * item, so all start inactive.
     */
    private Integer activeItemId;

    public CircleFilterChooser(@NonNull Context context, List<CircleFilterItem> items, Integer activeItemId) {
        this.context = context;
        this.items = items;
        this.activeItemId = activeItemId;
        init();
    }

    private void init() {
        buttons = new ArrayList<>();

        // Only exactly two or three items get a prepared layout; zero, one, or four and more items
        // produce a bare linear layout with no buttons.
        if (items.size() == 2) {
            llContainer = (LinearLayout) LayoutInflater.from(context).inflate(layoutFor2Items, null);
            prepareView(2);
        } else if (items.size() == 3) {
            llContainer = (LinearLayout) LayoutInflater.from(context).inflate(layoutFor3Items, null);
            prepareView(3);
        } else {
            llContainer = new LinearLayout(context);
        }
    }

    @Override
    public View getView() {
        return llContainer;
    }

    public CircleFilterChooser setListener(CircleFilterChooserListener listener) {
        this.listener = listener;

        return this;
    }

    /**
     * Slot n takes the item at index n-1, and buttons join the shared list in slot order; the
     * third slot is only looked up when size is 3. A slot whose button or caption is not found in
     * the layout is skipped.
     */
    private void prepareView(int size) {
        // item1
        Button item1Button = llContainer.findViewById(R.id.bItem1);
        TextView item1Text = llContainer.findViewById(R.id.tvItem1);

        if (item1Button != null && item1Text != null) {
            putDataToItemView(item1Button, item1Text, items.get(0));
            buttons.add(item1Button);
        }

        // item2
        Button item2Button = llContainer.findViewById(R.id.bItem2);
        TextView item2Text = llContainer.findViewById(R.id.tvItem2);

        if (item2Button != null && item2Text != null) {
            putDataToItemView(item2Button, item2Text, items.get(1));
            buttons.add(item2Button);
        }

        if (size == 3) {
            // item3
            Button item3Button = llContainer.findViewById(R.id.bItem3);
            TextView item3Text = llContainer.findViewById(R.id.tvItem3);

            if (item3Button != null && item3Text != null) {
                putDataToItemView(item3Button, item3Text, items.get(2));
                buttons.add(item3Button);
            }
        }
    }

    /**
     * A null item leaves its slot as inflated, with no text and no click handler.
     */
    private void putDataToItemView(Button button, TextView textView, CircleFilterItem item) {
        if (item == null) {
            return;
        }

        // equals is used because both sides are boxed Integers; every item needs a non-null id,
        // since getId() is dereferenced here.
        boolean isActive = item.getId().equals(activeItemId);

        textView.setText(item.getName());
        button.setActivated(isActive);

        // An icon of 0 means no icon, so the button shows the uppercased first letter of the name
        // instead, e.g. "weekly" gives "W". Icons are tinted white when active and
        // black87Transparent otherwise, and placed above the button text.
        if (item.getIcon() != 0) {
            Drawable itemIcon = Functions.getDrawableWithColor(context, item.getIcon(), isActive ? android.R.color.white : R.color.black87Transparent);
            button.setCompoundDrawablesWithIntrinsicBounds(null, itemIcon, null, null);
        } else {
            button.setText(item.getName().substring(0, 1).toUpperCase());
        }

        // Relies on distinct button ids: each button in the shared list is activated only if its
        // id equals the tapped one. Index 1 of the compound drawables is the top one; letter-only
        // buttons have none, so they change only their activated state.
        button.setOnClickListener(created -> {
            // Set active ONLY this item
            for (Button b : buttons) {
                b.setActivated(b.getId() == button.getId());
                Drawable icon = b.getCompoundDrawables()[1];

                if (icon != null) {
                    Functions.changeDrawableColor(context, icon, b.isActivated() ? android.R.color.white : R.color.black87Transparent);
                }
            }

            // The visual switch above happens on every tap, but activeItemId is updated and the id
            // reported only while a listener is set.
            if (listener != null) {
                activeItemId = item.getId();
                this.listener.onItemChoose(activeItemId);
            }
        });
    }

    public interface CircleFilterChooserListener {
        void onItemChoose(int id);
    }

    /**
     * One choice in the chooser; icon stays 0 when built without one, which putDataToItemView
     * treats as a request to show the name's initial letter.
     */
    public static class CircleFilterItem {
        private Integer id;
        private int icon;
        private String name;

        public CircleFilterItem(Integer id, String name) {
            this.id = id;
            this.name = name;
        }

        public CircleFilterItem(Integer id, String name, @DrawableRes int icon) {
            this(id, name);
            this.icon = icon;
        }

        public Integer getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public int getIcon() {
            return icon;
        }
    }
}
