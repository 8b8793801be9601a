/*
 * Fixed integer codes, 1 to 4, that tell the group kinds apart.
 */
package com.calrabex.pursuitapp.android.main.leaders.utils;

public class GroupType {
    public static final int GROUP_FRIENDS = 1;
    public static final int ALL_FRIENDS = 2;
    public static final int CHAT = 3;
    public static final int EVENT = 4;
}
