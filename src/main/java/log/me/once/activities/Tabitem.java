/*
 * A mutable holder for one tab's data: an int path, a title, a URL, whether to show a progress bar
 * and whether the tab is private. The constructor takes all five values in the order path, title,
 * progress flag, URL, private flag, and each value has a plain getter and setter.
 */
package log.me.once.activities;

public class Tabitem {
    private boolean isShowProgressbar;
    private int str_path;
    private String str_title;
    /**
     * isPrivate has package access, unlike the other fields, so classes in this package can read
     * it directly.
     */
    boolean isPrivate;
    private String url;

    public Tabitem(int str_path, String str_title,boolean isShowProgressbar,String url,boolean isPrivate) {
        this.isShowProgressbar=isShowProgressbar;
        this.str_path = str_path;
        this.str_title = str_title;
        this.url=url;
        this.isPrivate=isPrivate;
    }
    public boolean isShowProgressbar() {
        return isShowProgressbar;
    }

    public void setShowProgressbar(boolean showProgressbar) {
        isShowProgressbar = showProgressbar;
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
