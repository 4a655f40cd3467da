package com.log.me.once.activities;

/**
 * Contract with one callback that asks the implementer to refresh its list.
 */
public interface RefreshDarkWebMonitoring {
    void refreshList();
}
