/*
 * Wraps a login's JSON (url, regex, type, domain, time) and keeps its inputs as a separate
 * InputList, which toJson writes back under "inputs". Setters swallow JSONException, and getters
 * give "" or 0 when a key is missing.
 */
package com.log.me.once.extension;

import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Login {
    private JSONObject login;

    public InputList inputs = null;

    public Login() {
        this.login = new JSONObject();
        this.inputs = new InputList();
    }

    public Login(JSONObject obj) throws JSONException {
        this.login = obj;
        // Removes "inputs" from the given object, so the caller's JSON no longer holds them until
        // toJson runs.
        this.inputs = obj.has("inputs") ? InputList.toList((JSONArray) obj.remove("inputs")) : new InputList();
    }

    public String getUrl() {
        return this.login.optString("url");
    }

    public void setUrl(String url) {
        try {
            this.login.put("url", url);
        } catch (JSONException je) {
        }
    }

    public String getRegex() {
        return this.login.optString("regex");
    }

    /**
     * The pattern is compiled case-insensitively on every call. A malformed stored regex makes
     * Pattern.compile throw PatternSyntaxException.
     */
    public Pattern getRegexPattern() {
        return Pattern.compile(getRegex(), Pattern.CASE_INSENSITIVE);
    }

    public void setRegex(String regex) {
        try {
            this.login.put("regex", regex);
        } catch (JSONException je) {
        }
    }

    /**
     * Returns 0 when the key is absent, which equals no LoginType value.
     */
    public int getType() {
        return this.login.optInt("type");
    }

    public String getDomain() { return this.login.optString("domain"); }

    public void setDomain(String domain) {
        try {
            this.login.put("domain", domain);
        } catch (JSONException je) {
        }
    }

    public long getTime() {
        return this.login.optLong("time");
    }

    public void setTime(long time) {
        try {
            this.login.put("time", time);
        } catch (JSONException je) {
        }
    }

    /**
     * Returns the backing object itself, now holding the current inputs.
     */
    public JSONObject toJson() throws JSONException {
        this.login.put("inputs", this.inputs.toJson());
        return this.login;
    }
}
