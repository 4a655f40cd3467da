/*
 * Matches entries by their "host" string. If the item or any earlier entry lacks a host, it falls
 * back to plain object equality.
 */
package log.me.once.extension;

import org.json.JSONException;
import org.json.JSONObject;

class LogoutList extends ConfigList {
    public int indexOf(Object item) {
        try {
            String host = ((JSONObject) item).getString("host");
            for (int i = 0, l = size(); i < l; i++) {
                if (get(i).getString("host").equals(host)) {
                    return i;
                }
            }
            return -1;
        } catch (JSONException e) {
            return super.indexOf(item);
        }
    }
}
