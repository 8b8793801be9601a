/*
 * Stand-in for io.fabric.sdk.android.Kit (Fabric, not served): a library that Fabric.with starts.
 */
package io.fabric.sdk.android;

public abstract class Kit {

    /** The name Fabric logs for the kit. */
    public abstract String getIdentifier();
}
