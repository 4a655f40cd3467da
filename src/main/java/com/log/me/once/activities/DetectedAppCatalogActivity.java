/*
 * Lists the apps from a bundled JSON catalog that are installed on the device, and lets the user
 * save a login for one of them to the server. The asset is parsed once in initControls, and
 * setData turns the entries whose package is installed into AppCatalogVC rows for
 * DetectedAppAdapter. Tapping an unprotected row opens a credentials dialog, which marks the row
 * protected and hands the values to addSiteToServer. That method encrypts them and runs PutSite,
 * which sends a PUT and adds the returned Site to Config.user. Leaving the screen sets shared
 * static flags on Dashboard and Starting that tell the next screens whether to show detection
 * again.
 */
package com.log.me.once.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.log.me.once.R;
import com.log.me.once.adapters.DetectedAppAdapter;
import com.log.me.once.extension.Config;
import com.log.me.once.extension.Input;
import com.log.me.once.extension.Site;
import com.log.me.once.extension.Tools;
import com.log.me.once.helpers.GlobalApplication;
import com.log.me.once.helpers.RequestManager;
import com.log.me.once.models.AppCatalogVC;
import com.log.me.once.utils.FirebaseEvents;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own row-click, search-text and button-click listener, so each handler below checks
 * which view fired.
 */
public class DetectedAppCatalogActivity extends FanBaseActivity2 implements AdapterView.OnItemClickListener, TextWatcher, View.OnClickListener {

