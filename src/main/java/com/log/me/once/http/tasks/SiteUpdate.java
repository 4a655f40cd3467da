/*
 * Saves a new or edited site: fields taken from the Site, which callers may change before execute,
 * are form-encoded with secret values encrypted and posted to /rest/sites or /rest/sites/{id}. A
 * 401 triggers one re-authentication and retry when a verified user was given, and offline mode
 * queues the same request instead. A returned site replaces the local copy and becomes the
 * selected site; onPostExecute then records an add or edit event and calls onLoaded, or calls
 * onError.
 */
package com.log.me.once.http.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;

import com.log.me.once.content.SecurePreferences;
import com.log.me.once.extension.Config;
import com.log.me.once.extension.Input;
import com.log.me.once.extension.Site;
import com.log.me.once.extension.Tools;
import com.log.me.once.helpers.GlobalApplication;
import com.log.me.once.http.HttpException;
import com.log.me.once.http.HttpPost;
import com.log.me.once.http.RestResponse;
import com.log.me.once.models.UserVerified;
import com.log.me.once.utils.FirebaseEvents;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import org.json.JSONObject;

public class SiteUpdate extends AsyncTask<String, Void, SiteUpdate.Result> {
    protected Site site;
    protected Context context;
    protected UserVerified verified;

    /**
     * Editable values seeded from the site in the constructor; group and note start null and are
     * sent only if set.
     */
    public String url;
    public String name;
    public String group;
    public String note;
    public int flags;
    public List<Input> inputs;

    protected static class Result {
        public Site response;
        public Exception error;
    }

    public SiteUpdate(Site site, Context context) {
        this(site, context, null);
    }

    public SiteUpdate(Site site, Context context, UserVerified verified) {
        this.flags = 0;
        this.site = site;
        this.context = context;
        this.url = site.login.getUrl();
        this.name = site.getName();
        this.inputs = site.login.inputs;
        this.verified = verified;

        // Flags are carried over only for a new site, one with id 0 or below, that already has
        // positive flags.
        if (site.getId() <= 0 && site.getFlags() > 0)
            flags = site.getFlags();
    }

