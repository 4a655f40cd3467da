/*
 * Looks up login entries by their integer "id" rather than by object equality. When the item or a
 * scanned entry lacks an id, the JSONException falls back to the ordinary ArrayList lookup.
 */
package com.log.me.once.extension;

import org.json.JSONException;
import org.json.JSONObject;

class LoginList extends ConfigList {
    @Override
    public int indexOf(Object item) {
        try {
            int id = ((JSONObject) item).getInt("id");
            int size = this.size();
            for (int i = 0; i < size; i++)
                    if (this.get(i).getInt("id") == id)
                        return i;
        } catch (JSONException je) {
            return super.indexOf(item);
        }
        return -1;
    }
}
