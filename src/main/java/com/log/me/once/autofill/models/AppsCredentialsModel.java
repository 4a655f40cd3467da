package com.log.me.once.autofill.models;

import java.util.ArrayList;
import java.util.List;

/**
 * The old local autofill's record of one app or web domain (appurl: package name or domain) with
 * the logins saved for it; the list of them is kept in Paper under "alldata".
 */
public class AppsCredentialsModel {
    private String apptitle;
    private String appurl;
    private List<Credentials> credentialsList = new ArrayList<>();

    public String getApptitle() {
        return apptitle;
    }

    public void setApptitle(String apptitle) {
        this.apptitle = apptitle;
    }

    public String getAppurl() {
        return appurl;
    }

    public void setAppurl(String appurl) {
        this.appurl = appurl;
    }

    public List<Credentials> getCredentialsList() {
        return credentialsList;
    }

    public void setCredentialsList(List<Credentials> credentialsList) {
        this.credentialsList = credentialsList;
    }

    /**
     * One saved login; image_url is the path of a picture file shown beside it, when there is
     * one.
     */
    public static class Credentials {
        private String username;
        private String password;
        private String image_url;

        public String getUsername() {
            return username;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public String getImage_url() {
            return image_url;
        }
    }
}
