/*
 * Shows the user's wallet entries for one category, grouped by type in an expandable list, and
 * keeps that list in step with edits, additions and deletions. AsynSecureNote fetches one page at
 * a time from the server, and parseResponse decrypts each entry and sorts it into three shared
 * structures: hashCategoryVC (entries per category id), listAvailableCategory (ids in the order
 * first seen) and notesCategoryVCArrayList (group objects). bindAdapter hands those structures to
 * SecureWalletExpandableAdapter. AddSecureWalletGroupActivity adds or edits entries and returns
 * them through onActivityResult, which patches the structures locally. Deletions are removed
 * locally first and then sent to the server by AsynDeleteSecureNote. initControls must fill the
 * category maps before the first fetch, because parsing looks up each entry's type in them.
 */
package log.me.once.activities;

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
import android.widget.LinearLayout;
import android.widget.Toast;

import customview.swipeDelete.SwipeMenu;
import customview.swipeDelete.SwipeMenuItem;

import database.SQLiteHelper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import javax.crypto.BadPaddingException;

import log.me.once.R;
import log.me.once.adapters.SecureWalletExpandableAdapter;
import log.me.once.extension.Config;
import log.me.once.extension.Tools;
import log.me.once.helpers.GlobalApplication;
import log.me.once.helpers.RequestManager;
import log.me.once.utils.EndlessScrollListener;
import log.me.once.utils.FirebaseEvents;

import models.SecureWalletTypeVC;
import models.SecureWalletVC;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own listener for the add, cancel, home and add-card buttons, for typing in the
 * search box and for taps on list rows.
 */
