/*
 * Represents one saved site as a JSONObject. Its Login is held apart: it is taken out of the JSON
 * on construction and put back by toJson. An optional Passkey is kept outside the JSON. Sites come
 * from stored JSON, a Parcel, or a credential request for a passkey or password. decrypt returns a
 * copy with encrypted fields decrypted. sso records the login URL, clears that host's cookies and
 * opens the URL in Browser.
 */
package com.log.me.once.extension;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.webkit.CookieManager;

import androidx.credentials.CreatePasswordRequest;
import androidx.credentials.provider.CallingAppInfo;

import com.log.me.once.activities.Browser;
import com.log.me.once.autofill.CredentialUtils;
import com.log.me.once.autofill.Passkey;
import com.log.me.once.autofill.Utils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Site implements Comparable<Site>, ParentGroup, Parcelable, Cloneable {
    private final static String TAG = "Site";

    /**
     * Bits stored in "flags"; combine them with OR and test them with hasFlag.
     */
    public final static int SingleSignOn = 0x01;
    public final static int SingleSignOut = 0x02;
    public final static int SSOTwoStep = 0x100;

    /**
     * If the parcelled string is not valid JSON, an empty default Site is returned instead of
     * failing.
     */
    public static final Parcelable.Creator<Site> CREATOR = new Parcelable.Creator<Site>() {
        @Override
        public Site createFromParcel(Parcel in) {
            try {
                return new Site(in);
            } catch (JSONException e) {
                return new Site();
            }
        }

        @Override
        public Site[] newArray(int size) {
            return new Site[size];
        }
    };
    private JSONObject site;
    /**
     * Set only by setPasskey or decrypt; toJson, the Parcel and clone do not carry it.
     */
    private Passkey passkey = null;
    public Login login = null;

    public Site() {
        this.site = new JSONObject();
        this.login = new Login();

        // The user's setting bit 0x10 turns on SingleSignOn and 0x20 turns on SingleSignOut, so
        // settings flags 0x30 give 0x03. With no user, or no "flags" setting, only SingleSignOn is
        // set.
        JSONObject settings = (Config.user != null ? Config.user.getSettings() : null);
        if (settings != null && settings.has("flags")) {
            int flags = settings.optInt("flags", 0);

            this.setFlags(((flags & 0x10) == 0x10 ? SingleSignOn : 0) | ((flags & 0x20) == 0x20 ? SingleSignOut : 0));
        } else {
            this.setFlags(SingleSignOn);
        }
    }

    public Site(JSONObject obj) throws JSONException {
        this.site = obj;
        // Removing "login" leaves the Login object as the only holder of that data until toJson
        // writes it back.
        this.login = obj.has("login") ? new Login((JSONObject) obj.remove("login")) : new Login();
    }

    public Site(String data) throws JSONException {
        this(new JSONObject(data));
    }

    public Site(Passkey passkey, CallingAppInfo appInfo) {
        this();

        String origin = CredentialUtils.appInfoToOrigin(appInfo);

        String entityName = (passkey.getRpName() != null ? passkey.getRpName() : passkey.getRpId());
        String userName = (passkey.getUserDisplayName() != null ? passkey.getUserDisplayName() : passkey.getUserName());
        // Keeps only the part before "@", so display name "user@host" with RP name "Example" gives
        // "Example (user)". An empty or null user name gives just the entity name.
        userName = (userName != null && userName.length() > 0 ? " (" + ((userName.indexOf("@") >= 0 ? userName.substring(0, userName.indexOf("@")) : userName)) + ")" : "");

        setName(userName.length() > 0 ? entityName + userName : entityName);
        setPasskey(passkey);

        login.setUrl((origin == null || !origin.startsWith("https") ? "https://" + passkey.getRpId() : origin));
    }

    public Site(CreatePasswordRequest request, CallingAppInfo appInfo, Context context) {
        this();

        String origin = CredentialUtils.appInfoToOrigin(appInfo);
        String appName = Utils.appNameFromPackage(context, appInfo.getPackageName());

        String id = request.getId();
        String password = request.getPassword();

        String userName = (id != null && id.length() > 0 ? " (" + ((id.indexOf("@") >= 0 ? id.substring(0, id.indexOf("@")) : id)) + ")" : "");

        setName(userName.length() > 0 ? appName + userName : appName);

        // Falls back to an android-app URL for the package when the origin is missing or not
        // https. The inputs get flags 0x03 and 0x05 with the request's values.
        login.setUrl((origin == null || !origin.startsWith("https") ? "android-app://" + appInfo.getPackageName() : origin));
        login.inputs.add(new Input(Input.Username, id));
        login.inputs.add(new Input(Input.Password, password));
    }

    protected Site(Parcel in) throws JSONException {
        this(new JSONObject(in.readString()));
    }

    public int getId() {
        return this.site.optInt("id");
    }

    public void setId(int id) throws JSONException {
        this.site.put("id", id);
    }

    public void setGroupId(int groupId) throws JSONException {
        this.site.put("group", groupId);
    }

    /**
     * "group" may be an array of ids or a single number; a missing key yields [0].
     */
    public ArrayList<Integer> getGroupId()  {
        JSONArray groups = site.optJSONArray("group");
        ArrayList<Integer> groupIds = new ArrayList<>();

        if (groups != null) {
            for (int i = 0; i < groups.length() ; i++)
                groupIds.add(groups.optInt(i));
        } else {
            groupIds.add(site.optInt("group"));
        }
        return groupIds;
    }

    /**
     * Sites with a "user" key go to the virtual Shares or Beneficiaries group. Other sites get the
     * first group in Config.user.groups whose id they list, or Favorites when none matches or
     * there is no user.
     */
    public Group getGroup() {
        // WARNING: Virtual Group Definitions
        if (this.hasUser() && !this.isBeneficiary()) {
            return new Group(Group.Shares);
        }

        if (this.hasUser() && this.isBeneficiary()) {
            return new Group(Group.Beneficiaries);
        }

        ArrayList<Integer> groupIds = this.getGroupId();

        if (groupIds != null && Config.user != null) {
            for (Group aGroup : Config.user.groups) {
                if (groupIds.contains(aGroup.getId())) {
                    return aGroup;
                }
            }
        }

        // WARNING: Virtual Group Definitions
        return new Group(Group.Favorites);
    }

    /**
     * The default [0] from a missing "group" counts as having no group.
     */
    public boolean hasGroup() {
        for (int groupId : this.getGroupId()) {
            if (groupId > 0)
                return true;
        }
        return false;
    }

    public String getName() {
        return this.site.optString("name");
    }

    public void setName(String name) {
        try {
            this.site.put("name", name);
        } catch (JSONException e) {
        }
    }

    public void setImage(String image) throws JSONException {
        this.site.put("image", image);
    }

    public String getImage() {
        return this.site.optString("image");
    }

    public void setIconUrl(String icon) throws JSONException {
        this.site.put("icon", icon);
    }

    public void setLogin(Login login) {
        this.login = login;
    }

    public Passkey getPasskey() {
        return this.passkey;
    }

    /**
     * passkey must be non-null; its relying party id also becomes the login domain.
     */
    public void setPasskey(Passkey passkey) {
        this.passkey = passkey;
        this.login.setDomain(passkey.getRpId());
    }

    public int getFlags() {
        return this.site.optInt("flags", 0);
    }

    public void setFlags(int flags) {
        try {
            this.site.put("flags", flags);
        } catch (JSONException e) {
        }
    }

    public void addFlag(int flag) {
        this.setFlags(this.getFlags() | flag);
    }

    /**
     * True only when every bit of flag is set, so with flags 0x01, hasFlag(0x101) is false.
     */
    public boolean hasFlag(int flag) {
        return ((this.getFlags() & flag) == flag);
    }

    /**
     * Without a "privileges" key every privilege is allowed. Otherwise all requested bits must be
     * present; for example, privileges 3 allows Read (2) but not Update (4).
     */
    public boolean allowed(int privilege) {
        if (this.site.has("privileges")) {
            return ((this.site.optInt("privileges") & privilege) == privilege);
        }
        return true;
    }

    /**
     * Works on a copy from clone(), and the key is taken from Tools.key for that copy before
     * anything is merged.
     */
    public Site decrypt() throws Exception {
        Site copy;
        try {
            copy = this.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }

        byte[] key = Tools.key(copy);
        if (copy.site.has("encrypted")) {
            String data = Tools.decrypt(copy.site.getString("encrypted"), key);
            // Decrypted fields are merged into the copy's JSON and override plain values that
            // share a key. The passkey is then rebuilt from the merged "passkey" object, or
            // cleared.
            deepMerge(new JSONObject(data), copy.site);

            copy.passkey = (copy.site.has("passkey") ? new Passkey(copy.site.getJSONObject("passkey")) : null);
        }

        if (copy.login.inputs.size() > 0) {
            for (Input input : copy.login.inputs) {
                // Radio and checkbox values are left as stored; every other input that has a value
                // is decrypted in place on the copy's inputs.
                if (!"radio".equals(input.getType()) && !"checkbox".equals(input.getType()) && input.getValue() != null)
                    input.setValue(Tools.decrypt(input.getValue(), key));
            }
        }
        return copy;
    }

    /**
     * Returns "" for a missing or empty value, and decryption errors propagate; the overload below
     * logs them and returns defaultValue instead.
     */
    public String decrypt(Input input) throws Exception {
        if (input == null || input.getValue() == null || input.getValue().length() <= 0)
            return "";
        return Tools.decrypt(input.getValue(), Tools.key(this));
    }

    public String decrypt(Input input, String defaultValue) {
        try {
            if (input == null || input.getValue() == null || input.getValue().length() <= 0)
                return defaultValue;
            return Tools.decrypt(input.getValue(), Tools.key(this));
        } catch (Exception e) {
            Log.e(TAG, "Error decrypting input: " + e.getMessage(), e);
        }
        return defaultValue;
    }

    public String getKey() {
        return this.site.optString("key", null);
    }

    public int getUser() {
        return this.site.optInt("user");
    }

    /**
     * Only the key's presence counts, not its value; this drives the Shares and Beneficiaries
     * grouping.
     */
    public boolean hasUser() {
        return (this.site.has("user"));
    }

    public boolean isBeneficiary() {
        return (this.site.optBoolean("beneficiary"));
    }

    public long getCreated() {
        return this.site.optLong("created");
    }

    private void removeCookies(String domain) {
        CookieManager cm = CookieManager.getInstance();
        // Walks from the full host up through its parent domains until one label remains, so
        // "a.b.example.com" is cleared, then "b.example.com", then "example.com".
        while (domain.split("\\.").length > 1) {
            String cookies = cm.getCookie("https://" + domain);
            if (cookies != null && cookies.length() > 0) {
                String[] allCookies = cookies.split(";");

                for (int t = 0; t < allCookies.length; t++) {
                    String[] parts = allCookies[t].split("=");
                    // Each cookie name found is expired with an empty value and a past expiry, for
                    // both the bare and the dot-prefixed domain.
                    cm.setCookie(domain, parts[0].trim() + "=; Expires=Thu, 01 Jan 1970 00:00:01 GMT");
                    cm.setCookie("." + domain, parts[0].trim() + "=; Expires=Thu, 01 Jan 1970 00:00:01 GMT");
                }
            }
            domain = domain.substring(domain.indexOf(".") + 1, domain.length());
        }
    }

    /**
     * Any exception is swallowed, so steps already taken stay done. For example, a malformed URL
     * leaves "referred" stored without cookies being cleared or the page being loaded.
     */
    public void sso() {
        try {
            JSONObject jo = new JSONObject();
            jo.put("url", this.login.getUrl());
            jo.put("time", System.currentTimeMillis());
            jo.put("changepassword", false);
            jo.put("action", false);
            jo.put("loaded", false);

            this.site.put("referred", jo);
            URL url = new URL(login.getUrl());
            Log.i(TAG, "SSO for " + this.getName() + " - Clearing cookies for " + url.getHost());

            removeCookies(url.getHost());
            Browser.LoadUrl(this.login.getUrl());
        } catch (Exception e) {
        }
    }

    @Override
    public int compareTo(Site u) {
        if (this.getName() == null || u.getName() == null)
            return 0;

        //ascending order
        return this.getName().toLowerCase().compareTo(u.getName().toLowerCase());
    }

    /**
     * regex is kept only for password logins with a non-empty regex, and domain only for passkey
     * logins with a non-empty domain; otherwise both stay null.
     */
    public SiteEntity toEntity(int userId) {
        String regex = null;
        String domain = null;

        if (this.login != null) {
            if (this.login.getType() == LoginType.Password && this.login.getRegex().length() > 0) {
                regex = this.login.getRegex();
            }

            if (this.login.getType() == LoginType.Passkey && this.login.getDomain().length() > 0) {
                domain = this.login.getDomain();
            }
        }
        return new SiteEntity(this.getId(), userId, regex, domain, this.toJson().toString());
    }

    /**
     * Returns the backing object itself after writing the current login into it.
     */
    public JSONObject toJson() {
        try {
            this.site.put("login", this.login.toJson());
        } catch (JSONException je) {
        }

        return this.site;
    }

    public String getIconUrl() {
        return this.site.optString("icon");
    }

    public static String HostToName(String host) {
        String name = null;

        String[] parts = host.split("\\.");
        if (!String.join("", parts).matches("[0-9]+") &&  parts.length > 2 && host.trim().indexOf(' ') == -1) {
            int parts2get = 2;

            List<String> acceptables = Arrays.asList("com" ,"net", "org", "edu", "gov", "mil", "co");
            if (parts.length > 2 && acceptables.contains(parts[parts.length - 2])) {
                parts2get = 3;
            }

            name = String.join(".", Arrays.copyOfRange(parts, (parts.length - parts2get), parts.length));
        } else {
            name = host;
        }
        return name;
    }

    public static String HostToName(URL url) {
        return HostToName(url.getHost());
    }

    /**
     * Copies every source key into target. Where both hold objects they are merged recursively;
     * otherwise the source value replaces the target's, arrays included. If target holds a
     * non-object where source has an object, getJSONObject throws JSONException.
     */
    private static JSONObject deepMerge(JSONObject source, JSONObject target) throws JSONException {
        Iterator<String> keys = source.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = source.get(key);
            if (!target.has(key)) {
                // new value for "key":
                target.put(key, value);
            } else {
                // existing value for "key" - recursively deep merge:
                if (value instanceof JSONObject) {
                    JSONObject valueJson = (JSONObject) value;
                    deepMerge(valueJson, target.getJSONObject(key));
                } else {
                    target.put(key, value);
                }
            }
        }
        return target;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(this.toJson().toString());
    }

    @Override
    public Site clone() throws CloneNotSupportedException {
        try {
            return new Site(new JSONObject(this.toJson().toString()));
        } catch (Exception e) {
            return (Site) super.clone();
        }
    }

    /**
     * Never throws; returns a new default Site if cloning fails.
     */
    public Site cloneSafe() {
        try {
            return clone();
        } catch (Exception e) {
            return new Site();
        }
    }
}
