/*
 * Wraps one JSON site entry from the username list. It reads id and username without throwing, and
 * uses the username as the spinner text.
 */
package log.me.once.windows;

import org.json.JSONException;
import org.json.JSONObject;

class Site {
    JSONObject site;

    public Site(JSONObject site) throws JSONException {
        this.site = site;
    }

    /**
     * Returns -1 when "id" is missing or cannot be read as an int.
     */
    public int getId() {
        int id = -1;
        try {
            id = site.getInt("id");

        } catch(JSONException e) {

        }

        return id;
    }

    /**
     * Returns "" when "username" is missing or cannot be read.
     */
    public String getUsername() {
        String username = "";

        try {
            username = site.getString("username");
        } catch (JSONException e) {

        }

        return username;
    }

    public String toString() {
        return getUsername();
    }
}
