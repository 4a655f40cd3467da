/*
 * Adds a new saved login or edits the selected one, switching behaviour on the static isInEditMode
 * flag. onResume runs isineditMode to fill the form from static state shared with other screens,
 * and Save encrypts the credentials and sends them to the server with PutSite. After a successful
 * response, the local site lists and the recent-activity table are updated, and an edit is
 * followed by changeGroup. setallPassword and appAdd then merge the decrypted credentials into the
 * Paper "alldata" store, keyed by host and by matching installed app package. backgroundImageLoad
 * and downloadImageAndsave cache site icons in the cache directory and refresh the image paths in
 * that store, while delete runs deleteSite and then deletePassword.
 */
package log.me.once.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.squareup.picasso.Picasso;

import database.SQLiteHelper;

import io.paperdb.Paper;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import log.me.once.R;
import log.me.once.autofill.models.AppInfo;
import log.me.once.autofill.models.AppsCredentialsModel;
import log.me.once.autofill.models.AppsCredentialsModel.Credentials;
import log.me.once.autofill.util.LocalImageData;
import log.me.once.extension.Config;
import log.me.once.extension.Group;
import log.me.once.extension.Input;
import log.me.once.extension.Site;
import log.me.once.extension.SiteList;
import log.me.once.extension.Tools;
import log.me.once.helpers.GlobalApplication;
import log.me.once.helpers.RequestManager;
import log.me.once.utils.ApplicationUtils;
import log.me.once.utils.FirebaseEvents;
import log.me.once.utils.Storage;

import models.RecentActivityVC;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Form screen built on FanBaseActivity2, which also supplies the drawer fields and the click
 * dispatch that onClick extends. Most form state is static, so values survive leaving the screen
 * and coming back. The screen also reads and writes static fields on GlobalApplication, Config,
 * Dashboard and Starting.
 */
@SuppressLint("SetJavaScriptEnabled")
public class AddApplication2 extends FanBaseActivity2 {

    /**
     * Checked with instanceof after save, back and group moves to pick the tab to return to: 1 for
     * a Browser, 13 for a NestedFoldersActivity, otherwise 0.
     */
    public static Activity activity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to run before any content is set on the window, so it comes
        // before super.onCreate and the layout setup.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        initBasecontrols(R.layout.add_aplication, R.layout.fan);
        AdView mAdView = (AdView) findViewById(R.id.adViewGoogle);

        // The ad view is hidden when ads are off; otherwise a default ad request is loaded into
        // it.
        if (!GlobalApplication.showAds)
            mAdView.setVisibility(View.GONE);
        else {
            mAdView.loadAd(new AdRequest.Builder().build());
        }

        // Lists installed apps in the background into appInfoslist, which appAdd later matches
        // against site URLs. If appAdd runs before this task finishes, that list is still empty
        // and no app-package entries are added.
        new LoadAppInfo().execute(PackageManager.GET_META_DATA);
        sqLiteHelper = new SQLiteHelper(this);
        llUnamePass = (LinearLayout) findViewById(R.id.llUnamePass);
        scroll_add_application = (ScrollView) findViewById(R.id.scroll_add_application);
        llMain_layout_my_profile = (LinearLayout) findViewById(R.id.main_layout_my_profile);
        imgPassGenIcon = (ImageView) findViewById(R.id.imgPassGenIcon);

        // Before opening the generator, the current field text is copied into the static save*
        // fields so that isineditMode can restore it when this screen resumes. setPwdOfPassGen
        // tells onResume to copy the generated password into both password fields.
        imgPassGenIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                PasswordGeneratorActivity.activity = AddApplication2.this;
                setPwdOfPassGen = true;
                saveLink = edLink.getText().toString();
                saveName = edName.getText().toString();
                savePassword = edPassword.getText().toString();
                saveRepeat = edRepeat.getText().toString();
                saveUserName = edUsername.getText().toString();

                // Hides the soft keyboard so it does not stay open over the generator screen.
                InputMethodManager inputMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMgr.hideSoftInputFromWindow(edLink.getWindowToken(), 0);

