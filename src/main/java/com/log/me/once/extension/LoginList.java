package com.log.me.once.extension;

import org.json.JSONException;
import org.json.JSONObject;

class LoginList extends ConfigList {
    @Override
    public int indexOf(Object remove) {
        try {
            int index = ((JSONObject) remove).getInt("id");
            int size = this.size();
            for (int i = 0; i < size; i++)
                    if (this.get(i).getInt("id") == index)
                        return i;
        } catch (JSONException je) {
            return super.indexOf(remove);
        }
        return -1;
    }
}