    private final String TAG = "DetectedAppCatalog";
    ListView lvAppCatalog;
    EditText etSearch;
    TextView tvCancel;
    /**
     * One row per catalog entry whose package is installed, in asset order; the adapter is built
     * on this list, and dialog positions and PutSite look rows up in it.
     */
    ArrayList<AppCatalogVC> appCatalogVCs = new ArrayList<AppCatalogVC>();
    DetectedAppAdapter appCatalogAdapter;
    /**
     * Stays null when the asset cannot be parsed; setData then returns at once, so the list stays
     * empty and the activity does not finish on its own.
     */
    JSONObject appJSON;
    ProgressDialog progressDialog;
    /**
     * Holds the last site PutSite parsed from a successful response.
     */
    private Site site;
    private TextView btnProtectPwd, tvSkip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate and the base layout setup, because a window feature must be
        // requested before any content view is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        initBasecontrols(R.layout.detected_app, R.layout.fan);
        // Portrait is locked on every API level except Android 8.0, where the orientation is left
        // to the system.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // initControls must run first: it finds the list view and loads appJSON, and setData needs
        // both.
        initControls();
        setData();
    }

    private void initControls() {
        etSearch = findViewById(R.id.et_catalog);
        etSearch.addTextChangedListener(DetectedAppCatalogActivity.this);
        lvAppCatalog = findViewById(R.id.gv_catalog);
        lvAppCatalog.setOnItemClickListener(this);
        tvCancel = findViewById(R.id.tv_cancel_catalog);
        tvCancel.setOnClickListener(this);
        btnProtectPwd = findViewById(R.id.btn_protect_pwd);
        btnProtectPwd.setOnClickListener(this);
        tvSkip = findViewById(R.id.tv_skip_default_app);
        tvSkip.setOnClickListener(this);
        progressDialog = new ProgressDialog(DetectedAppCatalogActivity.this);
        progressDialog.setMessage("Getting Sites..");

        try {
            appJSON = new JSONObject(loadJSONFromAsset());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps an entry only if its package field is non-empty and that package is installed. For
     * example, three entries where one has an empty package and one is not installed give a single
     * row. A JSONException stops the loop but keeps the rows already added.
     */
    private void setData() {
        if (appJSON == null)
            return;
        try {
            JSONArray appArray = appJSON.getJSONArray("applications");

            int count = appArray.length();
            for (int dd = 0; dd < count; dd++) {
                JSONObject singleApp = appArray.getJSONObject(dd);

                if (singleApp.getString("package").equals("")) {
                    continue;
                }

                if (!appInstalledOrNot(singleApp.getString("package"))) {
                    continue;
                }

                AppCatalogVC catalogVC = new AppCatalogVC();
                catalogVC.setSiteId(singleApp.getInt("id"));
                catalogVC.setSiteName(singleApp.getString("name"));
                catalogVC.setSiteUrl(singleApp.getString("siteUrl"));
                catalogVC.setImgUrl(singleApp.getString("imgUrl"));
                // The user name, when a user is known, becomes each row's default login.
                catalogVC.setUserEmail(Config.user != null ? Config.user.getName() : "");

                appCatalogVCs.add(catalogVC);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // With nothing to show, detection is switched off and the screen closes, so the user never
        // sees an empty list.
        if (appCatalogVCs.isEmpty()) {
            Dashboard.isAppDetection = false;
            finish();
        } else {
            appCatalogAdapter = new DetectedAppAdapter(this, appCatalogVCs);
            lvAppCatalog.setAdapter(appCatalogAdapter);
        }
    }



    /**
     * Non-cancelable choice shown on skip or back. Both buttons send the user to the dashboard and
     * close this screen. "Ask next time" sets the three Dashboard flags to true, and "do not ask
     * again" sets them to false.
     */
    private void showDontShowDetected() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("LogMeOnce");

        builder.setMessage(getResources().getString(R.string.do_not_ask_for_detected_app))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.ask_next_time),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                Dashboard.isAppDetection = true;
                                Dashboard.isNotCancelled = true;
                                Dashboard.isMobileDashboard = true;
                                Starting.goToDashBoard = true;
                                finish();
                            }
                        })
                .setNegativeButton(getResources().getString(R.string.do_not_ask_again),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                Dashboard.isAppDetection = false;
                                Dashboard.isNotCancelled = false;
                                Dashboard.isMobileDashboard = false;
                                Starting.goToDashBoard = true;
                                finish();
                            }
                        });
        final AlertDialog alert = builder.create();

        alert.show();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Rows already marked protected ignore taps, so a site that is being added, or was added,
        // cannot be submitted again from this list.
        if (!appCatalogVCs.get(position).isProtected())
            showAddAppDialog(position);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * The adapter is null when setData returned early or found no rows, so typing then does
     * nothing. The filter text is lowercased in the default locale.
     */
    @Override
    public void afterTextChanged(Editable s) {
        if (appCatalogAdapter != null)
            appCatalogAdapter.applyFilter(etSearch.getText().toString().toLowerCase(Locale.getDefault()));
    }

    /**
     * Back is routed through the skip view, so it opens the same ask-again dialog instead of just
     * closing the screen.
     */
    @Override
    protected void onBackAction() {
        tvSkip.performClick();
    }

    @Override
    public void onClick(View v) {

        if (v == tvCancel) {
            etSearch.clearFocus();
            etSearch.setText("");
        } else if (v == btnProtectPwd) {
            FirebaseEvents.addFirebaseEvent(this, "PROCEED_FOR_ADDING_DEFAULT_DETECTED_APP", new Bundle());
            Dashboard.isAppDetection = false;
            Dashboard.isNotCancelled = false;
            Dashboard.isMobileDashboard = false;
            Starting.goToDashBoard = true;
            finish();
        } else if (v == tvSkip) {
            showDontShowDetected();
        }
        // Runs after every branch, so the base class also sees each click.
        super.onClick(v);
    }

    /**
     * Any exception from getPackageInfo, such as the package not being found, counts as not
     * installed. The returned info itself is not used.
     */
    private boolean appInstalledOrNot(String uri) {
        PackageManager pm = getPackageManager();
        boolean app_installed;
        try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (Exception e) {
            app_installed = false;
        }
        return app_installed;
    }

    /**
     * Reads the whole asset into a buffer sized by available() and decodes it as UTF-8. Returns
     * null if the asset cannot be opened or read.
     */
    public String loadJSONFromAsset() {
        String json;
        try {
            InputStream is = getAssets().open("default_app_to_detect.json");

            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            json = new String(buffer, "UTF-8");

        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;

    }

    /**
     * Builds the credentials dialog for the row at position in appCatalogVCs. It pre-fills the
     * user name, toggles password visibility and tints the field icons by focus. On save it calls
     * addSiteToServer with the row's siteUrl.
     */
    public void showAddAppDialog(final int position) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_add_default_app);

        final EditText etUserEmail = dialog.findViewById(R.id.et_app_user_email);
        final EditText etPassword = dialog.findViewById(R.id.et_app_user_password);
        // Both fields need a left compound drawable (index 0) in the layout, or these calls throw.
        etUserEmail.getCompoundDrawables()[0].setColorFilter(getResources().getColor(R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
        etPassword.getCompoundDrawables()[0].setColorFilter(getResources().getColor(R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);

        etUserEmail.setText(Config.user != null ? Config.user.getName() : "");

        Button btnSave = dialog.findViewById(R.id.btn_save_app);
        TextView tvCancel = dialog.findViewById(R.id.tv_cancel_app);
        final ImageView ivAppLogo = dialog.findViewById(R.id.app_logo);
        final ImageView imgEye = dialog.findViewById(R.id.img_eye_icon);

        imgEye.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The eye's selected state records whether the password is currently shown in
                // plain text.
                if (imgEye.isSelected()) {
                    imgEye.setSelected(false);
                    etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                } else {
                    imgEye.setSelected(true);
                    etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                }
            }
        });

        try {
            // The logo is loaded only for a non-empty image URL; any failure is logged, and the
            // dialog still opens without it.
            if (!appCatalogVCs.get(position).getImgUrl().equals("")) {
                Picasso.get().load(appCatalogVCs.get(position).getImgUrl()).into(ivAppLogo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        etPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The focused field's icon gets the accent color and the other turns gray. Losing
                // focus gives the accent to the other field, on the basis that focus moved there.
                if (hasFocus) {
                    etPassword.getCompoundDrawables()[0].setColorFilter(getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_ATOP);
                    etUserEmail.getCompoundDrawables()[0].setColorFilter(getResources().getColor(R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
                } else {
                    etPassword.getCompoundDrawables()[0].setColorFilter(getResources().getColor(R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
                    etUserEmail.getCompoundDrawables()[0].setColorFilter(getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_ATOP);
                }
            }
        });

        etUserEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    etUserEmail.getCompoundDrawables()[0].setColorFilter(getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_ATOP);
                    etPassword.getCompoundDrawables()[0].setColorFilter(getResources().getColor(R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
                } else {
                    etUserEmail.getCompoundDrawables()[0].setColorFilter(getResources().getColor(R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
                    etPassword.getCompoundDrawables()[0].setColorFilter(getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_ATOP);
                }
            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blank or whitespace-only input shows an error on that field and keeps the dialog
                // open; the user name is checked before the password.
                if (etUserEmail.getText().toString().trim().equals("")) {
                    etUserEmail.setError(getResources().getString(R.string.plz_enter_uname));
                    return;
                } else if (etPassword.getText().toString().trim().equals("")) {
                    etPassword.setError(getResources().getString(R.string.plz_enter_app_pwd));
                    return;
                }
                // Without a network checkNetworkConnection shows a message and the dialog stays.
                if (!GlobalApplication.checkNetworkConnection(DetectedAppCatalogActivity.this))
                    return;
                // The row is marked protected and the dialog closed before anything is sent;
                // PutSite clears the mark again if the site could not be added.
                appCatalogVCs.get(position).setProtected(true);
                appCatalogAdapter.notifyDataSetChanged();
                FirebaseEvents.addFirebaseEvent(DetectedAppCatalogActivity.this, "PROCEED_FOR_ADDING_DEFAULT_DETECTED_APP", new Bundle());
                dialog.dismiss();

                // The untrimmed text is sent; trimming above was only for the empty check.
                addSiteToServer(etUserEmail.getText().toString(), etPassword.getText().toString(), appCatalogVCs.get(position).getSiteUrl());
            }
        });

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * If encryption throws, both encrypted values stay empty strings and are still passed on.
     * execute hands user and url to PutSite as params[0] and params[1].
     */
    private void addSiteToServer(String user, String pass, String url) {
        String encUsername = "", encPassword = "";

        try {
            encUsername = Tools.encrypt(user, Config.key);
            encPassword = Tools.encrypt(pass, Config.key);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // check network connection
        if (GlobalApplication.checkNetworkConnection(DetectedAppCatalogActivity.this)) {
            // async task to add site to server
            new PutSite(encUsername, encPassword).execute(user, url);
        }
    }


    /**
     * Adds one site on a background thread. The progress dialog is shown in onPreExecute and
     * dismissed in onPostExecute, and siteUrl links the result back to its catalog row.
     */
    class PutSite extends AsyncTask<String, Void, String> {

        // Adds a new site with PUT /rest/sites.
        ProgressDialog pd;
        int position;
        String url;
        private String errorMessage;
        String enc_username;
        String enc_password;
        String siteUrl;

        PutSite(String encUN, String encPwd) {
            pd = new ProgressDialog(DetectedAppCatalogActivity.this);
            pd.setMessage("Adding your site...");
            pd.setCancelable(false);
            enc_username = encUN;
            enc_password = encPwd;
            // The endpoint is the same for every request; only the body changes.
            url = GlobalApplication.SERVER_URL + "/rest/sites";
        }

        @Override
        protected void onPreExecute() {
            if ((pd != null) && !pd.isShowing()) {
                pd.show();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            // spins while either encrypted value is missing
            while (enc_username == null || enc_password == null) {
            }
            // Kept so onPostExecute can find and unmark the row if adding fails.
            siteUrl = params[1];
            String data = null;
            String passwordValueParam = null, usernameValueParam = null;
            // params comes from the execute() call: params[0] is the user name, params[1] the site url.

            try {
                String mUsernameParam = params[0];//username
                String mUrlParam = params[1];//url
                // Builds a form-encoded body describing the login form: inputs[0] is a text field
                // named Email with flags 2 and the encrypted user name, inputs[1] a password field
                // named pass with flags 4 and the encrypted password, and inputs[2] a checked
                // PersistentCookie checkbox with flags 0 and an empty value. Only the plain user
                // name and url go unencrypted.
                passwordValueParam = "&inputs[1][value]=" + URLEncoder.encode(enc_password, "UTF-8");
                usernameValueParam = "&inputs[0][value]=" + URLEncoder.encode(enc_username, "UTF-8");
                data = "username=" + URLEncoder.encode(mUsernameParam, "UTF-8") + "&url=" + URLEncoder.encode(mUrlParam, "UTF-8")
                        + "&save_password=remember" + "&inputs[0][flags]=2" + "&inputs[0][name]=Email" + "&inputs[0][type]=text"
                        + usernameValueParam + "&inputs[0][visible]=true" + "&inputs[1][flags]=4" + "&inputs[1][name]=pass"
                        + "&inputs[1][type]=password" + "&inputs[1][strength]=0" + passwordValueParam + "&inputs[1][visible]=true"
                        + "&inputs[2][flags]=0" + "&inputs[2][name]=PersistentCookie"
                        + "&inputs[2][type]=checkbox" + "&inputs[2][checked]=true" + "&inputs[2][value]=" + "&inputs[0][visible]=true";

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // If URL encoding failed, data is still null here and the request is made with it. The
            // raw response string, possibly null, goes to onPostExecute.
            String re = RequestManager.excuteRequest(url, GlobalApplication.getAndroidDetail(DetectedAppCatalogActivity.this), data, "application/json", "PUT", GlobalApplication.getDeviceHeader(DetectedAppCatalogActivity.this));
            Log.e(TAG, "doInBackground: " + re);
            return re;
        }


        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {

                // Any parse failure is caught below. The site is then not added, the row is
                // unmarked and a message shown, and the progress dialog is still dismissed.
                JSONObject obj = new JSONObject(result);
                // The response must contain id, name, image, icon and a login object with url,
                // regex and an inputs array; a missing field throws into the catch below.
                JSONObject ob1 = obj.getJSONObject("login");
                JSONArray array = ob1.getJSONArray("inputs");

                Site site = new Site();
                site.setId(obj.getInt("id"));
                site.setName(obj.getString("name"));
                site.setImage(obj.getString("image"));
                site.setIconUrl(obj.getString("icon"));
                try {
                    // A missing or non-integer group is stored as -1 and does not fail the add.
                    site.setGroupId(obj.getInt("group"));
                } catch (Exception e) {
                    e.printStackTrace();
                    site.setGroupId(-1);
                }
                site.login.setUrl(ob1.getString("url"));
                site.login.setRegex(ob1.getString("regex"));
                JSONObject oo;
                // Only required username or password inputs and checked inputs are kept, and all
                // others are dropped. For a checked input the value is always stored as "false",
                // not read from the response.
                for (int d = 0; d < array.length(); d++) {
                    oo = array.getJSONObject(d);
                    // The flags are compared as whole values, so an input whose flags carry any
                    // bit beyond these exact combinations falls to default and is dropped.
                    int id = oo.getInt("flags");
                    switch (id) {
                        case Input.Required | Input.Username:
                            Input input = new Input();
                            input.setFlags(Input.Required | Input.Username);
                            input.setType(oo.getString("type"));
                            input.setValue(oo.getString("value"));
                            site.login.inputs.add(input);
                            break;
                        case Input.Required | Input.Password:
                            input = new Input();
                            input.setFlags(Input.Required | Input.Password);
                            input.setType(oo.getString("type"));
                            input.setValue(oo.getString("value"));
                            site.login.inputs.add(input);
                            break;
                        case Input.Checked:
                            input = new Input();
                            input.setFlags(Input.Checked);
                            input.setType(oo.getString("type"));
                            input.setValue("false");
                            site.login.inputs.add(input);
                            break;
                        default:
                            break;
                    }
                }

                // The site is kept in the activity either way, but added to the user's site list
                // only when a user is logged in.
                if (Config.user != null)
                    Config.user.sites.add(site);
                DetectedAppCatalogActivity.this.site = site;

            } catch (Exception e) {
                e.printStackTrace();
                // Every row with the same site URL is unmarked, so it can be tapped again and
                // retried.
                for (AppCatalogVC vc : appCatalogVCs)
                    if (siteUrl != null && siteUrl.equals(vc.getSiteUrl()))
                        vc.setProtected(false);
                appCatalogAdapter.notifyDataSetChanged();
                Toast.makeText(DetectedAppCatalogActivity.this, R.string.error_ocurred, Toast.LENGTH_SHORT).show();
            }
            // Reached on both success and failure, so the progress dialog is always closed.
            if (null != pd && pd.isShowing()) {
                pd.dismiss();
            }
        }
    }

}