    @Override
    protected Result doInBackground(String... strings) {

        byte[] key = Config.key;
        // When Config.key is null and a verified user is given, the key comes from that user's
        // stored Base64 "key"; an empty value leaves it null.
        if (key == null && verified != null) {
            SharedPreferences userPreferences = SecurePreferences.createByUserId(verified.userId, context);
            String tmpKey = userPreferences.getString("key", "");
            key = tmpKey != null && tmpKey.length() > 0 ? Base64.decode(tmpKey, Base64.DEFAULT) :  null;
        }

        // Stored copy of an existing site, used below to tell whether the password changed.
        Site currentSite = site != null && site.getId() > 0 ? Config.user.sites.getById(site.getId()) : null;
        String content = "";
        // For an existing site, Tools.key(site) replaces the key chosen above.
        try {

            // Encrypt site detail
            if (site != null && site.getId() > 0)
                key = Tools.key(site);
            Map<String, String> values = new LinkedHashMap<>();
            JSONObject jEncrypted = new JSONObject();

            values.put("name", name);
            values.put("url", url);
            values.put("group", group);
            if (note != null) {
                // A null note is left out entirely, an empty one is sent as an empty field,
                // anything else is encrypted.
                values.put("note",
                        ! note.isEmpty() ? Tools.encrypt(note, key) : "");
            }

            if (flags > 0)
                values.put("flags", String.valueOf(flags));
            for (int i = 0; i < inputs.size(); i++) {
                Input input = inputs.get(i);
                // Keys use bracket indexes such as inputs[0][value]; only values are URL-encoded,
                // not keys.
                values.put("inputs[" + i + "][flags]", Integer.toString(input.getFlags()));
                values.put("inputs[" + i + "][type]", input.getType());
                values.put("inputs[" + i + "][name]", input.getName());
                values.put("inputs[" + i + "][value]",
                        input.getValue() != null && ! input.getValue().isEmpty() ?
                                Tools.encrypt(input.getValue(), key) : "");

                // Stored input that is tracked in history, to tell whether the value changed
                Optional<Input> findInput = currentSite != null ? currentSite.login.inputs.stream().filter(new Predicate<Input>() {
                    @Override
                    public boolean test(Input input2) {
                        // The match ignores names: whenever this input has the password flag, the
                        // first stored input with the password flag is used.
                        return (input.getFlags() & Input.Password) == Input.Password && (input2.getFlags() & Input.Password) == Input.Password;
                    }
                }).findFirst() : Optional.empty();

                // Radio and checkbox inputs get no changed field; for others the stored value is
                // decrypted and compared with the new plain value, equal giving "false".
                if (findInput.isPresent() && !"radio".equals(findInput.get().getType()) && !"checkbox".equals(findInput.get().getType()))
                    values.put("inputs[" + i + "][changed]", currentSite.decrypt(findInput.get(), "").equals(input.getValue()) ? "false" : "true");

                // For a new site, an input with the username flag also supplies the plain
                // "username" field, unencrypted.
                if ((input.getFlags() & Input.Username) == Input.Username && (site == null || site.getId() <= 0)) {
                    values.put("username", input.getValue());
                }
            }

            if (site != null && site.login.getDomain() != null)
                values.put("domain", site.login.getDomain());

            // The passkey goes only inside the encrypted blob; the plain "passkey"="true" field
            // just marks that one is present.
            if (site != null && site.getPasskey() != null) {
                jEncrypted.put("passkey", site.getPasskey().toJson());
                values.put("passkey", "true");
            }

            // Sent only when some secret was added, encrypted as one JSON string.
            if (jEncrypted.length() > 0)
                values.put("encrypted", Tools.encrypt(jEncrypted.toString(), key));

            // Null values, such as an unset group, are skipped; each pair gets a leading "&",
            // which the next step strips, so "&name=Mail&url=x" becomes "name=Mail&url=x".
            for (Map.Entry<String, String> entry : values.entrySet()) {
                if (entry.getValue() != null)
                    content += "&" + entry.getKey() + "=" + URLEncoder.encode(entry.getValue(), "UTF-8");
            }

            content = content.substring(1);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            // Any failure while building the body ends the task here, before any request is sent.
            Result failed = new Result();
            failed.error = ex;
            return failed;
        }

        Result result = new Result();
        if (! GlobalApplication.getIsOfflineMode(context)) {
            try {
                try {
                    result.response = create(content);
                } catch (HttpException e) {
                    // Only a 401 with a verified user is retried, once; a failure on the retry is
                    // caught as the result's error.
                    if (e.getErrorStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED && verified != null) {
                        // authenticate stores the new token globally first, so the retried
                        // HttpPost picks it up in its constructor.
                        authenticate();
                        result.response = create(content);
                    } else {
                        result.error = e;
                    }
                }
            } catch (Exception e) {
                result.error = e;
            }
        }
        else {
            // Offline, the same URL and body are queued; the result then has neither response nor
            // error, so onPostExecute records the event and calls onLoaded with null.
            String requestUrl = GlobalApplication.SERVER_URL + "/rest/sites" + (site != null && site.getId() > 0 ? "/" + site.getId() : "");

            GlobalApplication.addRequest(context, requestUrl, "POST", content, "excuteRequest");
        }

        // Skipped when Config.user is null, so the reply is still returned but not stored locally.
        if (result.response != null && Config.user != null) {
            Config.user.sites.replace(result.response, context);
            GlobalApplication.selectedsite = result.response;
        }

        return result;
    }

    /**
     * Logs in again with the username and key hash cached in the verified user's preferences,
     * using verified.method in the path.
     */
    protected void authenticate() throws Exception {
        SharedPreferences userPreferences = SecurePreferences.createByUserId(verified.userId, context);
        JSONObject requestData = new JSONObject();
        requestData.put("username", userPreferences.getString("username", null));
        requestData.put("key", userPreferences.getString("keyHashCache", null));

        JSONObject responseJSON = new HttpPost("/rest/authenticate/" + verified.method, context)
            .execute(requestData, new RestResponse());
        GlobalApplication.AUTHEXPIRED = false;
        GlobalApplication.AUTHTOKEN = responseJSON.getString("token");
        // commit writes synchronously, so the token is on disk before the retry.
        userPreferences.edit().putString("lastAuthToken", GlobalApplication.AUTHTOKEN).commit();
    }

    protected Site create(String requestData) throws Exception {
        HttpPost post = new HttpPost("/rest/sites" + (site != null && site.getId() > 0 ? "/" + site.getId() : ""), context);
        // The string overload of execute sets no Content-Type itself, so it is set here before the
        // request.
        post.setHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
        JSONObject response = post.execute(requestData, new RestResponse());
        return new Site(response);
    }

    @Override
    protected void onPostExecute(Result result) {
        if (result.error != null) {
            onError(result.error);
            return;
        }

        if (site != null && site.getId() > 0)
            FirebaseEvents.addFirebaseEvent(context, "EDIT_SITE", new Bundle());
        else
            FirebaseEvents.addFirebaseEvent(context, "ADD_SITE", new Bundle());

        onLoaded(result.response);
    }

    protected void onLoaded(Site site) { }

    protected void onError(Exception ex) { }
}
