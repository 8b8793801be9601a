package com.calrabex.pursuitapp.android.utils.richmaps;

/**
 * Utility methods for Rich Maps
 */

public class RichUtils {
    /**
     * Check if two rectangles intersect
     *
     * @param minX1 rect 1 minimum x
     * @param minY1 rect 1 minimum y
     * @param maxX1 rect 1 maximum x
     * @param maxY1 rect 1 maximum y
     * @param minX2 rect 2 minimum x
     * @param minY2 rect 2 minimum y
     * @param maxX2 rect 2 maximum x
     * @param maxY2 rect 2 maximum y
     * @return true if intersection exists between given rectangles, false otherwise
     */
    public static boolean intersectsRectangle(double minX1, double minY1, double maxX1, double maxY1, double minX2, double minY2, double maxX2, double maxY2) {
        // The comparisons are strict, so rectangles that only share an edge do not count as
        // intersecting, e.g. x ranges 0–10 and 10–20.
        return maxX2 > minX1 && minX2 < maxX1 && maxY2 > minY1 && minY2 < maxY1;
    }
}
