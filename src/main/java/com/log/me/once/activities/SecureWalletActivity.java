/*
 * Shows the account's card-type notes, fetched from a REST endpoint page by page on a background
 * task, with each entry's fields decrypted and collected in listWallet, which a
 * SecureWalletAdapter filters by the search box text. Fetching chains itself: each parsed page
 * starts the next request until the server's total is covered, and pageNum is shared between the
 * task, the parse step and bindAdapter. Adding and editing go through AddSecureWalletActivity with
 * request codes, and the returned entry is written into listWallet before the list is rebound.
 * Deletion removes the entry from listWallet first, then sends a DELETE request and, on a
 * non-empty reply, also removes a local database record.
 */
package com.log.me.once.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.log.me.once.database.SQLiteHelper;

import java.util.ArrayList;

import com.log.me.once.R;
import com.log.me.once.adapters.SecureWalletAdapter;
import com.log.me.once.extension.Config;
import com.log.me.once.extension.Tools;
import com.log.me.once.helpers.GlobalApplication;
import com.log.me.once.helpers.RequestManager;
import com.log.me.once.utils.FirebaseEvents;

import com.log.me.once.models.SecureWalletVC;

import org.json.JSONArray;
import org.json.JSONObject;

public class SecureWalletActivity extends FanBaseActivity2 implements View.OnClickListener,
        TextWatcher, AdapterView.OnItemClickListener {
    private static final String TAG = "SecureWalletActivity";
    /**
     * Request codes that onActivityResult uses to tell an edit result from an add result, so the
     * two values must stay different.
     */
    private final int EDIT_REQ = 123;
    private final int ADD_REQ = 321;
    private LinearLayout imgHome, fanmenu;
    private TextView tvCancel;
    private EditText etSearch;
    private ImageView imgAddNote;

    SharedPreferences deviceSharedPreferences;
    private SharedPreferences pref;
    private LinearLayout llGoAdFree;
    /**
     * pageNum counts pages already requested and is incremented inside the URL before each
     * request, so the first request asks for page 1; limit is the page size sent to the server.
     */
    int pageNum = 0, limit = 10;
    /**
     * totalNotes is overwritten with the server's "total" on every parsed page and decides whether
     * another page is fetched.
     */
    int totalNotes = 0, creditNotes = 0;
    private SQLiteHelper sqLiteHelper;

    SecureWalletAdapter secureWalletAdapter;
    private AsynDeleteSecureWallet asynDeleteSecureWallet;
    private JSONObject jsonCategory;
    private int catIdForCredit = 5;  //5 is credit card's id
    /**
     * Holds every loaded entry in server order; the adapter is built from it and refreshed with
     * it, and edit results replace items in it by index.
     */
    private ArrayList<SecureWalletVC> listWallet = new ArrayList<>();

    ListView lvSecureNote;

    private void addBanner() {
        LinearLayout layad = (LinearLayout) findViewById(R.id.layad);

        GlobalApplication.showAds(layad);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FirebaseEvents.addFirebaseEvent(this, "LIST_SECURE_WALLETS", new Bundle());
        initBasecontrols(R.layout.secure_wallet, R.layout.fan);

        addBanner();

        pref = getSharedPreferences(GlobalApplication.PREFS_NAME, MODE_PRIVATE);
        deviceSharedPreferences = getSharedPreferences(GlobalApplication.PREFS_NAME, MODE_PRIVATE);
        initControls();
        // initControls must run before the first fetch, because parsing binds results to
        // lvSecureNote and reads etSearch.
        getSecureWallet();
    }

    private void initControls() {
        sqLiteHelper = new SQLiteHelper(this);

        imgAddNote = (ImageView) findViewById(R.id.img_add_secure_wallet);
        imgAddNote.setOnClickListener(this);

        tvCancel = (TextView) findViewById(R.id.tv_cancel_secure_wallet);
        tvCancel.setOnClickListener(this);

        etSearch = (EditText) findViewById(R.id.et_search_secure);
        etSearch.addTextChangedListener(this);

        imgHome = (LinearLayout) findViewById(R.id.img_home);
        imgHome.setOnClickListener(this);

        fanmenu = (LinearLayout) findViewById(R.id.fanmenu);
        fanmenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    drawerLayout.openDrawer(drawerView);
            }
        });

        lvSecureNote = (ListView) findViewById(R.id.lv_secure_wallet);

        llGoAdFree = (LinearLayout) findViewById(R.id.ll_ad_free_note);
        // A license level above 2 hides the ad-free prompt; any lower level shows it.
        if (Config.user.getLicense() > 2) {
            llGoAdFree.setVisibility(View.GONE);
        } else {
            llGoAdFree.setVisibility(View.VISIBLE);
        }


        // The adapter is created but not attached here, so the list stays empty until bindAdapter
        // attaches a fresh adapter once the first page has arrived.
        secureWalletAdapter = new SecureWalletAdapter(this, listWallet);

        lvSecureNote.setOnItemClickListener(this);
    }

    /**
     * Removes the entry at a listWallet index before the server answers; the adapter is refreshed
     * from listWallet only when the delete task finishes.
     */
    private void deleteWalletLocally(int pos) {
        int idToDelete = listWallet.get(pos).getId();
        listWallet.remove(pos);

        deleteSecureWallet(idToDelete);
    }

    private void deleteWalletLocally(SecureWalletVC secureWalletVC, int id) {

    }

    @Override
    public void onClick(View v) {
        // The base class handles its own clicks first; the switch then handles only this screen's
        // views.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_cancel_secure_wallet:
                etSearch.clearFocus();
                etSearch.setText("");
                break;
            case R.id.iv_back_secure_wallet:
                finish();
                break;
            case R.id.img_home:
                // These static flags are set before Starting is launched so that it opens the
                // dashboard in list mode; this screen then closes through the back path.
                Browser.PauseAllWebviews();
                Dashboard.isMobileDashboard = true;
                Dashboard.doGrid = false;
                Starting.goToDashBoard = true;
                Intent i = new Intent(this, Starting.class);
                startActivity(i);
                this.onBackPressed();
                break;
            case R.id.img_add_secure_wallet:
                Intent intent = new Intent(this, AddSecureWalletActivity.class);
                // A false update flag makes the form start empty; the result comes back under
                // ADD_REQ.
                intent.putExtra("isUpdateRequest", false);
                startActivityForResult(intent, ADD_REQ);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void getSecureWallet() {
        AsynSecureWallet asynSecureWallet = new AsynSecureWallet();
        asynSecureWallet.execute();
    }

    /**
     * Loads one page per run on a background thread and hands the reply to parseResponse, which
     * may start another run.
     */
    class AsynSecureWallet extends AsyncTask<String, Void, String> {
        ProgressDialog progressDialog;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs before pageNum is incremented, so only the first page shows a
            // blocking dialog and chained pages load silently with progressDialog left null.
            if (pageNum == 0) {
                progressDialog = new ProgressDialog(SecureWalletActivity.this);
                progressDialog.setMessage("Loading wallet...");
                progressDialog.setCancelable(false);
                if (progressDialog != null && !progressDialog.isShowing()) {
                    progressDialog.show();
                }
            }
        }

        @Override
        protected String doInBackground(String... params) {

            // With limit 10 and pageNum 0, this requests page=1&limit=10 and leaves pageNum at 1
            // for bindAdapter and the paging check.
            String url = GlobalApplication.SERVER_URL + "/rest/notes/?category=" + catIdForCredit + "&page=" + (++pageNum) + "&limit=" + limit;
            String result = RequestManager.excuteRequest(url, GlobalApplication.getAndroidDetail(SecureWalletActivity.this.getApplicationContext()), "",
                    "application/json", "GET", GlobalApplication.getDeviceHeader(SecureWalletActivity.this));
            android.util.Log.e(TAG, "url: " + url);
            android.util.Log.e(TAG, "doInBackground: result : " + result);
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Parsing happens before the dismiss check because the session-expiry branch may
            // already dismiss the dialog and log out.
            parseResponse(result, progressDialog);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // An empty reply means the request failed; the JSON parse of it is caught silently, so
            // this toast is the only visible sign.
            if (result.equals("")) {
                Toast.makeText(SecureWalletActivity.this, getResources().getString(R.string.error_ocurred), Toast.LENGTH_LONG).show();
            }
        }
    }

    private void parseResponse(String result, ProgressDialog progressDialog) {
        try {
            JSONObject jsonObject = new JSONObject(result);
            // The server reports errors inside an "exception" object instead of a "notes" array.
            if (!jsonObject.has("exception")) {
                JSONArray jsonArray = jsonObject.getJSONArray("notes");
                int len = jsonArray.length();
                totalNotes = jsonObject.getInt("total");
                ArrayList<SecureWalletVC> newWallets = new ArrayList<SecureWalletVC>();
                for (int i = 0; i < len; i++) {
                    JSONObject walletObject = jsonArray.getJSONObject(i);
                    JSONObject jsonAttribute = walletObject.getJSONObject("attributes");
                    SecureWalletVC secureWalletVC = new SecureWalletVC();
                    secureWalletVC.setId(walletObject.getInt("id"));
                    secureWalletVC.setColor(walletObject.getString("color"));
                    // If decryption throws, fields set before the failure keep their values, later
                    // ones stay unset, and the entry is still added.
                    try {
                        secureWalletVC.setNote(Tools.decrypt(walletObject.optString("body"), GlobalApplication.key));
                        secureWalletVC.setMonth(Tools.decrypt(jsonAttribute.optString("month"), GlobalApplication.key));
                        secureWalletVC.setYear(Tools.decrypt(jsonAttribute.optString("year"), GlobalApplication.key));
                        secureWalletVC.setNumber(Tools.decrypt(jsonAttribute.optString("number"), GlobalApplication.key));
                        secureWalletVC.setType(Tools.decrypt(jsonAttribute.optString("type"), GlobalApplication.key));
                        secureWalletVC.setCode(Tools.decrypt(jsonAttribute.optString("code"), GlobalApplication.key));
                        secureWalletVC.setIssuer(Tools.decrypt(jsonAttribute.optString("issuer"), GlobalApplication.key));
                        secureWalletVC.setName(Tools.decrypt(jsonAttribute.optString("name"), GlobalApplication.key));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    newWallets.add(secureWalletVC);
                }
                listWallet.addAll(newWallets);
                bindAdapter();
                // Example with limit 10 and total 25: after page 1, 10 < 25 fetches again; after
                // page 2, 20 < 25 fetches again; after page 3, 30 is not below 25 and paging
                // stops. The len > 0 test ends the chain if the server sends an empty page while
                // its total is larger.
                if (len > 0 && pageNum * limit < totalNotes) {
                    getSecureWallet();
                }
            } else {
                try {
                    JSONObject exceptionObj = jsonObject.getJSONObject("exception");
                    // Only a "session" exception logs the user out; other exception types leave
                    // the list as loaded.
                    if (exceptionObj.getString("type").equals("session")) {
                        progressDialog.dismiss();
                        GlobalApplication.logout(this);
                    }
                } catch (Exception o) {
                    o.printStackTrace();
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each delete replaces the stored task reference with a new task for that id.
     */
    private void deleteSecureWallet(int id) {
        asynDeleteSecureWallet = new AsynDeleteSecureWallet(id);
        asynDeleteSecureWallet.execute();
    }

    class AsynDeleteSecureWallet extends AsyncTask<String, Void, String> {
        ProgressDialog progressDialog;
        int idToDelete;

        AsynDeleteSecureWallet(int id) {
            this.idToDelete = id;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(SecureWalletActivity.this);
            progressDialog.setMessage("Deleting wallet...");
            progressDialog.setCancelable(false);
            if (progressDialog != null && !progressDialog.isShowing()) {
                progressDialog.show();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            String url = GlobalApplication.SERVER_URL + "/rest/notes/" + idToDelete;
            String result = RequestManager.excuteRequest(url, GlobalApplication.getAndroidDetail(SecureWalletActivity.this.getApplicationContext()), "",
                    "application/json", "DELETE", GlobalApplication.getDeviceHeader(SecureWalletActivity.this));
            android.util.Log.e(TAG, "doInBackground: result : " + result);

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // The adapter is refreshed whatever the reply, because the entry has already been
            // removed from listWallet; the current search text is reapplied.
            secureWalletAdapter.appendList(listWallet, etSearch.getText().toString().trim());
            if (result.equals("")) {
                Toast.makeText(SecureWalletActivity.this, getResources().getString(R.string.error_ocurred), Toast.LENGTH_LONG).show();
            } else {
                // The local database record is removed only when the server returned a non-empty
                // reply.
                sqLiteHelper.deleteActivity(0, idToDelete, GlobalApplication.user_id);
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    /**
     * The filter is reapplied after every edit of the search text, including the clear done by the
     * cancel button.
     */
    @Override
    public void afterTextChanged(Editable editable) {
        try {
            if (secureWalletAdapter != null) {
                secureWalletAdapter.applyFilter(etSearch.getText().toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case EDIT_REQ:
                try {
                    if (data.hasExtra("isDeleteRequest")) {
                        data.getBooleanExtra("isDeleteRequest", false);
                    } else {
                        //result from open request
                        if (resultCode == RESULT_OK) {
                            SecureWalletVC secureWalletVC = data.getParcelableExtra("SecureWalletVC");
                            // The position was put in the intent by onItemClick and comes back
                            // unchanged; a missing extra gives -1, which makes set throw, and that
                            // is caught below.
                            editNoteLocally(secureWalletVC, data.getIntExtra("positionToEdit", -1));
                            lvSecureNote.setSelection(data.getIntExtra("positionToEdit", -1));
                        } else {
                            // A toast is shown only when the other screen flags a server issue.
                            if (resultCode == RESULT_CANCELED) {
                                if (data.getBooleanExtra("isServerIssue", false)) {
                                    Toast.makeText(this, getResources().getString(R.string.error_ocurred), Toast.LENGTH_LONG).show();
                                }

                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case ADD_REQ:
                try {
                    if (resultCode == RESULT_OK) {
                        SecureWalletVC secureWalletVC = data.getParcelableExtra("SecureWalletVC");
                        addNoteLocally(secureWalletVC);
                        // The new entry was appended, so selecting at the list size scrolls to the
                        // end of the list.
                        lvSecureNote.setSelection(listWallet.size());
                    } else {
                        if (resultCode == RESULT_CANCELED) {
                            if (data.getBooleanExtra("isServerIssue", false)) {
                                Toast.makeText(this, getResources().getString(R.string.error_ocurred), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    private void editNoteLocally(SecureWalletVC secureWalletVC, int pos) {
        listWallet.set(pos, secureWalletVC);
        bindAdapter();
    }

    private void addNoteLocally(SecureWalletVC secureNoteVC) {
        listWallet.add(secureNoteVC);
        bindAdapter();
    }

    /**
     * When pageNum is 1 (the first page, or an add or edit made while only one page has been
     * loaded), a new adapter is created and attached; otherwise the existing adapter is refreshed
     * with listWallet and the trimmed search text.
     */
    private void bindAdapter() {
        if (pageNum == 1) {
            secureWalletAdapter = new SecureWalletAdapter(this, listWallet);
            lvSecureNote.setAdapter(secureWalletAdapter);
            secureWalletAdapter.appendList(listWallet, etSearch.getText().toString().trim());
        } else {
            secureWalletAdapter.appendList(listWallet, etSearch.getText().toString().trim());
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
        Log.e(TAG, "onItemClick: ");
        Intent intent = new Intent(this, AddSecureWalletActivity.class);
        // The item is read from the adapter, so it matches what is on screen under the current
        // search filter.
        SecureWalletVC secureWalletVC = secureWalletAdapter.getItem(pos);
        intent.putExtra("isUpdateRequest", true);
        intent.putExtra("positionToEdit", pos);
        intent.putExtra("SecureWalletVC", secureWalletVC);
        startActivityForResult(intent, EDIT_REQ);
    }
}
