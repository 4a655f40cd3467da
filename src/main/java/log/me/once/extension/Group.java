/*
 * Wraps one group record held as JSON. The three negative ids stand for groups that are not
 * stored, whose names are fixed and whose sites are chosen from Config.user.sites by user and
 * beneficiary status. Ordinary groups take the sites whose group ids contain their id, and take as
 * children the groups whose parent equals their id. Every lookup scans the shared Config.user
 * lists, so the user must be loaded first.
 */
package log.me.once.extension;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class Group implements ParentGroup {
	public static final int Beneficiaries = -3;
	public static final int Favorites = -1;
	public static final int Shares = -2;
	private JSONObject group;

	public Group(JSONObject data) {
		// Keeps the given object itself, so the setters change the caller's JSON as well.
		this.group = data;
	}

	/**
	 * Used for groups that are not stored: the new object holds only the id.
	 */
	public Group(int id) {
		this(new JSONObject());
		try {
			this.group.put("id", id);
		}
		catch (JSONException exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * A missing id reads as 0.
	 */
	public int getId() {
		return this.group.optInt("id");
	}

	public void setInt(int id) throws JSONException {
		this.group.put("id", id);
	}

	public int getParentId() {
		return this.group.optInt("parent");
	}

	public void setParent(int parent) throws JSONException {
		this.group.put("parent", parent);
	}

	/**
	 * Scans all of Config.user.groups and casts each entry to Group. A group with no parent reads
	 * as parent 0, so it counts as a child of a group whose id is 0.
	 */
	public ArrayList<ParentGroup> getChildGroup() {
		GroupList groups = new GroupList();
		for (ParentGroup child : Config.user.groups) {
			if (((Group) child).getParentId() == this.group.optInt("id")) {
				groups.add(child);
			}
		}
		return groups;
	}

	/**
	 * Beneficiaries takes sites that have a user and are beneficiaries, and Shares takes sites
	 * that have a user and are not. Favorites takes sites with neither a group nor a user. Any
	 * other id takes sites whose group id collection contains it, and sites with a null collection
	 * are skipped.
	 */
	public SiteList getSites() {
		SiteList result = new SiteList();
		int id = getId();
		SiteList sites = Config.user.sites;
        Iterator iterator;
		switch (id) {
        case Beneficiaries /*-3*/:
            iterator = sites.iterator();
            while (iterator.hasNext()) {
                ParentGroup site1 = (ParentGroup) iterator.next();
                if (((Site) site1).hasUser()) {
                    if (((Site) site1).isBeneficiary()) {
                        result.add(site1);
                    }
                }
            }
            break;
        case Shares /*-2*/:
            iterator = sites.iterator();
            while (iterator.hasNext()) {
                ParentGroup site = (ParentGroup) iterator.next();
                if (((Site) site).hasUser()) {
                    if (!((Site) site).isBeneficiary()) {
                        result.add(site);
                    }
                }
            }
            break;
        case Favorites /*-1*/:
            iterator = sites.iterator();
            while (iterator.hasNext()) {
                ParentGroup site = (ParentGroup) iterator.next();
                if (!((Site) site).hasGroup()) {
                    if (!((Site) site).hasUser()) {
                        result.add(site);
                    }
                }
            }
            break;
        default:
            iterator = sites.iterator();
            while (iterator.hasNext()) {
                ParentGroup site = (ParentGroup) iterator.next();
                if (((Site) site).getGroupId() != null) {
                    if (((Site) site).getGroupId().contains(id)) {
                        result.add(site);
                    }
                }
            }
            break;
        }
		return result;
	}

	/**
	 * The three negative ids get fixed labels; any other group returns its stored name, or "" when
	 * none is set.
	 */
	public String getName() {
		switch (getId()) {
		case Beneficiaries:
			return "My Beneficiaries";
		case Shares:
			return "Shared with Me";
		case Favorites:
			return "Favorites";
		}
		return this.group.optString("name");
	}

	public void setName(String name) throws JSONException {
		this.group.put("name", name);
	}

	public JSONObject toJson() {
		return this.group;
	}

	/**
	 * Both counts rebuild their lists with a full scan on every call.
	 */
	public int getSitesCount() {
		return getSites().size();
	}

	public int getChildGroupCount() {
		return getChildGroup().size();
	}
}
