/*
 * Plain holder for a string category, name and value.
 */
package com.log.me.once.utils;

public class Attribute {
    public String category;
    public String name;
    public String value;
}
