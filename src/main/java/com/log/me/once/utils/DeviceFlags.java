/*
 * Device flag values 2 and 4, each on its own bit.
 */
package com.log.me.once.utils;

/**
 * Device flag values.
 */
public class DeviceFlags {
    
    public static int Administrator = 2;
    
    public static int CameraDisabled = 4;
}
