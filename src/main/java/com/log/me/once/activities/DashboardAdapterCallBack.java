/*
 * Callback that reports a clicked view and its list position.
 */
package com.log.me.once.activities;

import android.view.View;

public interface DashboardAdapterCallBack {
    void callback(View v, int pos);
}
