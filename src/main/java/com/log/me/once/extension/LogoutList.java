/*
 * Looks up logout entries by their "host" string, compared exactly. If the item or a scanned entry
 * has no host, the lookup falls back to ordinary ArrayList equality.
 */
package com.log.me.once.extension;

import org.json.JSONException;
import org.json.JSONObject;

class LogoutList extends ConfigList {
    @Override
    public int indexOf(Object item) {
        try {
            String host = ((JSONObject) item).getString("host");
            int size = this.size();
            for (int i = 0; i < size; i++)
                if (this.get(i).getString("host").equals(host))
                    return i;
        } catch (JSONException je) {
            return super.indexOf(item);
        }
        return -1;
    }
}
