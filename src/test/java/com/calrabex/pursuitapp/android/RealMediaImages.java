package com.calrabex.pursuitapp.android;

import android.provider.MediaStore;

import org.robolectric.annotation.Implements;

/**
 * Takes the place of Robolectric's shadow of MediaStore.Images.Media, whose getBitmap hands back a
 * blank 100x100 bitmap whatever the address holds: with no methods of its own, the platform's
 * getBitmap runs and decodes the image the address names.
 */
@Implements(MediaStore.Images.Media.class)
public class RealMediaImages {
}
