package com.calrabex.pursuitapp.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
  /**
   * Holds the name of the app's cloud-to-device messaging permission.
   */
  public static final class permission {
    public static final String C2D_MESSAGE = "com.calrabex.pursuitapp.android.permission.C2D_MESSAGE";
  }
}
