/*
 * Privilege bits combined with OR; Site.allowed requires all requested bits.
 */
package com.log.me.once.extension;

public class Permissions {
    public static final int Create = 1;
    public static final int Read = 2;
    public static final int Update = 4;
    public static final int Delete = 8;
    public static final int Owner = 16;
}
