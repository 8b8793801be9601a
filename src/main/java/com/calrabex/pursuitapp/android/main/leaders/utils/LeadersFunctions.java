/*
 * Joins two keys into one string with a fixed separator and splits such a string back apart.
 */
package com.calrabex.pursuitapp.android.main.leaders.utils;

public class LeadersFunctions {
    private static final String SEPARATOR = "#SEPARATOR#";

    public static String mergeKeys(String key1, String key2) {
        return key1 + SEPARATOR + key2;
    }

    public static String[] splitKeys(String key) {
        // A key without the separator is rejected.
        if (!key.contains(SEPARATOR))
            throw new IllegalArgumentException("String not in correct format");

        // A key containing the separator more than once gives more than two parts.
        String[] keys = key.split(SEPARATOR);
        return keys;
    }
}
