/*
 * Stand-in for com.google.android.gms.maps.MapsInitializer (Google Maps Android API, not served in
 * a support-library version). The stand-in map needs no Play services or factories to set up, so
 * initialising always succeeds.
 */
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

    private MapsInitializer() {
    }

    /** Returns 0, ConnectionResult.SUCCESS. */
    public static int initialize(Context context) {
        return 0;
    }
}
