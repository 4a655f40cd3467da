/*
 * Shows a searchable grid of catalog sites, fetched from the server 100 at a time. A tap hands the
 * chosen site's name and URL to Starting and closes this screen. Loading runs from callCatalogAPI
 * to catalogAsync on a background thread, then to parseResponse on the UI thread, which appends to
 * the shared appCatalogVCs list. pageNum ties these steps together: it builds each request,
 * decides whether parseResponse creates the adapter or appends to it, and advances only after a
 * response has been handled.
 */
package log.me.once.activities;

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

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Locale;

import log.me.once.R;
import log.me.once.adapters.AppCatalogAdapter;
import log.me.once.helpers.GlobalApplication;
import log.me.once.helpers.RequestManager;
import log.me.once.utils.EndlessScrollListener;

import models.AppCatalogVC;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppCatalogActivity extends FanBaseActivity2 implements AdapterView.OnItemClickListener, TextWatcher, View.OnClickListener {
    private final String TAG = "AppCatalogActivity";

    GridView gvAppCatalog;
    EditText etSearch;
    AppCatalogAdapter appCatalogAdapter;
    ImageView tvCancel;
    String urlCatalogs = GlobalApplication.SERVER_URL + "/rest/catalog";
    /**
     * Next page to request, starting at 1; it is incremented in onPostExecute even when parsing
     * fails.
     */
    private int pageNum = 1;
    ArrayList<AppCatalogVC> appCatalogVCs = new ArrayList<>();
    ImageView imgBack;

    private void addBanner() {
        LinearLayout layad = (LinearLayout) findViewById(R.id.layad);
        GlobalApplication.showAds(layad);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The no-title feature has to be requested before any layout is attached, so it comes
        // before the base setup.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        initBasecontrols(R.layout.app_catalog, R.layout.fan);
        addBanner();

        initControls();

        callCatalogAPI(urlCatalogs + "?page=" + pageNum + "&limit=100");
    }

    private void initControls() {
        etSearch = (EditText) findViewById(R.id.et_catalog);
        etSearch.addTextChangedListener(this);
        gvAppCatalog = (GridView) findViewById(R.id.gv_catalog);
        gvAppCatalog.setOnItemClickListener(this);
        // The page argument is ignored; the request uses pageNum, which advances only once the
        // previous response has been handled.
        gvAppCatalog.setOnScrollListener(new EndlessScrollListener() {
            @Override
            public boolean onLoadMore(int page, int totalItemsCount) {
                callCatalogAPI(urlCatalogs + "?page=" + pageNum + "&limit=100");
                return true;
            }
        });
        tvCancel = findViewById(R.id.tv_cancel_catalog);
        tvCancel.setOnClickListener(this);

        imgBack = (ImageView) findViewById(R.id.iv_back_change_passcode);
        imgBack.setOnClickListener(this);
    }

    private void callCatalogAPI(String url) {
        new catalogAsync(url).execute();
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
        protected String doInBackground(String... strings) {
            Log.e(TAG, "doInBackground: url : " + url);
            // The paging values go both in the URL and in the parameter string passed to
            // RequestManager; the returned body is passed unchanged to onPostExecute.
            String response = RequestManager.excuteRequest(url, GlobalApplication.userAgent, "page="+pageNum+"&limit=100", "application/json","GET",GlobalApplication.getDeviceHeader(AppCatalogActivity.this));

            Log.e(TAG, "page :"+pageNum+" response >> " + response);

            return response;
        }

        @Override
        protected void onPostExecute(String s) {
            // Parsing runs before pageNum++, so the first response still sees pageNum == 1 and
            // creates the adapter, while later responses append.
            parseResponse(s);
            pageNum++;
            super.onPostExecute(s);
        }
    }

    private void parseResponse(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            // Expects an object with a "sites" array, and a missing key throws JSONException.
            // Missing fields inside an entry fall back to 0 or an empty string through optInt and
            // optString.
            JSONArray jsonArray = jsonObject.getJSONArray("sites");
            int len = jsonArray.length();
            for (int i = 0; i < len; i++) {
                AppCatalogVC appCatalogVC = new AppCatalogVC();
                JSONObject secondObject = jsonArray.getJSONObject(i);
                appCatalogVC.setSiteId(secondObject.optInt("id"));
                appCatalogVC.setPopularity(secondObject.optInt("popularity"));
                appCatalogVC.setAuthType(secondObject.optString("authTypes"));
                appCatalogVC.setImgUrl(secondObject.optString("image"));
                appCatalogVC.setSiteName(secondObject.optString("name"));
                appCatalogVC.setSiteUrl(secondObject.optString("url"));
                appCatalogVC.setIconUrl(secondObject.optString("icon"));

                // appCatalogVCs is never cleared, so it holds every site loaded so far across all
                // pages.
                appCatalogVCs.add(appCatalogVC);
            }

            if (pageNum == 1) {
                appCatalogAdapter = new AppCatalogAdapter(AppCatalogActivity.this, appCatalogVCs);
                gvAppCatalog.setAdapter(appCatalogAdapter);
            } else {
                // The current search text is lowercased with the default locale, the same way
                // afterTextChanged does it, so the adapter gets the query in one consistent form.
                appCatalogAdapter.appendList(appCatalogVCs, etSearch.getText().toString().toLowerCase(Locale.getDefault()));
            }

        } catch (JSONException e) {
            e.printStackTrace();
            // On a parse failure the raw response text is shown to the user; the adapter is
            // created only by a successful page-1 parse.
            Toast.makeText(this, response, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        // Sets static state on AddApplication2 and Starting for the screen that opens next. A
        // failed cast only skips setting the name and URL, and the activity still finishes.
        AddApplication2.activity = AppCatalogActivity.this;
        AddApplication2.isInEditMode = false;
        Starting.switchTab(9);
        try {
            Starting.appName = ((AppCatalogVC) adapterView.getItemAtPosition(position)).getSiteName();
            Starting.appUrl = ((AppCatalogVC) adapterView.getItemAtPosition(position)).getSiteUrl();
        } catch (Exception e) {
            e.printStackTrace();
        }
        finish();
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // The adapter stays null until the first page has been parsed, so typing before then has
        // no effect.
        if (appCatalogAdapter != null) {
            appCatalogAdapter.applyFilter(etSearch.getText().toString().toLowerCase(Locale.getDefault()));
        }
    }

    @Override
    public void onClick(View view) {
        if (view == tvCancel) {
            etSearch.clearFocus();
            // Clearing the text fires afterTextChanged with an empty query.
            etSearch.setText("");
        } else if (view == imgBack) {
            finish();
        }
        super.onClick(view);
    }
}
