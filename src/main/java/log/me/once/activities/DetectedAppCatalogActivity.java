/*
 * Shows which apps from a bundled catalog are installed on the device and lets the user save login
 * details for them to the server. onCreate sets up the layout, initControls reads the catalog
 * asset and wires the views, and setData keeps only installed packages for the list, closing the
 * screen when none match. Tapping an unprotected row opens showAddAppDialog, whose save button
 * marks the row and calls addSiteToServer, which encrypts the credentials and runs PutSite.
 * PutSite sends a PUT form request and, when it finishes, either turns the reply into a Site added
 * to Config.user or unmarks the row. Each way of leaving the screen sets static flags on Dashboard
 * and Starting before finish.
 */
package log.me.once.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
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

import androidx.annotation.Nullable;

import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import log.me.once.R;
import log.me.once.adapters.DetectedAppAdapter;
import log.me.once.extension.Config;
import log.me.once.extension.Input;
import log.me.once.extension.Site;
import log.me.once.extension.Tools;
import log.me.once.helpers.GlobalApplication;
import log.me.once.helpers.RequestManager;
import log.me.once.utils.FirebaseEvents;
import log.me.once.utils.Storage;

import models.AppCatalogVC;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own listener for list taps, search text and clicks, so onClick tells the buttons
 * apart by comparing the clicked view with the stored fields.
 */
public class DetectedAppCatalogActivity extends FanBaseActivity2 implements AdapterView.OnItemClickListener, TextWatcher, View.OnClickListener {


    EditText etSearch;
    TextView tvCancel;
    ListView lvAppCatalog;
    private final String TAG="DetectedAppCatalog";
    /**
     * Parsed catalog asset; it stays null when the asset cannot be read or parsed, and setData
     * then shows nothing and does not close the screen.
     */
    JSONObject appJSON;
    DetectedAppAdapter appCatalogAdapter;
    ProgressDialog progressDialog;
    /**
     * Rows for installed catalog apps; onItemClick and the add dialog look rows up by list
     * position, and PutSite finds them again by site URL.
     */
    ArrayList<AppCatalogVC> appCatalogVCs=new ArrayList<>();
    private SharedPreferences pref;
    private String email;
    /**
     * Holds the last Site that PutSite built from a successful reply.
     */
    private Site site ;
    private TextView btnProtectPwd;
    private SharedPreferences deviceSharedPreferences;
    private TextView tvSkip;
    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this comes before
        // super.onCreate and the base class layout setup.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // The view lookups in initControls rely on these layouts already being in place, so
        // initControls must run after this.
        initBasecontrols(R.layout.detected_app, R.layout.fan);
        // Portrait is forced on every API level except Android 8.0 (O), where the orientation is
        // left unchanged.
        if (Build.VERSION.SDK_INT !=Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        initControls();
        setData();

    }

