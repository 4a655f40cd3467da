/*
 * Shows the user's secure notes grouped by category in an expandable list with swipe-to-delete,
 * loading them page by page from the server or, in offline mode, from a JSON copy kept in the
 * user's shared preferences under "offline_secure_note_list". getSecureNotes starts a load,
 * AsynSecureNote merges each fetched page into that stored copy, and parseResponse decrypts each
 * note and files it into hashCategoryVC, listAvailableCategory and notesCategoryVCArrayList.
 * bindAdapter then sorts the groups by name and gives them to the adapter. Adds, edits and deletes
 * arrive through onActivityResult or the swipe menu, which change those same collections and the
 * stored copy in place, and AsynDeleteSecureNote sends the server delete or queues it.
 * Pull-to-refresh resets the paging counters and collections before fetching the first page again.
 */
package com.log.me.once.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.log.me.once.R;
import com.log.me.once.adapters.SecureNoteExpandableAdapter;
import com.log.me.once.ads.AdBannerControl;
import com.log.me.once.customview.swipeDelete.SwipeMenu;
import com.log.me.once.customview.swipeDelete.SwipeMenuExpandableCreator;
import com.log.me.once.customview.swipeDelete.SwipeMenuExpandableListView;
import com.log.me.once.customview.swipeDelete.SwipeMenuItem;
import com.log.me.once.database.SQLiteHelper;
import com.log.me.once.extension.Config;
import com.log.me.once.extension.Tools;
import com.log.me.once.helpers.GlobalApplication;
import com.log.me.once.helpers.RequestManager;
import com.log.me.once.models.SecureNoteVC;
import com.log.me.once.models.SecureNotesCategoryVC;
import com.log.me.once.utils.ApplicationUtils;
import com.log.me.once.utils.EndlessScrollListener;
import com.log.me.once.utils.FirebaseEvents;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SecureNotesActivity extends FanBaseActivity2 implements View.OnClickListener , TextWatcher, ExpandableListView.OnChildClickListener {

    AdBannerControl adBanner;
    SecureNoteExpandableAdapter secureNoteExpandableAdapter;
    SwipeMenuExpandableListView lvSecureNote;
    Button imgAddNote;
    LinearLayout imgHome;
    private EditText etSearch;
    private ImageView tvCancel;
    LinearLayout fanmenu;
    /**
     * Request codes that onActivityResult uses to tell a returning edit from a returning add.
     */
    private final int EDIT_REQ = 123;
    private final int ADD_REQ = 321;
    private SQLiteHelper sqLiteHelper;
    private JSONObject jsonCategory;
    private AsynDeleteSecureNote asynDeleteSecureNote;
    private static final String TAG = "SecureNotesActivity";
    SwipeRefreshLayout swipeRefreshLayout;
    private SwipeRefreshLayout.OnRefreshListener reload;
    /**
     * pageNum is the last page requested, and it becomes 1 once the first fetch starts. totalNotes
     * is the server's "total". creditNotes counts notes parseResponse skips, and dataArrived
     * counts every note received, skipped or not. onLoadMore and bindAdapter compare these to
     * decide whether to fetch more.
     */
    int pageNum = 0,
            limit = 50,
            totalNotes = 0,
            creditNotes = 0,
            dataArrived = 0;

    /**
     * notesCategoryVCArrayList holds the groups the adapter shows, each with its own item list,
     * and hashCategoryVC maps a category id to its notes. listAvailableCategory keeps each
     * category id once, in first-seen order, and hashCategoryName maps ids to titles read from the
     * asset file.
     */
    ArrayList<SecureNotesCategoryVC> notesCategoryVCArrayList = new ArrayList<>();
    ArrayList<SecureNoteVC> notesList = new ArrayList<>();
    private HashMap<Integer, ArrayList<SecureNoteVC>> hashCategoryVC = new HashMap<>();
    private HashMap<Integer, String> hashCategoryName = new HashMap<>();
    private ArrayList<Integer> listAvailableCategory = new ArrayList<>();
    private LinearLayout llEmptyCardInfo;
    private LinearLayout llGoAdFree;
    private LinearLayout llMain;
    private LinearLayout llyout_search;
    TextView txtError;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The event is logged with an empty parameter bundle.
        Bundle bundle = new Bundle();
        FirebaseEvents.addFirebaseEvent(this, "LIST_SECURE_NOTES", bundle);
        initBasecontrols(R.layout.secure_notes_new, R.layout.fan);
        sqLiteHelper = new SQLiteHelper(this);
        // Records this screen in the recent list kept through SQLiteHelper.
        GlobalApplication.addToRecent(sqLiteHelper, SQLiteHelper.SECURE_NOTE_ACTIVITY);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        llyout_search = (LinearLayout) findViewById(R.id.llyout_search);
        txtError = (TextView) findViewById(R.id.txtError);
        // initControls must run before the first fetch, because parseResponse and bindAdapter use
        // the list view, the adapter and the layout views it looks up.
        initControls();
        getSecureNotes();

        // The listener is kept in reload because AsynDeleteSecureNote calls it to rebuild the list
        // after a failed server delete.
        swipeRefreshLayout.setOnRefreshListener(reload = () -> {
            // Zeroing pageNum makes the next fetch request page 1, so bindAdapter takes its branch
            // that builds a new adapter.
            pageNum = 0;
            totalNotes = 0;
            creditNotes = 0;
            dataArrived = 0;
            // Fresh collections are created, not cleared, and these new instances are the ones
            // handed to the adapter built below.
            notesCategoryVCArrayList = new ArrayList<>();
            hashCategoryVC = new HashMap<>();
            listAvailableCategory = new ArrayList<>();
            notesList = new ArrayList<>();
            try {
                // The category names are read again from the asset. put overwrites existing ids,
                // so the name map is refreshed rather than rebuilt.
                jsonCategory = new JSONObject(loadJSONFromAsset());
                JSONArray jsonArray = jsonCategory.getJSONArray("category");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    hashCategoryName.put(jsonObject.getInt("id"), jsonObject.getString("title"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            secureNoteExpandableAdapter = new SecureNoteExpandableAdapter(SecureNotesActivity.this, hashCategoryVC, notesCategoryVCArrayList,
                    listAvailableCategory, hashCategoryName);
            lvSecureNote.setAdapter(secureNoteExpandableAdapter);
            getSecureNotes();
            // The spinner is stopped right after the fetch starts. Because notesList was just
            // emptied, AsynSecureNote shows its own progress dialog instead.
            swipeRefreshLayout.setRefreshing(false);
        });

        // The banner is loaded into the layad container.
        adBanner = new AdBannerControl(this);
        adBanner.loadBanner((LinearLayout) findViewById(R.id.layad));
    }

    private void initControls() {
        try {
            // Fills hashCategoryName from the "category" array of note_category.json. A malformed
            // entry stops the loop, and the JSONException is only printed.
            jsonCategory = new JSONObject(loadJSONFromAsset());
            JSONArray jsonArray = jsonCategory.getJSONArray("category");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                hashCategoryName.put(jsonObject.getInt("id"), jsonObject.getString("title"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        imgAddNote = (Button) findViewById(R.id.img_add_secure_note);
        imgAddNote.setOnClickListener(this);
        imgHome = (LinearLayout) findViewById(R.id.img_home);
        imgHome.setOnClickListener(this);
        tvCancel = (ImageView) findViewById(R.id.tv_cancel_secure_note);
        tvCancel.setOnClickListener(this);
        etSearch = (EditText) findViewById(R.id.et_search_secure);
        etSearch.addTextChangedListener(this);
        fanmenu = findViewById(R.id.fanmenu);
        fanmenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Opens the drawer declared by the base class.
                drawerLayout.openDrawer(drawerView);
            }
        });

        lvSecureNote = findViewById(R.id.lv_secure_note);
        // onLoadMore fetches the next page only while the notes shown plus the skipped ones fall
        // short of the server total, and never offline, since offline mode parses the whole stored
        // copy at once. For example, with a total of 120 and a first page of 48 shown and 2
        // skipped, 50 < 120 triggers page 2. Every path returns true.
        lvSecureNote.setOnScrollListener(new EndlessScrollListener() {
            @Override
            public boolean onLoadMore(int page, int totalItemsCount) {
                if (!(notesList.size() + creditNotes < totalNotes)) {
                    return true;
                }
                if (GlobalApplication.getIsOfflineMode(SecureNotesActivity.this)) {
                    return true;
                }
                getSecureNotes();
                return true;
            }
        });

        llGoAdFree = findViewById(R.id.ll_ad_free_note);
        try {
            // A license value above 2 hides the ad-free prompt. Any exception, such as Config.user
            // being null, is printed and leaves the layout's visibility as it was.
            if (Config.user.getLicense() > 2) {
                llGoAdFree.setVisibility(View.GONE);
            } else {
                llGoAdFree.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (listAvailableCategory.size() > 0) {
            lvSecureNote.setVisibility(View.VISIBLE);
        }
        // The adapter is given the same collection instances this activity later changes, so
        // appendList and bindAdapter can refresh it.
        secureNoteExpandableAdapter = new SecureNoteExpandableAdapter(this, hashCategoryVC, notesCategoryVCArrayList,
                listAvailableCategory, hashCategoryName);
        lvSecureNote.setAdapter(secureNoteExpandableAdapter);

        // Returning true consumes group taps, so groups cannot be collapsed by the user.
        // bindAdapter and afterTextChanged expand every group.
        lvSecureNote.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView expandableListView, View view, int i, long l) {
                return true;
            }
        });
        lvSecureNote.setOnChildClickListener(this);

        // A swipe delete passes false for isLocalDelete, so the note is removed on the server as
        // well as locally.
        lvSecureNote.setOnMenuItemClickListener(new SwipeMenuExpandableListView.OnMenuItemClickListenerForExpandable() {
            @Override
            public boolean onMenuItemClick(int groupPostion, int childPostion, SwipeMenu menu, int index) {
                deleteNoteLocally(groupPostion, childPostion, false);
                return false;
            }
        });
        llEmptyCardInfo = findViewById(R.id.ll_empty_card_info);
        llMain = findViewById(R.id.ll_main);
        // Only children get a swipe menu, and only for view type 0. Groups get none.
        SwipeMenuExpandableCreator swipeMenuExpandableCreator = new SwipeMenuExpandableCreator() {
            @Override
            public void createGroup(SwipeMenu swipeMenu) {

            }

            @Override
            public void createChild(SwipeMenu swipeMenu) {
                switch (swipeMenu.getViewType()) {
                    case 0:
                        createMenu1(swipeMenu);
                        break;
                }
            }
        };
        lvSecureNote.setMenuCreator(swipeMenuExpandableCreator);
    }

    /**
     * Removes the note at a group and child position from the local collections. When it is the
     * category's last note, the whole group and its id in listAvailableCategory go too. When
     * isLocalDelete is false, it then starts the server delete for that note's id.
     */
    private void deleteNoteLocally(int groupPostion, int childPostion, boolean isLocalDelete) {
        try {
            // Positions are looked up in notesCategoryVCArrayList. An out-of-range position, such
            // as -1 from a missing extra, throws and is caught here, so nothing is removed and no
            // server delete starts.
            ArrayList<SecureNoteVC> secureNoteVCList = hashCategoryVC.get(notesCategoryVCArrayList.get(groupPostion).getCategoryId());
            int listSize = secureNoteVCList.size();
            int idToDelete = secureNoteVCList.get(childPostion).getNoteId();
            int catId = secureNoteVCList.get(childPostion).getCategoryId();
            // A category with one note is removed entirely rather than left as an empty group.
            if (listSize == 1) {
                hashCategoryVC.remove(catId);
                notesCategoryVCArrayList.remove(groupPostion);
                try {
                    for (int i = 0; i < listAvailableCategory.size(); i++) {
                        // get returns an Integer that is unboxed against the int catId, so ids are
                        // compared by value.
                        if (listAvailableCategory.get(i) == catId) {
                            listAvailableCategory.remove(i);
                            // Only this branch rebinds. In the other branch, a server delete
                            // refreshes the adapter in AsynDeleteSecureNote.onPostExecute through
                            // appendList.
                            bindAdapter();
                            break;
                        }
                    }
                } catch (Exception br) {
                    br.printStackTrace();
                }
            } else {
                hashCategoryVC.get(notesCategoryVCArrayList.get(groupPostion).getCategoryId())
                        .remove(childPostion);
            }
            // The edit path passes true, because it re-adds the edited note right after and the
            // server copy must stay.
            if (!isLocalDelete)
                deleteSecureNotes(idToDelete);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves a note by id rather than by position. It removes oldNoteId from category oldCat in
     * both hashCategoryVC and the group list, then re-adds noteVC through addNoteLocally, which
     * may place it under a different category.
     */
    private void deleteNoteLocally(SecureNoteVC noteVC, int oldCat, int oldNoteId) {
        try {
            ArrayList<SecureNoteVC> secureNoteVCList = hashCategoryVC.get(oldCat);
            int listSize = secureNoteVCList.size();
            // Removes the category from the map and the id list when this was its last note. The
            // group entry is handled in the second pass below.
            if (listSize == 1) {
                hashCategoryVC.remove(oldCat);
                for (int i = 0; i < listAvailableCategory.size(); i++) {
                    if (listAvailableCategory.get(i) == oldCat) {
                        listAvailableCategory.remove(i);
                        break;
                    }
                }
            } else {
                for (int i = 0; i < listSize; i++) {
                    if (secureNoteVCList.get(i).getNoteId() == oldNoteId) {
                        hashCategoryVC.get(oldCat)
                                .remove(i);
                        break;
                    }
                }
            }
            // Second pass: a group with a single item is dropped, and otherwise the matching note
            // is removed from that group's own list.
            listSize = notesCategoryVCArrayList.size();
            for (int i = 0; i < listSize; i++) {
                if (notesCategoryVCArrayList.get(i).getCategoryId() == oldCat) {
                    ArrayList<SecureNoteVC> noteVCList = notesCategoryVCArrayList.get(i).getCategoryItemList();
                    if (noteVCList.size() == 1) {
                        notesCategoryVCArrayList.remove(i);
                        break;
                    } else {
                        for (int j = 0; j < noteVCList.size(); j++) {
                            if (noteVCList.get(j).getNoteId() == oldNoteId) {
                                notesCategoryVCArrayList.get(i).getCategoryItemList().remove(j);
                                // Pushing i past listSize ends the outer loop once the inner loop
                                // has removed the note.
                                i = listSize + 1;
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The note is re-added even if a removal step threw.
        addNoteLocally(noteVC);
    }

    @Override
    public void onClick(View v) {
        // The base class handles its own view ids first.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.img_add_secure_note:
                Intent intent = new Intent(SecureNotesActivity.this, AddSecureNotesActivity.class);
                // false tells AddSecureNotesActivity to create a new note rather than edit one.
                intent.putExtra("isUpdateRequest", false);
                startActivityForResult(intent, ADD_REQ);
                break;

            case R.id.img_home:
                // Pauses web views and sets static flags on Dashboard and Starting before
                // relaunching Starting, then switches it to its first tab.
                Browser.PauseAllWebviews();
                Dashboard.isMobileDashboard = true;
                Dashboard.doGrid = false;
                Starting.goToDashBoard = true;
                startActivity(new Intent(SecureNotesActivity.this, Starting.class));
                onBackAction();
                break;

            case R.id.tv_cancel_secure_note:
                // Clearing the text fires afterTextChanged, which reapplies an empty filter and
                // expands all groups.
                etSearch.clearFocus();
                etSearch.setText("");
                break;

        }
    }

    @Override
    protected void onBackAction() {
        // Going back switches Starting to tab 0.
        Starting.switchTab(0);
    }

    /**
     * Online, one page is fetched in the background. Offline, the collections are reset and the
     * whole stored copy is parsed at once. If nothing is stored, the empty default fails to parse
     * inside parseResponse and the list stays empty. pageNum is not advanced offline, so
     * bindAdapter refreshes the existing adapter through appendList.
     */
    private void getSecureNotes() {
        SharedPreferences prefs = getUserPreferences(Config.user);
        if (!GlobalApplication.getIsOfflineMode(SecureNotesActivity.this)) {
            new AsynSecureNote(prefs).execute();
        } else {
            notesCategoryVCArrayList = new ArrayList<>();
            notesList = new ArrayList<>();
            listAvailableCategory = new ArrayList<>();
            hashCategoryVC = new HashMap<>();
            parseResponse(prefs.getString("offline_secure_note_list", ""), null);
        }
    }

    private void deleteSecureNotes(int idToDelete) {
        // Each delete runs in its own task, which is held in this field.
        asynDeleteSecureNote = new AsynDeleteSecureNote(idToDelete);
        asynDeleteSecureNote.execute();
    }

    /**
     * Fetches one page of notes, merges it into the stored offline copy, then parses it on the UI
     * thread.
     */
    class AsynSecureNote extends AsyncTask<String, Void, String> {

        ProgressDialog progressDialog;
        SharedPreferences prefUser;

        public AsynSecureNote(SharedPreferences prefUser) {
            this.prefUser = prefUser;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The blocking dialog appears only while nothing is listed yet, so pages loaded by
            // scrolling do not interrupt the user.
            if (notesList.isEmpty()) {
                progressDialog = new ProgressDialog(SecureNotesActivity.this);
                progressDialog.setMessage("Loading Notes...");
                progressDialog.setCancelable(false);
                if (progressDialog != null && !progressDialog.isShowing()) {
                    progressDialog.show();
                }
            }
        }

        @Override
        protected String doInBackground(String... params) {
            // The pre-increment means the first call asks for page 1 and leaves pageNum at 1,
            // which onPostExecute and bindAdapter check.
            String url = GlobalApplication.SERVER_URL + "/rest/notes/?category=-5&page=" + (++pageNum) + "&limit=" + limit + "&site=null";
            String result = RequestManager.excuteRequest(url, GlobalApplication.getAndroidDetail(SecureNotesActivity.this.getApplicationContext()), "",
                    "application/json", "GET", GlobalApplication.getDeviceHeader(SecureNotesActivity.this));
            Log.e(TAG, "doInBackground: result : " + result);
            return result;

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Each response is stored before parsing so offline mode can rebuild the list from it.
            // The first page replaces the stored response and later pages append their notes to it.
            try {
                JSONObject fetched = new JSONObject(result);
                if (fetched.has("notes")) {
                    // Page 1 replaces the stored copy, including its "total". Later pages keep the
                    // stored object and only add to its "notes" array.
                    if (pageNum == 1) {
                        prefUser.edit().putString("offline_secure_note_list", result).commit();
                    } else {
                        JSONObject cached = new JSONObject(prefUser.getString("offline_secure_note_list", ""));
                        JSONArray cachedNotes = cached.getJSONArray("notes");
                        JSONArray newNotes = fetched.getJSONArray("notes");
                        for (int i = 0; i < newNotes.length(); i++) {
                            cachedNotes.put(newNotes.get(i));
                        }
                        cached.put("notes", cachedNotes);
                        prefUser.edit().putString("offline_secure_note_list", cached.toString()).commit();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Parsing happens even if caching failed. A result that is not JSON fails in both
            // places and is only printed.
            parseResponse(result, progressDialog);

            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // An empty response is the request helper's failure case here, and it is reported only
            // after parseResponse has already done nothing with it.
            if (result.equals("")) {
                Toast.makeText(SecureNotesActivity.this, getResources().getString(R.string.error_ocurred), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Deletes one note by id. Online, it sends DELETE and then drops the note from the stored copy
     * whatever the server answered. Offline, it drops the note from the stored copy and queues the
     * request.
     */
    class AsynDeleteSecureNote extends AsyncTask<String, Void, String> {

        ProgressDialog progressDialog;
        int idToDelete;

        AsynDeleteSecureNote(int idToDeleteService) {
            this.idToDelete = idToDeleteService;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(SecureNotesActivity.this);
            progressDialog.setMessage("Deleting note...");
            progressDialog.setCancelable(false);
            if (progressDialog != null && !progressDialog.isShowing()) {
                progressDialog.show();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            if (!GlobalApplication.getIsOfflineMode(SecureNotesActivity.this)) {
                String url = GlobalApplication.SERVER_URL + "/rest/notes/" + idToDelete;
                String result = RequestManager.excuteRequest(url, GlobalApplication.getAndroidDetail(SecureNotesActivity.this.getApplicationContext()), "",
                        "application/json", "DELETE", GlobalApplication.getDeviceHeader(SecureNotesActivity.this));
                Log.e(TAG, "doInBackground: Deleting Note result : " + result);
                try {
                    SharedPreferences prefs = getUserPreferences(Config.user);
                    String offlineNoteList = prefs.getString("offline_secure_note_list", "");
                    JSONObject noteList = new JSONObject(offlineNoteList);
                    // The array is parsed from a second copy of the string and then written back
                    // over the "notes" of the first, so the other stored fields stay unchanged.
                    JSONArray jsonNotes = new JSONObject(offlineNoteList).getJSONArray("notes");
                    int index = -1;
                    // If several entries share the id, only the last match is removed. optInt
                    // gives 0 for an entry without an id.
                    for (int i = 0; i < jsonNotes.length(); i++) {
                        if (jsonNotes.getJSONObject(i).optInt("id") == idToDelete) {
                            index = i;
                        }
                    }
                    if (index != -1) {
                        jsonNotes.remove(index);
                    }
                    noteList.put("notes", jsonNotes);
                    prefs.edit().putString("offline_secure_note_list", noteList.toString()).commit();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return result;
            } else {
                try {
                    SharedPreferences prefs = getUserPreferences(Config.user);
                    String offlineNoteList = prefs.getString("offline_secure_note_list", "");
                    JSONObject noteList = new JSONObject(offlineNoteList);
                    JSONArray jsonNotes = new JSONObject(offlineNoteList).getJSONArray("notes");
                    int index = -1;
                    for (int i = 0; i < jsonNotes.length(); i++) {
                        if (jsonNotes.getJSONObject(i).optInt("id") == idToDelete) {
                            index = i;
                        }
                    }
                    if (index != -1) {
                        jsonNotes.remove(index);
                    }
                    noteList.put("notes", jsonNotes);
                    prefs.edit().putString("offline_secure_note_list", noteList.toString()).commit();

                    // queue the delete for when the device is back online
                    String url = GlobalApplication.SERVER_URL + "/rest/notes/" + idToDelete;
                    // The same URL and method are handed to GlobalApplication.addRequest with an
                    // empty body, so the delete can run later.
                    GlobalApplication.addRequest(SecureNotesActivity.this, url, "DELETE", "", "excuteRequest");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // The offline branch always returns an empty string, but onPostExecute checks the mode
            // before treating that as an error.
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // A failed online delete reloads the list, so the note shows again.
            if (!GlobalApplication.getIsOfflineMode(SecureNotesActivity.this) && (result.isEmpty() || result.contains("\"exception\""))) {
                Toast.makeText(SecureNotesActivity.this, getResources().getString(R.string.error_ocurred), Toast.LENGTH_LONG).show();
                reload.onRefresh();
                return;
            }

            // The current search text is passed along so the adapter keeps the same filter after
            // the removal.
            secureNoteExpandableAdapter.appendList(hashCategoryVC, notesCategoryVCArrayList,
                    listAvailableCategory, etSearch.getText().toString().toLowerCase(Locale.getDefault()));
            // Also removes the note's entry from the activity records kept through SQLiteHelper
            // for this user.
            sqLiteHelper.deleteActivity(0, idToDelete, String.valueOf(Config.user.getId()));

            // When no categories remain, the search bar is hidden and the empty-state view is
            // brought forward.
            if (hashCategoryVC.isEmpty()) {
                llyout_search.setVisibility(View.GONE);
                llEmptyCardInfo.bringToFront();
            } else {
                llyout_search.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * Appends one response's notes to the collections without clearing them, since callers reset
     * them first when a full rebuild is needed. It then updates the groups and calls bindAdapter.
     * Any parse error is printed and skips the rebind.
     */
    private void parseResponse(String result, ProgressDialog progressDialog) {
        try {
            ArrayList<SecureNoteVC> tempSecureNoteVCList = new ArrayList<>();
            JSONObject jsonObject = new JSONObject(result);
            // Any "exception" object returns without changing the counters or the collections.
            // Only a "session" exception also closes the dialog and logs the user out.
            if (jsonObject.has("exception")) {
                try {
                    JSONObject jsonExceptionObj = jsonObject.getJSONObject("exception");

                    if (jsonExceptionObj.getString("type").equals("session")) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        GlobalApplication.logout(SecureNotesActivity.this);
                    }

                    return;
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }
            }

            // A missing "total" throws, and the outer catch then skips the whole page.
            totalNotes = jsonObject.getInt("total");

            // Search visibility follows the server total, not the number of notes that end up
            // shown.
            if (totalNotes <= 0) {
                llyout_search.setVisibility(View.GONE);
                llEmptyCardInfo.bringToFront();
            } else {
                llyout_search.setVisibility(View.VISIBLE);
            }
            JSONArray noteJsonArray = jsonObject.getJSONArray("notes");

            int jsonArrayLen = noteJsonArray.length();
            // Skipped notes are counted too, so bindAdapter can keep paging when a whole page held
            // only skipped notes.
            dataArrived += noteJsonArray.length();
            for (int index = 0; index < jsonArrayLen; index++) {
                SecureNoteVC secureNoteVC = new SecureNoteVC();
                JSONObject jsonChild = noteJsonArray.getJSONObject(index);
                JSONObject jsonAttr = jsonChild.optJSONObject("attributes");
                // Notes with a "site" key or category 5 are not listed but are counted in
                // creditNotes, so notesList.size() + creditNotes still tracks notes received. For
                // example, a page of 50 with 3 such notes adds 47 to the list and 3 to
                // creditNotes.
                if (jsonChild.has("site")){
                    creditNotes++;
                    continue;
                }

                int categoryId;
                if (jsonChild.has("category")) {
                    categoryId = jsonChild.getInt("category");
                } else {
                    // A note without a category is grouped under id -1.
                    categoryId = -1;
                }
                if (categoryId == 5) {
                    creditNotes++;
                    continue;
                }

                try {
                    secureNoteVC.setSiteId(jsonChild.optInt("site"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                secureNoteVC.setCategoryId(categoryId);
                // optInt and optString fall back to 0 and an empty string for missing keys.
                secureNoteVC.setNoteId(jsonChild.optInt("id"));
                // Title and body are first set to the raw values, so if a decrypt below fails the
                // note keeps the text as received.
                secureNoteVC.setTitle(jsonChild.optString("title"));
                secureNoteVC.setBody(jsonChild.optString("body"));
                secureNoteVC.setColor(jsonChild.optString("color"));
                secureNoteVC.setFlag(jsonChild.optInt("flags"));
                try {
                    secureNoteVC.setUniqId(jsonChild.optString("offlineId"));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    // Decryption and attributes apply only when the id is not -1.
                    if (secureNoteVC.getNoteId() != -1) {
                        // The user key decrypts the note directly, or first unlocks the note's own
                        // "key" when it has one.
                        byte[] key = Config.key;
                        // a note may carry its own key, encrypted with the user key
                        if (jsonChild.has("key")) {
                            key = Tools.decryptBytes(jsonChild.getString("key"), key);
                        }
                        try {
                            secureNoteVC.setBody(Tools.decrypt(jsonChild.optString("body"), key));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            secureNoteVC.setTitle(Tools.decrypt(jsonChild.optString("title"), key));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (jsonAttr != null) {
                            secureNoteVC.setAttributeJSON(jsonAttr.toString());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                tempSecureNoteVCList.add(secureNoteVC);
                // A category seen for the first time gets a new list and its id appended to
                // listAvailableCategory, so every map key appears once in that list, in arrival
                // order.
                if (hashCategoryVC.containsKey(categoryId)) {
                    ArrayList<SecureNoteVC> secureNoteVCArrayList = hashCategoryVC.get(categoryId);
                    secureNoteVCArrayList.add(secureNoteVC);
                    hashCategoryVC.put(categoryId, secureNoteVCArrayList);
                } else {
                    ArrayList<SecureNoteVC> secureNoteVCArrayList = new ArrayList<>();
                    listAvailableCategory.add(categoryId);
                    secureNoteVCArrayList.add(secureNoteVC);
                    hashCategoryVC.put(categoryId, secureNoteVCArrayList);
                }

            }
            notesList.addAll(tempSecureNoteVCList);
            // With existing groups, such as a later page or after local adds, each new note is
            // merged into the groups one by one. Otherwise the groups are built straight from the
            // map.
            int categoryArrayListSize = notesCategoryVCArrayList.size();
            if (categoryArrayListSize > 0) {
                for (int i = 0; i < tempSecureNoteVCList.size(); i++) {
                    int j = 0;
                    boolean isCategoryFound = false;
                    SecureNoteVC secureNoteVC = tempSecureNoteVCList.get(i);
                    // A matching group gets a copied list with the note added. When the last index
                    // is reached without a match, a new group is appended and the loop breaks so
                    // it does not visit that new group. For example, with groups [A, B] a note in
                    // C misses at j=0 and at j=1, the last index, so C is added.
                    for (j = 0; j < notesCategoryVCArrayList.size(); j++) {
                        if (notesCategoryVCArrayList.get(j).getCategoryId() == secureNoteVC.getCategoryId()) {
                            isCategoryFound = true;
                            ArrayList<SecureNoteVC> secureNoteVCArrayList = new ArrayList<>();
                            secureNoteVCArrayList.addAll(notesCategoryVCArrayList.get(j).getCategoryItemList());
                            secureNoteVCArrayList.add(secureNoteVC);
                            notesCategoryVCArrayList.get(j).setCategoryItemList(secureNoteVCArrayList);
                        } else {

                            if (j == notesCategoryVCArrayList.size() - 1 && !(isCategoryFound)) {
                                SecureNotesCategoryVC notesCategoryVC = new SecureNotesCategoryVC();
                                notesCategoryVC.setCategoryId(secureNoteVC.getCategoryId());
                                notesCategoryVC.setCategoryName(hashCategoryName.get(secureNoteVC.getCategoryId()));
                                ArrayList<SecureNoteVC> noteVCArrayList = new ArrayList<>();
                                noteVCArrayList.add(secureNoteVC);
                                notesCategoryVC.setCategoryItemList(noteVCArrayList);
                                notesCategoryVCArrayList.add(notesCategoryVC);
                                break;
                            }
                        }
                        continue;
                    }

                }
            } else {
                int hashSize = hashCategoryVC.size();
                // Map keys and listAvailableCategory grow together above, so index i is valid in
                // both. Each group built here takes the map's list itself as its item list.
                for (int i = 0; i < hashSize; i++) {
                    SecureNotesCategoryVC notesCategoryVC = new SecureNotesCategoryVC();
                    notesCategoryVC.setCategoryId(listAvailableCategory.get(i));
                    notesCategoryVC.setCategoryName(hashCategoryName.get(notesCategoryVC.getCategoryId()));
                    notesCategoryVC.setCategoryItemList(hashCategoryVC.get(listAvailableCategory.get(i)));
                    notesCategoryVCArrayList.add(notesCategoryVC);
                }
            }

            Log.e(TAG, "parseResponse: hash len : " + hashCategoryVC.size());
            bindAdapter();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the whole asset in one read sized by available(), then decodes it as UTF-8. On an
     * IOException it returns null.
     */
    public String loadJSONFromAsset() {
        String json = null;
        try {
            InputStream is = getAssets().open("note_category.json");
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

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Hides the error text and shows the list before filtering. The adapter receives both views so
     * it can switch them itself, for example when nothing matches. The lowercased, default-locale
     * query is what appendList elsewhere receives too.
     */
    @Override
    public void afterTextChanged(Editable s) {
        try {
            txtError.setVisibility(View.GONE);
            lvSecureNote.setVisibility(View.VISIBLE);
            if (secureNoteExpandableAdapter != null) {
                secureNoteExpandableAdapter.applyFilter(etSearch.getText().toString().toLowerCase(Locale.getDefault()),
                        txtError, lvSecureNote);
            }
            // Filtering can change the group count, so groups are re-expanded afterwards.
            for (int i = 0; i < secureNoteExpandableAdapter.getGroupCount(); i++)
                lvSecureNote.expandGroup(i);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the single delete action shown when a child row is swiped, 90 dp wide.
     */
    private void createMenu1(SwipeMenu menu1) {
        SwipeMenuItem item1 = new SwipeMenuItem(getApplicationContext());
        item1.setBackground(new ColorDrawable(Color.rgb(0xE5, 0x18,
                0x5E)));
        item1.setWidth(dp2px(90));
        item1.setIcon(R.drawable.ic_close);
        item1.setTitle(getString(R.string.delete));
        item1.setTitleColor(Color.WHITE);
        menu1.addMenuItem(item1);
    }

    /**
     * Converts dp to pixels using the screen density, truncating the result. For example, 90 dp at
     * density 2.0 gives 180 px.
     */
    private int dp2px(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources().getDisplayMetrics());
    }

    @Override
    public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long l) {
        // The positions travel with the note so the result can find and replace the original
        // entry.
        Intent intent = new Intent(SecureNotesActivity.this, AddSecureNotesActivity.class);
        SecureNoteVC secureNoteVC = (SecureNoteVC) secureNoteExpandableAdapter.getChild(groupPosition, childPosition);
        intent.putExtra("groupPosition", groupPosition);
        intent.putExtra("childPosition", childPosition);
        intent.putExtra("isUpdateRequest", true);
        intent.putExtra("SecureNoteVC", secureNoteVC);
        startActivityForResult(intent, EDIT_REQ);
        return false;
    }

    /**
     * Results without an intent are ignored, including a plain cancel.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            String message;
            switch (requestCode) {

                case EDIT_REQ:
                    try {
                        SecureNoteVC secureNoteVC;
                        // A delete chosen on the edit screen follows the swipe-delete path and
                        // also removes the note on the server.
                        if (data.hasExtra("isDeleteRequest")) {
                            if (data.getBooleanExtra("isDeleteRequest", false))
                                deleteNoteLocally(data.getIntExtra("groupPosition", -1),
                                        data.getIntExtra("childPosition", -1), false);
                        } else if (resultCode == RESULT_OK) {
                            secureNoteVC = data.getParcelableExtra("SecureNoteVC");
                            int oldGroup = data.getIntExtra("groupPosition", -1);
                            int oldChild = data.getIntExtra("childPosition", -1);

                            // An edit removes the old entry by position without a server call,
                            // drops it from notesList by id, and re-adds it. This lets a changed
                            // category move the note to another group, and it rewrites the stored
                            // copy.
                            deleteNoteLocally(oldGroup, oldChild, true);
                            for (int i = 0; i < notesList.size(); i++) {
                                if (notesList.get(i).getNoteId() == secureNoteVC.getNoteId()) {
                                    notesList.remove(i);
                                    break;
                                }
                            }
                            addNoteLocally(secureNoteVC);

                            // Scrolls toward the end of the list after an edit.
                            lvSecureNote.setSelection(notesList.size());

                        } else if (resultCode == RESULT_CANCELED) {
                            // A cancel is reported only when the editor flags a server problem.
                            if (data.getBooleanExtra("isServerIssue", false)) {
                                Toast.makeText(this, getResources().getString(R.string.error_ocurred), Toast.LENGTH_LONG).show();
                            }
                        }

                    } catch (Exception xe) {
                        xe.printStackTrace();
                    }
                    break;

                case ADD_REQ:
                    try {
                        if (resultCode == RESULT_OK) {
                            SecureNoteVC secureNoteVC = data.getParcelableExtra("SecureNoteVC");
                            // A new note is added to the collections and the stored copy, and the
                            // list is rebound.
                            addNoteLocally(secureNoteVC);
                        } else if (resultCode == RESULT_CANCELED && data.getBooleanExtra("isServerIssue", false)) {
                            // A server message from the editor is shown in a dialog. Otherwise a
                            // generic error toast is shown.
                            if (data.hasExtra("message")) {
                                message = data.getStringExtra("message");
                                ApplicationUtils.showInfoDialog(SecureNotesActivity.this, message);
                            } else {
                                Toast.makeText(this, getResources().getString(R.string.error_ocurred), Toast.LENGTH_LONG).show();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }

        }
    }

    public void addDataForOffline(SecureNoteVC noteVC) {
        // A note made offline has no server id yet. AddSecureNotesActivity has already stored it,
        // encrypted, under its offIds.
        if (noteVC.getNoteId() == -1)
            return;
        // Builds the stored form of the note with title and body encrypted under the user key.
        // Each field is set in its own try, so one failure does not drop the rest.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", noteVC.getNoteId());
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            jsonObject.put("title", Tools.encrypt(noteVC.getTitle(), Config.key));
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            jsonObject.put("body", Tools.encrypt(noteVC.getBody(), Config.key));
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            jsonObject.put("color", noteVC.getColor());
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            jsonObject.put("flags", noteVC.getFlag());
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            jsonObject.put("category", noteVC.getCategoryId());
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            SharedPreferences prefs = getUserPreferences(Config.user);
            String offlineNoteList = prefs.getString("offline_secure_note_list", "");
            JSONObject noteList = new JSONObject(offlineNoteList);
            JSONArray jsonNotes = new JSONObject(offlineNoteList).getJSONArray("notes");
            int index = -1;
            // Finds the last entry with the same id. It is removed, and the new entry is then
            // appended, so an edited note moves to the end of the stored array. If no copy is
            // stored, parsing fails and nothing is written.
            for (int i = 0; i < jsonNotes.length(); i++) {
                if (jsonNotes.getJSONObject(i).optInt("id") == noteVC.getNoteId()) {
                    index = i;
                }
            }
            if (index != -1) {
                jsonNotes.remove(index);
            }
            jsonNotes.put(jsonObject);
            noteList.put("notes", jsonNotes);
            prefs.edit().putString("offline_secure_note_list", noteList.toString()).commit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Adds one note to notesList and hashCategoryVC. For a new category it also creates a group
     * and records the id, then saves the note to the stored copy and rebinds.
     */
    private void addNoteLocally(SecureNoteVC secureNoteVC) {
        llMain.bringToFront();
        int categoryId = secureNoteVC.getCategoryId();
        notesList.add(secureNoteVC);
        if (hashCategoryVC.containsKey(categoryId)) {
            ArrayList<SecureNoteVC> secureNoteVCArrayList = hashCategoryVC.get(categoryId);
            secureNoteVCArrayList.add(secureNoteVC);
            hashCategoryVC.put(categoryId, secureNoteVCArrayList);
        } else {
            ArrayList<SecureNoteVC> secureNoteVCArrayList = new ArrayList<>();
            listAvailableCategory.add(categoryId);
            secureNoteVCArrayList.add(secureNoteVC);
            hashCategoryVC.put(categoryId, secureNoteVCArrayList);
            SecureNotesCategoryVC notesCategoryVC = new SecureNotesCategoryVC();
            notesCategoryVC.setCategoryId(secureNoteVC.getCategoryId());
            notesCategoryVC.setCategoryName(hashCategoryName.get(secureNoteVC.getCategoryId()));
            ArrayList<SecureNoteVC> noteVCArrayList = new ArrayList<>();
            noteVCArrayList.add(secureNoteVC);
            notesCategoryVC.setCategoryItemList(noteVCArrayList);
            notesCategoryVCArrayList.add(notesCategoryVC);
        }
        addDataForOffline(secureNoteVC);
        Log.e(TAG, "parseResponse: hash len : " + hashCategoryVC.size());
        bindAdapter();
    }

    /**
     * On the first page, a non-empty list gets a freshly built adapter, while an empty one shows
     * the empty state and fetches the next page if fewer notes arrived than the total. For
     * example, a total of 60 with a first page of 50 skipped notes fetches page 2. Later pages and
     * offline loads refresh the existing adapter with the current filter instead.
     */
    private void bindAdapter() {
        if (pageNum == 1) {
            if (notesList.isEmpty()) {
                llyout_search.setVisibility(View.GONE);
                llEmptyCardInfo.setVisibility(View.VISIBLE);
                if (dataArrived < totalNotes) {
                    getSecureNotes();
                }

            } else {
                llyout_search.setVisibility(View.VISIBLE);
                llMain.setVisibility(View.VISIBLE);
                // Groups are sorted by category name before each bind, so positions seen by the
                // adapter follow this order.
                Collections.sort(notesCategoryVCArrayList, new titleComparator());
                secureNoteExpandableAdapter = new SecureNoteExpandableAdapter(SecureNotesActivity.this, hashCategoryVC, notesCategoryVCArrayList,
                        listAvailableCategory, hashCategoryName);
                lvSecureNote.setAdapter(secureNoteExpandableAdapter);
            }
        } else {
            if (notesList.isEmpty() && dataArrived < totalNotes) {
                getSecureNotes();
            } else {
                llMain.setVisibility(View.VISIBLE);
            }
            Collections.sort(notesCategoryVCArrayList, new titleComparator());
            secureNoteExpandableAdapter.appendList(hashCategoryVC, notesCategoryVCArrayList, listAvailableCategory,
                    etSearch.getText().toString().toLowerCase(Locale.getDefault()));
        }
        // Every group is expanded, because group taps are consumed and cannot open them.
        for (int i = 0; i < secureNoteExpandableAdapter.getGroupCount(); i++)
            lvSecureNote.expandGroup(i);
    }

    /**
     * Orders groups by category name, ignoring case. A null name, such as a category id missing
     * from the asset, throws inside compareToIgnoreCase, and the pair is then treated as equal.
     */
    class titleComparator implements Comparator<SecureNotesCategoryVC> {
        @Override
        public int compare(SecureNotesCategoryVC category, SecureNotesCategoryVC other) {
            try {
                return (category.getCategoryName().compareToIgnoreCase(other.getCategoryName()));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return 0;
        }
    }
}