                startActivityForResult(new Intent(AddApplication2.this,
                        PasswordGeneratorActivity.class), REQ_PASS_GEN);

            }
        });

        imgShowPass = (ImageView) findViewById(R.id.imgShowPass);

        imgBack = (ImageView) findViewById(R.id.imgBack);
        imgBack.setOnClickListener(this);

        btnSave = (TextView) findViewById(R.id.btnSave);
        btnSave.setOnClickListener(this);

        edLink = (EditText) findViewById(R.id.edLink);
        edName = (EditText) findViewById(R.id.edName);
        edUsername = (EditText) findViewById(R.id.edUsername);
        edPassword = (EditText) findViewById(R.id.edPassword);
        edRepeat = (EditText) findViewById(R.id.edRepeat);
        tv_count = (TextView) findViewById(R.id.tv_count);
        tv_name = (TextView) findViewById(R.id.tv_name);

        tv_show_password = (TextView) findViewById(R.id.tv_show_password);

        // Switches edPassword between a visible-password and a masked-password input type, using
        // showPass to remember the current state.
        imgShowPass.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!showPass) {
                    edPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    showPass = true;
                } else {
                    edPassword.setInputType(InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    showPass = false;
                }
            }
        });

        tv_show_password.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.i("password", "click");
                // The XOR flips only the password-variation bit, so each click alternates between
                // masked and unmasked text while keeping the text class. The label then swaps
                // between the hide and show strings depending on whether it currently reads
                // "Show".
                edPassword.setInputType(edPassword.getInputType() ^ InputType.TYPE_TEXT_VARIATION_PASSWORD);
                TextView txt = (TextView) v;
                if (txt.getText().equals("Show")) {

                    txt.setText(R.string.hide);
                } else {
                    txt.setText(R.string.show);
                }
            }

        });

        ll_edit = (LinearLayout) findViewById(R.id.ll_edit);
        tv_site_name = (TextView) findViewById(R.id.tv_site_name);
        btndelete = (ImageView) findViewById(R.id.btn_delete);
        // Deletes the currently selected site through deleteSite, passing its id as a string, but
        // only when a network connection is available.
        btndelete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (GlobalApplication.checkNetworkConnection(AddApplication2.this))
                    new deleteSite().execute(GlobalApplication.selectedsite.getId()
                            + "");
            }
        });

        LinearLayout fanmenu = (LinearLayout) findViewById(R.id.fanmenu);
        fanmenu.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                drawerLayout.openDrawer(drawerView);
            }
        });

        // In add mode, the typed values are saved into the static save* fields before switching to
        // tab 10 so they can be restored on return. In edit mode, the switch is refused with a
        // dialog when the selected group id is -2 or -3.
        llFavorites = (LinearLayout) findViewById(R.id.llFavorites);
        llFavorites.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!isInEditMode) {
                    saveLink = edLink.getText().toString();
                    saveName = edName.getText().toString();
                    savePassword = edPassword.getText().toString();
                    saveRepeat = edRepeat.getText().toString();
                    saveUserName = edUsername.getText().toString();
                    Starting.switchTab(10);
                } else {
                    if (GlobalApplication.selectedCloud.getId() == -2
                            || GlobalApplication.selectedCloud.getId() == -3) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                AddApplication2.this);
                        builder.setMessage(
                                        getResources().getString(
                                                R.string.you_cant_move_app_to_other_grp))
                                .setCancelable(false)
                                .setPositiveButton(
                                        getResources().getString(R.string.ok),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,
                                                                int id) {
                                                dialog.cancel();
                                            }
                                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    } else {
                        Starting.switchTab(10);
                    }
                }
            }
        });
        // Defaults the target group to the first virtual group of the logged-in user. Any failure,
        // such as an empty group list, is printed and leaves the previous selection in place.
        try {
            if (Config.user != null)
                GlobalApplication.selectedCloud = (Group) Config.user.groups.virtuals().get(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        tvNoteForSite = (TextView) findViewById(R.id.tv_note_for_site);
        // These preferences hold the "showAds" value that decides whether the site note can be
        // fetched and edited.
        deviceSharedPreferences = getSharedPreferences(
                GlobalApplication.PREFS_NAME, 0);
        tvNoteForSite.setOnClickListener(this);
        // The note starts out empty; isineditMode fetches it later only when the note view is
        // still empty.
        tvNoteForSite.setText("");

    }

    /**
     * Fills the form for the current mode and sets url, which PutSite later uses as its PUT
     * endpoint.
     */
    public void isineditMode() {
        // isResultArrive is true only when a note came back from AddNoteForSite (or from fetNote)
        // since the last onPause, so in that case the note text is kept.
        if (!isResultArrive) {
            tvNoteForSite.setText("");
        }
        // Add mode: target is the site collection URL, the edit/delete strip is hidden, and the
        // username defaults to the logged-in user's name.
        if (!isInEditMode) {
            url = GlobalApplication.SERVER_URL + "/rest/sites";
            ll_edit.setVisibility(LinearLayout.GONE);
            try {
                if (Config.user != null)
                    edUsername.setText(Config.user.getName());
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Restores values saved before leaving for the generator or the group picker. The
            // fields are cleared right after, so the restore happens once and a later resume
            // starts blank.
            edPassword.setText(savePassword);
            edRepeat.setText(saveRepeat);
            edName.setText(saveName);
            if (saveLink.equals("")) {
                edLink.setText("https://");
                edLink.setSelection(edLink.getText().toString().length());
            } else
                edLink.setText(saveLink);

            saveLink = "";
            saveName = "";
            savePassword = "";
            saveRepeat = "";
            saveUserName = "";
        } else {
            // Edit mode: the form is filled from GlobalApplication.selectedsite, which must be
            // non-null here because several later lines use it outside any try block.
            Site site = GlobalApplication.selectedsite;

            SharedPreferences preference = deviceSharedPreferences;

            // The note is fetched only when the "showAds" preference is "false" and no note text
            // is shown yet, so a note just returned from the note editor is not overwritten.
            if (Storage.getString("showAds", preference,
                    deviceSharedPreferences).equals("false")) {
                if (tvNoteForSite.getText().toString().equals(""))
                    fetchNoteForSiteIfAny(site.getId());
            }


            // Sites for which hasUser() is true hide the username/password block. Otherwise the
            // block is shown and filled with decrypted values.
            if (site.hasUser()) {
                llUnamePass.setVisibility(View.GONE);
            } else {
                llUnamePass.setVisibility(View.VISIBLE);
                edUsername.setText("");
                edPassword.setText("");
                edRepeat.setText("");
                // Decryption is tried with the site's own key first, then with the global key. If
                // both throw, only the username is set, to the logged-in user's name, and the
                // password fields stay empty.
                try {
                    String enc_username = site.decrypt(site.login.inputs
                            .getUsername());
                    String enc_password = site.decrypt(site.login.inputs
                            .getPassword());
                    edUsername.setText(enc_username);
                    edPassword.setText(enc_password);
                    edRepeat.setText(enc_password);
                } catch (Exception e) {
                    e.printStackTrace();
                    try {
                        String enc_username = site
                                .decryptByGlobalKey(site.login.inputs
                                        .getUsername());

                        String enc_password = site
                                .decryptByGlobalKey(site.login.inputs
                                        .getPassword());

                        edUsername.setText(enc_username);
                        edPassword.setText(enc_password);
                        edRepeat.setText(enc_password);
                    } catch (Exception e2) {
                        e2.printStackTrace();

                        try {
                            edUsername.setText(Config.user.getName());
                        } catch (Exception e3) {
                            e3.printStackTrace();
                        }
                    }

                }
            }

            try {
                selectedSiteID = GlobalApplication.selectedsite.getId() + "";

            } catch (Exception e) {
                e.printStackTrace();
            }
            // Unless the group was changed on another screen, the target group is reset to the
            // site's current group.
            if (!isEditedGroup) {
                try {
                    GlobalApplication.selectedCloud = GlobalApplication.selectedsite
                            .getGroup();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                isEditedGroup = false;
            }
            try {
                tv_count.setText(GlobalApplication.selectedCloud.getSitesCount()
                        + "");
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                tv_name.setText(GlobalApplication.selectedCloud.getName());
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // oldCloud remembers the group the site starts in, so changeGroup can remove the
                // site from that group's list after a move.
                GlobalApplication.oldCloud = GlobalApplication.selectedCloud;
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Edits PUT to the site's own resource path, for example /rest/sites/42 for site id
            // 42.
            url = GlobalApplication.SERVER_URL + "/rest/sites/" + selectedSiteID;

            try {
                String name = GlobalApplication.selectedsite.getName();

                edName.setText(name);
            } catch (Exception e) {
                e.printStackTrace();
            }
            edLink.setText(GlobalApplication.selectedsite.login.getUrl());
            ll_edit.setVisibility(LinearLayout.VISIBLE);
            ImageView imgsite = (ImageView) findViewById(R.id.img_site);
            // skipMemoryCache makes Picasso fetch the icon again instead of showing a copy held in
            // memory, so a changed image appears.
            Picasso.with(this)
                    .load(GlobalApplication.selectedsite.getImage())
                    .skipMemoryCache().into(imgsite);
            tv_site_name.setText(GlobalApplication.selectedsite.getName());

        }

    }

    /**
     * Reads an asset file line by line and joins the lines with no separator, so the lines "a" and
     * "b" become "ab". Line breaks are lost.
     */
    public String readFileAsString(String path) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(
                getAssets().open(path)));
        String text = "";
        String line;
        while ((line = reader.readLine()) != null) {
            text = text + line;
        }
        reader.close();
        return text;
    }

    /**
     * Runs isineditMode first, then applies any app name and URL prefilled through Starting, then
     * the generated password. super.onResume is called last.
     */
    @Override
    protected void onResume() {
        isineditMode();
        if (!isInEditMode) {

            try {

                // Only non-empty prefill values replace the field text. When both a name and a URL
                // were provided, focus moves to the password so the user can type it next.
                if (!(Starting.appName).equals(""))
                    edName.setText(Starting.appName);
                if (!(Starting.appUrl).equals(""))
                    edLink.setText(Starting.appUrl);

                if (!(Starting.appName.isEmpty()) && !(Starting.appUrl.isEmpty()))
                    edPassword.requestFocus();


            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        // With no target group, the screen cannot show a count or name, so it closes itself.
        // Otherwise the group count and name are shown and the tab bar is hidden.
        if (GlobalApplication.selectedCloud != null) {
            tv_count.setText(GlobalApplication.selectedCloud.getSitesCount()
                    + "");
            tv_name.setText(GlobalApplication.selectedCloud.getName());

            Starting.hideTab();

            // Copies the generator's text view into both password fields once, then clears the
            // flag so a later resume does not overwrite a password the user typed.
            if (setPwdOfPassGen) {
                edPassword.setText(PasswordGeneratorActivity.txtPassword
                        .getText().toString());
                edRepeat.setText(PasswordGeneratorActivity.txtPassword
                        .getText().toString());
                setPwdOfPassGen = false;
            }

        } else {
            finish();
        }
        super.onResume();
    }

    /**
     * Does not call super, so the activity is not finished; instead the app switches to another
     * tab and clears both the static saved values and the form fields.
     */
    @Override
    public void onBackPressed() {
        // Leaving an edited site logs a recent activity with task type 0.
        if (isInEditMode) {
            if (GlobalApplication.selectedsite != null) {
                sqLiteHelper.getClass();
                addToRecent(0, GlobalApplication.selectedsite);
            }
        }
        if (activity instanceof Browser) {
            Starting.switchTab(1);
        } else if (activity instanceof NestedFoldersActivity) {

            Starting.switchTab(13);
        } else
            Starting.switchTab(0);
        saveLink = "";
        saveName = "";
        savePassword = "";
        saveRepeat = "";
        saveUserName = "";
        edLink.setText("");
        edName.setText("");
        edPassword.setText("");
        edUsername.setText("");
        edRepeat.setText("");
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // The back icon switches tabs and clears the saved values like the back key, but it leaves
        // the EditText contents in place.
        if (v == imgBack) {
            if (activity instanceof Browser) {
                Starting.switchTab(1);
            } else if (activity instanceof NestedFoldersActivity) {

                Starting.switchTab(13);
            } else
                Starting.switchTab(0);
            saveLink = "";
            saveName = "";
            savePassword = "";
            saveRepeat = "";
            saveUserName = "";

        } else if (v == btnSave) {

            // Checks run in this order and show only the first failure: name, link format,
            // username, password. edRepeat is not compared with edPassword.
            if (edName.getText().toString().equals("")) {
                Toast toast = Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.plz_enter_app_name),
                        Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            } else if (!edLink.getText().toString().matches(URL_PATTERN)) {
                Toast toast = Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.link_invalid),
                        Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();

            } else if (edUsername.getText().toString().equals("")) {
                Toast toast = Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.plz_enter_uname),
                        Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();

            } else if (edPassword.getText().toString().equals("")) {
                Toast toast = Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.plz_enter_app_pwd),
                        Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();

            } else {
                // The progress dialog is kept in a field because PutSite, changeGroup and appAdd
                // later dismiss or hide it.
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getResources().getString(
                        R.string.plz_wait));
                enc_username = null;
                enc_password = null;
                progressDialog.setCancelable(false);
                progressDialog.show();
                // Both values are encrypted with the user's key. The username is first stripped of
                // whitespace by getCorrectUserName; if encryption throws, a field stays null and
                // the request is not sent.
                try {
                    enc_username = Tools.encrypt(
                            getCorrectUserName(edUsername.getText().toString()),
                            Tools.key(Config.user));
                    enc_password = Tools.encrypt(edPassword.getText().toString(),
                            Tools.key(Config.user));

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The request is sent only when both ciphertexts exist and the network is up. The
                // raw username and the link go to PutSite as params[0] and params[1].
                if (enc_username != null && enc_password != null
                        && GlobalApplication.checkNetworkConnection(this))
                    new PutSite().execute(edUsername.getText().toString(), edLink
                            .getText().toString());
                else
                    progressDialog.dismiss();
            }

        } else if (v == tvNoteForSite) {
            SharedPreferences preference = deviceSharedPreferences;

            if (Storage.getString("showAds", preference,
                    deviceSharedPreferences).equals("false")) {

                startActivityForResult(
                        new Intent(AddApplication2.this, AddNoteForSite.class)
                                .putExtra("note", tvNoteForSite.getText()
                                        .toString()), REQ_GET_NOTE);
            } else {
                ApplicationUtils
                        .showInfoDialog(
                                AddApplication2.this,
                                "Upgrade to Ultimate Edition to enable this feature.");
            }
        }

    }

    /**
     * Removes every whitespace character. Runs are first collapsed to single spaces, the ends are
     * trimmed when both ends have whitespace, and any remaining spaces are then deleted: " john
     * doe\n" becomes " john doe ", then "john doe", then "johndoe".
     */
    private String getCorrectUserName(String userName) {
        userName = userName.replaceAll("[ \r\n\t]+", " ");
        userName = userName.replaceAll("^[ \r\n\t]+(.*)[ \r\n\t]+$", "$1");

        return userName.replaceAll("[ \r\n\t]", "");
    }

    /**
     * Stores one recent-activity row for the site with activity type 2 and the given task type.
     * This screen passes 0 when leaving an edited site, 1 after an add and 2 after an edit.
     */
    private void addToRecent(int taskType, Site site) {
        RecentActivityVC recentActivityVC = new RecentActivityVC();
        try {
            recentActivityVC.setUserId(GlobalApplication.user_id);
            recentActivityVC.setActivityId(site.getId());
            recentActivityVC
                    .setActivityType(2);

            recentActivityVC.setTaskType(taskType);
            recentActivityVC.setImgUrl(site.getImage());
            recentActivityVC.setTimeStamp(System.currentTimeMillis());
            // The row's data is the site's underlying object serialized with toString.
            recentActivityVC.setData(site.site.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The row is written even if a setter above threw, in which case later fields of the row
        // are left unset.
        sqLiteHelper.AddActivity(recentActivityVC);

    }

    /**
     * Generator results set only edPassword; the repeat field is filled from the generator's text
     * view in onResume.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_PASS_GEN && resultCode == RESULT_OK) {

            edPassword.setText(data.getStringExtra("password"));

        }
        // A returned note is shown, and isResultArrive stops the next isineditMode from clearing
        // it. onActivityResult runs before onResume, so the flag is set in time.
        if (requestCode == REQ_GET_NOTE && resultCode == RESULT_OK) {
            isResultArrive = true;
            String strNote = data.getStringExtra("Note");
            tvNoteForSite.setText(strNote);
        }

    }

    private void fetchNoteForSiteIfAny(int siteId) {
        new fetNote(siteId).execute();


    }

    /**
     * Resetting the flag here means the note is cleared on the next resume unless a new result
     * arrives in between.
     */
    @Override
    protected void onPause() {
        isResultArrive = false;
        super.onPause();
    }

    /**
     * Deletes the site on the server, then removes it from the in-memory lists and the autofill
     * store. While it runs, a non-cancelable dialog blocks the screen.
     */
    class deleteSite extends AsyncTask<String, Void, String> {

        private ProgressDialog progressDialog;
        private String errorMessage;

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(AddApplication2.this);
            progressDialog.setMessage(getResources().getString(
                    R.string.plz_wait));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            // The target is the site resource, for example /rest/sites/42 for params[0] = "42".
            String Url = GlobalApplication.SERVER_URL + "/rest/sites/"
                    + params[0];
            String response = null;

            try {

                // The request carries the stored authentication result as cookies and the device
                // header.
                response = RequestManager.deleterequestWithCookies(
                        Url, GlobalApplication.resultOfAuthenticating, GlobalApplication.getDeviceHeader(AddApplication2.this));
                return response;

            } catch (ClientProtocolException e) {

                e.printStackTrace();
            } catch (IOException e) {

                e.printStackTrace();
            }

            // Null means a protocol or I/O error; onPostExecute then throws on result.contains,
            // and its catch only prints the exception.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressDialog.dismiss();

            try {

                // A body containing "exception" is parsed for its message. If parsing fails, the
                // dialog shows whatever errorMessage already holds.
                if (result.contains("exception")) {
                    try {
                        JSONObject jobj = new JSONObject(result);
                        errorMessage = jobj.getJSONObject("exception")
                                .getString("message");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    ApplicationUtils.showDialog(AddApplication2.this,
                            getResources().getString(R.string.failure),
                            errorMessage);

                } else if (result.equals("{}\n") || result.equals("{}")) {

                    SiteList list = Config.user.sites;

                    int siteId = GlobalApplication.selectedsite.getId();

                    // Remove from the user's site list
                    for (int i = 0; i < list.size(); i++) {

                        Site site = (Site) list.get(i);
                        if (site.getId() == siteId) {
                            // Removes the first entry with a matching id from the user's site list
                            // and the same site from Dashboard.arraySort.
                            site = (Site) Config.user.sites.remove(i);
                            Dashboard.arraySort.remove(Dashboard.arraySort
                                    .getById(site.getId()));
                            break;
                        }
                    }

                    // Remove from the dashboard rows
                    SiteList listRow = Dashboard.rows;
                    // Removes the matching row from Dashboard.rows. SiteDeleted is set so the
                    // dashboard can react when tab 0 is shown.
                    for (int i = 0; i < listRow.size(); i++) {

                        Site object = (Site) listRow.get(i);
                        if (object.getId() == siteId) {
                            Dashboard.rows.remove(listRow.get(i));
                            break;
                        }
                    }

                    Dashboard.SiteDeleted = true;
                    Starting.switchTab(0);
                    // Drops the site's saved credentials from the Paper autofill store on a
                    // background thread.
                    deletePassword(GlobalApplication.selectedsite.getId());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }// Delete site

    /**
     * Working copy of the Paper "alldata" list. The background threads in deletePassword,
     * setallPassword and downloadImageAndsave, and appAdd on the UI thread, all reassign or change
     * this list.
     */
    List<AppsCredentialsModel> appsCredentialsModels = new ArrayList<AppsCredentialsModel>();
    /**
     * Entries collected by setallPassword for appAdd to match against installed apps. The list is
     * replaced on each save.
     */
    ArrayList<LocalImageData> saveUpdate = new ArrayList<LocalImageData>();
    /**
     * Site id to cached icon path. getImageUrl reloads it from Paper "ImageData", and
     * backgroundImageLoad adds to it and writes it back.
     */
    HashMap<Integer, String> imageData = new HashMap<Integer, String>();
    /**
     * The form fields are static, so other classes and later instances reach the same views.
     */
    public static EditText edLink, edName, edUsername, edPassword, edRepeat;
    /**
     * Chooses between the add and edit paths in isineditMode, onResume, onBackPressed and PutSite.
     */
    public static boolean isInEditMode;
    protected static boolean isEditedGroup;
    public static boolean addedSite;
    private SQLiteHelper sqLiteHelper;
    private String url, selectedSiteID;
    private ImageView imgBack;
    private ImageView btndelete;
    private TextView btnSave;
    /**
     * Form values kept across leaving and resuming the screen. Restored and then cleared by
     * isineditMode in add mode, and cleared on back or save navigation.
     */
    public static String saveLink = "", saveName = "", savePassword = "",
            saveRepeat = "", saveUserName = "";
    /**
     * The two-letter minimum on the final label rejects hosts with no dot or with a digit-only
     * suffix.
     */
    public String URL_PATTERN = "^http(s)?://[a-zA-Z0-9\\-\\.]+\\.[a-zA-Z]{2,}(:\\d+)?(/\\S*)?$";
    private TextView tv_site_name;
    private TextView tv_count;
    TextView tv_name;
    private ImageView imgShowPass;
    private LinearLayout ll_edit;
    private LinearLayout llFavorites;
    LinearLayout llMain_layout_my_profile;
    ScrollView scroll_add_application;
    boolean showPass;
    SharedPreferences deviceSharedPreferences;
    /**
     * Set when the generator is opened; consumed once in onResume.
     */
    boolean setPwdOfPassGen = false;
    ImageView imgPassGenIcon;
    private TextView tv_show_password;
    private TextView tvNoteForSite;
    LinearLayout llUnamePass;
    /**
     * Ciphertexts built in onClick and read by PutSite.doInBackground, which waits until both are
     * non-null.
     */
    private String enc_username;
    private String enc_password;
    public Site site;
    private ProgressDialog progressDialog;
    /**
     * Request codes that route activity results to the note editor and the password generator
     * branches.
     */
    private static final int REQ_GET_NOTE = 941;
    private int REQ_PASS_GEN = 85;
    /**
     * Guards the note text from being cleared on resume after a note result has arrived.
     */
    private boolean isResultArrive = false;
    private boolean isNoteExist=false;

    /**
     * Creates or updates the site on the server with a PUT to url. It then updates local state for
     * the add or edit case and refreshes the autofill store with setallPassword.
     */
    class PutSite extends AsyncTask<String, Void, String> {
        int position;
        private String errorMessage;
        private boolean isNoteAdded = true;
        private String strNote = "";

        @Override
        protected void onPreExecute() {

            // An empty note is left out of the request. A note that fails to encrypt is also left
            // out rather than sent as plain text.
            if (tvNoteForSite.getText().toString().equals(""))
                isNoteAdded = false;
            else {
                strNote = tvNoteForSite.getText().toString();
                try {
                    strNote = Tools.encrypt(strNote, Tools.key(Config.user));

                } catch (Exception e) {
                    e.printStackTrace();
                    isNoteAdded = false;
                }
            }

        }

        @Override
        protected String doInBackground(String... params) {

            // Wait until the credentials have been encrypted
            while (enc_username == null || enc_password == null) {
            }


            // Builds a form-encoded body with the raw username, link, group id, the optional
            // encrypted note, and three inputs. Inputs 0 and 1 carry the encrypted username and
            // password; input 2 is a checked checkbox with an empty value.
            String input;
            try {
                if (isNoteAdded) {
                    input = "username="
                            + URLEncoder.encode(params[0], "UTF-8") + "&url="
                            + URLEncoder.encode(params[1], "UTF-8")
                            + "&save_password=remember&group= "
                            + URLEncoder.encode(
                            Integer.toString(GlobalApplication.selectedCloud
                                    .getId()), "UTF-8")

                            + "&note=" + URLEncoder.encode(strNote, "UTF-8")

                            + "&inputs[0][flags]=2&inputs[0][name]=Email&inputs[0][type]=text&inputs[0][value]="
                            + URLEncoder.encode(enc_username, "UTF-8")
                            + "&inputs[0][visible]=true&inputs[1][flags]=4&inputs[1][name]=pass&inputs[1][type]=password&inputs[1][strength]=0&inputs[1][value]="
                            + URLEncoder.encode(enc_password, "UTF-8")
                            + "&inputs[1][visible]=true&inputs[2][flags]=0&inputs[2][name]=PersistentCookie&inputs[2][type]=checkbox&inputs[2][checked]=true&inputs[2][value]=&inputs[0][visible]=true";
                } else {
                    input = "username="
                            + URLEncoder.encode(params[0], "UTF-8") + "&url="
                            + URLEncoder.encode(params[1], "UTF-8")
                            + "&save_password=remember&group= "
                            + URLEncoder.encode(
                            Integer.toString(GlobalApplication.selectedCloud
                                    .getId()), "UTF-8")
                            + "&inputs[0][flags]=2&inputs[0][name]=Email&inputs[0][type]=text&inputs[0][value]="
                            + URLEncoder.encode(enc_username, "UTF-8")
                            + "&inputs[0][visible]=true&inputs[1][flags]=4&inputs[1][name]=pass&inputs[1][type]=password&inputs[1][strength]=0&inputs[1][value]="
                            + URLEncoder.encode(enc_password, "UTF-8")
                            + "&inputs[1][visible]=true&inputs[2][flags]=0&inputs[2][name]=PersistentCookie&inputs[2][type]=checkbox&inputs[2][checked]=true&inputs[2][value]=&inputs[0][visible]=true";
                }


            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                // If encoding fails the body is null, and the request is still sent with it.
                input = null;
            }

            // Both add and edit use PUT; they differ only in the url set by isineditMode.
            String result = RequestManager.excuteRequest(url,
                    GlobalApplication.getAndroidDetail(AddApplication2.this),
                    input, "application/json", "PUT", GlobalApplication.getDeviceHeader(AddApplication2.this));

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // On any body containing "exception", the dialog is closed first. A "session"
            // exception logs the user out, and other exceptions show their message.
            if (result.contains("exception")) {
                progressDialog.dismiss();
                try {
                    JSONObject jobj = new JSONObject(result);

                    if (jobj.has("exception")) {
                        try {
                            if (jobj.getJSONObject("exception").getString("type")
                                    .equals("session"))
                                GlobalApplication.logout(AddApplication2.this);

                            else {
                                errorMessage = jobj.getJSONObject("exception")
                                        .getString("message");
                                ApplicationUtils.showDialog(AddApplication2.this,
                                        "failure", errorMessage);

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }

            } else {
                // Add path: the response is parsed into a new Site that is appended to
                // Config.user.sites and kept in this.site for later steps.
                if (!isInEditMode) {
                    FirebaseEvents.addFirebaseEvent(AddApplication2.this, "ADD_SITE", new Bundle());
                    try {

                        JSONObject joSite = new JSONObject(result);
                        JSONObject login = joSite.getJSONObject("login");
                        JSONArray inputs = login.getJSONArray("inputs");
                        Site site = new Site();
                        site.setId(joSite.getInt("id"));

                        site.setName(joSite.getString("name"));
                        site.setImage(joSite.getString("image"));
                        site.setIconUrl(joSite.getString("icon"));
                        try {
                            // A missing or non-integer group in the response gives the site group
                            // id -1.
                            site.setGroupId(joSite.getInt("group"));
                        } catch (Exception e) {
                            e.printStackTrace();
                            site.setGroupId(-1);
                        }
                        site.login.setUrl(login.getString("url"));
                        site.login.setRegex(login.getString("regex"));
                        // Only inputs whose flags are 3, 5 or 16 are copied into the login; any
                        // other input in the response is dropped.
                        for (int i = 0; i < inputs.length(); i++) {
                            JSONObject input = inputs.getJSONObject(i);
                            int flags = input.getInt("flags");

                            switch (flags) {
                                case 3:
                                    Input inputUsername = new Input();
                                    inputUsername.setFlags(3);
                                    inputUsername.setType(input.getString("type"));
                                    inputUsername.setValue(input.getString("value"));
                                    site.login.inputs.add(inputUsername);
                                    break;

                                case 5:
                                    Input inputHash = new Input();
                                    inputHash.setFlags(5);
                                    inputHash.setType(input.getString("type"));
                                    inputHash.setValue(input.getString("value"));
                                    site.login.inputs.add(inputHash);

                                    break;

                                case 16:
                                    Input inputPass = new Input();
                                    inputPass.setFlags(16);
                                    inputPass.setType(input.getString("type"));
                                    inputPass.setValue(input.getString("value"));
                                    site.login.inputs.add(inputPass);

                                    break;

                                default:
                                    break;
                            }

                        }

                        Config.user.sites.add(site);
                        AddApplication2.this.site = site;
                        addedSite = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The dialog is closed and the app returns to the calling tab before the
                    // recent-activity row is written.
                    progressDialog.dismiss();
                    if (activity instanceof Browser) {
                        Starting.switchTab(1);
                    } else if (activity instanceof NestedFoldersActivity) {

                        Starting.switchTab(13);
                    } else {
                        Starting.switchTab(0);
                    }

                    if (site != null) {
                        sqLiteHelper.getClass();
                        addToRecent(1, site);
                    }

                } else {
                    // Edit path: the selected site object is updated in place, so every list that
                    // holds it sees the new values.
                    FirebaseEvents.addFirebaseEvent(AddApplication2.this, "EDIT_SITE", new Bundle());
                    try {

                        JSONObject joSite = new JSONObject(result);

                        // The response's "image" value is stored as the icon URL.
                        site = GlobalApplication.selectedsite;
                        site.setIconUrl(joSite.getString("image"));

                        site.login.setUrl(joSite.getJSONObject("login")
                                .getString("url"));
                        site.setName(joSite.getString("name"));
                        site.setId(Integer.parseInt(joSite.getString("id")));
                        try {
                            // A missing regex becomes an empty string instead of aborting the
                            // update.
                            site.login.setRegex(joSite.getJSONObject("login")
                                    .getString("regex"));
                        } catch (Exception e) {
                            Log.e(e.toString(), e.toString());
                            site.login.setRegex("");
                        }

                        JSONArray inputs = joSite.getJSONObject("login")
                                .getJSONArray("inputs");

                        // Removing index 0 size times empties the inputs list before it is rebuilt
                        // from the response.
                        int size = site.login.inputs.size();
                        for (int i = 0; i < size; i++) {
                            site.login.inputs.remove(0);
                        }

                        for (int i = 0; i < inputs.length(); i++) {
                            JSONObject input = inputs.getJSONObject(i);
                            int flags = input.getInt("flags");

                            switch (flags) {
                                case 3:
                                    Input inputUsername = new Input();
                                    inputUsername.setFlags(3);
                                    inputUsername.setType(input.getString("type"));
                                    inputUsername.setValue(input.getString("value"));
                                    site.login.inputs.add(inputUsername);
                                    break;

                                case 5:
                                    Input inputHash = new Input();
                                    inputHash.setFlags(5);
                                    inputHash.setType(input.getString("type"));
                                    inputHash.setValue(input.getString("value"));
                                    site.login.inputs.add(inputHash);

                                    break;

                                case 16:
                                    Input inputPass = new Input();
                                    inputPass.setFlags(16);
                                    inputPass.setType(input.getString("type"));
                                    inputPass.setValue(input.getString("value"));
                                    site.login.inputs.add(inputPass);

                                    break;

                                default:
                                    break;
                            }

                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // This branch runs only in edit mode, so the isInEditMode check is true here
                    // and the row gets task type 2.
                    if (isInEditMode) {
                        sqLiteHelper.getClass();
                        addToRecent(2, GlobalApplication.selectedsite);
                    } else if (site != null) {

                        sqLiteHelper.getClass();
                        addToRecent(1, site);
                    }

                    // The group move is requested only with a network connection. changeGroup
                    // dismisses the progress dialog that PutSite left open in edit mode.
                    if (GlobalApplication.checkNetworkConnection(AddApplication2.this))
                        new changeGroup().execute();

                }
            }

            // site here is the activity's field, set in either path, so both adds and edits
            // refresh the autofill store.
            if (site != null) {
                setallPassword(site);
            }
        }

    }

    /**
     * Asks the server to move the edited site to GlobalApplication.selectedCloud and, on success,
     * moves it between the local group lists.
     */
    class changeGroup extends AsyncTask<String, Void, String> {

        int position;
        private String errorMessage;

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... params) {

            String url = GlobalApplication.SERVER_URL
                    + "/rest/sitegroups/move";

            String input = "";

            try {

                // selectedSiteID comes from isineditMode. For site 42 moved to group 7, the body
                // is "site_id=42&group_id=7".
                input = "site_id"
                        + "="
                        + URLEncoder.encode(selectedSiteID, "UTF-8");
                // For group id -1 no group_id is sent, so the body has only site_id.
                if (!Integer.toString(GlobalApplication.selectedCloud.getId())
                        .equals("-1")) {
                    input = input

                            + "&group_id="
                            + URLEncoder.encode(Integer
                            .toString(GlobalApplication.selectedCloud
                                    .getId()), "UTF-8");

                }

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            String response = RequestManager.excuteRequest(url,
                    GlobalApplication
                            .getAndroidDetail(AddApplication2.this),
                    input, "application/json", "POST", GlobalApplication.getDeviceHeader(AddApplication2.this));

            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Closes the dialog shown in onClick before the result is handled.
            progressDialog.dismiss();

            if (result.contains("exception")) {
                try {
                    JSONObject jobj = new JSONObject(result);
                    errorMessage = jobj.getJSONObject("exception").getString(
                            "message");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                ApplicationUtils.showDialog(AddApplication2.this,
                        getResources().getString(R.string.failure), errorMessage);
            } else {
                try {
                    JSONObject jobj = new JSONObject(result);
                    // Only a "moved" value of "true" updates the site's group id and the oldCloud
                    // and selectedCloud lists. Navigation back to the calling tab happens either
                    // way on a non-error response.
                    if (jobj.getString("moved").equals("true")) {
                        site.setGroupId(GlobalApplication.selectedCloud
                                .getId());
                        GlobalApplication.oldCloud.getSites().remove(site);
                        GlobalApplication.selectedCloud.getSites().add(site);
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                if (activity instanceof Browser) {
                    Starting.switchTab(1);
                } else if (activity instanceof NestedFoldersActivity) {

                    Starting.switchTab(13);
                } else
                    Starting.switchTab(0);

            }

        }
    }

    /**
     * Removes every credential with the given site id from every entry of the Paper "alldata"
     * store, on a new thread. Entries left with no credentials stay in the store.
     */
    public void deletePassword(final int id) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                appsCredentialsModels = Paper.book().read("alldata",
                        new ArrayList<AppsCredentialsModel>());
                List<AppsCredentialsModel> appsCredentialsModelstemp = new ArrayList<AppsCredentialsModel>();

                // For example, an entry holding credentials with ids 4 and 9 keeps only id 9 when
                // id 4 is deleted.
                for (int j = 0; j < appsCredentialsModels.size(); j++) {
                    AppsCredentialsModel ap = appsCredentialsModels.get(j);
                    List<Credentials> tempCreds = new ArrayList<Credentials>();
                    for (int cr = 0; cr < ap.getCredentialsList().size(); cr++) {
                        if (((Credentials) ap.getCredentialsList().get(cr)).getID() != id) {
                            tempCreds.add((Credentials) ap.getCredentialsList().get(cr));
                        }
                    }

                    ap.setCredentialsList(tempCreds);
                    appsCredentialsModelstemp.add(ap);
                }

                // The filtered list replaces the whole stored list, so any other thread that
                // writes "alldata" at the same time may overwrite this change or be overwritten by
                // it.
                Paper.book().write("alldata", appsCredentialsModelstemp);
            }
        }).start();
    }

    /**
     * Merges one site's decrypted credentials into the "alldata" store under its host name on a
     * background thread. It then hands off to appAdd on the UI thread, which writes the store.
     */
    public void setallPassword(final Site site) {
        // The dialog shown here is hidden in appAdd.
        progressDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    saveUpdate = new ArrayList<LocalImageData>();

                    appsCredentialsModels = Paper.book().read("alldata",
                            new ArrayList<AppsCredentialsModel>());
                    String siteUrl = "";
                    siteUrl = site.login.getUrl();
                    String imageUrl = site.getIconUrl();
                    String alldata = "";
                    // Password and username are decrypted with the site's key; if either throws,
                    // the rest of the merge is skipped, but appAdd still runs.
                    alldata = site.decrypt(site.login.inputs.getPassword());
                    String username = "";
                    username = site.decrypt(site.login.inputs.getUsername());
                    AppsCredentialsModel appsCredentialsModel = new AppsCredentialsModel();
                    String appUrl = "";
                    if (siteUrl.contains("//"))
                        appUrl = siteUrl.split("/")[2];
                    else
                        appUrl = siteUrl;

                    try {

                        // The icon comes from the cached path in "ImageData", or is empty if none
                        // is cached, replacing the site's remote icon URL.
                        String url = getImageUrl(site.getId());
                        if (url != null)
                            imageUrl = url;
                        else
                            imageUrl = "";
                    } catch (Exception e) {
                        e.printStackTrace();
                        imageUrl = "";
                    }

                    // Queued for appAdd, which copies the same credentials under each installed
                    // app whose label appears in the site URL.
                    LocalImageData imageLocal = new LocalImageData();
                    imageLocal.setImageUrl(imageUrl);
                    imageLocal.setUserName(username);
                    imageLocal.setSiteUrl(siteUrl);
                    imageLocal.setID(site.getId());
                    imageLocal.setPassword(alldata);
                    saveUpdate.add(imageLocal);

                    // checkurlexist looks for a stored appurl that contains the host. Without one,
                    // a new entry titled with the host and holding this one credential is
                    // appended.
                    if (!checkurlexist(appUrl)) {
                        appsCredentialsModel = new AppsCredentialsModel();
                        appsCredentialsModel.setAppurl(appUrl);
                        appsCredentialsModel.setApptitle(appUrl);

                        Credentials credential = new Credentials();
                        credential.setUsername(username);
                        credential.setPassword(alldata);
                        credential.setImage_url(imageUrl);
                        credential.setID(site.getId());
                        List<Credentials> tempcredentials = new ArrayList<Credentials>();
                        tempcredentials.add(credential);
                        appsCredentialsModel.setCredentialsList(tempcredentials);
                        appsCredentialsModels.add(appsCredentialsModel);
                    } else {
                        // The last entry whose appurl equals the host, ignoring case, is chosen.
                        int index = -1;
                        for (int i = 0; i < appsCredentialsModels.size(); i++) {
                            if (appsCredentialsModels.get(i).getAppurl()
                                    .equalsIgnoreCase(appUrl))
                                index = i;
                        }
                        if (index != -1) {

                            appsCredentialsModel = (AppsCredentialsModel) appsCredentialsModels
                                    .get(index);
                            Credentials credential = new Credentials();
                            credential.setUsername(username);
                            credential.setPassword(alldata);
                            credential.setImage_url(imageUrl);
                            credential.setID(site.getId());
                            List<Credentials> tempcredentials = appsCredentialsModel
                                    .getCredentialsList();
                            // Any older credential for the same site id is removed, so saving the
                            // same site again replaces its entry instead of adding a second one.
                            for (int c = tempcredentials.size() - 1; c >= 0; c--) {
                                if (tempcredentials.get(c).getID() == site.getId())
                                    tempcredentials.remove(c);
                            }
                            tempcredentials.add(credential);
                            appsCredentialsModel
                                    .setCredentialsList(tempcredentials);
                            appsCredentialsModels.set(index,
                                    appsCredentialsModel);
                        }
                    }

                } catch (Exception err) {
                    err.printStackTrace();
                }

                // appAdd runs on the UI thread after the merge, even if the merge threw, because
                // it touches the progress dialog.
                runOnUiThread(new Runnable() {
                    public void run() {
                        appAdd();
                    }
                });

            }
        }).start();
    }

    /**
     * Returns the cached icon path for a site id from the Paper "ImageData" map. It returns "" for
     * an empty map, an unknown id or a read error, so callers never get null.
     */
    public String getImageUrl(int id) {
        String imageUrl = "";
        try {
            imageData = Paper.book().read("ImageData",
                    new HashMap<Integer, String>());

            if (imageData.size() != 0)
                imageUrl = imageData.get(id);
            else
                imageUrl = "";

        } catch (Exception e) {
            e.printStackTrace();
            imageUrl = "";
        }
        if (imageUrl == null)
            imageUrl = "";
        return imageUrl;
    }

    /**
     * For each queued site, adds its credentials under the package name of every installed app
     * whose label appears in the site URL. It then writes "alldata" and starts icon caching.
     */
    public void appAdd() {
        try {
            for (int i = 0; i < saveUpdate.size(); i++) {
                LocalImageData image = saveUpdate.get(i);
                String imageUrl = image.getImageUrl();
                String alldata = image.getPassword();
                String username = image.getUserName();
                String siteUrl = image.getSiteUrl();
                int id = image.getID();
                try {
                    String url = getImageUrl(id);
                    if (url != null)
                        imageUrl = url;
                    else
                        imageUrl = "";
                } catch (Exception e) {
                    e.printStackTrace();
                    imageUrl = "";
                }
                for (int j = 0; j < appInfoslist.size(); j++) {
                    AppsCredentialsModel appsCredentialsModel = new AppsCredentialsModel();
                    AppInfo appInfo = appInfoslist.get(j);
                    String appUrl = appInfo.info.packageName;
                    String appTile = appInfo.label;
                    if (siteUrl.toLowerCase().contains(
                            appTile.toLowerCase())) {
                        // An app with no stored entry gets a new one keyed by package name and
                        // titled with the app label. An existing exact match has the credential
                        // appended.
                        if (!checkurlexist(appUrl)) {
                            appsCredentialsModel = new AppsCredentialsModel();
                            appsCredentialsModel.setAppurl(appUrl);
                            appsCredentialsModel.setApptitle(appInfo.label);

                            Credentials credential = new Credentials();
                            credential.setUsername(username);
                            credential.setPassword(alldata);
                            credential.setID(id);
                            credential.setImage_url(imageUrl);
                            List<Credentials> tempcredentials = new ArrayList<Credentials>();
                            tempcredentials.add(credential);
                            appsCredentialsModel
                                    .setCredentialsList(tempcredentials);
                            appsCredentialsModels.add(appsCredentialsModel);
                        } else {
                            int index = -1;
                            for (int k = 0; k < appsCredentialsModels.size(); k++) {
                                if (appsCredentialsModels.get(k).getAppurl()
                                        .equalsIgnoreCase(appUrl))
                                    index = k;
                            }
                            if (index != -1) {

                                appsCredentialsModel = appsCredentialsModels
                                        .get(index);

                                Credentials credential = new Credentials();
                                credential.setUsername(username);
                                credential.setPassword(alldata);
                                credential.setID(id);
                                credential.setImage_url(imageUrl);
                                List<Credentials> tempcredentials = appsCredentialsModel
                                        .getCredentialsList();
                                tempcredentials.add(credential);
                                appsCredentialsModel
                                        .setCredentialsList(tempcredentials);
                                appsCredentialsModels.set(index,
                                        appsCredentialsModel);
                            }
                        }
                    }
                }
            }
        } catch (Exception error) {
            error.printStackTrace();
        }
        // Hiding the dialog and writing the store happen even if the loop threw, so the partly
        // merged list is saved.
        progressDialog.hide();
        Paper.book().write("alldata", appsCredentialsModels);
        backgroundImageLoad();
    }

    /**
     * On a new thread, reloads "alldata" and sets each credential's image_url from the "ImageData"
     * cache by its id. A failure on one credential or entry is printed and the loop goes on.
     */
    public void downloadImageAndsave() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    appsCredentialsModels = Paper.book().read("alldata",
                            new ArrayList<AppsCredentialsModel>());
                    for (int i = 0; i < appsCredentialsModels.size(); i++) {
                        try {
                            for (int j = 0; j < appsCredentialsModels.get(i)
                                    .getCredentialsList().size(); j++) {
                                try {
                                    ((Credentials) appsCredentialsModels
                                            .get(i)
                                            .getCredentialsList()
                                            .get(j))
                                            .setImage_url(
                                                    getImageUrl(((Credentials) appsCredentialsModels
                                                            .get(i)
                                                            .getCredentialsList()
                                                            .get(j)).getID()));
                                } catch (Exception innererror) {
                                    try {
                                        innererror.printStackTrace();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        } catch (Exception modelerror) {
                            modelerror.printStackTrace();
                        }
                    }

                } catch (Exception error) {
                    try {
                        error.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The list is written back even after an outer error, in which case it holds
                // whatever was loaded before the error.
                Paper.book().write("alldata", appsCredentialsModels);
            }
        }).start();
    }

    /**
     * Downloads icons for the user's sites that have no cached path yet, saves them as PNG files
     * in the cache directory, and records each path in "ImageData". It then runs
     * downloadImageAndsave so the credential store picks up the new paths.
     */
    public void backgroundImageLoad() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                SiteList siteList1;
                try {
                    siteList1 = Config.user.sites;
                    for (int i = 0; i < siteList1.size(); i++) {
                        try {
                            Site site = (Site) siteList1.get(i);
                            String imageUrl = "";
                            String fileName = "";

                            imageUrl = site.getIconUrl();
                            Log.d("imageUrl", imageUrl);
                            String imageUrltemp = "";

                            try {
                                String url = getImageUrl(site.getId());
                                if (url != null)
                                    imageUrltemp = url;
                                else
                                    imageUrltemp = "";
                            } catch (Exception e) {
                                e.printStackTrace();
                                imageUrltemp = "";
                            }
                            // Only sites with no cached path and a non-empty icon URL are
                            // downloaded; other sites are skipped.
                            if (imageUrltemp.equalsIgnoreCase("")) {
                                if (!imageUrl.equalsIgnoreCase("")) {
                                    String savedUrl = "";

                                    // Icons already downloaded in this activity instance are
                                    // reused by URL, so sites sharing one icon URL share one file.
                                    if (downloadedImageCheck
                                            .containsKey(imageUrl)) {
                                        savedUrl = downloadedImageCheck
                                                .get(imageUrl);
                                        Log.d("imageUrl",
                                                " ID: " + site.getId()
                                                        + " Same Dowloaded URL: "
                                                        + savedUrl);
                                    } else {
                                        fileName = imageUrl
                                                .substring(imageUrl
                                                        .lastIndexOf('/') + 1);

                                        File file;
                                        File storagePath = getCacheDir();
                                        file = new File(storagePath, fileName);
                                        final URL url = new URL(imageUrl);
                                        final HttpURLConnection connection = (HttpURLConnection) url
                                                .openConnection();
                                        connection.connect();
                                        final InputStream input = connection
                                                .getInputStream();
                                        final Bitmap bitmap = BitmapFactory
                                                .decodeStream(new BufferedInputStream(
                                                        input));
                                        input.close();
                                        connection.disconnect();
                                        // If decoding gives no bitmap, no file is written, but the
                                        // path is still recorded below.
                                        if (bitmap != null) {
                                            FileOutputStream stream = null;
                                            try {
                                                stream = new FileOutputStream(
                                                        file);
                                                bitmap.compress(
                                                        Bitmap.CompressFormat.PNG,
                                                        90, stream);
                                                stream.flush();
                                                stream.close();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        fileName = file.getAbsolutePath();
                                        downloadedImageCheck.put(imageUrl,
                                                fileName);
                                        savedUrl = fileName;
                                    }
                                    // The map is written to Paper after each site, so icons
                                    // downloaded before a later failure stay cached.
                                    imageData.put(site.getId(), savedUrl);

                                    Paper.book().write("ImageData", imageData);
                                    Log.d("imageUrl",
                                            " ID: " + site.getId()
                                                    + "Dowloaded URL: "
                                                    + savedUrl);

                                }
                            }
                        } catch (Exception imageerror) {
                            try {
                                imageerror.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    }
                } catch (Exception error) {
                    try {
                        error.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Runs after the download loop on the same thread, so the refreshed paths are all
                // in "ImageData" before the credential store is updated.
                downloadImageAndsave();
            }
        }).start();
    }

    /**
     * Installed non-system apps sorted by label, filled by LoadAppInfo and read by appAdd.
     */
    List<AppInfo> appInfoslist = new ArrayList<AppInfo>();
    /**
     * Icon URL to saved file path for downloads made in this activity instance; it is not
     * persisted.
     */
    HashMap<String, String> downloadedImageCheck = new HashMap<String, String>();

    /**
     * Lists installed applications with the flags passed to execute, skipping system apps. It
     * stores the sorted result in appInfoslist on the UI thread.
     */
    private class LoadAppInfo extends AsyncTask<Integer, Integer, List<AppInfo>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Orders apps by label with the default locale's Collator, using the package name when a
         * label is null.
         */
        class DisplayNameComparator implements Comparator<AppInfo> {
            public final int compare(AppInfo a, AppInfo b) {

                CharSequence aLabel = a.label;
                if (aLabel == null) {
                    aLabel = a.info.packageName;
                }
                CharSequence bLabel = b.label;
                if (bLabel == null) {
                    bLabel = b.info.packageName;
                }

                return Collator.getInstance().compare(aLabel.toString(),
                        bLabel.toString());
            }

        }

        @Override
        protected List<AppInfo> doInBackground(Integer... params) {
            List<AppInfo> appslist = new ArrayList<AppInfo>();
            PackageManager manager = getPackageManager();
            final List<ApplicationInfo> apps = manager
                    .getInstalledApplications(params[0]);
            for (ApplicationInfo info : apps) {
                // FLAG_SYSTEM is bit 0, so the masked value is 1 exactly for system apps, which
                // are skipped.
                if ((info.flags & ApplicationInfo.FLAG_SYSTEM) == 1)
                    continue;
                final AppInfo app = new AppInfo();
                app.info = info;
                app.label = (String) info.loadLabel(manager);
                appslist.add(app);
            }

            Collections.sort(appslist, new DisplayNameComparator());

            return appslist;
        }

        @Override
        protected void onPostExecute(List<AppInfo> result) {
            super.onPostExecute(result);
            // Replacing the list on the UI thread makes it visible to appAdd from then on.
            appInfoslist = result;
        }

    }

    /**
     * True when any stored entry's appurl contains the argument as a substring: a stored
     * "mail.example.com" matches "example.com". If filtering throws, for example on a null appurl,
     * the result is false.
     */
    private boolean checkurlexist(final String appurl) {
        Collection<AppsCredentialsModel> res = new ArrayList<AppsCredentialsModel>();
        try {
            Predicate<AppsCredentialsModel> isEligible = new Predicate<AppsCredentialsModel>() {
                @Override
                public boolean apply(AppsCredentialsModel person) {
                    return (person.getAppurl().contains(appurl));
                }
            };
            res = filter(appsCredentialsModels, isEligible);

        } catch (Exception err) {
            err.printStackTrace();
        }
        return !(res.isEmpty());
    }

    /**
     * Returns the elements the predicate accepts, in iteration order, in a new list; the target is
     * not changed.
     */
    public static <T> Collection<T> filter(Collection<T> target,
                                           Predicate<T> predicate) {
        Collection<T> result = new ArrayList<T>();
        for (T element : target) {
            if (predicate.apply(element)) {
                result.add(element);
            }
        }
        return result;
    }

    /**
     * Single-method test used by filter and checkurlexist.
     */
    public interface Predicate<T> {
        public boolean apply(T type);
    }

    /**
     * Loads the note for one site from the server and shows the first note's decrypted body in the
     * note view.
     */
    class fetNote extends AsyncTask<String, Void, String> {
        int siteId;

        fetNote(int siteId) {
            this.siteId = siteId;
        }

        @Override
        protected String doInBackground(String... params) {

            // The site id is sent as a query parameter, for example /rest/notes/?site=42.
            String url = GlobalApplication.SERVER_URL + "/rest/notes/?site="
                    + siteId;
            String response = RequestManager.excuteRequest(url,
                    GlobalApplication.getAndroidDetail(getApplicationContext()),
                    "", "application/json", "GET", GlobalApplication.getDeviceHeader(AddApplication2.this));
            Log.e("AddApp2", "site for note: " + response);
            return response;

        }

        @Override
        protected void onPostExecute(String result) {
            try {
                JSONObject joResult = new JSONObject(result);
                // Only the first note is used when total is above 0. A non-JSON response is caught
                // as a JSONException and the view is left unchanged.
                if (joResult.getInt("total") > 0) {
                    JSONArray jArray = joResult.getJSONArray("notes");
                    JSONObject jobject = jArray.getJSONObject(0);
                    String body = "";
                    // The body is decrypted with the user's key, then with GlobalApplication.key.
                    // If both fail, the note view is set to an empty string.
                    try {
                        body = Tools.decrypt(jobject.getString("body"),
                                Tools.key(Config.user));
                    } catch (Exception e) {
                        e.printStackTrace();
                        try {
                            body = Tools.decrypt(jobject.getString("body"),
                                    GlobalApplication.key);
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                    }
                    // Setting isResultArrive keeps the fetched note from being cleared by the next
                    // isineditMode before onPause.
                    tvNoteForSite.setText(body);
                    isResultArrive = true;

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            super.onPostExecute(result);
        }

    }


}
