/*
 * Wraps a user's JSON record together with that user's sites and groups, loaded either from the
 * database by id or from a JSON object. In memory the site and group arrays live outside the JSON.
 * The JSON constructor removes them, toJson puts them back into the same object, and toEntity
 * strips them again before the record is saved. Accessors read fields with opt-style defaults.
 * saveDb writes the user row and makes the site and group tables match the in-memory lists.
 */
package com.log.me.once.extension;

import android.content.Context;

import com.log.me.once.utils.UserLicense;

import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class User {
    public SiteList sites = null;
    public GroupList groups = null;

    /**
     * The backing JSON record; accessors read and write this object directly.
     */
    private JSONObject user;

    public User(AppDatabase db, int id) throws JSONException {
        UserDao userDao = db.userDao();
        SiteDao siteDao = db.siteDao();
        GroupDao groupDao = db.groupDao();

        // Expects a stored user row for the id; sites and groups are fetched by the same id.
        UserEntity user = userDao.getById(id);
        List<SiteEntity> sites = siteDao.getByUserId(id);
        List<GroupEntity> groups = groupDao.getByUserId(id);

        this.user = user.jsonObject();
        this.sites = SiteList.toList(sites);
        this.groups = GroupList.toList(groups);
    }

    public User(JSONObject user) {
        this.user = user;
        // remove takes the arrays out of the JSON, so they exist only in sites and groups until
        // toJson restores them.
        this.sites = user.has("sites") ? SiteList.toList((JSONArray) user.remove("sites")) : new SiteList();
        this.groups = user.has("groups") ? GroupList.toList((JSONArray) user.remove("groups")) : new GroupList();
    }

    /**
     * Returns 0 when the id field is absent.
     */
    public int getId() {
        return user.optInt("id");
    }

    public void setId(int id) {
        try {
            user.put("id", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns 0 when absent; use hasOwner to tell a missing owner from owner 0.
     */
    public int getOwner() {
        return user.optInt("owner");
    }

    public boolean hasOwner() {
        return user.has("owner");
    }

    public JSONObject getShare() {
        return user.optJSONObject("share");
    }

    public boolean hasShare() {
        return user.optJSONObject("share") != null;
    }

    /**
     * Returns null when keys or its password entry is missing.
     */
    public Key getPasswordKey() {
        try {
            JSONObject keys = this.user.getJSONObject("keys");
            return new Key(keys.get("password"));
        } catch (JSONException e) {
            // Not valid password key
        }

        return null;
    }

    /**
     * Needs an existing keys object; otherwise the exception is only printed and nothing is
     * stored.
     */
    public void setPasswordKey(Key key) {
        try {
            this.user.getJSONObject("keys").putOpt("password", key.toJson());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getSession() {
        return user.optString("session");
    }

    public String getName() {
        return user.optString("name").toLowerCase().trim();
    }

    /**
     * The name getters return null only when the profile is missing or unreadable. A profile
     * without a name field yields an empty string, so firstname "Ann" with no lastname gives "Ann
     * " here.
     */
    public String getDisplayName() {
        if (getFirstName() != null && getLastName() != null) return getFirstName() + " " + getLastName();
        else if (getFirstName() != null) return getFirstName();
        else if (getLastName() != null) return getLastName();
        else return "";
    }

    /**
     * Returns an empty string when rewards or its score is missing.
     */
    public String getRewardsSore() {
        try {
            JSONObject rewards = user.getJSONObject("rewards");
            return rewards.getString("score");
        } catch (Exception ex) {
        }

        return "";
    }

    /**
     * Returns 0 when there is no license field; isBusiness compares this number with the
     * UserLicense threshold.
     */
    public int getLicense() {
        if (user != null && user.has("license"))
            return user.optInt("license");

        return 0;
    }

    public boolean isBusiness() {
        return getLicense() >= UserLicense.Business;
    }

    public void setNever(JSONObject never) throws JSONException {
        user.put("never", never);
    }

    /**
     * Entities are built before any write; every site and group row is tagged with this user's id.
     */
    public void saveDb(Context context) {
        AppDatabase db = AppDatabase.Companion.getInstance(context);

        final User user = this;

        UserEntity entity = user.toEntity();
        SiteEntity[] sites = user.sites.stream().map(new Function<Site, SiteEntity>() {
            @Override
            public SiteEntity apply(Site site) {
                return site.toEntity(user.getId());
            }
        }).collect(Collectors.toList()).toArray(new SiteEntity[]{});

        GroupEntity[] groups = user.groups.stream().map(new Function<Group, GroupEntity>() {
            @Override
            public GroupEntity apply(Group group) {
                return group.toEntity(user.getId());
            }
        }).collect(Collectors.toList()).toArray(new GroupEntity[]{});

        db.userDao().insert(entity);
        // Stored rows whose id is no longer in the in-memory list are deleted before the current
        // list is inserted, so the tables end up matching sites and groups.
        for (SiteEntity stored : db.siteDao().getByUserId(user.getId()))
            if (user.sites.getById(stored.getId()) == null)
                db.siteDao().delete(stored);
        db.siteDao().insert(sites);
        for (GroupEntity stored : db.groupDao().getByUserId(user.getId()))
            if (user.groups.stream().noneMatch(group -> group.getId() == stored.getId()))
                db.groupDao().delete(stored);
        db.groupDao().insert(groups);
    }

    /**
     * Strips sites and groups, which have their own tables, and stamps the row with the current
     * time in milliseconds. This also changes the object an earlier toJson returned.
     */
    public UserEntity toEntity() {
        this.user.remove("sites");
        this.user.remove("groups");

        return new UserEntity(getId(), System.currentTimeMillis(), this.user.toString());
    }

    public JSONObject toJson() throws JSONException {
        user.put("sites", sites.toJson());
        user.put("groups", groups.toJson());

        return user;
    }

    /**
     * profile may be an object or an array whose first element holds the fields; any failure,
     * including a missing profile, gives null.
     */
    public String getFirstName() {
        try {
            if (!(user.get("profile") instanceof JSONObject)) {
                JSONArray profile = user.getJSONArray("profile");
                return profile.getJSONObject(0).optString("firstname");
            } else {
                JSONObject profile = user.getJSONObject("profile");
                return profile.optString("firstname");
            }
        } catch (Exception ex) {
            return null;
        }
    }

    public String getLastName() {
        try {
            if (!(user.get("profile") instanceof JSONObject)) {
                JSONArray profile = user.getJSONArray("profile");
                return profile.getJSONObject(0).optString("lastname");
            } else {
                JSONObject profile = user.getJSONObject("profile");
                return profile.optString("lastname");
            }
        } catch (Exception ex) {
            return null;
        }
    }

    public String getGender() {
        try {
            if (!(user.get("profile") instanceof JSONObject)) {
                JSONArray profile = user.getJSONArray("profile");
                return profile.getJSONObject(0).optString("gender");
            } else {
                JSONObject profile = user.getJSONObject("profile");
                return profile.optString("gender");
            }
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Null names are stored as empty strings, while a null gender keeps the current value. With no
     * existing profile, nothing is written.
     */
    public void setProfile(String name, String lastname, String gender) {
        try {
            if (!(user.get("profile") instanceof JSONObject)) {
                user.getJSONArray("profile").getJSONObject(0).put("lastname", lastname != null ? lastname : "");
                user.getJSONArray("profile").getJSONObject(0).put("firstname", name != null ? name : "");
                if (gender != null) {
                    user.getJSONArray("profile").getJSONObject(0).put("gender", gender);
                }
            } else {
                user.getJSONObject("profile").put("lastname", lastname != null ? lastname : "");
                user.getJSONObject("profile").put("firstname", name != null ? name : "");
                if (gender != null) {
                    user.getJSONObject("profile").put("gender", gender);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public Integer getProfileCompleteness() {
        return user.optInt("profileCompleteness");
    }

    public String getAveragePasswordStrength() {
        return user.optString("averagePasswordStrength");
    }

    /**
     * Stored in seconds and returned in milliseconds, so 1500 becomes 1500000; 0 when absent.
     */
    public long getLastLogin() {
        long lastLogin = user.optLong("lastLogin", 0);
        return lastLogin * 1000;
    }

    public long getLastLogout() {
        long lastLogout = user.optLong("lastLogout", 0);
        return lastLogout * 1000;
    }

    public String getPictureUrl() {
        return user.optString("pictureUrl");
    }

    public void setPictureUrl(String pictureUrl) {
        try {
            user.put("pictureUrl", pictureUrl);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The same id as getId but as text, so 42 gives "42"; empty when absent.
     */
    public String getUserId() {
        return user.optString("id");
    }

    public int getRewards() {
        return user.optJSONObject("rewards").optInt("score");
    }

    /**
     * Throws JSONException when there is no default object; image is empty when missing.
     */
    public String getDefaultImage() throws org.json.JSONException {
        JSONObject defaultObject = user.getJSONObject("default");
        return defaultObject.optString("image");
    }

    public boolean hasDirectory() {
        return user.has("directory");
    }

    public JSONObject getSettings() {
        return user.optJSONObject("settings");
    }
}
