/*
 * Puts five settings sections in one layout and shows one of them at a time. onResume picks the
 * section from the static flags, then Starting.goToProfile, then the section last shown, and falls
 * back to the list of sections. showSection switches visibility, sets the title, fills that
 * section's fields and records its flag name. Profile saving and certificate download each run as
 * an AsyncTask behind a non-cancelable progress dialog, and the HTTP status is read from
 * NewDeviceSetupScreen.statusCode after the request. The browser checkboxes write per-user
 * preferences at once. The invite section lists address-book e-mails for picking and builds a
 * mailto intent from the picked ones.
 */
package com.log.me.once.activities;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.security.KeyChain;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.log.me.once.R;
import com.log.me.once.adapters.ContactListAdapter;
import com.log.me.once.extension.Config;
import com.log.me.once.helpers.GlobalApplication;
import com.log.me.once.helpers.RequestManager;
import com.log.me.once.models.ContactsVC;

import java.io.IOException;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Settings, shown in tabs 2 and 3 of Starting. Other screens choose a section by setting one of
 * the static flags below, and GlobalApplication.Settings_cur_tab to the flag's name, before they
 * bring Starting forward; onResume shows that section and clears the flags. Without a flag tab 2
 * (goToProfile, the drawer's profile header) shows the profile, which also leads to the MyProfile
 * summary; on tab 3 the last section stays, and a first visit shows the list of sections.
 */
public class Setting extends FanBaseActivity2 implements View.OnClickListener {
    /**
     * When more than one flag is set, onResume checks them in the order profile, browser, cert,
     * invite, and the first one set wins.
     */
    public static boolean doProfileSetting = false;
    public static boolean doBrowserSetting = false;
    public static boolean doCert = false;
    public static boolean doInvite = false;

    /**
     * This is the request code passed with the contacts permission request.
     */
    int CONTACTS_REQUEST = 120;

    TextView txtTitle, txtBack;
    LinearLayout llSections, llProfile, llBrowser, llCert, llInvite;
    /**
     * The section on screen, one of the five layouts above; null until the first resume.
     */
    LinearLayout currentSection;
    EditText etFirstName, etLastName, etCertPassword, etCertPassword2, etSearchContact;
    CheckBox cbSaveCookies, cbSaveCache;
    GridView gvContacts;
    TextView txtAllowContacts;
    ContactListAdapter contactListAdapter;
    /**
     * Every contact loaded, also those the search hides; the adapter shares the same items.
     */
    ArrayList<ContactsVC> contacts = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initBasecontrols(R.layout.setting, R.layout.fan);

        txtTitle = (TextView) findViewById(R.id.setting_title);
        txtBack = (TextView) findViewById(R.id.setting_back);
        txtBack.setOnClickListener(this);
        findViewById(R.id.setting_menu).setOnClickListener(this);
        llSections = (LinearLayout) findViewById(R.id.setting_sections);
        llProfile = (LinearLayout) findViewById(R.id.setting_profile);
        llBrowser = (LinearLayout) findViewById(R.id.setting_browser);
        llCert = (LinearLayout) findViewById(R.id.setting_cert);
        llInvite = (LinearLayout) findViewById(R.id.setting_invite);

        // Every section row and action button is routed to onClick, which tells them apart by view
        // id. An id left out of this array never reaches its branch.
        int[] rows = {R.id.setting_row_profile, R.id.setting_row_browser, R.id.setting_row_cert,
                R.id.setting_row_invite, R.id.setting_row_password, R.id.setting_row_my_profile, R.id.setting_row_security,
                R.id.setting_row_rate, R.id.setting_row_about, R.id.setting_row_innovations, R.id.setting_save_profile,
                R.id.setting_clear_cache, R.id.setting_clear_cookies, R.id.setting_download_cert,
                R.id.setting_send_invite};
        for (int row : rows) {
            findViewById(row).setOnClickListener(this);
        }

        etFirstName = (EditText) findViewById(R.id.setting_first_name);
        etLastName = (EditText) findViewById(R.id.setting_last_name);
        etCertPassword = (EditText) findViewById(R.id.setting_cert_password);
        etCertPassword2 = (EditText) findViewById(R.id.setting_cert_password2);

        // Written as soon as a box changes; the browser re-reads both on every resume.
        cbSaveCookies = (CheckBox) findViewById(R.id.setting_save_cookies);
        cbSaveCache = (CheckBox) findViewById(R.id.setting_save_cache);
        CompoundButton.OnCheckedChangeListener saveBrowserSettings = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Values go to the current user's preferences, under the same keys showSection
                // reads with a default of true. Calling setChecked in showSection fires this
                // listener too, which writes back the value just read.
                getUserPreferences(Config.user).edit()
                        .putBoolean(buttonView == cbSaveCookies ? "browserSaveCookie" : "browserSaveCache", isChecked)
                        .apply();
            }
        };
        cbSaveCookies.setOnCheckedChangeListener(saveBrowserSettings);
        cbSaveCache.setOnCheckedChangeListener(saveBrowserSettings);

        txtAllowContacts = (TextView) findViewById(R.id.setting_allow_contacts);
        txtAllowContacts.setOnClickListener(this);
        gvContacts = (GridView) findViewById(R.id.setting_contacts);
        contactListAdapter = new ContactListAdapter(this, contacts);
        gvContacts.setAdapter(contactListAdapter);
        gvContacts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The flag is kept on the contact object itself, so it survives refiltering and is
                // what sendInvite reads.
                ContactsVC contact = contactListAdapter.getItem(position);
                contact.setSelected(!contact.isSelected());
                contactListAdapter.notifyDataSetChanged();
            }
        });
        etSearchContact = (EditText) findViewById(R.id.setting_search_contact);
        etSearchContact.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The adapter is refiltered after every edit of the search text, including when
                // the field is cleared.
                contactListAdapter.applyFilter(s.toString());
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The starting value is the last section shown, which is how tab 3 keeps its section
        // across visits.
        LinearLayout section = currentSection;
        if (doProfileSetting) {
            section = llProfile;
        } else if (doBrowserSetting) {
            section = llBrowser;
        } else if (doCert) {
            section = llCert;
        } else if (doInvite) {
            section = llInvite;
        } else if (Starting.goToProfile) {
            // Tabs 2 and 3 share this one activity (same tag), so the tab host resumes it before it
            // clears goToProfile and switches to tab 2.
            section = llProfile;
        } else if (section == null) {
            section = llSections;
        }
        // All four flags are cleared together, so a later plain resume does not reopen a section
        // that was requested once.
        doProfileSetting = doBrowserSetting = doCert = doInvite = false;
        showSection(section);
    }

    /**
     * Fills the section from the current user and marks it in GlobalApplication.Settings_cur_tab
     * ("" for the list of sections), which Starting saves and restores.
     */
    void showSection(LinearLayout section) {
        currentSection = section;
        // Exactly the chosen section is visible; passing any other view hides all five.
        LinearLayout[] sections = {llSections, llProfile, llBrowser, llCert, llInvite};
        for (LinearLayout each : sections) {
            each.setVisibility(each == section ? View.VISIBLE : View.GONE);
        }
        // The back label is hidden on the list, because back from there leaves the tab.
        txtBack.setVisibility(section == llSections ? View.GONE : View.VISIBLE);
        if (section == llProfile) {
            GlobalApplication.Settings_cur_tab = "doProfileSetting";
            txtTitle.setText(R.string.setting_profile);
            // With no user loaded, both name fields are emptied.
            etFirstName.setText(Config.user != null ? Config.user.getFirstName() : "");
            etLastName.setText(Config.user != null ? Config.user.getLastName() : "");
        } else if (section == llBrowser) {
            GlobalApplication.Settings_cur_tab = "doBrowserSetting";
            txtTitle.setText(R.string.setting_browser);
            // A preference that was never written reads as true, so both boxes start checked.
            SharedPreferences pref = getUserPreferences(Config.user);
            cbSaveCookies.setChecked(pref.getBoolean("browserSaveCookie", true));
            cbSaveCache.setChecked(pref.getBoolean("browserSaveCache", true));
        } else if (section == llCert) {
            GlobalApplication.Settings_cur_tab = "doCert";
            txtTitle.setText(R.string.setting_cert);
        } else if (section == llInvite) {
            GlobalApplication.Settings_cur_tab = "doInvite";
            txtTitle.setText(R.string.setting_invite);
            // Contacts are reloaded each time this section is shown. The new list holds new
            // objects, so earlier picks are dropped.
            loadContacts();
        } else {
            GlobalApplication.Settings_cur_tab = "";
            txtTitle.setText(R.string.setting_title);
        }
    }

    @Override
    protected void onBackAction() {
        // Back from a section returns to the list. From the list, or before any section was shown,
        // it switches the tab host to tab 0.
        if (currentSection != null && currentSection != llSections) {
            showSection(llSections);
        } else {
            Starting.switchTab(0);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.setting_menu) {
            drawerLayout.openDrawer(drawerView);
        } else if (id == R.id.setting_back) {
            onBackAction();
        } else if (id == R.id.setting_row_profile) {
            showSection(llProfile);
        } else if (id == R.id.setting_row_browser) {
            showSection(llBrowser);
        } else if (id == R.id.setting_row_cert) {
            showSection(llCert);
        } else if (id == R.id.setting_row_invite) {
            showSection(llInvite);
        } else if (id == R.id.setting_row_password) {
            // These rows jump to other tabs of Starting by index instead of showing a section
            // here.
            Starting.switchTab(8);
        } else if (id == R.id.setting_row_my_profile) {
            // The summary has no tab of its own: it opens over the tab host, and its Edit comes back here.
            startActivity(new Intent(this, MyProfile.class));
        } else if (id == R.id.setting_row_security) {
            Starting.switchTab(19);
        } else if (id == R.id.setting_row_rate) {
            Starting.switchTab(22);
        } else if (id == R.id.setting_row_about) {
            Starting.switchTab(4);
        } else if (id == R.id.setting_row_innovations) {
            Starting.switchTab(5);
        } else if (id == R.id.setting_save_profile) {
            // Names are trimmed and sent without further checks, so an empty name is sent as
            // empty.
            new SaveProfile(etFirstName.getText().toString().trim(), etLastName.getText().toString().trim()).execute();
        } else if (id == R.id.setting_clear_cache) {
            clearCache(getApplicationContext());
            Toast.makeText(this, R.string.setting_cache_cleared, Toast.LENGTH_SHORT).show();
        } else if (id == R.id.setting_clear_cookies) {
            clearCookie(getApplicationContext());
            Toast.makeText(this, R.string.setting_cookies_cleared, Toast.LENGTH_SHORT).show();
        } else if (id == R.id.setting_download_cert) {
            // The password is not trimmed. It must be non-empty and equal to the confirmation, and
            // the first failing check puts its error on its own field.
            String password = etCertPassword.getText().toString();
            if (password.length() == 0) {
                etCertPassword.setError(getString(R.string.setting_cert_password_empty));
            } else if (!password.equals(etCertPassword2.getText().toString())) {
                etCertPassword2.setError(getString(R.string.setting_cert_password_mismatch));
            } else {
                new DownloadCertificate(password).execute();
            }
        } else if (id == R.id.setting_allow_contacts) {
            // A screen inside the tab host asks through its host, as the drawer's camera check
            // does; the list is loaded on the next resume once access is granted.
            Activity host = getParent() != null ? getParent() : this;
            ActivityCompat.requestPermissions(host, new String[]{Manifest.permission.READ_CONTACTS}, CONTACTS_REQUEST);
        } else if (id == R.id.setting_send_invite) {
            sendInvite();
        } else {
            super.onClick(v);
        }
    }

    /**
     * Lists every contact e-mail address of the address book, by name; without access to the
     * contacts only the button that asks for it shows.
     */
    void loadContacts() {
        // Without the permission, only the ask button shows, and the list and adapter keep what
        // they had.
        boolean allowed = checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
        txtAllowContacts.setVisibility(allowed ? View.GONE : View.VISIBLE);
        if (!allowed) {
            return;
        }
        // A fresh list replaces the field that sendInvite reads. It is handed to the adapter
        // together with the current search text, so an active filter still applies.
        contacts = new ArrayList<>();
        String[] projection = {ContactsContract.CommonDataKinds.Email.DISPLAY_NAME_PRIMARY,
                ContactsContract.CommonDataKinds.Email.ADDRESS,
                ContactsContract.CommonDataKinds.Email.PHOTO_THUMBNAIL_URI};
        // The Email table has one row per address, so a contact with two addresses appears twice.
        // Rows are sorted by display name.
        Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, projection,
                null, null, ContactsContract.CommonDataKinds.Email.DISPLAY_NAME_PRIMARY + " ASC");
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    ContactsVC contact = new ContactsVC();
                    // Column indexes follow the projection order: 0 is the name, 1 the address and
                    // 2 the photo URI.
                    contact.setEmail(cursor.getString(1));
                    // A contact without a name is listed under its address.
                    contact.setName(cursor.isNull(0) ? cursor.getString(1) : cursor.getString(0));
                    // A contact without a photo gets "" as its image URI.
                    contact.setImgUrl(cursor.isNull(2) ? "" : cursor.getString(2));
                    contacts.add(contact);
                }
            } finally {
                // The cursor is closed in finally, so a failure while reading rows still releases
                // it.
                cursor.close();
            }
        }
        contactListAdapter.appendList(contacts, etSearchContact.getText().toString());
    }

    /**
     * Opens the user's mail app with the picked contacts as recipients, including picked contacts
     * that the search now hides, and the invitation as text.
     */
    void sendInvite() {
        ArrayList<String> addresses = new ArrayList<>();
        // The loop walks the full list, not the adapter's filtered items.
        for (ContactsVC contact : contacts) {
            if (contact.isSelected())
                addresses.add(Uri.encode(contact.getEmail()));
        }
        if (addresses.isEmpty()) {
            Toast.makeText(this, R.string.setting_pick_contact, Toast.LENGTH_LONG).show();
            return;
        }
        Intent invite = new Intent(Intent.ACTION_SENDTO);
        // The recipients form the path of the mailto URI. Subject and body go in the query, each
        // encoded and formatted with the app name.
        invite.setData(Uri.parse("mailto:" + TextUtils.join(",", addresses)
                + "?subject=" + Uri.encode(getString(R.string.setting_invite_subject, getString(R.string.app_name)))
                + "&body=" + Uri.encode(getString(R.string.setting_invite_body, getString(R.string.app_name)))));
        try {
            // A chooser is used; when no app handles mailto, the toast below is shown.
            startActivity(Intent.createChooser(invite, getString(R.string.setting_invite)));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, R.string.err_no_email_client, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Empties the web cache that the browser screens share.
     */
    public static void clearCache(Context context) {
        // A throwaway WebView is created only to reach clearCache, which acts on the app's shared
        // web cache. The true argument includes disk files, and the view is destroyed right after.
        WebView webView = new WebView(context);
        webView.clearCache(true);
        webView.destroy();
    }

    /**
     * Removes every cookie of the app's web views, session cookies included.
     */
    public static void clearCookie(Context context) {
        CookieManager cookieManager = CookieManager.getInstance();
        // With a null callback, the removal runs without reporting back; flush then writes the
        // emptied store to disk.
        cookieManager.removeAllCookies(null);
        cookieManager.flush();
    }

    /**
     * The media type for a file name's extension, e.g. "image/jpeg" for "a.jpg"; "" when unknown.
     */
    public static String getMimeType(String path) {
        // An extension is looked up in MimeTypeMap in lower case. A name it cannot map falls back
        // to URLConnection's guess by name.
        String extension = MimeTypeMap.getFileExtensionFromUrl(path);
        String type = extension != null ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US)) : null;
        if (type == null) {
            type = URLConnection.guessContentTypeFromName(path);
        }
        return type != null ? type : "";
    }

    /**
     * The server's message from an {"exception": {"message"}} answer, else the fallback string.
     */
    String errorMessage(String response, int fallback) {
        try {
            // An answer that is empty, is not JSON, or lacks exception or message falls through to
            // the fallback string.
            return new JSONObject(response).getJSONObject("exception").getString("message");
        } catch (Exception e) {
            return getString(fallback);
        }
    }

    /**
     * Sends the names to the server (POST /rest/user/{id}, multipart) and, once accepted, keeps
     * them in the user and its stored copy.
     */
    class SaveProfile extends AsyncTask<Void, Void, String> {
        /**
         * status holds the HTTP status of this request, or 0 when the request threw.
         */
        final String firstName, lastName;
        ProgressDialog pd;
        int status;

        SaveProfile(String firstName, String lastName) {
            this.firstName = firstName;
            this.lastName = lastName;
        }

        @Override
        protected void onPreExecute() {
            pd = new ProgressDialog(Setting.this);
            pd.setMessage(getString(R.string.plz_wait));
            // The dialog cannot be dismissed by the user, which keeps the screen blocked until
            // onPostExecute closes it.
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected String doInBackground(Void... voids) {
            ArrayList<RequestManager.CustomeEntity> parts = new ArrayList<>();
            // The names are sent as two multipart fields, firstName and lastName.
            String[][] values = {{"firstName", firstName}, {"lastName", lastName}};
            for (String[] value : values) {
                RequestManager.CustomeEntity part = new RequestManager.CustomeEntity();
                part.setKey(value[0]);
                part.setValue(value[1]);
                parts.add(part);
            }
            try {
                // The user's id goes in the path, so Config.user must be set when the task runs.
                String response = RequestManager.postrequestWithCookies(
                        GlobalApplication.SERVER_URL + "/rest/user/" + Config.user.getId(), null, parts, Setting.this);
                // The status is read from NewDeviceSetupScreen.statusCode right after the request
                // returns.
                status = NewDeviceSetupScreen.statusCode;
                if (status == 200) {
                    // The user and its stored copy change only after a 200, so a refused save
                    // leaves the local names as they were.
                    Config.user.setProfile(firstName, lastName, null);
                    Config.user.saveDb(getApplicationContext());
                }
                return response;
            } catch (IOException e) {
                e.printStackTrace();
                status = 0;
                // An empty response makes errorMessage fall back to the no-connection text.
                return "";
            }
        }

        @Override
        protected void onPostExecute(String response) {
            pd.dismiss();
            if (status == 200) {
                Toast.makeText(Setting.this, R.string.setting_profile_saved, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(Setting.this, errorMessage(response, R.string.setting_no_connection), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Fetches the user's client certificate as PKCS#12, locked with the given password, and hands
     * it to the system's certificate installer.
     */
    class DownloadCertificate extends AsyncTask<Void, Void, byte[]> {
        final String password;
        ProgressDialog pd;
        int status;

        DownloadCertificate(String password) {
            this.password = password;
        }

        @Override
        protected void onPreExecute() {
            pd = new ProgressDialog(Setting.this);
            pd.setMessage(getString(R.string.plz_wait));
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected byte[] doInBackground(Void... voids) {
            try {
                // The password is URL-encoded into the query, so "a b&c" is sent as "a+b%26c".
                byte[] certificate = RequestManager.requestWithCookies_Unicode(GlobalApplication.SERVER_URL
                                + "/x509/download/?format=p12&password=" + URLEncoder.encode(password, "UTF-8"),
                        GlobalApplication.resultOfAuthenticating, GlobalApplication.getDeviceHeader(Setting.this));
                status = NewDeviceSetupScreen.statusCode;
                return certificate;
            } catch (IOException e) {
                e.printStackTrace();
                status = 0;
                // The empty array sends onPostExecute into its failure branch.
                return new byte[0];
            }
        }

        @Override
        protected void onPostExecute(byte[] certificate) {
            pd.dismiss();
            // On failure, the bytes are decoded as text so that errorMessage can pick a server
            // message out of them.
            if (status != 200 || certificate.length == 0) {
                Toast.makeText(Setting.this, errorMessage(new String(certificate), R.string.setting_no_connection), Toast.LENGTH_LONG).show();
                return;
            }
            // The password fields are cleared only after a successful download.
            etCertPassword.setText("");
            etCertPassword2.setText("");
            // The system installer receives the PKCS#12 bytes. The user's name is passed as the
            // suggested name, or the app name when no user is loaded.
            Intent install = KeyChain.createInstallIntent();
            install.putExtra(KeyChain.EXTRA_PKCS12, certificate);
            install.putExtra(KeyChain.EXTRA_NAME, Config.user != null ? Config.user.getName() : getString(R.string.app_name));
            startActivity(install);
        }
    }
}
