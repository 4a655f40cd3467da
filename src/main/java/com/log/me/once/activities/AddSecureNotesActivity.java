/*
 * Lets the user write a new note or edit an existing one: title, body, background colour,
 * category, and, for an existing note, extra named attribute fields. On Done it builds a JSON
 * payload, runs Tools.encrypt with Config.key on each text value, and hands it to the
 * AddOrUpdateNote task. Online, the task sends it as POST (new) or PUT (update). Offline, it
 * merges the payload into a note list kept in shared preferences and queues the same request. The
 * task and the click handlers share noteId, catId, selectedColor and isUpdateRequest, and each
 * finishing path sets a result Intent for the caller before calling finish(). loadCategory() must
 * run before initControls(), because the edit path looks up the category name in the map
 * loadCategory() fills.
 */
package com.log.me.once.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.appbar.AppBarLayout;
import com.log.me.once.R;
import com.log.me.once.ads.AdBannerControl;
import com.log.me.once.database.SQLiteHelper;
import com.log.me.once.extension.Config;
import com.log.me.once.extension.Tools;
import com.log.me.once.helpers.GlobalApplication;
import com.log.me.once.helpers.RequestManager;
import com.log.me.once.models.RecentActivityVC;
import com.log.me.once.models.SecureNoteVC;
import com.log.me.once.utils.AndroidUtilities;
import com.log.me.once.utils.FirebaseEvents;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens for clicks, focus changes and text edits. Focus and typing only close the colour picker;
 * clicks drive the picker, the category chooser, cancel, delete and save.
 */
public class AddSecureNotesActivity extends FanBaseActivity2 implements View.OnClickListener, View.OnFocusChangeListener, TextWatcher {
    private static final String TAG = "AddSecureNotesActivity";
    ImageView tvCancel;
    Button tvDone;
    private LinearLayout llMain;
    /**
     * Category ids in the order they appear in the asset file, filled by loadCategory().
     */
    ArrayList<Integer> listCategory = new ArrayList<>();
    ArrayList<String> colorList = new ArrayList<>();
    private RelativeLayout llBackground;
    /**
     * Hex colour string sent as "color", stored in the recent-activity entry, and painted on the
     * three background views. It stays white unless an edited note or a picker tap changes it.
     */
    private String selectedColor = "#FFFFFF";
    private TextView tvCategory;
    /**
     * Request code for the category chooser; onActivityResult only acts on results carrying this
     * code.
     */
    private int REQUEST_CODE = 1010;
    /**
     * -1 means no category is chosen. addSecureNote() then leaves "category" out of the payload.
     */
    private int catId = -1;
    private int noteId = -1;
    /**
     * oldCatId and oldNoteId keep the values the edited note arrived with. catId can change later
     * through the chooser, so these are returned separately, letting the caller find where the
     * note used to be.
     */
    private int oldCatId = -1;
    private int oldNoteId = -1;
    /**
     * Set only from the "isUpdateRequest" extra. The background task reads it to choose PUT over
     * POST, and onPostExecute reads it to choose the EDIT or ADD event.
     */
    private boolean isUpdateRequest = false;
    private HashMap<Integer, String> hashCategoryName = new HashMap<>();
    private JSONObject jsonCategory;
    private SQLiteHelper sqLiteHelper;
    /**
     * Collection endpoint for notes. editSecureNote() appends "/" and the note id to it before an
     * update is sent.
     */
    private String url = GlobalApplication.SERVER_URL + "/rest/notes";
    private AddOrUpdateNote addOrUpdateNote;
    private EditText etTitle, etBody;
    /**
     * List positions of the note in the caller, read from the launching Intent and passed back
     * unchanged in every RESULT_OK Intent.
     */
    private int groupPosition = -1, childPosition = -1;
    private ImageView imgDelete;
    private TextView tvTitle;
    private JSONObject attributeJSON;
    /**
     * Attribute key mapped to its value as stored in the note JSON, before Tools.decrypt runs on
     * it.
     */
    private HashMap<String, String> attributeHASH = new HashMap<>();
    /**
     * One EditText per attribute, in the order the JSON keys were read. Each view's tag holds its
     * key, and addSecureNote() reads the tag back as the payload key.
     */
    private ArrayList<EditText> editTextArrayList = new ArrayList<>();
    private RelativeLayout logo_panel;
    /**
     * True only when an edited note carried attribute JSON. Only then does the payload get an
     * "attributes" object.
     */
    private boolean isAttributeAvailable = false;
    /**
     * The note passed in for editing. After a successful save it is replaced by the saved note,
     * which is the object addToRecent() records.
     */
    SecureNoteVC secureNoteVC;
    private AppBarLayout _appbar;
    LinearLayout llyoutBottom, llyoutColorPicker;
    ImageView colorWhite, colorOrange, colorDarkYellow, colorGrey, colorWater, colorLightWater, colorLightGreen, colorYellow;
    private ImageView ivColorPicker;
    AdBannerControl adBanner;

