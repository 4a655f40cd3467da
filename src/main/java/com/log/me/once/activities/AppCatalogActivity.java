/*
 * Shows a searchable grid of catalog sites fetched page by page from the server's /rest/catalog
 * endpoint, and opens AddApplication2 for the site the user taps. onCreate requests page 1, and
 * the grid's EndlessScrollListener requests further pages as the user scrolls. Each request runs
 * in catalogAsync, which fetches off the main thread and then, on the main thread, hands the text
 * to parseResponse before advancing pageNum. parseResponse adds the parsed sites to appCatalogVCs
 * and either creates the adapter on the first page or appends to it with the current search text.
 * Typing in the search box reapplies that text as a filter.
 */
package com.log.me.once.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.log.me.once.R;
import com.log.me.once.adapters.AppCatalogAdapter;
import com.log.me.once.ads.AdBannerControl;
import com.log.me.once.extension.Site;
import com.log.me.once.helpers.GlobalApplication;
import com.log.me.once.helpers.RequestManager;
import com.log.me.once.models.AppCatalogVC;
import com.log.me.once.utils.EndlessScrollListener;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppCatalogActivity extends FanBaseActivity2 implements AdapterView.OnItemClickListener, TextWatcher, View.OnClickListener {
    private final String TAG = AppCatalogActivity.class.getSimpleName();
    GridView gvAppCatalog;
    EditText etSearch;

    AdBannerControl adBanner;

    String urlCatalogs = GlobalApplication.SERVER_URL + "/rest/catalog";
    ArrayList<AppCatalogVC> appCatalogVCs = new ArrayList<>();
    AppCatalogAdapter appCatalogAdapter;
    /**
     * Next page to request, read by both the scroll listener and the background fetch. It advances
     * only after a response has been parsed, so the first response sets up the adapter while
     * pageNum is still 1.
     */
    private int pageNum = 1;
    ImageView tvCancel, imgBack;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is added, so this runs before the base
        // layout is set up.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        initBasecontrols(R.layout.app_catalog, R.layout.fan);
        adBanner = new AdBannerControl(this);
        adBanner.loadBanner((LinearLayout) findViewById(R.id.layad));
        initControls();
        callCatalogAPI(urlCatalogs + "?page=" + pageNum + "&limit=100");

    }

    private void initControls() {
        etSearch = (EditText) findViewById(R.id.et_catalog);
        etSearch.addTextChangedListener(this);
        gvAppCatalog = (GridView) findViewById(R.id.gv_catalog);
        gvAppCatalog.setOnItemClickListener(this);
        gvAppCatalog.setOnScrollListener(new EndlessScrollListener() {
            @Override
            public boolean onLoadMore(int page, int totalItemsCount) {
                // Builds the URL from pageNum rather than from the listener's page argument, so
                // the requested page follows the count of responses already handled.
                callCatalogAPI(urlCatalogs + "?page=" + pageNum + "&limit=100");
                return true;
            }
        });
        tvCancel = (ImageView) findViewById(R.id.tv_cancel_catalog);
        tvCancel.setOnClickListener(this);
        imgBack = (ImageView) findViewById(R.id.iv_back_change_passcode);
        imgBack.setOnClickListener(this);
    }

    private void callCatalogAPI(String url) {
        // Each call starts a new task, and its response is handled on the main thread in
        // onPostExecute.
        new catalogAsync(url).execute();
    }

    private void parseResponse(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            // Expects a top-level "sites" array; each object's fields are read with opt* methods,
            // so a missing key gives 0 or an empty string instead of failing.
            JSONArray jsonArray = jsonObject.getJSONArray("sites");
            int length = jsonArray.length();
            for (int i = 0; i < length; i++) {
                AppCatalogVC vc = new AppCatalogVC();
                jsonObject = jsonArray.getJSONObject(i);
                vc.setSiteId(jsonObject.optInt("id"));
                vc.setPopularity(jsonObject.optInt("popularity"));
                vc.setAuthType(jsonObject.optString("authTypes"));
                vc.setImgUrl(jsonObject.optString("image"));
                vc.setSiteName(jsonObject.optString("name"));
                vc.setSiteUrl(jsonObject.optString("url"));
                vc.setIconUrl(jsonObject.optString("icon"));
                appCatalogVCs.add(vc);
            }
            // The adapter is created only for the first page and is null until then, which
            // afterTextChanged checks before filtering.
            if (pageNum == 1) {
                appCatalogAdapter = new AppCatalogAdapter(this, appCatalogVCs);
                gvAppCatalog.setAdapter(appCatalogAdapter);

            } else {
                // Later pages pass the current search text, lowercased the same way as in
                // afterTextChanged, so appended sites are filtered consistently.
                appCatalogAdapter.appendList(appCatalogVCs, etSearch.getText().toString().toLowerCase(Locale.getDefault()));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // When the text isn't valid JSON or lacks "sites", the raw response itself is shown to
            // the user.
            Toast.makeText(AppCatalogActivity.this, response, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Site site = new Site();
        try {
            // The item comes from the grid's adapter at the clicked position. An exception here is
            // printed, and the intent still starts with whatever fields were set.
            site.setName(((AppCatalogVC) parent.getItemAtPosition(position)).getSiteName());
            site.setImage(((AppCatalogVC) parent.getItemAtPosition(position)).getImgUrl());
            site.login.setUrl(((AppCatalogVC) parent.getItemAtPosition(position)).getSiteUrl());
        } catch (Exception e) {
            e.printStackTrace();
        }

        Intent intent = new Intent(AppCatalogActivity.this, AddApplication2.class);
        intent.putExtra("site", site);
        startActivity(intent);
        // Finishing removes the catalog from the back stack, so going back from AddApplication2
        // doesn't return here.
        finish();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        if (appCatalogAdapter != null) {
            // Runs on every edit, including the clearing done by the cancel button.
            appCatalogAdapter.applyFilter(etSearch.getText().toString().toLowerCase(Locale.getDefault()));
        }
    }

    class catalogAsync extends AsyncTask<String, String, String> {

        String url;

        catalogAsync(String url) {
            this.url = url;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            Log.e(TAG, "doInBackground: url : " + url);
            // Sends the paging parameters both in the URL and as the request's parameter string,
            // as a GET with the device header.
            String response = RequestManager.excuteRequest(url, GlobalApplication.userAgent, "page=" + pageNum + "&limit=100", "application/json",
                    "GET", GlobalApplication.getDeviceHeader(AppCatalogActivity.this));

            Log.e(TAG, "page :" + pageNum + " response >> " + response);

            return response;
        }

        @Override
        protected void onPostExecute(String s) {
            // parseResponse must run before the increment, because it uses pageNum == 1 to decide
            // whether to create the adapter.
            parseResponse(s);
            pageNum++;
            super.onPostExecute(s);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == tvCancel) {
            etSearch.clearFocus();
            // Setting empty text fires afterTextChanged, which removes the filter.
            etSearch.setText("");
        } else if (v == imgBack) {
            finish();
        }
        // Every click is also passed on to the superclass.
        super.onClick(v);
    }
}
