/*
 * Holds two permission name strings as constants nested under a permission class.
 */
package com.log.me.once;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "log.me.once.permission.C2D_MESSAGE";
    public static final String INTERNAL_SYSTEM_WINDOW = "android.permission.INTERNAL_SYSTEM_WINDOW";
  }
}
