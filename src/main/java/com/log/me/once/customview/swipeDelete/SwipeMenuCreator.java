/*
 * Callback that fills a given SwipeMenu through its single create method.
 */
package com.log.me.once.customview.swipeDelete;

public interface SwipeMenuCreator {

    void create(SwipeMenu menu);
}
