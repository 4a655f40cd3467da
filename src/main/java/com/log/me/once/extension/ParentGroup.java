package com.log.me.once.extension;

/**
 * A marker type. GroupList.virtuals casts its entries to Site.
 */
public interface ParentGroup {
}
