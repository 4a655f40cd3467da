/*
 * Holds Site objects in an ArrayList of ParentGroup and matches entries by site id rather than
 * identity, so a record loaded again replaces its older copy.
 */
package log.me.once.extension;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class SiteList extends ArrayList<ParentGroup> {
    public static SiteList toList (JSONArray array) throws JSONException {
        SiteList list = new SiteList();
        for (int c = array.length(), i = 0; i < c; i++) {
            try {
                // A record that fails to build is logged and skipped, so the list can be shorter
                // than the array.
                list.add(new Site(array.getJSONObject(i)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return list;
    }
    public Site getById(int id) {
        for (ParentGroup site : this) {
            if (((Site)site).getId() == id) return (Site) site;
        }
        return null;
    }
    public void replace(Site site) {
        int index;
        // Uses the id-based indexOf, so the first entry with the same id is replaced; otherwise
        // the site is appended.
        if ((index = indexOf(site)) != -1) {
            set (index, site);
        } else {
            add (site);
        }
    }
    @Override
    public int indexOf(Object site) {
        // The argument and every element are cast to Site; ArrayList.contains relies on this
        // method, so it also matches by id.
        int id = ((Site)site).getId();
        for (int size = size(), i = 0; i < size; i++) {
            if (((Site)get(i)).getId() == id) return i;
        }
        return -1;
    }
    public JSONArray toJson () throws JSONException {
        JSONArray array = new JSONArray();
        for (ParentGroup site : this) {
            array.put(((Site)site).toJson());
        }
        return array;
    }
}
