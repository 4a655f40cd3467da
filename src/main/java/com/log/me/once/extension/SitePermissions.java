/*
 * Bit flags extending Permissions, each a distinct power of two from 32 to 2048, so they can be
 * combined with OR and tested with AND.
 */
package com.log.me.once.extension;

public class SitePermissions extends Permissions {
    public static final int Personal = 0b10_0000;
    public static final int Note = 0b100_0000;
    public static final int Storage = 0b1000_0000;

    public static final int Export = 0b1_0000_0000;
    public static final int Import = 0b10_0000_0000;
    public static final int Share = 0b100_0000_0000;
    public static final int Restore = 0b1000_0000_0000;
}
