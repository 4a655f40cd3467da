/*
 * A list of JSON objects whose replace overwrites an equal element in place, or appends the item
 * when none matches.
 */
package com.log.me.once.extension;

import java.util.ArrayList;

import org.json.JSONObject;

class ConfigList extends ArrayList<JSONObject>
{
    public void replace(JSONObject item)
    {
        int indx = this.indexOf(item);

        if (indx != -1)
            this.set(indx, item);
        else
            this.add(item);
    }
}
