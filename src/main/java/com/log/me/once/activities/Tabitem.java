/*
 * Holds the state of one in-app browser tab: screenshot id, title, progress-bar flag, URL and
 * private flag, each with a plain getter and setter. Starting reads it from the tag of each view
 * in Browser.llBrowserTabs and saves getIsPrivate as a string per tab.
 */
package com.log.me.once.activities;

//create tabitem class to save url
public class Tabitem {
    private boolean isShowProgressbar;
    private int screenshotId;
    private String str_title;
    private String url;
    /**
     * Package-private, unlike the other fields, so code in this package can read it without
     * getIsPrivate.
     */
    boolean isPrivate;

    public Tabitem(int screenshotId, String title, boolean isShowProgressbar, String url, boolean isPrivate) {
        this.isShowProgressbar = isShowProgressbar;
        this.screenshotId = screenshotId;
        this.str_title = title;
        this.url = url;
        this.isPrivate = isPrivate;

    }

    public boolean isShowProgressbar() {
        return isShowProgressbar;
    }

    public void setShowProgressbar(boolean isShowProgressbar) {
        this.isShowProgressbar = isShowProgressbar;
    }

    public int getScreenshotId() {
        return screenshotId;
    }

    public void setScreenshotId(int screenshotId) {
        this.screenshotId = screenshotId;
    }

    public String getStr_title() {
        return str_title;
    }

    public void setStr_title(String str_title) {
        this.str_title = str_title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean getIsPrivate() {
        return isPrivate;
    }

    public void setIsPrivate(boolean isPrivate) {
        this.isPrivate = isPrivate;
    }
}
