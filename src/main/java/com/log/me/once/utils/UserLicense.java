/*
 * License levels as mutable static ints: 0 to 3, 10, 100 to 102, 110 and 200.
 */
package com.log.me.once.utils;

/**
 * UserLicense.java
 * Lists possible license values.
 */

public class UserLicense {
    
    public static int Unknown = 0;
    
    public static int Personal = 1;
    
    public static int Premium = 2;
    
    public static int Ultimate = 3;
    
    public static int Business = 100;
    
    public static int Corporate = 101;
    
    public static int Enterprise = 102;
    
    public static int Family = 10;
    
    public static int Identity = 110;
    
    public static int Government = 200;
}
