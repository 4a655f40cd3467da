package com.log.me.once.activities;

//create tabitem class to save url
public class Tabitem {
    /**
     * State of one browser tab. Starting reads getIsPrivate from the tag of each tab view when
     * saving state.
     */
    private boolean isShowProgressbar;
    private int str_path;
    private String str_title;
    private String url;
    boolean isPrivate;

    /**
     * icon is stored in str_path and returned by getstr_path.
     */
    public Tabitem(int icon, String title, boolean isShowProgressbar, String url, boolean isPrivate) {
        this.isShowProgressbar = isShowProgressbar;
        this.str_path = icon;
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

    public int getstr_path() {
        return str_path;
    }

    public void setstr_path(int str_path) {
        this.str_path = str_path;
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
