/*
 * Saves a site through SiteUpdate and tells the user the outcome with a long toast. The
 * constructor decides once whether this is a new or an existing record, and that choice selects
 * between the "added" and "saved" messages, each with its own passkey wording. On an HTTP 401 it
 * removes the loaded user's stored auth token and marks the shared auth state as expired, so the
 * user has to log in again. Any other failure shows the exception's own message.
 */
package com.log.me.once.autofill;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.log.me.once.R;
import com.log.me.once.content.SecurePreferences;
import com.log.me.once.extension.Config;
import com.log.me.once.extension.LoginType;
import com.log.me.once.extension.Site;
import com.log.me.once.helpers.GlobalApplication;
import com.log.me.once.http.HttpException;
import com.log.me.once.http.tasks.SiteUpdate;
import com.log.me.once.models.UserVerified;

import java.net.HttpURLConnection;

public class AutofillSiteUpdate extends SiteUpdate {
    private static final String TAG = AutofillSiteUpdate.class.getName();
    /**
     * True when the site already has a positive id, meaning an existing record is being saved; it
     * is set only in the constructor.
     */
    boolean updating;

    public AutofillSiteUpdate(Site site, Context context) {
        this(site, context, null);
    }

    public AutofillSiteUpdate(Site site, Context context, UserVerified user) {
        super(site, context, user);

        // A null site or an id of 0 counts as new, so the "added" toast is shown; an id of 5 gives
        // the "saved" toast.
        updating=site!=null && site.getId()>0;
    }

    @Override
    protected void onLoaded(Site site) {
        // login type 8 is a passkey
        if(!updating){
            Log.i(TAG,"Loading new site: ["+site.getId()+"] "+site.getName());
            Toast.makeText(context, site.login.getType()==LoginType.Passkey ? R.string.passkey_added : R.string.site_added, Toast.LENGTH_LONG).show();
        } else {
            Log.i(TAG,"Loading existing site: ["+site.getId()+"] "+site.getName());
            Toast.makeText(context, site.login.getType()==LoginType.Passkey ? R.string.passkey_saved : R.string.site_saved, Toast.LENGTH_LONG).show();
        }

    }

    @Override
    protected void onError(Exception ex) {
        Log.i(TAG,"AutofillSiteUpdate error: "+ex.getMessage());

        // Only an HttpException carrying 401 is treated as lost authorization; non-HTTP exceptions
        // and other status codes fall to the generic message.
        if(ex instanceof HttpException && ((HttpException)ex).getErrorStatusCode()==HttpURLConnection.HTTP_UNAUTHORIZED){
            // The per-user preferences can only be found while a user is loaded, but the in-memory
            // token is cleared either way; commit writes synchronously, before the toast appears.
            if (Config.loaded && Config.user != null) {
                SecurePreferences.createByUser(Config.user, context).edit().remove("lastAuthToken").commit();
            }
            GlobalApplication.AUTHTOKEN = null;
            GlobalApplication.AUTHEXPIRED = true;
            Toast.makeText(context, R.string.changes_failed, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(context, ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
