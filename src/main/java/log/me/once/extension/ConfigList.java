/*
 * Lists JSON objects; replace overwrites the entry that indexOf matches, or appends one, and
 * subclasses define matching.
 */
package log.me.once.extension;

import java.util.ArrayList;

import org.json.JSONObject;

class ConfigList extends ArrayList<JSONObject> {
    public void replace(JSONObject item) {
        int index = indexOf(item);
        if (index != -1) {
            set(index, item);
        }
        else {
            add(item);
        }
    }
}
