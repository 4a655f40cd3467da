/*
 * Wraps one JSON object for a stored site. It returns its id or username, falling back to -1 or ""
 * when the key cannot be read, and shows the username as the spinner text.
 */
package com.log.me.once.windows;

import org.json.JSONException;
import org.json.JSONObject;

class Site {
    JSONObject site;

    public Site(JSONObject object) throws JSONException {
        site = object;
    }

    public int getId() {
        try {
            return site.getInt("id");
        } catch (JSONException e) {
            return -1;
        }
    }

    public String getUsername() {
        try {
            return site.getString("username");
        } catch (JSONException e) {
            return "";
        }
    }

    @Override
    public String toString() {
        return getUsername();
    }
}
