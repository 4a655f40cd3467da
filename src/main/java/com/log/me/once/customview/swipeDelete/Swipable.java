/*
 * Empty marker interface with no methods in the swipe-delete package.
 */
package com.log.me.once.customview.swipeDelete;

public interface Swipable {

}
