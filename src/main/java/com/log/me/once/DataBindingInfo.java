/*
 * Empty class with only a public no-argument constructor and no members.
 */
package com.log.me.once;

@SuppressWarnings("unused")
public class DataBindingInfo {
    public DataBindingInfo() {
    }
}
