/*
 * Boxes a boolean in an object whose public value any holder can change.
 */
package com.calrabex.pursuitapp.android.utils;

public class MutableBoolean {
    public boolean value;

    public MutableBoolean(boolean value) {
        this.value = value;
    }
}
