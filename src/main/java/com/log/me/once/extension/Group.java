/*
 * Wraps a group as a JSON object and derives its contents from the loaded Config.user on every
 * call. Children are the user groups whose parent equals this id, and sites are filtered from the
 * user's site list. Three negative ids stand for virtual groups (Favorites, Shares and
 * Beneficiaries) with fixed names and their own site filters. A group travels through a Parcel as
 * its JSON text.
 */
package com.log.me.once.extension;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Group implements ParentGroup, Parcelable
{
    public static final int Favorites = -1;
    public static final int Shares = -2;
    public static final int Beneficiaries = -3;

    public static final Parcelable.Creator<Group> CREATOR = new Parcelable.Creator<Group>()
    {
        // An unparseable parcel string yields an empty group instead of an exception.
        public Group createFromParcel(Parcel in) {
            try {
                return new Group(in);
            } catch (JSONException e) {
                return new Group();
            }
        }

        public Group[] newArray(int size) {
            return new Group[size];
        }
    };

    private JSONObject group;

    public Group(JSONObject data)
    {
        group = data;
    }

    public Group()
    {
        group = new JSONObject();
    }

    protected Group(Parcel in) throws JSONException
    {
        this(new JSONObject(in.readString()));
    }

    /**
     * A failed put is only printed, which leaves an empty group.
     */
    public Group(int id)
    {
        this(new JSONObject());

        try
        {
            group.put("id", id);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }

    }

    /**
     * optInt gives 0 when id is missing.
     */
    public int getId()
    {
        return group.optInt("id");
    }

    public void setId(int id) throws JSONException
    {
        group.put("id", id);
    }

    public String getKey()
    {
        return group.optString("key", null);
    }

    public boolean hasKey()
    {
        return group.has("key");
    }

    /**
     * Gives 0 when no parent is set, so top-level groups count as children of a group with id 0.
     */
    public int getParentId()
    {
        return group.optInt("parent");
    }

    public void setParent(int parent) throws JSONException
    {
        group.put("parent", parent);
    }

    /**
     * Scans all of the user's groups on each call, so getChildGroupCount repeats the full scan.
     */
    public ArrayList<Group> getChildGroup()
    {
        GroupList sub = new GroupList();

        for(Group g : Config.user.groups)
        {
            if (g.getParentId() == group.optInt("id"))
            {
                sub.add(g);
            }
        }

        return sub;
    }

    public int getChildGroupCount()
    {
        return getChildGroup().size();
    }

    public SiteList getSites()
    {
        SiteList sites = new SiteList();
        int id = getId();
        SiteList allSites = Config.user.sites;

        // Favorites takes sites with no group and no user. Shares takes sites with a user that are
        // not beneficiaries, and Beneficiaries takes those that are. Any other id takes sites
        // whose group id list contains it, skipping sites with no list.
        switch (id)
        {
            case Favorites:
                for (Site site : allSites)
                {
                    if (!site.hasGroup() && !site.hasUser())
                        sites.add(site);
                }
                break;
            case Shares:
                for (Site site : allSites)
                {
                    if (site.hasUser() && !site.isBeneficiary())
                        sites.add(site);
                }
                break;
            case Beneficiaries:
                for (Site site : allSites)
                {
                    if (site.hasUser() && site.isBeneficiary())
                        sites.add(site);
                }
                break;
            default:
                for (Site site : allSites)
                {
                    if (site.getGroupId() != null && site.getGroupId().contains(id))
                        sites.add(site);
                }
        }

        return sites;
    }

    public int getSitesCount()
    {
        return getSites().size();
    }

    public String getName()
    {
        switch (getId())
        {
            case Favorites:
                return "Favorites";
            case Shares:
                return "Shared with Me";
            case Beneficiaries:
                return "My Beneficiaries";
            default:
                // optString gives an empty string when name is missing.
                return group.optString("name");
        }
    }

    public void setName(String name) throws JSONException
    {
        group.put("name", name);
    }

    public GroupEntity toEntity(int uid)
    {
        return new GroupEntity(getId(), uid, toJson().toString());
    }

    /**
     * Returns the backing object itself, so edits to it change this group.
     */
    public JSONObject toJson()
    {
        return group;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i)
    {
        parcel.writeString(toJson().toString());
    }

    @Override
    public int describeContents()
    {
        return 0;
    }
}
