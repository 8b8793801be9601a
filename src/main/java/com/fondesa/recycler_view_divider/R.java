package com.fondesa.recycler_view_divider;

public final class R {

    public static final class attr {

        public static final int layoutManager = 2130968850;
        public static final int reverseLayout = 2130969055;
        public static final int spanCount = 2130969088;
        public static final int stackFromEnd = 2130969094;
    }

    public static final class color {

        public static final int recycler_view_divider_color = 2131099856;
    }

    public static final class dimen {

        public static final int item_touch_helper_max_drag_scroll_per_frame = 2131165369;
        public static final int item_touch_helper_swipe_escape_max_velocity = 2131165370;
        public static final int item_touch_helper_swipe_escape_velocity = 2131165371;
        public static final int recycler_view_divider_margin_size = 2131165472;
        public static final int recycler_view_divider_size = 2131165473;
    }

    public static final class id {

        public static final int item_touch_helper_previous_elevation = 2131296465;
    }

    public static final class styleable {
        public static final int[] RecyclerView = {16842948, 16842993, 2130968850, 2130969055, 2130969088, 2130969094};
        public static final int RecyclerView_android_descendantFocusability = 1;
        public static final int RecyclerView_android_orientation = 0;
        public static final int RecyclerView_layoutManager = 2;
        public static final int RecyclerView_reverseLayout = 3;
        public static final int RecyclerView_spanCount = 4;
        public static final int RecyclerView_stackFromEnd = 5;
    }
}
