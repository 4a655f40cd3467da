/*
 * Lets the autofill service reach the user's vault when the main app has not loaded a user. If
 * Config holds no loaded user, it restores the last user from the local database and per-user
 * secure preferences, along with the auth token and lockout state, then reads candidate sites from
 * the database. If a user is loaded, it filters the in-memory site list instead. Whether a site
 * matches is decided by caller-supplied predicates over passkey domains or password regexes.
 * Config, GlobalApplication.AUTHTOKEN and LockoutHandler are shared static state written here.
 */
package com.log.me.once.autofill;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Base64;
import android.util.Log;

import com.log.me.once.content.SecurePreferences;
import com.log.me.once.extension.AppDatabase;
import com.log.me.once.extension.Config;
import com.log.me.once.extension.LoginType;
import com.log.me.once.extension.Site;
import com.log.me.once.extension.SiteDao;
import com.log.me.once.extension.SiteEntity;
import com.log.me.once.extension.SiteEntityPasskey;
import com.log.me.once.extension.SiteEntityPassword;
import com.log.me.once.extension.User;
import com.log.me.once.extension.UserEntity;
import com.log.me.once.helpers.GlobalApplication;
import com.log.me.once.helpers.LockoutHandler;
import com.log.me.once.http.tasks.SessionCheck;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class Utils {
    private static final String TAG = Utils.class.getName();

    /**
     * Returns true at once when a user is loaded. Otherwise it needs a stored lastAuthToken for
     * the last user id, then loads the user and lockout state, and returns false if any of that
     * throws.
     */
    public static boolean hasUser(Context context) {
        if (!Config.loaded || Config.user == null) {
            AppDatabase db = AppDatabase.Companion.getInstance(context);
            int userId = db.userDao().getLastUserId();
            SharedPreferences prefs = SecurePreferences.createByUserId(userId, context);

            if (!prefs.contains("lastAuthToken")) {
                return false;
            }

            try {
                Config.loadUser(userId, context);
                LockoutHandler.load(prefs);
                // When a lock-on time is configured, the current time is recorded as the lock
                // timestamp.
                if (LockoutHandler.LockOnTime > 0) {
                    LockoutHandler.LockTimeMiliseconds = System.currentTimeMillis();
                }

                long currentTime = System.currentTimeMillis();
                long lastSessionCheckTime = prefs.getLong("lastSessionCheck", 0);
                // Runs only with a non-empty token and when the last check is more than
                // SessionCheckFrequency old. A missing timestamp reads as 0, so the first call
                // checks. With the last check at 0, a time of 3,600,001 ms checks but 3,600,000
                // does not. The timestamp is saved before starting, so calls within the next hour
                // skip the check.
                if (!(GlobalApplication.AUTHTOKEN == null || GlobalApplication.AUTHTOKEN.isEmpty())
                        && (currentTime - lastSessionCheckTime) > AutofillSessionCheck.SessionCheckFrequency) {
                    prefs.edit().putLong("lastSessionCheck", currentTime).apply();
                    new AutofillSessionCheck(GlobalApplication.AUTHTOKEN, context).execute();
                }

                return true;
            } catch (Exception ex) {
                Log.e(TAG, "hasUser - loading user failed: " + ex.getMessage(), ex);
            }
            return false;
        }
        return true;
    }

    /**
     * Returns sites whose passkey domain passes the filter, or an empty list when no user can be
     * restored.
     */
    public static List<Site> matchPasskeys(Context context, Predicate<String> filter) {
        if (!Config.loaded || Config.user == null) {
            AppDatabase db = AppDatabase.Companion.getInstance(context);

            // Restores the user only when none exists. A user that is present but not loaded is
            // reused, and only the database is queried.
            if (Config.user == null) {
                UserEntity userInfo = db.userDao().getLastUser();
                // With no user row, id 0 is used for the preferences lookup, and the null check
                // below then returns an empty list.
                SharedPreferences prefs = SecurePreferences.createByUserId(userInfo != null ? userInfo.getId() : 0, context);
                String authToken = prefs.getString("lastAuthToken", "");
                String cryptKey = prefs.getString("key", "");

                if (userInfo == null || cryptKey.length() == 0 || authToken.length() == 0) {
                    return new ArrayList<>();
                }

                // The user is rebuilt from stored JSON with no password and the decoded key.
                // loaded stays false, so later calls keep taking this database path.
                Config.user = new User(userInfo.jsonObject());
                Config.password = null;
                Config.key = Base64.decode(cryptKey, Base64.DEFAULT);
                Config.loaded = false;

                GlobalApplication.AUTHTOKEN = authToken;
                LockoutHandler.load(prefs);
                if (LockoutHandler.LockOnTime > 0) {
                    LockoutHandler.LockTimeMiliseconds = System.currentTimeMillis();
                }
            }

            SiteDao siteDao = db.siteDao();

            // Filters the passkey rows for this user by domain and keeps only their ids for a
            // single bulk load.
            List<Integer> sitesIds = siteDao.getForPasskeyDomain(Config.user.getId()).stream().filter(new Predicate<SiteEntityPasskey>() {
                @Override
                public boolean test(SiteEntityPasskey site) {
                    return filter.test(site.getPasskeyDomain());
                }
            }).map(new Function<SiteEntityPasskey, Integer>() {
                @Override
                public Integer apply(SiteEntityPasskey site) {
                    return site.getId();
                }
            }).collect(Collectors.toList());

            if (sitesIds.size() > 0) {
                return loadSites(siteDao.getByIds(sitesIds));
            }

            return new ArrayList<>();
        }

        // login type 8 is a passkey
        return Config.user.sites.stream().filter(new Predicate<Site>() {
            @Override
            public boolean test(Site site) {
                return site.login != null && site.login.getType() == LoginType.Passkey && filter.test(site.login.getDomain());
            }
        }).collect(Collectors.toList());
    }

    /**
     * Mirrors matchPasskeys, except the caller's predicate tests each site's compiled password
     * regex.
     */
    public static List<Site> matchPasswords(Context context, Predicate<Pattern> filter) {
        if (!Config.loaded || Config.user == null) {
            AppDatabase db = AppDatabase.Companion.getInstance(context);

            if (Config.user == null) {
                UserEntity userInfo = db.userDao().getLastUser();
                SharedPreferences prefs = SecurePreferences.createByUserId(userInfo != null ? userInfo.getId() : 0, context);
                String authToken = prefs.getString("lastAuthToken", "");
                String cryptKey = prefs.getString("key", "");

                if (userInfo == null || cryptKey.length() == 0 || authToken.length() == 0) {
                    return new ArrayList<>();
                }

                Config.user = new User(userInfo.jsonObject());
                Config.password = null;
                Config.key = Base64.decode(cryptKey, Base64.DEFAULT);
                Config.loaded = false;

                GlobalApplication.AUTHTOKEN = authToken;
                LockoutHandler.load(prefs);
                if(LockoutHandler.LockOnTime>0) {
                    LockoutHandler.LockTimeMiliseconds = System.currentTimeMillis();
                }
            }

            SiteDao siteDao = db.siteDao();

            List<Integer> sitesIds = siteDao.getForPasswordRegex(Config.user.getId()).stream().filter(new Predicate<SiteEntityPassword>() {
                @Override
                public boolean test(SiteEntityPassword site) {
                    return filter.test(site.getRegexPattern());
                }
            }).map(new Function<SiteEntityPassword, Integer>() {
                @Override
                public Integer apply(SiteEntityPassword site) {
                    return site.getId();
                }
            }).collect(Collectors.toList());

            if (sitesIds.size() > 0) {
                return loadSites(siteDao.getByIds(sitesIds));
            }

            return new ArrayList<>();
        }

        // login type 1 is a site password
        return Config.user.sites.stream().filter(new Predicate<Site>() {
            @Override
            public boolean test(Site site) {
                // Sites with an empty regex are excluded before the filter sees them.
                return site.login != null && site.login.getType() == LoginType.Password && site.login.getRegex().length() > 0 && filter.test(site.login.getRegexPattern());
            }
        }).collect(Collectors.toList());
    }

    /**
     * Decodes each entity and replaces the matching site in Config.user.sites, keeping the
     * in-memory list current, so Config.user must already be set. Entities that throw are dropped,
     * so the result can be shorter than the id list.
     */
    private static List<Site> loadSites(List<SiteEntity> sites) {
        return sites.stream().map(new Function<SiteEntity, Site>() {
            @Override
            public Site apply(SiteEntity entity) {
                try {
                    Site site = entity.load();
                    Config.user.sites.replace(site);

                    return site;
                } catch (Exception ex) {
                    return null;
                }
            }
        }).filter(new Predicate<Site>() {
            @Override
            public boolean test(Site site) {
                return site!=null;
            }
        }).collect(Collectors.toList());
    }

    public static String appNameFromPackage(Context context, String packageName) {
        ApplicationInfo ai = null;
        try {
            ai = context.getPackageManager().getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        // Uses the installed app's label, or the package name itself when it cannot be found.
        return (String) (ai != null ? context.getPackageManager().getApplicationLabel(ai) : packageName);
    }

    static class AutofillSessionCheck extends SessionCheck {
        /**
         * 3,600,000 ms between background session checks.
         */
        public static final int SessionCheckFrequency = 3600 * 1000; // 1 hr

        public AutofillSessionCheck(String authToken, Context context) {
            super(authToken, context);
        }

        @Override
        protected void onSessionCheck(boolean isAlive) {
            // A dead session removes the saved token, which makes hasUser report no user while
            // Config is unloaded, and flags the auth state as expired.
            if (!isAlive) {
                Log.i(TAG, "Session is not alive. User has to login again.");

                SecurePreferences.createByUser(Config.user, context).edit().remove("lastAuthToken").apply();
                GlobalApplication.AUTHTOKEN = null;
                GlobalApplication.AUTHEXPIRED = true;
            }
        }
    }
}
