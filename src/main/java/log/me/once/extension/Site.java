/*
 * Wraps one site's JSON record, keeping the login part as a separate Login object and the rest in
 * the site JSONObject that getters and setters read and write directly. The group field may hold a
 * single id or an array of ids, which getGroup resolves against the logged-in user's groups, with
 * negative ids for shared sites and for no match. Secrets are decrypted with the key Tools derives
 * for this site. sso stores a referral record, clears cookies for the login host and its parent
 * domains, then opens the login URL in the Browser. toJson must run to fold the login back in
 * before the JSON is saved.
 */
package log.me.once.extension;

import android.util.Log;
import android.webkit.CookieManager;

import java.net.URL;
import java.util.ArrayList;

import log.me.once.activities.Browser;
import log.me.once.helpers.GlobalApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Site implements ParentGroup {
    /**
     * Backing JSON for every field except login; toJson returns this same object.
     */
    public JSONObject site;

    public void setLogin(Login login) {
        this.login = login;
    }

    public Login login = null;
    private static final String TAG = "Site";
    public Site(JSONObject site) throws JSONException {
        this.site = site;
        // The login entry is removed from the JSON, so it lives only in the Login object until
        // toJson puts it back; a record without one gets an empty Login.
        this.login = (site.has("login") ? new Login ((JSONObject) site.remove("login")) : new Login());
    }
    public Site(String site) throws JSONException {
        this (new JSONObject(site));
    }
    public Site () throws JSONException {
        this (new JSONObject());

        // In org.json putting null removes the key, so a new site starts with no group and
        // getGroupId reports [0].
        this.site.put("group", null);
        this.site.put("enabled", true);
        this.site.put("flags", SingleSignOn);
    }
    public int getId () {
        return site.optInt("id");
    }
    public void setId (int id) throws JSONException {
        site.put("id", id);
    }
    public void setGroupId (int id) throws JSONException {
        site.put("group", id);
    }
    /**
     * Reads group either as an array or as a single int; an absent or non-numeric single value
     * gives 0, so the list is never empty, e.g. a missing group yields [0].
     */
    public ArrayList<Integer> getGroupId() {
        JSONArray multiGroupIds = site.optJSONArray("group");
        ArrayList<Integer> groupIds = new ArrayList<>();
        if (multiGroupIds != null) {
            for (int i = 0; i < multiGroupIds.length(); i++) {
                groupIds.add(multiGroupIds.optInt(i));
            }
        } else {
            int singleGroupId = site.optInt("group");
            groupIds.add(singleGroupId);
        }
        return groupIds;
    }
    public Group getGroup() {
        // Sites owned by another user go to pseudo group -2, or -3 when the current user is a
        // beneficiary, before any real group lookup.
        if (hasUser() && !isBeneficiary()) return new Group(-2);
        if (hasUser() && isBeneficiary()) return new Group(-3);

        ArrayList<Integer> groupIds = getGroupId();
        if (groupIds != null) {
            // Needs Config.user to be set; returns the first of the user's groups, in list order,
            // whose id is among this site's ids, otherwise Group(-1).
            for (ParentGroup group : Config.user.groups) {
                if (groupIds.contains(((Group)group).getId())) {
                    return (Group) group;
                }
            }
        }
        return new Group(-1);
    }
    public boolean hasGroup() {
        // Only positive ids count as real groups, so the default [0] means no group.
        for (int groupId : getGroupId()) {
            if (groupId > 0)
                return true;
        }
        return false;
    }

    public String getName () {
        return site.optString("name");
    }
    public void setName (String name) throws JSONException {
        site.put("name", name);
    }
    public void setImage (String image) throws JSONException {
        site.put("image", image);
    }
    public String getImage () {
        return site.optString("image");
    }
    public void setIconUrl (String url) throws JSONException {
        site.put("icon", url);
    }

    public String decrypt (Input input) throws Exception {
        // Empty or null values return "" without resolving a key, so no logged-in user is needed
        // for them.
        if (input.getValue() != null && input.getValue().length() > 0)
            return Tools.decrypt(input.getValue(), Tools.key(this));
        return "";
    }

    public String decryptByGlobalKey (Input input) throws Exception {
        // Same as decrypt, but uses the application-wide key instead of the per-site key from
        // Tools.key.
        if (input.getValue() != null && input.getValue().length() > 0)
            return Tools.decrypt(input.getValue(), GlobalApplication.key);
        return "";
    }

    public String getKey () {
        return site.optString("key", null);
    }
    public int getUser () {
        return site.optInt("user");
    }
    public boolean hasUser() {
        return site.has("user");
    }
    public boolean isBeneficiary () {
        return site.optBoolean("beneficiary");
    }
    /**
     * Expires every cookie readable for the host on both the host and its dot-prefixed form, then
     * strips the leftmost label and repeats while at least two labels remain; for "a.b.c" it
     * clears "a.b.c" and "b.c", then stops at "c".
     */
    private void removeCookies(String domain) {
        CookieManager cookieManager = CookieManager.getInstance();
        while (domain.split("\\.").length > 1) {
            String cookiestring = cookieManager.getCookie("https://" + domain);
            if (cookiestring != null && cookiestring.length() > 0) {
                String[] cookies = cookiestring.split(";");
                for (int i = 0; i < cookies.length; i++) {
                    // Only the name before the first "=" is kept; the value is replaced by an
                    // empty one with an expiry in the past.
                    String[] cookieparts = cookies[i].split("=");
                    cookieManager.setCookie (domain, cookieparts [0].trim() + "=; Expires=Thu, 01 Jan 1970 00:00:01 GMT");
                    cookieManager.setCookie ("." + domain, cookieparts [0].trim() + "=; Expires=Thu, 01 Jan 1970 00:00:01 GMT");
                }
            }

            domain = domain.substring(domain.indexOf(".") + 1, domain.length());
        }
    }
    public void sso () throws Exception {
        // The referral record is stored on the site JSON before the URL is parsed, so a malformed
        // login URL throws after it was already written.
        JSONObject referred = new JSONObject();
        referred.put("url", login.getUrl());
        referred.put("time", System.currentTimeMillis());
        referred.put("changepassword", false);
        referred.put("action", false);
        referred.put("loaded", false);
        this.site.put("referred", referred);
        URL referredUrl = new URL (this.login.getUrl());

        Log.i(TAG, "SSO for " + getName() + " - Clearing cookies for " + referredUrl.getHost());
        // Cookies are cleared before the page loads, so the login URL is not opened with an
        // earlier session for that host.
        removeCookies(referredUrl.getHost());
        Browser.LoadUrl(login.getUrl());
    }
    /**
     * Values for the flags field; the no-argument constructor sets SingleSignOn.
     */
    public static final int SingleSignOn = 1;
    public static final int SingleSignOut = 2;

    public JSONObject toJson () throws JSONException {
        // Writes the current login into site, overwriting the login key on repeated calls.
        site.put("login", login.toJson());
        return site;
    }
    public String getIconUrl() throws JSONException {
        return site.optString("icon");
    }
    /**
     * Held only in memory; toJson does not write it, so it is false again after reloading from
     * JSON.
     */
    private boolean isOpenInBrowser;

    public boolean isOpenInBrowser() {
        return isOpenInBrowser;
    }

    public void setOpenInBrowser(boolean openInBrowser) {
        isOpenInBrowser = openInBrowser;
    }
}