    private void initControls() {
        // Both fields open the same private preferences file; Storage.getString in setData is
        // given both.
        deviceSharedPreferences = getSharedPreferences(GlobalApplication.PREFS_NAME, 0);
        pref = getSharedPreferences(GlobalApplication.PREFS_NAME, 0);

        etSearch=(EditText)findViewById(R.id.et_catalog);
        etSearch.addTextChangedListener(this);
        lvAppCatalog =(ListView)findViewById(R.id.gv_catalog);
        lvAppCatalog.setOnItemClickListener(this);

        tvCancel =(TextView)findViewById(R.id.tv_cancel_catalog);
        tvCancel.setOnClickListener(this);

        btnProtectPwd=(TextView)findViewById(R.id.btn_protect_pwd);
        btnProtectPwd.setOnClickListener(this);

        tvSkip=(TextView)findViewById(R.id.tv_skip_default_app);
        tvSkip.setOnClickListener(this);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Getting Sites..");
        // A read error makes loadJSONFromAsset return null, and a parse error leaves appJSON null;
        // either way setData skips the catalog.
        try {
            appJSON= new JSONObject(loadJSONFromAsset());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void setData() {
        if(appJSON !=null){
            // The username from Storage is preferred; when it is null or empty, the plain
            // "username" preference is used, with "" as its default.
            email =  Storage.getString("username", pref, deviceSharedPreferences);

                if (email == null || email.equals("")) {
                    email = pref.getString("username", "");
                }
            try {
            // Each entry in "applications" needs package, id, name, siteUrl and imgUrl; a missing
            // field throws and ends the loop, keeping the rows already added.
            JSONArray jsonArray=appJSON.getJSONArray("applications");
            for (int i = 0, size = jsonArray.length(); i < size; i++)
            {
                    AppCatalogVC appCatalogVC ;
                    JSONObject objectInArray = jsonArray.getJSONObject(i);
                    // Entries with an empty package name are skipped without asking
                    // PackageManager.
                    if(!objectInArray.getString("package").equals("")){
                        // For example, with three entries of which two packages are installed, two
                        // rows are added, in catalog order.
                        if(appInstalledOrNot(objectInArray.getString("package"))){
                            appCatalogVC = new AppCatalogVC();
                            appCatalogVC.setSiteId(objectInArray.getInt("id"));
                            appCatalogVC.setSiteName(objectInArray.getString("name"));
                            appCatalogVC.setSiteUrl(objectInArray.getString("siteUrl"));
                            appCatalogVC.setImgUrl(objectInArray.getString("imgUrl"));
                            appCatalogVC.setUserEmail(email);
                            appCatalogVCs.add(appCatalogVC);
                        }
                    }
            }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // With no installed match, the adapter is never set and the screen closes at once with
            // Dashboard.isAppDetection cleared.
            if(!appCatalogVCs.isEmpty()){
                appCatalogAdapter=new DetectedAppAdapter(this,appCatalogVCs);
                lvAppCatalog.setAdapter(appCatalogAdapter);
            }else{
                Dashboard.isAppDetection=false;
                DetectedAppCatalogActivity.this.finish();
            }

        }


    }

    /**
     * The dialog cannot be cancelled, so only its two buttons close it. Both set
     * Starting.goToDashBoard and finish; "ask next time" sets the three Dashboard flags to true,
     * and "do not ask again" sets them to false.
     */
    private void showDontShowDetected() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("KeyVault");
        builder.setMessage(getResources().getString(R.string.do_not_ask_for_detected_app))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.ask_next_time), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        Dashboard.isAppDetection=true;
                        Dashboard.isNotCancelled=true;
                        Dashboard.isMobileDashboard=true;
                        Starting.goToDashBoard = true;
                        DetectedAppCatalogActivity.this.finish();
                    }
                })
                .setNegativeButton(getResources().getString(R.string.do_not_ask_again), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        Dashboard.isAppDetection=false;
                        Dashboard.isNotCancelled=false;
                        Dashboard.isMobileDashboard=false;
                        Starting.goToDashBoard = true;
                        DetectedAppCatalogActivity.this.finish();
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }




    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Rows already marked protected ignore taps, so a second dialog cannot open for a row
        // whose PutSite is running or has succeeded.
        if (!appCatalogVCs.get(position).isProtected()){
            showAddAppDialog(position);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        if(appCatalogAdapter!=null){
            // The query is lower-cased with the default locale before it reaches the adapter
            // filter; nothing is filtered before the adapter exists.
            appCatalogAdapter.applyFilter(etSearch.getText().toString().toLowerCase(Locale.getDefault()));
        }
    }

    @Override
    public void onBackPressed() {
        // Back is routed through the skip button, so it shows the "ask again" dialog instead of
        // closing the screen directly.
        tvSkip.performClick();
    }

    @Override
    public void onClick(View v) {
        // Clearing the text fires afterTextChanged with "", which resets the filter.
        if(v==tvCancel){
            etSearch.clearFocus();
            etSearch.setText("");
        }
        else if(v==btnProtectPwd){
        // The proceed button sets the same flags as "do not ask again" and closes without a
        // dialog.
        FirebaseEvents.addFirebaseEvent(this,"PROCEED_FOR_ADDING_DEFAULT_DETECTED_APP",new Bundle());
            Dashboard.isAppDetection=false;
            Dashboard.isNotCancelled=false;
            Dashboard.isMobileDashboard=false;
            Starting.goToDashBoard = true;
            DetectedAppCatalogActivity.this.finish();
        }
        else if(v==tvSkip){
            showDontShowDetected();
        }
        // Every click reaches the base class after the checks above, including clicks from views
        // this class does not handle.
        super.onClick(v);
    }

    /**
     * Returns true when PackageManager has info for the package name; any exception, including
     * NameNotFoundException for an app that is not installed, gives false.
     */
    private boolean appInstalledOrNot(String uri) {
        PackageManager pm = getPackageManager();
        boolean app_installed;
        try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        }
        catch (Exception e) {
            app_installed = false;
        }
        return app_installed ;
    }

    /**
     * Reads the whole asset into a buffer sized by available() and decodes it as UTF-8; returns
     * null on an IOException.
     */
    public String loadJSONFromAsset() {
        String json = null;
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
     * Filtering happens only in afterTextChanged, so the other two TextWatcher callbacks do
     * nothing.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * A new dialog is built on each tap; positin indexes appCatalogVCs and is captured by the save
     * button listener.
     */
    public void showAddAppDialog(final int positin) {
        final Dialog dialog_secret = new Dialog(this);
        dialog_secret.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog_secret.setContentView(R.layout.dialog_add_default_app);
        final EditText etUserEmail=(EditText)dialog_secret.findViewById(R.id.et_app_user_email);
        final EditText etPassword=(EditText)dialog_secret.findViewById(R.id.et_app_user_password);
        (etUserEmail.getCompoundDrawables()[0]).setColorFilter(getResources().getColor(R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
        (etPassword.getCompoundDrawables()[0]).setColorFilter(getResources().getColor(R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
        // Prefilled with the account username found in setData.
        etUserEmail.setText(email);
        Button button=(Button) dialog_secret.findViewById(R.id.btn_save_app);
        TextView tvCancelApp=(TextView) dialog_secret.findViewById(R.id.tv_cancel_app);
        ImageView ivAppLogo=(ImageView) dialog_secret.findViewById(R.id.app_logo);
        final ImageView imgEye = ((ImageView) dialog_secret.findViewById(R.id.img_eye_icon));
        // The eye's selected state tracks visibility: selected shows the password as plain text,
        // unselected masks it again.
        imgEye.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (imgEye.isSelected()) {
                    imgEye.setSelected(false);
                    etPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD|InputType.TYPE_CLASS_TEXT);
                } else {
                    imgEye.setSelected(true);
                    etPassword.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD|InputType.TYPE_CLASS_TEXT);
                }
            }
        });
        // The logo is loaded only for a non-empty image URL; any exception is logged and the
        // dialog still opens.
        try {
            if(!appCatalogVCs.get(positin).getImgUrl().equals("")){
                Picasso.with(this)
                        .load(appCatalogVCs.get(positin).getImgUrl())
                        .into(ivAppLogo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }





        // The focused field's icon turns to the accent color and the other turns gray; losing
        // focus swaps them back.
        etPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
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
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order and only the first failure is shown; trim makes
                // whitespace-only input count as empty.
                if(etUserEmail.getText().toString().trim().equals("")){
                    etUserEmail.setError(getResources().getString(R.string.plz_enter_uname));
                }
                else if(etPassword.getText().toString().trim().equals("")){
                    etPassword.setError(getResources().getString(R.string.plz_enter_app_pwd));
                }
                else if(!GlobalApplication.checkNetworkConnection(DetectedAppCatalogActivity.this)){
                    Toast.makeText(DetectedAppCatalogActivity.this, "No network connection", Toast.LENGTH_SHORT).show();
                }
                else {
                    // The row is marked protected before the request is sent. PutSite clears the
                    // mark again if the site could not be added.
                    appCatalogVCs.get(positin).setProtected(true);
                    appCatalogAdapter.notifyDataSetChanged();
                    Bundle param = new Bundle();
                    FirebaseEvents.addFirebaseEvent(DetectedAppCatalogActivity.this,"PROCEED_FOR_ADDING_DEFAULT_DETECTED_APP",param);
                    dialog_secret.dismiss();
                    // The username is passed as typed; only the encrypted copy in addSiteToServer
                    // has its whitespace removed.
                    addSiteToServer(etUserEmail.getText().toString(),etPassword.getText().toString(),appCatalogVCs.get(positin).getSiteUrl());
                }
            }
        });
        tvCancelApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog_secret.dismiss();
            }
        });
        dialog_secret.show();
    }

    /**
     * Both values are encrypted with a key derived from Config.user; if encryption throws, the
     * empty strings set here are what PutSite sends.
     */
    private void addSiteToServer(String userEmail,String pasword,String siteUrl) {

        String enc_username = "";
        String enc_password = "";
        try {
            enc_username = Tools.encrypt(getCorrectUserName(userEmail), Tools.key(Config.user));
            enc_password = Tools.encrypt(pasword, Tools.key(Config.user));

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Connectivity is checked again here; when offline, no request is sent.
        if (GlobalApplication.checkNetworkConnection(DetectedAppCatalogActivity.this))
        {
            PutSite t = new PutSite(enc_username, enc_password);
            // Argument order matters: PutSite reads the username as params[0] and the site URL as
            // params[1].
            t.execute(userEmail,siteUrl);
        }
    }
    /**
     * Three passes leave no whitespace at all. For example, "  john doe\t" becomes " john doe "
     * after the first, "john doe" after the second, and "johndoe" after the third.
     */
    private String getCorrectUserName(String pr_value) {
        pr_value = pr_value.replaceAll("[ \r\n\t]+", " ");
        pr_value = pr_value.replaceAll("^[ \r\n\t]+(.*)[ \r\n\t]+$", "$1");
        pr_value = pr_value.replaceAll("[ \r\n\t]", "");
        return pr_value;
    }
    /********************* Creating Site **************************/
    class PutSite extends AsyncTask<String, Void, String> {
        String enc_username;
        String enc_password;
        String url;
        String siteUrl;
        /**
         * This task has its own non-cancellable progress dialog, separate from the activity's
         * field, shown in onPreExecute and closed at the end of onPostExecute.
         */
        ProgressDialog progressDialog = new ProgressDialog(DetectedAppCatalogActivity.this);
        private String errorMessage;
        int position;
        PutSite(String enc_username,  String enc_password){
            progressDialog.setMessage("Adding your site...");
            progressDialog.setCancelable(false);
            this.enc_username=enc_username;
            this.enc_password=enc_password;
            // The endpoint is fixed when the task is built, from GlobalApplication.SERVER_URL.
            this.url= GlobalApplication.SERVER_URL + "/rest/sites";
        }
        @Override
        protected void onPreExecute() {
            if (progressDialog != null && !progressDialog.isShowing()) {
                progressDialog.show();
            }

        }
        @Override
        protected String doInBackground(String... params) {
            while (enc_username == null || enc_password == null) {

            }
            // The site URL is kept so onPostExecute can find the matching rows if adding fails.
            siteUrl = params[1];
            String urlParameters = null;
            String delete_responce = null;
            // The form body is the same in both branches except that a group id is added only when
            // a cloud is selected; it describes three inputs: Email with the encrypted username,
            // pass with the encrypted password, and a PersistentCookie checkbox.
            try {if (GlobalApplication.selectedCloud != null)
            {
                urlParameters = "username=" + URLEncoder.encode(params[0], "UTF-8") + "&url=" + URLEncoder.encode(params[1], "UTF-8") + "&save_password=remember&group= " + URLEncoder.encode(Integer.toString(GlobalApplication.selectedCloud.getId()), "UTF-8") + "&inputs[" + "0" + "][flags]=" + "2" + "&inputs[" + "0" + "][name]=" + "Email" + "&inputs[" + "0" + "][type]=" + "text" + "&inputs[" + "0" + "][value]=" + URLEncoder.encode(enc_username, "UTF-8") + "&inputs[" + "0" + "][visible]=" + "true" + "&inputs[" + "1" + "][flags]=" + "4" +   "&inputs[" + "1" + "][name]=" + "pass" + "&inputs[" + "1" + "][type]=" + "password" + "&inputs[" + "1" + "][strength]=" + "0" + "&inputs[" + "1" + "][value]=" + URLEncoder.encode(enc_password, "UTF-8") + "&inputs[" + "1" + "][visible]=" + "true" + "&inputs[" + "2" + "][flags]=" + "0" +   "&inputs[" + "2" + "][name]=" + "PersistentCookie" + "&inputs[" + "2" + "][type]=" + "checkbox" + "&inputs[" + "2" + "][checked]=" + "true" + "&inputs[" + "2" + "][value]=" + "" + "&inputs[" + "0" +  "][visible]=" + "true";
			}
            else{
                urlParameters = "username=" + URLEncoder.encode(params[0], "UTF-8") + "&url=" + URLEncoder.encode(params[1], "UTF-8") + "&save_password=remember" + "&inputs[" + "0" + "][flags]=" + "2" + "&inputs[" + "0" + "][name]=" + "Email" + "&inputs[" + "0" + "][type]=" + "text" + "&inputs[" + "0" + "][value]=" + URLEncoder.encode(enc_username, "UTF-8") + "&inputs[" + "0" + "][visible]=" + "true" + "&inputs[" + "1" + "][flags]=" + "4" +   "&inputs[" + "1" + "][name]=" + "pass" + "&inputs[" + "1" + "][type]=" + "password" + "&inputs[" + "1" + "][strength]=" + "0" + "&inputs[" + "1" + "][value]=" + URLEncoder.encode(enc_password, "UTF-8") + "&inputs[" + "1" + "][visible]=" + "true" + "&inputs[" + "2" + "][flags]=" + "0" +   "&inputs[" + "2" + "][name]=" + "PersistentCookie" + "&inputs[" + "2" + "][type]=" + "checkbox" + "&inputs[" + "2" + "][checked]=" + "true" + "&inputs[" + "2" + "][value]=" + "" + "&inputs[" + "0" +  "][visible]=" + "true";
		    }
	    } catch (UnsupportedEncodingException e1) {
		e1.printStackTrace();
	}
            // Sent as PUT with device details and header from GlobalApplication; the raw response
            // string, or whatever RequestManager returns on failure, is passed on to
            // onPostExecute.
            delete_responce = RequestManager.excuteRequest(url, GlobalApplication.getAndroidDetail(DetectedAppCatalogActivity.this), urlParameters, "application/json", "PUT", GlobalApplication.getDeviceHeader(DetectedAppCatalogActivity.this));
            Log.e(TAG, "doInBackground: "+delete_responce );
            return delete_responce;
        }
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                // Any failure here, including a null result or a missing field, is logged and
                // shown, the row is unmarked, and the site is not added to Config.user.
                JSONObject jobj = new JSONObject(result);
                // A successful reply must have a login object with url, regex and an inputs array,
                // plus id, name, image and icon at the top level.
                JSONObject joLogin = jobj.getJSONObject("login");
                JSONArray joInputs = joLogin.getJSONArray("inputs");
                Site site1 = new Site();
                site1.setId(jobj.getInt("id"));
                site1.setName(jobj.getString("name"));
                site1.setImage(jobj.getString("image"));
                site1.setIconUrl(jobj.getString("icon"));
                try {
                    // The group field is optional; when it is absent or not an integer, -1 is
                    // stored.
                    site1.setGroupId(jobj.getInt("group"));
                } catch (Exception e) {
                    e.printStackTrace();
                    site1.setGroupId(-1);
                }
                site1.login.setUrl(joLogin.getString("url"));
                site1.login.setRegex(joLogin.getString("regex"));
                // Only inputs whose flags are 3, 5 or 16 are copied, each with its type and value;
                // all other inputs in the reply are dropped.
                for (int i = 0; i < joInputs.length(); i++) {
                    JSONObject jsoninput = joInputs.getJSONObject(i);
                    int flags = jsoninput.getInt("flags");
                    switch (flags) {
                        case 3:
                            Input input3 = new Input();
                            input3.setFlags(3);
                            input3.setType(jsoninput.getString("type"));
                            input3.setValue(jsoninput.getString("value"));
                            site1.login.inputs.add(input3);
                            break;
                        case 5:
                            Input input5 = new Input();
                            input5.setFlags(5);
                            input5.setType(jsoninput.getString("type"));
                            input5.setValue(jsoninput.getString("value"));
                            site1.login.inputs.add(input5);
                            break;
                        case 16:
                            Input input16 = new Input();
                            input16.setFlags(16);
                            input16.setType(jsoninput.getString("type"));
                            input16.setValue(jsoninput.getString("value"));
                            site1.login.inputs.add(input16);
                            break;
                        default:
                            break;
                    }
                }


                // On success the site joins the shared Config.user site list and the row stays
                // protected.
                Config.user.sites.add(site1);
                site = site1;
            } catch (Exception ex) {
                ex.printStackTrace();
                // Every row whose URL equals the requested site URL is unmarked, so it can be
                // tapped again.
                for (AppCatalogVC vc : appCatalogVCs) {
                    if (siteUrl != null && siteUrl.equals(vc.getSiteUrl())) {
                        vc.setProtected(false);
                    }
                }
                if (appCatalogAdapter != null) {
                    appCatalogAdapter.notifyDataSetChanged();
                }
                Toast.makeText(DetectedAppCatalogActivity.this, "Could not add the site. Please try again.", Toast.LENGTH_SHORT).show();
            }
            // Runs after both the success and the failure path, so the progress dialog is always
            // closed.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }
}
