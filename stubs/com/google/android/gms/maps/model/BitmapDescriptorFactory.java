/*
 * Stand-in for com.google.android.gms.maps.model.BitmapDescriptorFactory (Google Maps Android API,
 * not served in a support-library version): makes marker images from a bitmap or a resource.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;
import android.support.annotation.DrawableRes;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(image, 0);
    }

    public static BitmapDescriptor fromResource(@DrawableRes int resourceId) {
        return new BitmapDescriptor(null, resourceId);
    }
}
