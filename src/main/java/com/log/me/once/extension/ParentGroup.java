package com.log.me.once.extension;

/**
 * A marker type.
 */
public interface ParentGroup {
}
