/*
 * Stand-in for io.fabric.sdk.android.Fabric (Fabric, not served; the real one starts kits that
 * report to Fabric's servers, which cannot be reached here). with() only logs which kits the app
 * asked for; nothing is started or sent.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public final class Fabric {

    private static final String TAG = "Fabric";
    private static Fabric singleton;

    private Fabric() {
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            singleton = new Fabric();
            for (Kit kit : kits) {
                Log.i(TAG, "Stand-in: kit " + kit.getIdentifier() + " not started (no Fabric service here)");
            }
        }
        return singleton;
    }
}
