/*
 * Matches entries by their integer "id". If the item or any earlier entry lacks one, it falls back
 * to plain object equality.
 */
package log.me.once.extension;

import org.json.JSONException;
import org.json.JSONObject;

class LoginList extends ConfigList {
    public int indexOf(Object item) {
        try {
            int id = ((JSONObject) item).getInt("id");
            for (int i = 0, l = size(); i < l; i++) {
                if (get(i).getInt("id") == id) {
                    return i;
                }
            }
            return -1;
        } catch (JSONException e) {
            return super.indexOf(item);
        }
    }
}
