/*
 * Defines the selectable age brackets as a fixed table of id, lower and upper limits, and turns
 * them into picker labels. getRangeStringArray yields labels in table order, and
 * getPositionOnArray maps a stored id to its index in that same order. getRange maps an id back to
 * its limits, and both lookups fall back to the open-ended any entry at index 0 when the id is
 * unknown.
 */
package com.calrabex.pursuitapp.android.utils;

import android.content.Context;

import com.calrabex.pursuitapp.android.R;

import java.util.Locale;

public class Age {
    /**
     * Integer.MAX_VALUE stands for no upper limit, and Range.toString tests for it to print
     * open-ended labels. The brackets are contiguous, each lower limit one above the previous
     * upper limit: 0-13, 14-19, then steps of five up to 50-54, then 55 and up.
     */
    public static final int ANY_RANGE_ID = 0;
    public static final int ANY_RANGE_LOWER = 0;
    public static final int ANY_RANGE_UPPER = Integer.MAX_VALUE;
    public static final int ITEM_10_RANGE_ID = 10;
    public static final int ITEM_10_RANGE_LOWER = 55;
    public static final int ITEM_10_RANGE_UPPER = Integer.MAX_VALUE;
    public static final int ITEM_1_RANGE_ID = 1;
    public static final int ITEM_1_RANGE_LOWER = 0;
    public static final int ITEM_1_RANGE_UPPER = 13;
    public static final int ITEM_2_RANGE_ID = 2;
    public static final int ITEM_2_RANGE_LOWER = 14;
    public static final int ITEM_2_RANGE_UPPER = 19;
    public static final int ITEM_3_RANGE_ID = 3;
    public static final int ITEM_3_RANGE_LOWER = 20;
    public static final int ITEM_3_RANGE_UPPER = 24;
    public static final int ITEM_4_RANGE_ID = 4;
    public static final int ITEM_4_RANGE_LOWER = 25;
    public static final int ITEM_4_RANGE_UPPER = 29;
    public static final int ITEM_5_RANGE_ID = 5;
    public static final int ITEM_5_RANGE_LOWER = 30;
    public static final int ITEM_5_RANGE_UPPER = 34;
    public static final int ITEM_6_RANGE_ID = 6;
    public static final int ITEM_6_RANGE_LOWER = 35;
    public static final int ITEM_6_RANGE_UPPER = 39;
    public static final int ITEM_7_RANGE_ID = 7;
    public static final int ITEM_7_RANGE_LOWER = 40;
    public static final int ITEM_7_RANGE_UPPER = 44;
    public static final int ITEM_8_RANGE_ID = 8;
    public static final int ITEM_8_RANGE_LOWER = 45;
    public static final int ITEM_8_RANGE_UPPER = 49;
    public static final int ITEM_9_RANGE_ID = 9;
    public static final int ITEM_9_RANGE_LOWER = 50;
    public static final int ITEM_9_RANGE_UPPER = 54;

    /**
     * Entries are ordered by id, so here the index equals the id; for example
     * getPositionOnArray(7) returns 7. Reordering this array changes the positions and labels that
     * getRangeStringArray produces.
     */
    public static Range[] ranges = {
            new Range(ANY_RANGE_ID, ANY_RANGE_LOWER, ANY_RANGE_UPPER),
            new Range(ITEM_1_RANGE_ID, ITEM_1_RANGE_LOWER, ITEM_1_RANGE_UPPER),
            new Range(ITEM_2_RANGE_ID, ITEM_2_RANGE_LOWER, ITEM_2_RANGE_UPPER),
            new Range(ITEM_3_RANGE_ID, ITEM_3_RANGE_LOWER, ITEM_3_RANGE_UPPER),
            new Range(ITEM_4_RANGE_ID, ITEM_4_RANGE_LOWER, ITEM_4_RANGE_UPPER),
            new Range(ITEM_5_RANGE_ID, ITEM_5_RANGE_LOWER, ITEM_5_RANGE_UPPER),
            new Range(ITEM_6_RANGE_ID, ITEM_6_RANGE_LOWER, ITEM_6_RANGE_UPPER),
            new Range(ITEM_7_RANGE_ID, ITEM_7_RANGE_LOWER, ITEM_7_RANGE_UPPER),
            new Range(ITEM_8_RANGE_ID, ITEM_8_RANGE_LOWER, ITEM_8_RANGE_UPPER),
            new Range(ITEM_9_RANGE_ID, ITEM_9_RANGE_LOWER, ITEM_9_RANGE_UPPER),
            new Range(ITEM_10_RANGE_ID, ITEM_10_RANGE_LOWER, ITEM_10_RANGE_UPPER),
    };

    public static Range getRange(int id) {
        for (Range range : ranges) {
            if (range.getId() == id) {
                return range;
            }
        }
        // An unknown id resolves to the any bracket rather than to null, so callers always get
        // usable limits.
        return ranges[0];
    }

    public static int getPositionOnArray(int id) {
        for (int i = 0; i < ranges.length; i++) {
            if (ranges[i].getId() == id)
                return i;
        }
        // Index 0 is the any entry, which keeps this fallback consistent with getRange.
        return 0;
    }

    public static String[] getRangeStringArray(Context context) {
        String[] ranges = new String[Age.ranges.length];
        for (int i = 0; i < Age.ranges.length; i++) {
            ranges[i] = Age.ranges[i].toString(context);
        }

        return ranges;
    }

    public static class Range {
        private int id;
        private int lowerLimit;
        private int upperLimit;

        public Range(int id, int lowerLimit, int upperLimit) {
            this.id = id;
            this.lowerLimit = lowerLimit;
            this.upperLimit = upperLimit;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public int getLowerLimit() {
            return lowerLimit;
        }

        public void setLowerLimit(int lowerLimit) {
            this.lowerLimit = lowerLimit;
        }

        public int getUpperLimit() {
            return upperLimit;
        }

        public void setUpperLimit(int upperLimit) {
            this.upperLimit = upperLimit;
        }

        public String toString(Context context) {
            String text;

            // Example: limits 0 and MAX_VALUE give the localized any string, 55 and MAX_VALUE give
            // 55+, and 20 and 24 give 20 - 24, with digits formatted for the default locale.
            if (lowerLimit == 0 && upperLimit == Integer.MAX_VALUE) {
                text = context.getResources().getString(R.string.any);
            } else if (upperLimit == Integer.MAX_VALUE) {
                text = String.format(Locale.getDefault(), "%d+", lowerLimit);
            } else {
                text = String.format(Locale.getDefault(), "%d - %d", lowerLimit, upperLimit);
            }

            return text;
        }
    }
}