    /**
     * Hides the soft keyboard for the activity's window. Called after most clicks and before every
     * finish() in the save and cancel paths.
     */
    public void hideKeyboard(Activity activity) {
        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View currentFocusedView = activity.getCurrentFocus();
        // With nothing focused, a fresh View supplies a window token, so the call still has a view
        // to work with.
        if (currentFocusedView == null) {
            currentFocusedView = new View(activity);
        }
        inputManager.hideSoftInputFromWindow(currentFocusedView.getWindowToken(), 0);
    }

    @Override
    protected void onDestroy() {
        // cancel(false) does not interrupt a running doInBackground. The dialog is dismissed here
        // so it is not left showing on a window that is being destroyed.
        if (addOrUpdateNote != null) {
            addOrUpdateNote.cancel(false);
            if (addOrUpdateNote.pDialog != null && addOrUpdateNote.pDialog.isShowing())
                addOrUpdateNote.pDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Picks the layout from the smallest screen width in dp. For example, 411 gets the normal
        // layout, while 415 or 600 gets the large one.
        int screenWidth = getResources().getConfiguration().smallestScreenWidthDp;
        if (screenWidth >= 415) {
            initBasecontrols(R.layout.add_secure_notes_large_new, R.layout.fan);

        } else {
            initBasecontrols(R.layout.add_secure_notes_new, R.layout.fan);

        }
        _appbar = findViewById(R.id.appbar);
        ivColorPicker = findViewById(R.id.ivColorPicker);
        ivColorPicker.setOnClickListener(this);
        llyoutBottom = findViewById(R.id.llyoutBottom);
        llyoutColorPicker = findViewById(R.id.llyoutColorPicker);
        llyoutColorPicker.setOnClickListener(this);
        colorWhite = findViewById(R.id.colorWhite);
        colorWhite.setOnClickListener(this);

        colorOrange = findViewById(R.id.colorOrange);
        colorOrange.setOnClickListener(this);
        colorDarkYellow = findViewById(R.id.colorDarkYellow);
        colorDarkYellow.setOnClickListener(this);
        colorGrey = findViewById(R.id.colorGrey);
        colorGrey.setOnClickListener(this);
        colorWater = findViewById(R.id.colorWater);
        colorWater.setOnClickListener(this);
        colorLightWater = findViewById(R.id.colorLightWater);
        colorLightWater.setOnClickListener(this);
        colorLightGreen = findViewById(R.id.colorLightGreen);
        colorLightGreen.setOnClickListener(this);
        colorYellow = findViewById(R.id.colorYellow);
        colorYellow.setOnClickListener(this);
        // Fills hashCategoryName before initControls() reads it to label an edited note's
        // category.
        loadCategory();
        initControls();

        hideKeyboard(this);
        adBanner = new AdBannerControl(this);
        adBanner.loadBanner(findViewById(R.id.layad));



    }

    private void initControls() {
        sqLiteHelper = new SQLiteHelper(this);
        tvCategory = findViewById(R.id.tv_secure_note_category);
        tvCategory.setOnClickListener(this);
        tvDone = findViewById(R.id.tv_done_secure_note);
        tvCancel = findViewById(R.id.tv_cancel_secure_note);
        tvCancel.setOnClickListener(this);
        tvDone.setOnClickListener(this);
        etTitle = findViewById(R.id.et_secure_note_title);
        etBody = findViewById(R.id.et_secure_note_body);
        llMain = findViewById(R.id.ll_main);
        etTitle.setOnFocusChangeListener(this);
        etBody.setOnFocusChangeListener(this);
        etBody.addTextChangedListener(this);
        etTitle.addTextChangedListener(this);
        llBackground = findViewById(R.id.rl_back_secure_note);
        logo_panel = findViewById(R.id.logo_panel);
        tvTitle = findViewById(R.id.tv_title);
        imgDelete = findViewById(R.id.img_delete_sec_note);
        // Edit path: every field is filled from the SecureNoteVC extra. A new note skips all of
        // this and keeps the defaults set on the fields.
        if (getIntent().getBooleanExtra("isUpdateRequest", false)) {
            isUpdateRequest = true;
            secureNoteVC = getIntent().getParcelableExtra("SecureNoteVC");
            if (secureNoteVC != null) {
                try {
                    selectedColor = secureNoteVC.getColor();
                    catId = secureNoteVC.getCategoryId();
                    noteId = secureNoteVC.getNoteId();
                    oldCatId = catId;
                    oldNoteId = noteId;
                    // The name comes from the asset categories. An id missing from the map gives
                    // null, and the TextView then shows empty text.
                    tvCategory.setText(hashCategoryName.get(catId));
                    etBody.setText(secureNoteVC.getBody());
                    etTitle.setText(secureNoteVC.getTitle());
                    tvTitle.setText(getString(R.string.edit_secure_note));
                    // Must follow setText, so the cursor lands at the end of the loaded title.
                    etTitle.setSelection(secureNoteVC.getTitle().length());
                    try {
                        // An unparseable colour string throws here. The catch keeps the layout's
                        // own backgrounds and lets the rest of the setup carry on.
                        llBackground.setBackgroundColor(Color.parseColor(selectedColor));
                        logo_panel.setBackgroundColor(Color.parseColor(selectedColor));
                        llyoutBottom.setBackgroundColor(Color.parseColor(selectedColor));

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    imgDelete.setVisibility(View.VISIBLE);
                    imgDelete.setOnClickListener(this);
                    // Positions default to -1 when the caller sent none.
                    groupPosition = getIntent().getIntExtra("groupPosition", -1);
                    childPosition = getIntent().getIntExtra("childPosition", -1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            try {
                // Exceptions anywhere in this block, such as invalid JSON, are caught below.
                // Attribute views added before the failure stay on screen.
                if (secureNoteVC.getAttributeJSON() != null) {
                    attributeJSON = new JSONObject(secureNoteVC.getAttributeJSON());
                    isAttributeAvailable = true;
                    // For each key, a label and an editable field are appended to llMain. The
                    // layout parameters give the label a top margin of one padding step, so each
                    // pair is set apart from the one above it.
                    for (Iterator<String> keys = attributeJSON.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        String value = attributeJSON.getString(key);
                        attributeHASH.put(key, value);
                        int padding = (int) getResources().getDimension(R.dimen.textview_padding);
                        int smallPadding = (int) getResources().getDimension(R.dimen.small_padding);
                        TextView textView = new TextView(this);
                        EditText editText = new EditText(this);
                        editText.setHint(key);
                        textView.setText(key);
                        editText.setBackgroundDrawable(getResources().getDrawable(R.drawable.round_edittext));
                        editText.setPadding(padding, padding, padding, padding);
                        textView.setPadding(smallPadding, smallPadding, smallPadding, smallPadding);
                        editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.title_size));
                        try {
                            // If Tools.decrypt throws, the stored value is shown unchanged.
                            value = Tools.decrypt(value, Config.key);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        editText.setText(value);
                        // The tag carries the attribute key back to addSecureNote(), where it
                        // names the value in the payload.
                        editText.setTag(key);
                        editText.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                        LinearLayout.LayoutParams paramLinearLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                        paramLinearLayout.setMargins(0, padding, 0, 0);
                        textView.setLayoutParams(paramLinearLayout);
                        llMain.addView(textView);
                        llMain.addView(editText);
                        editTextArrayList.add(editText);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes a recent-activity row through SQLiteHelper, but only when a note object exists.
     * Callers pass 0 together with the VIEW_SECURE_NOTE event, 1 with ADD_SECURE_NOTE and 2 with
     * EDIT_SECURE_NOTE.
     */
    private void addToRecent(int taskType) {
        if (secureNoteVC != null) {
            RecentActivityVC recentActivityVC = new RecentActivityVC();
            recentActivityVC.setUserId(String.valueOf(Config.user.getId()));
            recentActivityVC.setActivityId(secureNoteVC.getNoteId());
            recentActivityVC.setActivityType(SQLiteHelper.NOTE_ACTIVITY);
            recentActivityVC.setTaskType(taskType);
            // The chosen colour string is stored in the row's image URL field.
            recentActivityVC.setImgUrl(selectedColor);
            recentActivityVC.setTimeStamp(System.currentTimeMillis());
            recentActivityVC.setData(secureNoteVC.toString());
            sqLiteHelper.AddActivity(recentActivityVC);
        }
    }

    @Override
    public void onClick(View v) {
        // The base class handles its own views first. Every click then hides the keyboard before
        // the switch.
        super.onClick(v);
        hideKeyboard(this);
        switch (v.getId()) {
            // Nothing is deleted here. The caller gets RESULT_OK with isDeleteRequest and the list
            // positions, and acts on them.
            case R.id.img_delete_sec_note:
                FirebaseEvents.addFirebaseEvent(this, "DELETE_SECURE_NOTE", new Bundle());
                Intent intent2 = new Intent();
                intent2.putExtra("isDeleteRequest", true);
                intent2.putExtra("groupPosition", groupPosition);
                intent2.putExtra("childPosition", childPosition);
                setResult(RESULT_OK, intent2);
                finish();
                break;
            // Opens the category list. The chosen id and title come back through onActivityResult
            // under REQUEST_CODE.
            case R.id.tv_secure_note_category:
                Intent intent = new Intent(AddSecureNotesActivity.this, DisplaySecureNotesCategoryActivity.class);
                startActivityForResult(intent, REQUEST_CODE);
                break;
            case R.id.tv_cancel_secure_note:
                Intent intent1 = new Intent();
                // Cancel returns RESULT_CANCELED with isServerIssue false, so the caller can tell
                // a plain close from a failed save.
                intent1.putExtra("isServerIssue", false);
                setResult(RESULT_CANCELED, intent1);
                FirebaseEvents.addFirebaseEvent(this, "VIEW_SECURE_NOTE", new Bundle());
                addToRecent(0);
                finish();
                break;
            case R.id.tv_done_secure_note:
                // Only the body is required; a body of spaces counts as empty after trim(). The
                // title may be blank.
                if (etBody.getText().toString().trim().equals(""))
                    Toast.makeText(this, "Please add a note", Toast.LENGTH_SHORT).show();
                else {
                    if (isUpdateRequest) {
                        editSecureNote();
                    } else {
                        addSecureNote();
                    }
                }
                break;
            // Toggles the swatch row. The flag mirrors its visibility so the next tap does the
            // opposite.
            case R.id.ivColorPicker:
                if (!isColorPickerOpen) {
                    isColorPickerOpen = true;
                    llyoutColorPicker.setVisibility(View.VISIBLE);
                } else {
                    isColorPickerOpen = false;
                    llyoutColorPicker.setVisibility(View.GONE);
                }
                break;
            // Each swatch case closes the picker, stores its hex string in selectedColor, and
            // paints the background, logo panel and bottom bar with it.
            case R.id.colorWater:
                isColorPickerOpen = false;
                llyoutColorPicker.setVisibility(View.GONE);
                selectedColor = "#66CCDD";
                llBackground.setBackgroundColor(Color.parseColor("#66CCDD"));
                logo_panel.setBackgroundColor(Color.parseColor(selectedColor));
                llyoutBottom.setBackgroundColor(Color.parseColor(selectedColor));

                break;
            case R.id.colorOrange:
                isColorPickerOpen = false;
                llyoutColorPicker.setVisibility(View.GONE);
                selectedColor = "#F56545";
                llBackground.setBackgroundColor(Color.parseColor("#F56545"));
                logo_panel.setBackgroundColor(Color.parseColor(selectedColor));
                llyoutBottom.setBackgroundColor(Color.parseColor(selectedColor));

                break;

            case R.id.colorDarkYellow:
                isColorPickerOpen = false;
                llyoutColorPicker.setVisibility(View.GONE);
                selectedColor = "#FFBB22";
                llBackground.setBackgroundColor(Color.parseColor("#FFBB22"));
                logo_panel.setBackgroundColor(Color.parseColor(selectedColor));
                llyoutBottom.setBackgroundColor(Color.parseColor(selectedColor));

                break;
            case R.id.colorGrey:
                isColorPickerOpen = false;
                llyoutColorPicker.setVisibility(View.GONE);
                selectedColor = "#B5C5C5";
                llBackground.setBackgroundColor(Color.parseColor("#B5C5C5"));
                logo_panel.setBackgroundColor(Color.parseColor(selectedColor));
                llyoutBottom.setBackgroundColor(Color.parseColor(selectedColor));

                break;
            case R.id.colorLightWater:
                isColorPickerOpen = false;
                llyoutColorPicker.setVisibility(View.GONE);
                selectedColor = "#77DDBB";
                llBackground.setBackgroundColor(Color.parseColor("#77DDBB"));
                logo_panel.setBackgroundColor(Color.parseColor(selectedColor));
                llyoutBottom.setBackgroundColor(Color.parseColor(selectedColor));

                break;
            case R.id.colorLightGreen:
                isColorPickerOpen = false;
                llyoutColorPicker.setVisibility(View.GONE);
                selectedColor = "#B6DF34";
                llBackground.setBackgroundColor(Color.parseColor("#B6DF34"));
                logo_panel.setBackgroundColor(Color.parseColor(selectedColor));
                llyoutBottom.setBackgroundColor(Color.parseColor(selectedColor));

                break;
            case R.id.colorYellow:
                isColorPickerOpen = false;
                llyoutColorPicker.setVisibility(View.GONE);
                selectedColor = "#EEEE22";
                llBackground.setBackgroundColor(Color.parseColor("#EEEE22"));
                logo_panel.setBackgroundColor(Color.parseColor(selectedColor));
                llyoutBottom.setBackgroundColor(Color.parseColor(selectedColor));

                break;
            case R.id.colorWhite:
                isColorPickerOpen = false;
                llyoutColorPicker.setVisibility(View.GONE);
                selectedColor = "#FFFFFF";
                llBackground.setBackgroundColor(Color.parseColor("#FFFFFF"));
                logo_panel.setBackgroundColor(Color.parseColor(selectedColor));
                llyoutBottom.setBackgroundColor(Color.parseColor(selectedColor));

                break;
        }
    }

    /**
     * Shared by the picker toggle, the swatch clicks, focus changes and typing. All of these
     * except the toggle set it to false.
     */
    boolean isColorPickerOpen = false;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK from the category chooser changes the label and catId. A cancelled
        // chooser keeps the earlier category.
        if (requestCode == REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                tvCategory.setText(data.getStringExtra("title"));
                // An Intent without an "id" extra sets catId back to -1, which leaves the category
                // out of the payload.
                catId = data.getIntExtra("id", -1);
            }
        }
    }

    /**
     * Back is handled like the cancel button: RESULT_CANCELED with isServerIssue false, a view
     * event, a type-0 recent entry, then finish.
     */
    @Override
    protected void onBackAction() {
        Intent intent = new Intent();
        intent.putExtra("isServerIssue", false);
        setResult(RESULT_CANCELED, intent);
        hideKeyboard(this);
        FirebaseEvents.addFirebaseEvent(this, "VIEW_SECURE_NOTE", new Bundle());
        addToRecent(0);
        finish();
    }

    /**
     * Builds the payload and starts the task; it serves both new notes and edits. Title, body and
     * each attribute are trimmed, then passed through Tools.encrypt with Config.key. If any put or
     * encrypt call throws, the exception is logged and the fields added so far are still sent.
     */
    private void addSecureNote() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("color", selectedColor);
            // The category id is sent as a string, for example "3", not as a number.
            if (catId != -1) {
                jsonObject.put("category", String.valueOf(catId));
            }
            jsonObject.put("title", Tools.encrypt(etTitle.getText().toString().trim(), Config.key));
            jsonObject.put("body", Tools.encrypt(etBody.getText().toString().trim(), Config.key));
            // Attributes are sent back under the same keys they were loaded with, read from each
            // EditText's tag.
            if (isAttributeAvailable) {
                JSONObject attributeObj = new JSONObject();
                for (int i = 0; i < editTextArrayList.size(); i++) {
                    attributeObj.put(editTextArrayList.get(i).getTag().toString(), Tools.encrypt(editTextArrayList.get(i).getText().toString().trim(), Config.key));
                }
                jsonObject.put("attributes", attributeObj);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The field is kept so onDestroy() can cancel the task and close its dialog.
        addOrUpdateNote = new AddOrUpdateNote(url, jsonObject.toString());
        addOrUpdateNote.execute();
    }

    /**
     * For noteId 42, for example, the request goes to the notes URL followed by "/42". The PUT
     * method itself is chosen later in the task from isUpdateRequest.
     */
    private void editSecureNote() {
        url = url + "/" + noteId;
        addSecureNote();

    }

    /**
     * Expects an object whose "category" array holds objects with an int "id" and a string
     * "title". It fills both the id→title map and the ordered id list. A JSONException stops the
     * loop, and entries read before it are kept.
     */
    private void loadCategory() {
        try {
            jsonCategory = new JSONObject(loadJSONFromAsset());
            JSONArray jsonArrayCategory = jsonCategory.getJSONArray("category");
            int count = jsonArrayCategory.length();
            for (int i = 0; i < count; i++) {
                JSONObject jsonObject = jsonArrayCategory.getJSONObject(i);
                // A repeated id overwrites the earlier title in the map, but it is added to the
                // list a second time.
                hashCategoryName.put(jsonObject.getInt("id"), jsonObject.getString("title"));
                listCategory.add(jsonObject.getInt("id"));

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the whole asset in a single read, into a buffer sized by available(), and decodes it
     * as UTF-8. Returns null if the asset cannot be opened or read.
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

    /**
     * Gaining focus in the title or body closes the colour picker.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            isColorPickerOpen = false;
            llyoutColorPicker.setVisibility(View.GONE);
        }
    }

    /**
     * Any edit to the title or body also closes the picker.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        isColorPickerOpen = false;
        llyoutColorPicker.setVisibility(View.GONE);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * Shows a progress dialog, sends or stores the note off the UI thread, then sets the result
     * and finishes on the UI thread. The URL and JSON body come from the constructor; execute()
     * passes no parameters.
     */
    class AddOrUpdateNote extends AsyncTask<String, String, String> {
        String url, urlParameter;
        ProgressDialog pDialog;

        AddOrUpdateNote(String url, String urlParameter) {
            this.url = url;
            this.urlParameter = urlParameter;
            // Created in the constructor, which runs on the UI thread from onClick, so
            // onPreExecute only has to show it.
            pDialog = new ProgressDialog(AddSecureNotesActivity.this);
            pDialog.setMessage("Loading...");
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (pDialog != null && !pDialog.isShowing()) {
                pDialog.show();
            }
        }

        /**
         * Returns the server response when online. Offline, it returns a new UUID when the note
         * was appended to the stored list, and "" when an existing entry was replaced or the store
         * failed.
         */
        @Override
        protected String doInBackground(String... strings) {
            String result = "";
            // Offline mode is checked again in onPostExecute, which branches the same way on it.
            if (!GlobalApplication.getIsOfflineMode(AddSecureNotesActivity.this)) {
                Log.e(TAG, "doInBackground: url : " + url);
                Log.e(TAG, "doInBackground: urlParameter length >> " + urlParameter.length());
                // PUT when editing, POST when adding. The body goes out as application/json, with
                // device details and headers from GlobalApplication.
                result = RequestManager.excuteRequestJson(url, GlobalApplication.getAndroidDetail(getApplicationContext()), urlParameter, "application/json", isUpdateRequest == true ? "PUT" : "POST", GlobalApplication.getDeviceHeader(AddSecureNotesActivity.this));
                Log.e(TAG, "doInBackground: result : " + result);
            } else {
                // Offline: store the note locally and queue the request for later
                try {
                    // The list lives per user under "offline_secure_note_list" as {"notes":[...]}.
                    // An empty or unparseable stored string throws on parse, so the outer catch
                    // skips both the save and the queued request.
                    SharedPreferences sharedPreferences = getUserPreferences(Config.user);
                    String jsonStringResult = sharedPreferences.getString("offline_secure_note_list", "");
                    // The string is parsed twice. The notes array comes from the second copy and
                    // is put back into mainObject before saving.
                    JSONObject mainObject = new JSONObject(jsonStringResult);
                    JSONObject jsonObject = new JSONObject(jsonStringResult);
                    JSONArray jsonNoteList = jsonObject.getJSONArray("notes");
                    int index = -1;
                    for (int i = 0; i < jsonNoteList.length(); i++) {
                        JSONObject jsonNote = jsonNoteList.getJSONObject(i);
                        int noteId = -1;
                        try {
                            noteId = jsonNote.getInt("id");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        String offId = "";
                        try {
                            offId = jsonNote.getString("offIds");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The local noteId shadows the field, so the field is reached through the
                        // outer instance. A note with a server id is matched by "id". A note
                        // without one is matched by comparing the passed note's uniqId with the
                        // entry's "offIds". The loop does not break, so the last matching entry
                        // wins.
                        if (AddSecureNotesActivity.this.noteId != -1) {
                            if (noteId == AddSecureNotesActivity.this.noteId) {
                                index = i;
                            }
                        } else {
                            if (secureNoteVC != null) {
                                try {
                                    if (secureNoteVC.getUniqId().equalsIgnoreCase(offId)) {
                                        index = i;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    // Example: a note first saved offline got offIds "u1". When it is edited
                    // offline again, noteId is -1 and its uniqId is "u1", so that entry is
                    // replaced and keeps "id" and "offIds" from the old entry.
                    if (index != -1) {
                        JSONObject replacement = new JSONObject(urlParameter);
                        JSONObject previous = jsonNoteList.getJSONObject(index);
                        if (previous.has("id")) replacement.put("id", previous.get("id"));
                        if (previous.has("offIds")) replacement.put("offIds", previous.get("offIds"));
                        jsonNoteList.put(index, replacement);
                    } else {
                        // No match: the payload is appended with a fresh UUID as "offIds". The
                        // UUID is also returned, so onPostExecute can give it to the returned
                        // note.
                        String uniqId = "";
                        try {
                            uniqId = UUID.randomUUID().toString();
                            result = uniqId;
                            JSONObject jsonObjectRequest = new JSONObject(urlParameter);
                            jsonObjectRequest.put("offIds", uniqId);
                            jsonNoteList.put(jsonObjectRequest);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    mainObject.put("notes", jsonNoteList);
                    sharedPreferences.edit().putString("offline_secure_note_list", mainObject.toString()).commit();

                    // The request is queued in both cases, replacement and append, with the same
                    // URL, method and body the online path would have used.
                    GlobalApplication.addRequest(AddSecureNotesActivity.this, url, isUpdateRequest == false ? "POST" : "PUT", urlParameter, "excuteRequestJson");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return result;
        }

        /**
         * The dialog is closed first. The result is then built from the current field values, and
         * the activity finishes on every path.
         */
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                if (pDialog != null && pDialog.isShowing()) {
                    pDialog.cancel();
                }
            } catch (Error e) {
                e.printStackTrace();
            }
            // Online, the response decides success: only a JSON object with "id" counts as saved.
            if (!GlobalApplication.getIsOfflineMode(AddSecureNotesActivity.this)) {
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    // The returned note gets the server id, but its title and body are the trimmed
                    // text as typed, not the Tools.encrypt output that was sent.
                    if (jsonObject.has("id")) {
                        SecureNoteVC secureNoteVC = new SecureNoteVC();
                        secureNoteVC.setNoteId(jsonObject.getInt("id"));
                        secureNoteVC.setTitle(etTitle.getText().toString().trim());
                        secureNoteVC.setBody(etBody.getText().toString().trim());
                        secureNoteVC.setCategoryId(catId);
                        secureNoteVC.setColor(selectedColor);
                        Intent intent = new Intent();
                        intent.putExtra("oldCatId", oldCatId);
                        intent.putExtra("oldNoteId", oldNoteId);
                        intent.putExtra("groupPosition", groupPosition);
                        intent.putExtra("childPosition", childPosition);
                        intent.putExtra("SecureNoteVC", secureNoteVC);
                        setResult(RESULT_OK, intent);
                        hideKeyboard(AddSecureNotesActivity.this);
                        // Replaces the field so addToRecent() records the saved note, not the one
                        // passed in.
                        AddSecureNotesActivity.this.secureNoteVC = secureNoteVC;
                        if (isUpdateRequest) {
                            FirebaseEvents.addFirebaseEvent(AddSecureNotesActivity.this, "EDIT_SECURE_NOTE", new Bundle());
                            addToRecent(2);
                        } else {
                            FirebaseEvents.addFirebaseEvent(AddSecureNotesActivity.this, "ADD_SECURE_NOTE", new Bundle());
                            addToRecent(1);
                        }
                        finish();
                    } else {
                        Intent intent = new Intent();
                        intent.putExtra("isServerIssue", true);
                        if (jsonObject.has("exception")) {
                            intent.putExtra("message", jsonObject.getJSONObject("exception").getString("message"));
                        }
                        setResult(RESULT_CANCELED, intent);
                        hideKeyboard(AddSecureNotesActivity.this);
                        FirebaseEvents.addFirebaseEvent(AddSecureNotesActivity.this, "VIEW_SECURE_NOTE", new Bundle());
                        addToRecent(0);
                        finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Intent intent = new Intent();
                    intent.putExtra("isServerIssue", true);
                    setResult(RESULT_CANCELED, intent);
                    hideKeyboard(AddSecureNotesActivity.this);
                    FirebaseEvents.addFirebaseEvent(AddSecureNotesActivity.this, "VIEW_SECURE_NOTE", new Bundle());
                    addToRecent(0);
                    finish();
                }
            } else {

                SecureNoteVC secureNoteVC = new SecureNoteVC();
                // Offline, the note keeps its server id if it has one. Otherwise it takes the
                // offIds just stored for it, or else the passed note's uniqId.
                if (noteId != -1) {
                    secureNoteVC.setNoteId(noteId);
                } else {
                        try {
                            if (s != null && !s.isEmpty()) {
                                secureNoteVC.setUniqId(s);
                            } else {
                                secureNoteVC.setUniqId(AddSecureNotesActivity.this.secureNoteVC.getUniqId());
                            }
                        } catch (Exception e) {
                            secureNoteVC.setUniqId(UUID.randomUUID().toString());
                        }

                }
                // From here on, the offline branch builds the same result as the online success
                // path. It uses the id or uniqId chosen above in place of a server-assigned id.
                secureNoteVC.setTitle(etTitle.getText().toString().trim());
                secureNoteVC.setBody(etBody.getText().toString().trim());
                secureNoteVC.setCategoryId(catId);
                secureNoteVC.setColor(selectedColor);
                Intent intent = new Intent();
                intent.putExtra("oldCatId", oldCatId);
                intent.putExtra("oldNoteId", oldNoteId);
                intent.putExtra("groupPosition", groupPosition);
                intent.putExtra("childPosition", childPosition);
                intent.putExtra("SecureNoteVC", secureNoteVC);
                setResult(RESULT_OK, intent);
                hideKeyboard(AddSecureNotesActivity.this);
                AddSecureNotesActivity.this.secureNoteVC = secureNoteVC;
                // Offline saves still log ADD or EDIT and a type-1 or type-2 recent entry, just as
                // an online success does.
                if (isUpdateRequest) {
                    FirebaseEvents.addFirebaseEvent(AddSecureNotesActivity.this, "EDIT_SECURE_NOTE", new Bundle());
                    addToRecent(2);
                } else {
                    FirebaseEvents.addFirebaseEvent(AddSecureNotesActivity.this, "ADD_SECURE_NOTE", new Bundle());
                    addToRecent(1);
                }
                finish();
            }
        }
    }
}
