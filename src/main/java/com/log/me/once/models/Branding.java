/*
 * Keeps one shared set of branding values, a company name and a logo, fetched from a given domain.
 * loadDomain resets them, reuses the cached ones, or starts the private Task. The Task clears the
 * shared instance, GETs JSON from the domain in the background and fills the fields on the main
 * thread. The taskInProgress reference stops a second fetch from starting while one is recorded,
 * and TaskCompleteListener reports the outcome.
 */
package com.log.me.once.models;

import android.content.Context;
import android.os.AsyncTask;

import com.log.me.once.helpers.GlobalApplication;
import com.log.me.once.helpers.RequestManager;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class Branding
{
    private String company;
    private String logo;
    /**
     * Set only after a successful parse, so it stays null after a failed fetch and the next call
     * fetches again.
     */
    private String domain;
    private AsyncTask taskInProgress;
    private static Branding instance;
    public String getLogo()
    {
        return logo;
    }

    public String getCompany()
    {
        return company;
    }

    public static Branding getInstance()
    {
        if (instance == null)
            instance = new Branding();
        return instance;
    }

    public static void clear()
    {
        Branding instance = Branding.getInstance();
        instance.logo = null;
        instance.company = null;
        instance.domain = null;
        instance.taskInProgress = null;
    }

    public interface TaskCompleteListener
    {
        void onComplete(Branding branding, Context context);
    }

    public static void loadDomain(String domain,
                                  Context context,
                                  TaskCompleteListener listener)
    {
        String appDomain = "";
        try
        {
            appDomain = new URL(GlobalApplication.SERVER_URL_INIT).getHost();
        }
        catch (MalformedURLException e)
        {
            e.printStackTrace();
        }
        // The app's own server host counts as unbranded: requesting it, or a null domain, resets
        // the branding without calling the listener.
        if (domain == null || domain.equals(appDomain))
        {
            Branding.clear();
            return;
        }
        if (domain == null || context == null)
            return;
        Branding instance = Branding.getInstance();
        // Cache hit: the listener is called at once with the stored values.
        if (domain.equals(instance.domain))
        {
            if (listener != null)
                listener.onComplete(instance, context);
            return;
        }
        // While a fetch is recorded, later requests return without calling their listener.
        if (instance.taskInProgress != null)
            return;
        Task task = new Task(context, listener);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, domain);
        // This is assigned after the start because executeOnExecutor runs onPreExecute on this
        // thread first, and its clear() would otherwise wipe the reference.
        instance.taskInProgress = task;
    }

    public static void loadDomain(String domain, Context context)
    {
        Branding.loadDomain(domain, context, null);
    }

    private static class Task extends AsyncTask<String, Void, String>
    {
        Context context;
        TaskCompleteListener listener;
        String domain;
        public Task(Context context, TaskCompleteListener listener)
        {
            this.context = context;
            this.listener = listener;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            Branding.clear();
        }

        @Override
        protected String doInBackground(String... strings)
        {
            Branding instance = Branding.getInstance();
            this.domain = strings[0];
            String response = null;
            try
            {
                String url = "https://" + domain + "/rest/branding";
                response = RequestManager.excuteRequest(url,
                        GlobalApplication.userAgent,
                        "",
                        "application/json",
                        "GET",
                        GlobalApplication.getDeviceHeader(this.context));
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(String s)
        {
            super.onPostExecute(s);
            Branding instance = Branding.getInstance();
            if (s != null)
            {
                try
                {
                    JSONObject obj = new JSONObject(s);
                    // optString gives an empty string for a missing key instead of throwing.
                    instance.company = obj.optString("company");
                    instance.logo = obj.optString("logo");
                    instance.domain = domain;
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
            // Cleared even when parsing fails, and the listener is still called, in that case with
            // null fields.
            instance.taskInProgress = null;
            if (listener != null)
                listener.onComplete(instance, context);
        }
    }
}
