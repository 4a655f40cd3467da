/*
 * Holds an installed application's display label together with its ApplicationInfo, so a list row
 * can show a name and load the icon.
 */
package com.log.me.once.autofill.models;

import android.content.pm.ApplicationInfo;

public class AppInfo {
    public String label;
    public ApplicationInfo info;
}
