/*
 * Holds a user's sites and finds, replaces and removes them by site id. It can be built from a
 * JSON array or from database entities. When replace or removeById is given a Context, the change
 * is also written to the site table; without one, only the list changes. replace relies on the
 * overridden indexOf, which compares ids rather than object equality.
 */
package com.log.me.once.extension;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SiteList extends ArrayList<Site> {
    /**
     * Entries that fail to parse are logged and skipped, so the result can be shorter than the
     * input array.
     */
    public static SiteList toList(JSONArray sites) {
        SiteList set = new SiteList();

        for (int i = 0, l = sites.length(); i < l; i += 1) {
            try {
                JSONObject s = sites.getJSONObject(i);
                set.add(new Site(s));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return set;
    }

    public static SiteList toList(List<SiteEntity> sites) {
        SiteList set = new SiteList();

        for (SiteEntity site : sites) {
            try {
                // A failing load drops only that entity; the rest are still added.
                set.add(site.load());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return set;
    }

    /**
     * Linear scan by id; returns null when no site has the id.
     */
    public Site getById(int id) {
        for (Site site : this) {
            if (site.getId() == id) {
                return site;
            }
        }

        return null;
    }

    public void removeById(int id) {
        removeById(id, null);
    }

    public void removeById(int id, Context context) {
        for (Site site : this) {
            if (site.getId() == id) {
                // Removing inside a for-each works only because the loop breaks right after; going
                // on would throw ConcurrentModificationException. The database row is deleted only
                // when the id was found in the list.
                remove(site);
                if (context != null) {
                    SiteDao siteDao = AppDatabase.Companion.getInstance(context).siteDao();
                    siteDao.deleteById(id);
                }
                break;
            }
        }
    }

    public List<Site> getByPasskeyDomain(String domain) {
        return this.stream().filter(new Predicate<Site>() {
            @Override
            public boolean test(Site site) {
                return site.login != null
                        && site.login.getType() == LoginType.Passkey
                        && domain.equals(site.login.getDomain());
            }
        }).collect(Collectors.toList());
    }

    public void replace(Site site) {
        replace(site, null);
    }

    public void replace(Site site, Context context) {
        // Because indexOf matches by id, a site whose id is already present overwrites that entry
        // in place; otherwise it is appended.
        int index = indexOf(site);
        if (index != -1) set(index, site);
        else add(site);
        if (context != null) {
            AppDatabase db = AppDatabase.Companion.getInstance(context);
            // The row is stored under the id of the logged-in user from Config, not a user taken
            // from the site.
            SiteEntity entity = site.toEntity(Config.user.getId());
            db.siteDao().insert(entity);
        }
    }

    @Override
    public int indexOf(Object site) {
        // Casts its argument, so only Site instances may be passed.
        final int id = ((Site) site).getId();
        for (int i = 0, l = size(); i < l; i += 1) {
            if (get(i).getId() == id) return i;
        }

        return -1;
    }

    public JSONArray toJson() throws JSONException {
        JSONArray sites = new JSONArray();
        for (Site site : this) {
            sites.put(site.toJson());
        }
        return sites;
    }
}