public class SecureWalletGroupActivity extends FanBaseActivity2 implements View.OnClickListener, TextWatcher,ExpandableListView.OnChildClickListener{
    private EditText etSearch;
    private LinearLayout imgAddNote;
    LinearLayout fanmenu;
    private static final String TAG = "SecureWalletGroup";
    ExpandableListView lvSecureNote;
    SecureWalletExpandableAdapter secureNoteExpandableAdapter;
    /**
     * Request codes that onActivityResult uses to tell an edit result from an add result.
     */
    private final int EDIT_REQ = 123;
    private final int ADD_REQ = 321;
    private SQLiteHelper sqLiteHelper;
    private AsynDeleteSecureNote asynDeleteSecureNote;
    private SharedPreferences pref;
    SharedPreferences deviceSharedPreferences;
    private LinearLayout llGoAdFree;
    private LinearLayout llMain;
    private LinearLayout llEmptyCardInfo;
    private LinearLayout llyout_search;
    private Button btnAddCard;
    /**
     * Starts at 0 and is incremented inside doInBackground before the URL is built, so the first
     * request asks for page 1. bindAdapter treats pageNum 1 as the first load.
     */
    int pageNum = 0;
    int limit = 10;
    /**
     * Taken from the response's "total" field and compared with dataArrived so that endless
     * scrolling stops once every entry is loaded.
     */
    int totalNotes = 0;
    /**
     * Running count of entries received so far. Example with total 23 and limit 10: after pages 1,
     * 2 and 3 it reads 10, 20 and 23, and no further page is requested.
     */
    int dataArrived = 0;
    /**
     * Group objects in display order, each with its own item list. Groups built on the first load
     * share their item list with hashCategoryVC, while groups built later hold separate lists.
     */
    ArrayList<SecureWalletTypeVC> notesCategoryVCArrayList = new ArrayList<>();
    /**
     * Flat list of every loaded or added entry. bindAdapter checks whether it is empty to choose
     * the empty state, and its size is used as a scroll target after an edit.
     */
    ArrayList<SecureWalletVC> notesList = new ArrayList<>();
    /**
     * Category id to its entries. A key is removed when its last entry is deleted locally.
     */
    private HashMap<Integer,ArrayList<SecureWalletVC>> hashCategoryVC = new HashMap<>();
    /**
     * Filled from the wallet_type.json asset: id to title, used to name group headings.
     */
    private HashMap<Integer,String> hashCategoryName = new HashMap<>();
    /**
     * Reverse lookup from title to id, used to turn an entry's decrypted type string into its
     * category id. If two titles are the same, the last id read wins.
     */
    private HashMap<String, Integer> hashCategoryId = new HashMap<>();
    /**
     * Category ids in the order first seen. The first-load group build in parseResponse walks it
     * by index, in parallel with hashCategoryVC.
     */
    private ArrayList<Integer> listAvailableCategory = new ArrayList<>();
    /**
     * Sent as the category query parameter with every page request.
     */
    private String catIdForCredit = "5";// Credit card
    /**
     * Holds the result of the Base64 alphabet check made in onCreate. It stays false if that check
     * throws.
     */
    private Boolean isDecodingRequired = false;
    /**
     * The whole parsed category asset, kept after initControls reads it.
     */
    private JSONObject jsonCategory;
    LinearLayout imgHome;

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Passes the ad container from the layout to GlobalApplication.showAds.
     */
    private void addBanner() {
        final LinearLayout layad = (LinearLayout) findViewById(R.id.layad);
        GlobalApplication.showAds(layad);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters here: the base layout must be set up before addBanner and initControls
        // look up views, and initControls must fill the category maps before getSecureNotes starts
        // the first fetch.
        super.onCreate(savedInstanceState);
        FirebaseEvents.addFirebaseEvent(this,"LIST_SECURE_WALLETS",new Bundle());
        initBasecontrols(R.layout.secure_wallet_group_new,R.layout.fan);
        addBanner();
        sqLiteHelper = new SQLiteHelper(this);
        GlobalApplication.addToRecent(sqLiteHelper,9);
        try {
            // Both fields open the same preferences file in mode 0, which is private mode.
            pref = getSharedPreferences(GlobalApplication.PREFS_NAME, 0);
            deviceSharedPreferences = getSharedPreferences(GlobalApplication.PREFS_NAME, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Commons-codec returns true only when every byte is a Base64 alphabet character or
            // whitespace. The value is logged.
            isDecodingRequired = Base64.isArrayByteBase64(Tools.stringToBinary(GlobalApplication.key));
            Log.e(TAG, "isDecodingRequired: "+isDecodingRequired );
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The fingerprint dialog stays disabled while this screen is alive. onDestroy turns it
        // back on.
        GlobalApplication.isFingerPrintDialofAllowed = false;
        initControls();
        getSecureNotes();
    }

    /**
     * Builds the two category lookup maps from the asset and then wires up the views. If the asset
     * cannot be read or parsed, the catch leaves both maps empty, so later type lookups return
     * null.
     */
    private void initControls() {
        try {
            jsonCategory = new JSONObject(loadJSONFromAsset());
            JSONArray jsonArray = jsonCategory.getJSONArray("category");
            int len = jsonArray.length();
            for (int i = 0; i < len; i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                hashCategoryName.put(jsonObject.getInt("id"), jsonObject.getString("title"));
                hashCategoryId.put(jsonObject.getString("title"),jsonObject.getInt("id"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        imgAddNote = (LinearLayout) findViewById(R.id.llBtnMenu_dashboard);
        imgAddNote.setOnClickListener(this);
        etSearch = (EditText) findViewById(R.id.et_search_secure);
        etSearch.addTextChangedListener(this);
        imgHome= (LinearLayout)findViewById(R.id.img_home);
        imgHome.setOnClickListener(this);
        //fanmenu button click
        fanmenu = (LinearLayout) findViewById(R.id.fanmenu);
        // Opens the navigation drawer that the base activity provides.
        fanmenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.openDrawer(drawerView);
            }
        });

        lvSecureNote = (ExpandableListView) findViewById(R.id.lv_secure_wallet);

        // Returning true consumes the tap, so users cannot collapse groups. Groups are expanded in
        // code after each bind and each filter change.
        lvSecureNote.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView groupParent, View groupView, int groupPosition, long id) {
                return true;
            }
        });
        lvSecureNote.setOnChildClickListener(this);
        // Called as the list nears its end. A page is requested only while fewer entries have
        // arrived than the server reported. Returning true tells the listener that loading is
        // under way.
        lvSecureNote.setOnScrollListener(new EndlessScrollListener() {
            @Override
            public boolean onLoadMore(int page, int totalItemsCount) {
                if (dataArrived < totalNotes) {
                    getSecureNotes();
                }
                return true;
            }
        });
        // The ad-free prompt is hidden only for a signed-in user whose license value is above 2.
        // It stays visible when there is no user.
        llGoAdFree = (LinearLayout) findViewById(R.id.ll_ad_free_note);
        try {
            if(Config.user!=null){
                if(Config.user.getLicense()>2){
                    llGoAdFree.setVisibility(View.GONE);
                }
                else {
                    llGoAdFree.setVisibility(View.VISIBLE);
                }
            }else{
                llGoAdFree.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        llEmptyCardInfo = (LinearLayout) findViewById(R.id.ll_empty_card_info);
        llyout_search=(LinearLayout)findViewById(R.id.llyout_search);
        llMain = (LinearLayout) findViewById(R.id.ll_main);
        btnAddCard = (Button) findViewById(R.id.btn_add_credit_card);
        btnAddCard.setOnClickListener(this);
    }

    /**
     * Removes the entry at the given adapter positions. It finds the category's list through the
     * group's type id, and the server delete is skipped when isOnlyLocal is true. Example: a group
     * with 3 entries and child 1 loses index 1 from the map list. A group with 1 entry is dropped
     * from all three structures.
     */
    private void deleteNoteLocally(int groupPostion, int childPostion,boolean isOnlyLocal) {
        ArrayList<SecureWalletVC> secureWalletVCs = hashCategoryVC.get(notesCategoryVCArrayList.get(groupPostion).getTypeId());
        int len = secureWalletVCs.size();
        int noteIdToDelete = secureWalletVCs.get(childPostion).getId();
        int catIdToRemove = secureWalletVCs.get(childPostion).getTypeId();
        // Removing the last entry deletes the whole group, so that group's own item list needs no
        // separate change.
        if(len==1){
            hashCategoryVC.remove(catIdToRemove);
            notesCategoryVCArrayList.remove(groupPostion);
            for (int i = 0; i < listAvailableCategory.size(); i++) {
                if(catIdToRemove == listAvailableCategory.get(i)){
                    listAvailableCategory.remove(i);
                    break;
                }
            }
        }else{
            SecureWalletVC noteToRemove = secureWalletVCs.get(childPostion);
            // Removes the entry by index from the category list kept in hashCategoryVC.
            hashCategoryVC.get(notesCategoryVCArrayList.get(groupPostion).getTypeId()).remove(childPostion);
            ArrayList<SecureWalletVC> groupList = notesCategoryVCArrayList.get(groupPostion).getTypeItemList();
            // First-load groups share the map's list object, so the removal above already covers
            // them. A separate list must have the same entry removed by equality.
            if (groupList != secureWalletVCs) {
                groupList.remove(noteToRemove);
            }
        }
        // The edit path passes true because the server already holds the updated entry. Only a
        // real delete sends a DELETE request.
        if(!isOnlyLocal)
            deleteSecureNotes(noteIdToDelete);
    }

    /**
     * Replaces an entry that may have moved category: it removes the entry with oldNoteId from
     * oldCatId's bucket and group, then re-adds secureWalletVC. Exceptions are caught, so the add
     * still runs.
     */
    private void deleteNoteLocally(SecureWalletVC secureWalletVC, int oldCatId, int oldNoteId) {
        try {
            ArrayList<SecureWalletVC> secureWalletVCs = hashCategoryVC.get(oldCatId);
            int len = secureWalletVCs.size();
            if(len==1){
                // Emptying the list before dropping the key also empties a group that shares this
                // list object. The group scan below then finds size 0 and removes that group.
                hashCategoryVC.get(oldCatId).remove(0);
                hashCategoryVC.remove(oldCatId);
                for (int i = 0; i < listAvailableCategory.size(); i++) {
                    if(oldCatId == listAvailableCategory.get(i)){
                        listAvailableCategory.remove(i);
                        break;
                    }
                }
            }else{
                for (int i = 0; i < len; i++) {
                    if(secureWalletVCs.get(i).getId() == oldNoteId){
                        hashCategoryVC.get(oldCatId).remove(i);
                        break;
                    }
                }
            }
            // Finds the group for the old category. It removes an emptied group outright, or it
            // removes the matching entry by id from a group's separate list.
            int notes = notesCategoryVCArrayList.size();
            for (int i = 0; i < notes; i++) {
                if (notesCategoryVCArrayList.get(i).getTypeId() == oldCatId) {
                    ArrayList<SecureWalletVC> itemList = notesCategoryVCArrayList.get(i).getTypeItemList();
                    if (itemList.size() == 0) {
                        notesCategoryVCArrayList.remove(i);
                        notes++;
                        break;
                    } else {
                        for (int j = 0; j < itemList.size(); j++) {
                            if (itemList.get(j).getId() == oldNoteId) {
                                notesCategoryVCArrayList.get(i).getTypeItemList().remove(j);
                                notes++;
                                // Setting i above the original group count ends the outer scan
                                // once the entry has been removed.
                                i = notes;
                                break;
                            }
                        }
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        addNoteLocally(secureWalletVC);
    }

    @Override
    public void onClick(View v) {
        // The base class handles the shared views first. Ids not listed below fall through to the
        // default case.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_back_secure_wallet:
                finish();
                break;
            case R.id.llBtnMenu_dashboard:
                // isUpdateRequest false tells the editor to create a new entry. The result comes
                // back under ADD_REQ.
                Intent intent = new Intent(SecureWalletGroupActivity.this, AddSecureWalletGroupActivity.class);
                intent.putExtra("isUpdateRequest",false);
                startActivityForResult(intent, ADD_REQ);
                break;
            case R.id.tv_cancel_secure_wallet:
                etSearch.clearFocus();
                // Clearing the text fires afterTextChanged, which resets the adapter filter to an
                // empty query.
                etSearch.setText("");
                break;
            case R.id.btn_add_credit_card:
                // Reuses the add button's handler, so both buttons open the editor the same way.
                imgAddNote.performClick();
                break;
            case R.id.img_home:
                // Pauses the browser's web views and sets Dashboard and Starting flags before
                // Starting is launched, so that it opens the dashboard.
                Browser.PauseAllWebviews();
                Dashboard.isMobileDashboard = true;

                Dashboard.doGrid=false;
                Starting.goToDashBoard = true;
                Intent i= new Intent(SecureWalletGroupActivity.this,Starting.class);
                startActivity(i);

                // Uses the overridden back handling below, which switches tabs instead of
                // finishing this activity.
                onBackPressed();
                break;
            default:
                break;

        }

    }

    @Override
    public void onBackPressed() {
        // super is not called, so Back does not finish this activity here; it asks Starting to
        // show tab 0.
        Starting.switchTab(0);
    }

    /**
     * Each call makes a new task, because an AsyncTask instance can run only once.
     */
    private void getSecureNotes() {
        AsynSecureNote asynSecureNote = new AsynSecureNote();
        asynSecureNote.execute();
    }

    /**
     * Keeps the task in a field. The adapter refresh happens in its onPostExecute.
     */
    private void deleteSecureNotes(int noteId) {
        asynDeleteSecureNote = new AsynDeleteSecureNote(noteId);
        asynDeleteSecureNote.execute();
    }

    /**
     * Parse Json response
     *
     * @param result
     * @param progressDialog
     */
    private void parseResponse(String result, ProgressDialog progressDialog) {
        // A response that has an "exception" key is treated as an error. A "session" error logs
        // the user out, and any other error is ignored. A parse failure, including a response that
        // cannot be parsed as JSON, is caught and changes nothing.
        try {

            ArrayList<SecureWalletVC> newSecureWalletVCs = new ArrayList<>();
            JSONObject jsonObject = new JSONObject(result);
            if (!jsonObject.has("exception")) {
                JSONArray notesArray = jsonObject.getJSONArray("notes");
                int len = notesArray.length();
                // An empty total hides the search bar and brings the empty-state panel to the
                // front.
                totalNotes = jsonObject.getInt("total");
                if (totalNotes <= 0) {
                    llyout_search.setVisibility(View.GONE);
                    llEmptyCardInfo.bringToFront();
                } else {
                    llyout_search.setVisibility(View.VISIBLE);
                }
                // Counts every element in the page, including entries that later fail to parse, so
                // the endless-scroll check still moves forward.
                dataArrived = dataArrived + notesArray.length();
                ArrayList<SecureWalletVC> secureWalletVCs = new ArrayList<>();
                for (int i = 0; i < len; i++) {
                    // Stays -1 when the type cannot be decrypted or mapped, and the entry is then
                    // filed under key -1.
                    int catId = -1;
                    try {
                        JSONObject jsonObjectTemp = notesArray.getJSONObject(i);
                        JSONObject jsonObjectAttr = jsonObjectTemp.getJSONObject("attributes");
                        SecureWalletVC secureWalletVC = new SecureWalletVC();
                        secureWalletVC.setId(jsonObjectTemp.getInt("id"));
                        // The id and color are read as plain text. Every field below is encrypted.
                        secureWalletVC.setColor(jsonObjectTemp.optString("color"));
                        try {
                            // Decrypt Note
                            try {
                                // Each encrypted field is first tried with the key derived from
                                // the current user. A BadPaddingException triggers a second try
                                // with GlobalApplication.key. Any other failure leaves that field
                                // unset and moves on to the next one.
                                secureWalletVC.setNote(Tools.decrypt(jsonObjectTemp.optString("body"), Tools.key(Config.user)));
                            } catch (BadPaddingException bp) {
                                bp.printStackTrace();
                                try {
                                    secureWalletVC.setNote(Tools.decrypt(jsonObjectTemp.optString("body"), GlobalApplication.key));
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                            }catch (Exception e){
                                e.printStackTrace();
                            }

                            try {
                                secureWalletVC.setMonth(Tools.decrypt(jsonObjectAttr.optString("month"), Tools.key(Config.user)));
                            } catch (BadPaddingException bp) {
                                bp.printStackTrace();
                                try {
                                    secureWalletVC.setMonth(Tools.decrypt(jsonObjectAttr.optString("month"), GlobalApplication.key));
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                            }catch (Exception e){
                                e.printStackTrace();
                            }

                            try {
                                secureWalletVC.setYear(Tools.decrypt(jsonObjectAttr.optString("year"), Tools.key(Config.user)));
                            } catch (BadPaddingException bp) {
                                bp.printStackTrace();
                                try {
                                    secureWalletVC.setYear(Tools.decrypt(jsonObjectAttr.optString("year"), GlobalApplication.key));
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                            }catch (Exception e){
                                e.printStackTrace();
                            }

                            try {
                                secureWalletVC.setNumber(Tools.decrypt(jsonObjectAttr.optString("number"), Tools.key(Config.user)));
                            } catch (BadPaddingException bp) {
                                bp.printStackTrace();
                                try {
                                    secureWalletVC.setNumber(Tools.decrypt(jsonObjectAttr.optString("number"), GlobalApplication.key));
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                            }catch (Exception e){
                                e.printStackTrace();
                            }

                            try {
                                secureWalletVC.setType(Tools.decrypt(jsonObjectAttr.optString("type"), Tools.key(Config.user)));
                            } catch (BadPaddingException bp) {
                                bp.printStackTrace();
                                try {
                                    secureWalletVC.setType(Tools.decrypt(jsonObjectAttr.optString("type"), GlobalApplication.key));
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                            }catch (Exception e){
                                e.printStackTrace();
                            }

                            try {
                                secureWalletVC.setCode(Tools.decrypt(jsonObjectAttr.optString("code"), Tools.key(Config.user)));
                            } catch (BadPaddingException bp) {
                                bp.printStackTrace();
                                try {
                                    secureWalletVC.setCode(Tools.decrypt(jsonObjectAttr.optString("code"), GlobalApplication.key));
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                            }
                            catch (Exception e){
                                e.printStackTrace();
                            }

                            try {
                                secureWalletVC.setIssuer(Tools.decrypt(jsonObjectAttr.optString("issuer"), Tools.key(Config.user)));
                            } catch (BadPaddingException bp) {
                                bp.printStackTrace();
                                try {
                                    secureWalletVC.setIssuer(Tools.decrypt(jsonObjectAttr.optString("issuer"), GlobalApplication.key));
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                            }catch (Exception e){
                                e.printStackTrace();
                            }

                            try {
                                secureWalletVC.setName(Tools.decrypt(jsonObjectAttr.optString("name"), Tools.key(Config.user)));
                            } catch (BadPaddingException bp) {
                                bp.printStackTrace();
                                try {
                                    secureWalletVC.setName(Tools.decrypt(jsonObjectAttr.optString("name"), GlobalApplication.key));
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                            }catch (Exception e){
                                e.printStackTrace();
                            }

                            // Maps the decrypted type title to its category id through the asset
                            // table. An unknown title gives a null lookup and falls into the
                            // catch.
                            try {
                                secureWalletVC.setTypeId(hashCategoryId.get(secureWalletVC.getType()));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            try {
                                catId = secureWalletVC.getTypeId();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Each entry is also appended to its category bucket, and a category seen
                        // for the first time is added to listAvailableCategory.
                        newSecureWalletVCs.add(secureWalletVC);
                        if(hashCategoryVC.containsKey(catId)){
                            ArrayList<SecureWalletVC> catList = hashCategoryVC.get(catId);
                            catList.add(secureWalletVC);
                            hashCategoryVC.put(catId,catList);
                        }else{
                            ArrayList<SecureWalletVC> catList = new ArrayList<>();
                            listAvailableCategory.add(catId);
                            catList.add(secureWalletVC);
                            hashCategoryVC.put(catId,catList);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Builds groups only after the whole page is parsed. When no groups exist yet (the
                // first load), one group is made per category in first-seen order.
                notesList.addAll(newSecureWalletVCs);
                int hashLen = notesCategoryVCArrayList.size();
                if(hashLen > 0){
                    for (int j = 0; j < newSecureWalletVCs.size(); j++) {
                        SecureWalletVC secureWalletVC = newSecureWalletVCs.get(j);
                        boolean isAlreadyExist = false;
                        // Read again for each entry, because a group appended for the previous
                        // entry must be found by the next one.
                        hashLen = notesCategoryVCArrayList.size();
                        for (int i = 0; i < hashLen; i++) {
                            SecureWalletTypeVC secureWalletTypeVC = notesCategoryVCArrayList.get(i);
                            if(secureWalletTypeVC.getTypeId() == secureWalletVC.getTypeId()){
                                // The matching group gets a fresh copy of its list with the entry
                                // added. From then on that group's list is separate from the
                                // hashCategoryVC list.
                                ArrayList<SecureWalletVC> secureWalletVCs1 = new ArrayList<>();
                                secureWalletVCs1.addAll(notesCategoryVCArrayList.get(i).getTypeItemList());
                                if (!secureWalletVCs1.contains(secureWalletVC)) {
                                    secureWalletVCs1.add(secureWalletVC);
                                }
                                notesCategoryVCArrayList.get(i).setTypeItemList(secureWalletVCs1);
                                isAlreadyExist = true;
                            }else if(i == hashLen -1 && !isAlreadyExist){
                                SecureWalletTypeVC secureWalletTypeVC1 = new SecureWalletTypeVC();
                                secureWalletTypeVC1.setTypeId(secureWalletVC.getTypeId());
                                secureWalletTypeVC1.setTypeName(hashCategoryName.get(secureWalletVC.getTypeId()));
                                ArrayList<SecureWalletVC> noteVCs = new ArrayList<>();
                                noteVCs.add(secureWalletVC);
                                secureWalletTypeVC1.setTypeItemList(noteVCs);
                                notesCategoryVCArrayList.add(secureWalletTypeVC1);
                            }
                        }
                    }
                }else{
                    // Walks listAvailableCategory by index up to hashCategoryVC's size. Both grow
                    // together during the per-entry loop, and each new group reuses the map's list
                    // object.
                    int length = hashCategoryVC.size();
                    for (int i = 0; i < length; i++) {
                        SecureWalletTypeVC secureWalletTypeVC = new SecureWalletTypeVC();
                        secureWalletTypeVC.setTypeId(listAvailableCategory.get(i));
                        secureWalletTypeVC.setTypeName(hashCategoryName.get(secureWalletTypeVC.getTypeId()));
                        secureWalletTypeVC.setTypeItemList(hashCategoryVC.get(listAvailableCategory.get(i)));
                        notesCategoryVCArrayList.add(secureWalletTypeVC);
                    }
                }
                Log.e(TAG, "parseResponse: hash len : "+hashCategoryVC.size());
                bindAdapter();
            } else {
                JSONObject jsonObjectError = jsonObject.getJSONObject("exception");
                if (jsonObjectError.getString("type").equals("session"))
                    GlobalApplication.logout(SecureWalletGroupActivity.this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the whole asset in one read, sized by available(). On any failure it returns an empty
     * string, so the JSON parse in initControls fails and its catch leaves the maps empty.
     */
    public String loadJSONFromAsset() {
        String json = null;
        try {
            InputStream is = getAssets().open("wallet_type.json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (Exception ex) {
            ex.printStackTrace();
            json = "";
        }
        return json;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // The query is lowercased with the default locale, the same way bindAdapter and the delete
        // task pass it. All groups are expanded again after filtering. Before the first adapter
        // exists, the getGroupCount call throws and the catch absorbs it.
        try {
            if (secureNoteExpandableAdapter != null)
                secureNoteExpandableAdapter.applyFilter(etSearch.getText().toString().toLowerCase(Locale.getDefault()));
            for (int position = 0; position < secureNoteExpandableAdapter.getGroupCount(); position++) {
                lvSecureNote.expandGroup(position);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one swipe action, a 90 dp delete item with a pink background, a close icon and a
     * white title.
     */
    private void createMenu1(SwipeMenu menu) {
        SwipeMenuItem item1 = new SwipeMenuItem(
                getApplicationContext());
        item1.setBackground(new ColorDrawable(Color.rgb(0xE5, 0x18,
                0x5E)));
        item1.setWidth(dp2px(90));
        item1.setIcon(R.drawable.ic_close);
        item1.setTitle(getString(R.string.delete));
        item1.setTitleColor(Color.WHITE);
        menu.addMenuItem(item1);
    }

    /**
     * Converts dp to pixels using the screen density, and the cast drops the fraction. Example: 90
     * dp at density 2.0 gives 180 px.
     */
    private int dp2px(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, getResources().getDisplayMetrics());
    }

    @Override
    public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long l) {
        // Passes both positions along with the entry, so the result can name the entry to replace
        // or delete. Returning false leaves the default click handling in place.
        Intent intent = new Intent(SecureWalletGroupActivity.this, AddSecureWalletGroupActivity.class);
        SecureWalletVC secureWalletVC = (SecureWalletVC) secureNoteExpandableAdapter.getChild(groupPosition,childPosition);
        intent.putExtra("isUpdateRequest",true);
        intent.putExtra("groupPosition",groupPosition);
        intent.putExtra("childPosition",childPosition);
        intent.putExtra("SecureWalletVC",secureWalletVC);
        startActivityForResult(intent, EDIT_REQ);
        return false;

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result without an Intent is ignored entirely, whatever its result code.
        if(data!=null){
            switch (requestCode) {
                case EDIT_REQ:
                    if(data.hasExtra("isDeleteRequest")){
                        if(data.getBooleanExtra("isDeleteRequest",false)){
                            // A delete from the editor removes the entry locally and then from the
                            // server. If a position extra is missing, -1 is used.
                            deleteNoteLocally(data.getIntExtra("groupPosition",-1),data.getIntExtra("childPosition",-1),false);

                        }
                    }else {
                        // -1 is RESULT_OK. The edited entry's category id is recomputed from its
                        // type, because the type may have changed. The old copy is removed locally
                        // only and the new one is appended, so it moves to the end of its
                        // category.
                        if (resultCode == -1) {
                            SecureWalletVC secureWalletVC = data.getParcelableExtra("SecureWalletVC");
                            secureWalletVC.setTypeId(hashCategoryId.get(secureWalletVC.getType()));
                            deleteNoteLocally(data.getIntExtra("groupPosition", -1), data.getIntExtra("childPosition", -1),true);
                            addNoteLocally(secureWalletVC);
                            lvSecureNote.setSelection(notesList.size());
                        } else if (resultCode == 0) {
                            if (data.getBooleanExtra("isServerIssue", false)) {
                                Toast.makeText(SecureWalletGroupActivity.this, getResources().getString(R.string.error_ocurred), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case ADD_REQ:
                    if (resultCode == -1) {
                        SecureWalletVC secureWalletVC = data.getParcelableExtra("SecureWalletVC");
                        // A new entry gets its category id from its type title before it is filed.
                        secureWalletVC.setTypeId(hashCategoryId.get(secureWalletVC.getType()));
                        addNoteLocally(secureWalletVC);
                    } else if (resultCode == 0) {
                        if (data.getBooleanExtra("isServerIssue", false)) {
                            // The server's own message is shown if one was returned; otherwise a
                            // generic error is shown.
                            if(data.hasExtra("message"))
                                Toast.makeText(SecureWalletGroupActivity.this,data.getStringExtra("message"), Toast.LENGTH_LONG).show();
                            else
                                Toast.makeText(SecureWalletGroupActivity.this, getResources().getString(R.string.error_ocurred), Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Files one entry into notesList and its category bucket. A category seen for the first time
     * also gets a new group with its own one-item list. The adapter is then rebound.
     */
    private void addNoteLocally(SecureWalletVC secureWalletVC) {
        // Brings the list to the front, so adding to an empty wallet replaces the empty-state
        // panel.
        llMain.bringToFront();
        int catId = secureWalletVC.getTypeId();
        notesList.add(secureWalletVC);
        if(hashCategoryVC.containsKey(catId)){
            ArrayList<SecureWalletVC> catList = hashCategoryVC.get(catId);
            catList.add(secureWalletVC);
            hashCategoryVC.put(catId,catList);
        }else{
            ArrayList<SecureWalletVC> catList = new ArrayList<>();
            listAvailableCategory.add(catId);
            catList.add(secureWalletVC);
            hashCategoryVC.put(catId,catList);
            SecureWalletTypeVC secureWalletTypeVC1 = new SecureWalletTypeVC();
            secureWalletTypeVC1.setTypeId(secureWalletVC.getTypeId());
            secureWalletTypeVC1.setTypeName(hashCategoryName.get(secureWalletVC.getTypeId()));
            ArrayList<SecureWalletVC> noteVCs = new ArrayList<>();
            noteVCs.add(secureWalletVC);
            secureWalletTypeVC1.setTypeItemList(noteVCs);
            notesCategoryVCArrayList.add(secureWalletTypeVC1);
        }
        Log.e(TAG, "parseResponse: hash len : "+hashCategoryVC.size());
        bindAdapter();
    }

    /**
     * After only the first page (pageNum 1), each call rebuilds the adapter or shows the empty
     * state. This includes local adds and edits. After more pages, the existing adapter is given
     * the structures plus the current filter text.
     */
    private void bindAdapter() {
        if (pageNum == 1) {
            if(notesList.isEmpty()) {
                llyout_search.setVisibility(View.GONE);
                llEmptyCardInfo.bringToFront();
            }else{
                llMain.bringToFront();
                llyout_search.setVisibility(View.VISIBLE);
                secureNoteExpandableAdapter = new SecureWalletExpandableAdapter(SecureWalletGroupActivity.this, hashCategoryVC,notesCategoryVCArrayList,listAvailableCategory,hashCategoryName);
                lvSecureNote.setAdapter(secureNoteExpandableAdapter);
            }
        }else{
            secureNoteExpandableAdapter.appendList(hashCategoryVC,notesCategoryVCArrayList,listAvailableCategory,etSearch.getText().toString().toLowerCase(Locale.getDefault()));

        }
        // Every group is expanded, because group taps are consumed and users cannot open groups
        // themselves.
        if (secureNoteExpandableAdapter != null) {
            for (int position = 0; position < secureNoteExpandableAdapter.getGroupCount(); position++) {
                lvSecureNote.expandGroup(position);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Turns back on the fingerprint dialog that onCreate disabled.
        GlobalApplication.isFingerPrintDialofAllowed = true;
    }

    /**
     * Fetches one page of entries and passes the body to parseResponse on the UI thread.
     */
    class AsynSecureNote extends AsyncTask<String, Void, String> {
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The blocking dialog is shown only before the first page. Later pages load without
            // it.
            if (pageNum == 0) {
                progressDialog = new ProgressDialog(SecureWalletGroupActivity.this);
                progressDialog.setMessage("Loading wallet...");
                progressDialog.setCancelable(false);
                if (progressDialog != null && !progressDialog.isShowing()) {
                    progressDialog.show();
                }
            }
        }

        @Override
        protected String doInBackground(String... strings) {
            String result = "";
            // pageNum is incremented here, on the background thread, before the URL uses it.
            // Example with limit 10: the first call asks for page=1&limit=10.
            String url = GlobalApplication.SERVER_URL + "/rest/notes/?category="+catIdForCredit+"&page=" + ++pageNum + "&limit=" + limit;
            result = RequestManager.excuteRequest(url, GlobalApplication.getAndroidDetail(getApplicationContext()), "",
                    "application/json", "GET", GlobalApplication.getDeviceHeader(SecureWalletGroupActivity.this));
            Log.e(TAG, "url: "+url );
            Log.e(TAG, "doInBackground: result : " + result);
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // An empty body fails to parse inside parseResponse's catch, and a generic error toast
            // follows.
            parseResponse(result, progressDialog);
            if (result.equals("")) {
                Toast.makeText(SecureWalletGroupActivity.this, getResources().getString(R.string.error_ocurred), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Sends a DELETE for one entry after it has already been removed locally.
     */
    class AsynDeleteSecureNote extends AsyncTask<String, Void, String> {
        ProgressDialog progressDialog;
        int idToDelete;

        AsynDeleteSecureNote(int id) {
            idToDelete = id;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(SecureWalletGroupActivity.this);
            progressDialog.setMessage("Deleting wallet...");
            progressDialog.setCancelable(false);
            if (progressDialog != null && !progressDialog.isShowing()) {
                progressDialog.show();
            }
        }

        @Override
        protected String doInBackground(String... strings) {
            String result = "";
            // The entry id is appended to the notes path.
            String url = GlobalApplication.SERVER_URL + "/rest/notes/" + idToDelete;
            result = RequestManager.excuteRequest(url, GlobalApplication.getAndroidDetail(getApplicationContext()), "",
                    "application/json", "DELETE", GlobalApplication.getDeviceHeader(SecureWalletGroupActivity.this));
            Log.e(TAG, "doInBackground: result : " + result);
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // Refreshes the adapter from the local structures whatever the server returned, with
            // the current filter text. An empty category map switches to the empty-state panel.
            secureNoteExpandableAdapter.appendList(hashCategoryVC,notesCategoryVCArrayList,listAvailableCategory,etSearch.getText().toString().toLowerCase(Locale.getDefault()));
            if(hashCategoryVC.isEmpty()){
                llEmptyCardInfo.bringToFront();
                llyout_search.setVisibility(View.GONE);
            }else{
                llyout_search.setVisibility(View.VISIBLE);
            }
        }
    }
}
