/*
 * Holds Group entries, builds them from a JSON array, and prepends the groups that are not stored.
 * virtuals always starts with Favorites, adds Shares and Beneficiaries only when some site
 * qualifies, and appends this list's groups when merge is true. Any element that is not a JSON
 * object is skipped during parsing, so the result can be shorter than the array.
 */
package log.me.once.extension;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;

public class GroupList extends ArrayList<ParentGroup> {
    public static GroupList toList(JSONArray array) throws JSONException {
        GroupList groups = new GroupList();
        int i = 0;
        for (int l = array.length(); i < l; i++) {
            try {
                groups.add(new Group(array.getJSONObject(i)));
            }
            catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        return groups;
    }

    public GroupList virtuals(boolean merge) {
        GroupList extra = new GroupList();
        extra.add(new Group(-1));
        boolean shares = false;
        boolean beneficiaries = false;
        SiteList sites = Config.user.sites;

        for (ParentGroup site : sites) {
            // The two flags are set independently: a site with a user that is not a beneficiary
            // enables Shares, and one that is a beneficiary enables Beneficiaries. With only
            // shared sites, for example, the result starts [-1, -2].
            if (shares == false && ((Site) site).hasUser() && !((Site) site).isBeneficiary()) {
                shares = true;
            }
            if (beneficiaries == false && ((Site) site).hasUser() && ((Site) site).isBeneficiary()) {
                beneficiaries = true;
            }
        }

        if (shares) {
            extra.add(new Group(-2));
        }

        if (beneficiaries) {
            extra.add(new Group(-3));
        }

        if (merge == true) {
            extra.addAll(this);
        }

        return extra;
    }

    public GroupList virtuals() {
        return virtuals(true);
    }

    /**
     * Each entry is cast to Group; the array holds the groups' own JSON objects.
     */
    public JSONArray toJson() {
        JSONArray array = new JSONArray();
        Iterator<ParentGroup> group = iterator();

        while (group.hasNext()) {
            array.put(((Group) group.next()).toJson());
        }

        return array;
    }

}
