package com.log.me.once.models;

/**
 * One site or app of the catalogue (GET /rest/catalog) or of the apps detected on this device.
 * Text fields start empty, so the screens can compare them with "" without a null check.
 */
public class AppCatalogVC {
    int siteId;
    int popularity;
    String authType = "";
    String imgUrl = "";
    String iconUrl = "";
    String siteName = "";
    String siteUrl = "";
    String userEmail = "";
    boolean isProtected = false;

    public void setSiteId(int siteId) {
        this.siteId = siteId;
    }

    public void setPopularity(int popularity) {
        this.popularity = popularity;
    }

    public void setAuthType(String authType) {
        this.authType = authType;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getSiteName() {
        return siteName;
    }

    public void setSiteName(String siteName) {
        this.siteName = siteName;
    }

    public String getSiteUrl() {
        return siteUrl;
    }

    public void setSiteUrl(String siteUrl) {
        this.siteUrl = siteUrl;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }

    /**
     * True once a login for this app has been saved to the vault.
     */
    public boolean isProtected() {
        return isProtected;
    }

    public void setProtected(boolean isProtected) {
        this.isProtected = isProtected;
    }
}
