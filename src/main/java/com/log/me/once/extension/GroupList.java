/*
 * Collects Group objects from a JSON array or from stored GroupEntity records, and serializes them
 * back to a JSON array. It can also put the virtual groups implied by the user's sites in front of
 * the real ones.
 */
package com.log.me.once.extension;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class GroupList extends ArrayList<Group> {
    public GroupList() {

    }

    /**
     * Any element that cannot be read or turned into a Group is skipped after its stack trace is
     * printed, so the result can be shorter than the array.
     */
    public static GroupList toList(JSONArray json) {
        int size = json.length();
        GroupList list = new GroupList();
        for (int i = 0; i < size; i++) {
            try {
                list.add(new Group(json.getJSONObject(i)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    public static GroupList toList(List<GroupEntity> groups) {
        GroupList list = new GroupList();
        for (GroupEntity group : groups) {
            list.add(new Group(group.jsonObject()));
        }
        return list;
    }

    /**
     * Favorites always comes first. Shares follows if any of Config.user's sites has a user and is
     * not a beneficiary, then Beneficiaries if one has a user and is a beneficiary. The real
     * groups follow only with includeCurrent.
     */
    public GroupList virtuals(boolean includeCurrent) {
        GroupList myList = new GroupList();
        myList.add(new Group(Group.Favorites));
        boolean sso = false;
        boolean ben = false;
        for (Site s : Config.user.sites) {
            if (s.hasUser() && !s.isBeneficiary()) sso = true;
            if (s.hasUser() && s.isBeneficiary()) ben = true;
        }

        if (sso) {
            myList.add(new Group(Group.Shares));
        }
        if (ben) {
            myList.add(new Group(Group.Beneficiaries));
        }
        if (includeCurrent)
            myList.addAll(this);
        return myList;
    }

    public GroupList virtuals() {
        return this.virtuals(true);
    }

    public JSONArray toJson() {
        JSONArray array = new JSONArray();
        for (Group current : this)
            array.put(current.toJson());
        return array;
    }
}
