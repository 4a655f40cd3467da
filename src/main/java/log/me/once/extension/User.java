/*
 * Wraps the logged-in user's JSON record, moving its sites and groups arrays into a SiteList and
 * GroupList that toJson writes back into the same object. Getters read fields straight from the
 * JSON, mostly with defaults when absent. Profile fields accept either an object or an array whose
 * first element is used. getKey, getShare and hasDirectory feed the key derivation in Tools.
 */
package log.me.once.extension;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class User {
    public SiteList sites = null;
    public GroupList groups = null;
    private JSONObject user;

    public User (JSONObject user) throws JSONException {
        this.user = user;
        // The arrays are removed from the JSON, so until toJson runs the lists are their only
        // copy.
        this.sites = SiteList.toList((JSONArray)user.remove("sites"));
        this.groups = GroupList.toList((JSONArray)user.remove("groups"));
    }
    public int getId () {
        return user.optInt("id");
    }
    public JSONObject getShare () {
        return user.optJSONObject("share");
    }
    public String getKey () {
        // Returns null rather than an empty string when no key is stored, which Tools.key checks
        // for.
        return user.optString("key", null);
    }
    public void setKey (String key) {
        try {
            // putOpt does nothing when the value is null, so setKey(null) leaves an existing key
            // in place; a JSONException is only logged.
            user.putOpt("key", key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    public String getSession () {
        return user.optString("session");
    }
    public String getName () {
        // Lowercased and trimmed, so "  AB " reads as "ab".
        return user.optString("name").toLowerCase().trim();
    }

    public int getLicense () {
        // An absent license yields 0.
        return user != null && user.has("license") ? user.optInt("license") : 0;
    }

    public void setNever (JSONObject never) throws JSONException {
        user.put("never", never);
    }

    public JSONObject toJson () throws JSONException {
        user.put("sites", sites.toJson());
        user.put("groups", groups.toJson());
        return user;
    }
    public String getFirstName () throws JSONException {
        // get throws JSONException when profile is missing; an array profile uses its first
        // element.
        if(user.get("profile") instanceof JSONObject) {
            return user.getJSONObject("profile").optString("firstname");
        } else {
            return user.getJSONArray("profile").getJSONObject(0).optString("firstname");
        }
    }
    public String getLastName () throws JSONException {
        if(user.get("profile") instanceof JSONObject) {
            String lastName = user.getJSONObject("profile").optString("lastname");
            // The literal text "null", as left by a JSON null, is treated like an empty last name.
            if (lastName == null || lastName.equals("null") || lastName.equals("")) {
                return "";
            }
            return lastName;
        } else {
            String lastName = user.getJSONArray("profile").getJSONObject(0).optString("lastname");
            if (lastName == null || lastName.equals("null") || lastName.equals("")) {
                return "";
            }
            return lastName;
        }
    }
    public String getGender () throws JSONException {
        if(user.get("profile") instanceof JSONObject) {
            return user.getJSONObject("profile").optString("gender");
        } else {
            return user.getJSONArray("profile").getJSONObject(0).optString("gender");
        }
    }
    public void setProfile (String firstname, String lastname, String gender) {
        try {
            // Null names are stored as empty strings and a null gender keeps the current one; a
            // missing profile is only logged.
            if(user.get("profile") instanceof JSONObject) {
                user.getJSONObject("profile").put("lastname", lastname != null ? lastname : "");
                user.getJSONObject("profile").put("firstname", firstname != null ? firstname : "");
                if (gender != null) {
                    user.getJSONObject("profile").put("gender", gender);
                }
            } else {
                user.getJSONArray("profile").getJSONObject(0).put("lastname", lastname != null ? lastname : "");
                user.getJSONArray("profile").getJSONObject(0).put("firstname", firstname != null ? firstname : "");
                if (gender != null) {
                    user.getJSONArray("profile").getJSONObject(0).put("gender", gender);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Integer getProfileCompleteness () {
        return user.optInt("profileCompleteness");
    }

    public String getAveragePasswordStrength () {
        return user.optString("averagePasswordStrength");
    }

    public String getUserLoginTime () {
        return user.optString("userLoginTime");
    }

    public String getPictureUrl () {
        return user.optString("pictureUrl");
    }

    public String getUserId () {
        // Same id as getId but as text, e.g. 42 becomes "42".
        return user.optString("id");
    }

    public int getRewards () {
        return user.optJSONObject("rewards").optInt("score");
    }
    public String getDefaultImage () throws JSONException {
        return user.getJSONObject("default").optString("image");
    }
    public boolean hasDirectory () {
        // Only the key's presence matters; in Tools.key it decides whether the user key is
        // unlocked with the password or read from Base64.
        return user.has("directory");
    }
}
