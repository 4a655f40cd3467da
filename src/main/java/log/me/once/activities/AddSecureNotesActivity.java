/*
 * Android screen for creating or editing a secure note: a title, a body, an optional category, a
 * background color, and any extra attribute fields an existing note already carries. onCreate
 * picks a layout by screen width and wires the color swatches. It then fills the category
 * id-to-title map from a bundled JSON asset, and initControls fills the form from the launching
 * Intent when "isUpdateRequest" is set. On Done, addSecureNote encrypts the title, body and
 * attribute values with a key derived from Config.user, and the inner AddOrUpdateNote task sends
 * the JSON by POST (new) or PUT (edit). Its onPostExecute sets the activity result, logs an
 * analytics event, records a recent-activity row and finishes, so the caller can update its list
 * by group and child position.
 */
package log.me.once.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.appbar.AppBarLayout;

import database.SQLiteHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.crypto.BadPaddingException;

import log.me.once.R;
import log.me.once.extension.Config;
import log.me.once.extension.Tools;
import log.me.once.helpers.GlobalApplication;
import log.me.once.helpers.RequestManager;
import log.me.once.utils.AndroidUtilities;
import log.me.once.utils.FirebaseEvents;

import models.RecentActivityVC;
import models.SecureNoteVC;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddSecureNotesActivity extends FanBaseActivity2 implements View.OnClickListener, View.OnFocusChangeListener, TextWatcher {
    /**
     * Category ids in the order they appear in the asset, filled by loadCategory alongside
     * hashCategoryName.
     */
    ArrayList<Integer> listCategory = new ArrayList<>();
    ArrayList<String> colorList = new ArrayList<>();
    SecureNoteVC secureNoteVC;
    private AddOrUpdateNote addOrUpdateNote;
    LinearLayout llyoutBottom, llyoutColorPicker;
    ImageView colorWhite, colorOrange, colorYellow, colorDarkYellow, colorGrey, colorWater, colorLightWater, colorLightGreen;
    Button tvDone;
    private ImageView imgDelete;
    ImageView tvCancel;
    private EditText etTitle, etBody;
    /**
     * attributeJSON holds the extra fields of an edited note; its keys become both the labels and
     * the tags of the generated EditTexts.
     */
    private JSONObject jsonCategory, attributeJSON;
    private TextView tvCategory, tvTitle;
    private LinearLayout llMain;
    private static final String TAG = "AddSecureNotesActivity";
    private RelativeLayout llBackground, logo_panel;
    /**
     * Hex color string sent as "color" and painted on three panels. It starts as white for new
     * notes and is replaced by the note's stored color when editing.
     */
    private String selectedColor = "#FFFFFF";
    /**
     * REQUEST_CODE identifies the category picker result. A catId of -1 means no category, and
     * then no "category" key is sent. oldCatId and oldNoteId snapshot the note as it arrived, so
     * the caller can find the original entry even after the user picks a new category.
     */
    private int REQUEST_CODE = 1010, catId = -1, noteId = -1, oldCatId = -1, oldNoteId = -1;
    private boolean isUpdateRequest = false;
    private SQLiteHelper sqLiteHelper;
    private HashMap<Integer, String> hashCategoryName = new HashMap<>();
    /**
     * Base notes endpoint; editSecureNote appends the note id before the request is built.
     */
    private String url = GlobalApplication.SERVER_URL + "/rest/notes";
    /**
     * List positions passed through from the caller and echoed back in every result; -1 when the
     * Intent lacks them.
     */
    private int groupPosition = -1;
    private int childPosition = -1;
    private ImageView ivColorPicker;
    private HashMap<String, String> attributeHASH = new HashMap<>();
    /**
     * Generated attribute fields in the order attributeJSON.keys() produced them; each one's tag
     * is its attribute key.
     */
    private ArrayList<EditText> editTextArrayList = new ArrayList<>();
    private boolean isAttributeAvailable = false;
    private AppBarLayout _appbar;
    SharedPreferences deviceSharedPreferences;
    /**
     * Tracks whether the swatch row is shown, so the picker icon can toggle it and focus or typing
     * can close it.
     */
    boolean isColorPickerOpen = false;

    /**
     * Hides the soft keyboard using the window token of the focused view. Every click, back press
     * and server response goes through here.
     */
    public void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it

        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // cancel(false) lets a running request finish but stops onPostExecute from running, so no
        // result or finish() fires on a destroyed activity. Dismissing the dialog here avoids
        // leaking its window.
        if (addOrUpdateNote != null) {
            addOrUpdateNote.cancel(false);
            if (addOrUpdateNote.progressDialog != null && addOrUpdateNote.progressDialog.isShowing())
                addOrUpdateNote.progressDialog.dismiss();
        }
        super.onDestroy();
    }


    private void addBanner() {
        LinearLayout layad = findViewById(R.id.layad);
        GlobalApplication.showAds(layad);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Configuration config = getResources().getConfiguration();

        // Check screen width in DP
        if (config.smallestScreenWidthDp >= 415) {
            initBasecontrols(R.layout.add_secure_notes_large_new, R.layout.fan);
        } else {
            initBasecontrols(R.layout.add_secure_notes_new, R.layout.fan);
        }
        _appbar = findViewById(R.id.appbar);
        addBanner();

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

        // loadCategory must run before initControls, because an edited note's category title is
        // looked up in hashCategoryName.
        loadCategory();
        initControls();
        hideKeyboard(AddSecureNotesActivity.this);
        deviceSharedPreferences = getSharedPreferences(GlobalApplication.PREFS_NAME, 0);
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

        // Edit mode is taken from the Intent; without the flag the form stays empty and Done posts
        // a new note.
        if (getIntent().getBooleanExtra("isUpdateRequest", false)) {
            isUpdateRequest = true;
            secureNoteVC = getIntent().getParcelableExtra("SecureNoteVC");
            try {
                if (secureNoteVC != null) {
                    selectedColor = secureNoteVC.getColor();

                    catId = secureNoteVC.getCategoryId();
                    noteId = secureNoteVC.getNoteId();
                    // Kept unchanged for the result Intent while catId may later be overwritten by
                    // the category picker.
                    oldCatId = catId;
                    oldNoteId = noteId;

                    tvCategory.setText(hashCategoryName.get(catId));
                    etBody.setText(secureNoteVC.getBody());
                    etTitle.setText(secureNoteVC.getTitle());
                    tvTitle.setText(getString(R.string.edit_secure_note));
                    // Places the cursor after the existing title text.
                    etTitle.setSelection(secureNoteVC.getTitle().length());

                    // Color.parseColor throws on a malformed stored color; catching it lets the
                    // form still open with the layout's default backgrounds.
                    try {
                        llBackground.setBackgroundColor(Color.parseColor(selectedColor));
                        logo_panel.setBackgroundColor(Color.parseColor(selectedColor));
                        llyoutBottom.setBackgroundColor(Color.parseColor(selectedColor));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The delete icon is shown and wired only in edit mode.
                    imgDelete.setVisibility(View.VISIBLE);
                    imgDelete.setOnClickListener(this);

                    groupPosition = getIntent().getIntExtra("groupPosition", -1);
                    childPosition = getIntent().getIntExtra("childPosition", -1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // For each attribute key, a label TextView and an EditText tagged with the key are
                // appended to llMain. The raw stored value is also kept in attributeHASH.
                if (secureNoteVC.getAttributeJSON() != null) {
                    attributeJSON = new JSONObject(secureNoteVC.getAttributeJSON());
                    if (attributeJSON != null) {
                        isAttributeAvailable = true;
                        for (Iterator<String> iter = attributeJSON.keys(); iter.hasNext(); ) {
                            String keyValue = iter.next();
                            String valueString = attributeJSON.getString(keyValue);
                            attributeHASH.put(keyValue, valueString);
                            int margin = (int) getResources().getDimension(R.dimen.textview_padding);
                            int smallPadding = (int) getResources().getDimension(R.dimen.small_padding);
                            TextView tempText = new TextView(this);
                            EditText temp = new EditText(this);
                            temp.setHint(keyValue);
                            tempText.setText(keyValue);

                            temp.setBackgroundDrawable(getResources().getDrawable(R.drawable.round_edittext));

                            temp.setPadding(margin, margin, margin, margin);
                            tempText.setPadding(smallPadding, smallPadding, smallPadding, smallPadding);
                            temp.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.title_size));
                            // Decryption first uses the key derived from Config.user. On
                            // BadPaddingException it retries with GlobalApplication.key, and if
                            // that also fails the stored string is shown as is.
                            try {
                                valueString = Tools.decrypt(valueString, Tools.key(Config.user));
                            } catch (BadPaddingException e) {
                                e.printStackTrace();

                                try {
                                    valueString = Tools.decrypt(valueString, GlobalApplication.key);
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            temp.setText(valueString);

                            // The tag carries the attribute key so addSecureNote can rebuild the
                            // attributes object from editTextArrayList alone.
                            temp.setTag(keyValue);
                            // Full-width fields with equal weight; the label gets a top margin of
                            // textview_padding to separate each pair from the one above.
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                    1.0f);
                            temp.setLayoutParams(params);

                            LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                    1.0f);
                            params2.setMargins(0, margin, 0, 0);
                            tempText.setLayoutParams(params2);
                            llMain.addView(tempText);
                            llMain.addView(temp);
                            editTextArrayList.add(temp);
                        }
                    }
                }
            } catch (Exception e) {
                // A JSON error here stops adding fields at that key; fields already appended stay
                // on screen.
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes a recent-activity row to local SQLite only when secureNoteVC is set. For a brand-new
     * note that is only after a successful save, so cancelling a new note records nothing. The
     * color goes into the image-url slot, with the current time in milliseconds and the note's
     * toString as data.
     */
    private void addToRecent(int taskType) {
        if (secureNoteVC != null) {//0 for ActivityType == Secure note,Type: 1 for Add,2 for edit
            RecentActivityVC recentActivity = new RecentActivityVC();
            recentActivity.setUserId(GlobalApplication.user_id);
            recentActivity.setActivityId(secureNoteVC.getNoteId());
            recentActivity.setActivityType(0);
            recentActivity.setTaskType(taskType);
            recentActivity.setImgUrl(selectedColor);
            recentActivity.setTimeStamp(System.currentTimeMillis());
            recentActivity.setData(secureNoteVC.toString());
            sqLiteHelper.AddActivity(recentActivity);
        }
    }

    @Override
    public void onClick(View v) {
        // Every click first goes to the base class and hides the keyboard, then is dispatched by
        // view id.
        super.onClick(v);
        hideKeyboard(AddSecureNotesActivity.this);
        switch (v.getId()) {
            case R.id.tv_secure_note_category:
                // The chosen category comes back through onActivityResult with REQUEST_CODE.
                startActivityForResult(new Intent(this, DisplaySecureNotesCategoryActivity.class), REQUEST_CODE);
                break;
            case R.id.tv_done_secure_note:
                // Only the body is required; a whitespace-only body counts as empty, while the
                // title may be blank.
                if (etBody.getText().toString().trim().equals("")) {
                    Toast.makeText(this, "Please add a note", Toast.LENGTH_SHORT).show();
                } else {
                    if (isUpdateRequest)
                        editSecureNote();
                    else
                        addSecureNote();
                }
                break;
            // Delete sends no request from this screen. It returns isDeleteRequest with the list
            // positions and leaves the deletion to the caller.
            case R.id.img_delete_sec_note:
                FirebaseEvents.addFirebaseEvent(this, "DELETE_SECURE_NOTE", new Bundle());
                Intent deleteIntent = new Intent();
                deleteIntent.putExtra("isDeleteRequest", true);
                deleteIntent.putExtra("groupPosition", groupPosition);
                deleteIntent.putExtra("childPosition", childPosition);
                setResult(RESULT_OK, deleteIntent);
                finish();
                break;
            case R.id.tv_cancel_secure_note:
                // isServerIssue false lets the caller tell a user cancel apart from a failed
                // request, which also returns RESULT_CANCELED.
                Intent returnIntent = new Intent();
                returnIntent.putExtra("isServerIssue", false);
                setResult(RESULT_CANCELED, returnIntent);
                FirebaseEvents.addFirebaseEvent(this, "VIEW_SECURE_NOTE", new Bundle());
                addToRecent(0);
                finish();
                break;
            // The picker icon toggles the swatch row open or closed.
            case R.id.ivColorPicker:
                if (!isColorPickerOpen) {
                    isColorPickerOpen = true;
                    llyoutColorPicker.setVisibility(View.VISIBLE);
                } else {
                    isColorPickerOpen = false;
                    llyoutColorPicker.setVisibility(View.GONE);
                }
                break;
            // Each swatch closes the picker, stores its hex value and paints the same three
            // panels. A new swatch needs these lines plus a listener registered in onCreate.
            case R.id.colorWhite:
                isColorPickerOpen = false;
                llyoutColorPicker.setVisibility(View.GONE);
                selectedColor = "#FFFFFF";
                llBackground.setBackgroundColor(Color.parseColor(selectedColor));
                logo_panel.setBackgroundColor(Color.parseColor(selectedColor));
                llyoutBottom.setBackgroundColor(Color.parseColor(selectedColor));
                break;
            case R.id.colorOrange:
                isColorPickerOpen = false;
                llyoutColorPicker.setVisibility(View.GONE);
                selectedColor = "#F56545";
                llBackground.setBackgroundColor(Color.parseColor(selectedColor));
                logo_panel.setBackgroundColor(Color.parseColor(selectedColor));
                llyoutBottom.setBackgroundColor(Color.parseColor(selectedColor));
                break;
            case R.id.colorDarkYellow:
                isColorPickerOpen = false;
                llyoutColorPicker.setVisibility(View.GONE);
                selectedColor = "#FFBB22";
                llBackground.setBackgroundColor(Color.parseColor(selectedColor));
                logo_panel.setBackgroundColor(Color.parseColor(selectedColor));
                llyoutBottom.setBackgroundColor(Color.parseColor(selectedColor));
                break;
            case R.id.colorGrey:
                isColorPickerOpen = false;
                llyoutColorPicker.setVisibility(View.GONE);
                selectedColor = "#B5C5C5";
                llBackground.setBackgroundColor(Color.parseColor(selectedColor));
                logo_panel.setBackgroundColor(Color.parseColor(selectedColor));
                llyoutBottom.setBackgroundColor(Color.parseColor(selectedColor));
                break;
            case R.id.colorWater:
                isColorPickerOpen = false;
                llyoutColorPicker.setVisibility(View.GONE);
                selectedColor = "#66CCDD";
                llBackground.setBackgroundColor(Color.parseColor(selectedColor));
                logo_panel.setBackgroundColor(Color.parseColor(selectedColor));
                llyoutBottom.setBackgroundColor(Color.parseColor(selectedColor));
                break;
            case R.id.colorLightWater:
                isColorPickerOpen = false;
                llyoutColorPicker.setVisibility(View.GONE);
                selectedColor = "#77DDBB";
                llBackground.setBackgroundColor(Color.parseColor(selectedColor));
                logo_panel.setBackgroundColor(Color.parseColor(selectedColor));
                llyoutBottom.setBackgroundColor(Color.parseColor(selectedColor));
                break;
            case R.id.colorLightGreen:
                isColorPickerOpen = false;
                llyoutColorPicker.setVisibility(View.GONE);
                selectedColor = "#B6DF34";
                llBackground.setBackgroundColor(Color.parseColor(selectedColor));
                logo_panel.setBackgroundColor(Color.parseColor(selectedColor));
                llyoutBottom.setBackgroundColor(Color.parseColor(selectedColor));
                break;
            case R.id.colorYellow:
                isColorPickerOpen = false;
                llyoutColorPicker.setVisibility(View.GONE);
                selectedColor = "#EEEE22";
                llBackground.setBackgroundColor(Color.parseColor(selectedColor));
                logo_panel.setBackgroundColor(Color.parseColor(selectedColor));
                llyoutBottom.setBackgroundColor(Color.parseColor(selectedColor));
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The picker returns "title" and "id" extras; a missing id falls back to -1, which means
        // no category is sent.
        if (requestCode == REQUEST_CODE && resultCode == RESULT_OK) {
            tvCategory.setText(data.getStringExtra("title"));
            catId = data.getIntExtra("id", -1);
        }
    }

    @Override
    public void onBackPressed() {
        // Back behaves like the cancel button: a cancelled result without a server issue, a view
        // event and a recent row with task type 0.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("isServerIssue", false);
        setResult(RESULT_CANCELED, returnIntent);
        hideKeyboard(AddSecureNotesActivity.this);
        FirebaseEvents.addFirebaseEvent(this, "VIEW_SECURE_NOTE", new Bundle());
        addToRecent(0);
        finish();
    }

    /**
     * Builds the request body shared by add and edit. Title, body and every attribute value are
     * trimmed and then encrypted with the key derived from Config.user, matching the first key
     * tried when decrypting in initControls.
     */
    private void addSecureNote() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("color", selectedColor);
            // The category id is sent as a string and omitted entirely when none is chosen.
            if (catId != -1)
                jsonObject.put("category", String.valueOf(catId));
            jsonObject.put("title", Tools.encrypt(etTitle.getText().toString().trim(), Tools.key(Config.user)));
            jsonObject.put("body", Tools.encrypt(etBody.getText().toString().trim(), Tools.key(Config.user)));
            // Only notes that arrived with attribute JSON send an "attributes" object, which is
            // rebuilt from the tagged fields; a new note never has one.
            if (isAttributeAvailable) {
                JSONObject jsonAttribute = new JSONObject();
                for (int i = 0; i < editTextArrayList.size(); i++) {
                    jsonAttribute.put(editTextArrayList.get(i).getTag().toString(),
                            Tools.encrypt(editTextArrayList.get(i).getText().toString().trim(), Tools.key(Config.user)));
                }
                jsonObject.put("attributes", jsonAttribute);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The task is kept in a field so onDestroy can cancel it and dismiss its dialog.
        addOrUpdateNote = new AddOrUpdateNote(url, jsonObject.toString());
        addOrUpdateNote.execute();
    }

    /**
     * Appends the note id to the endpoint; for example, id 42 gives SERVER_URL + "/rest/notes/42".
     * The task then chooses PUT because isUpdateRequest is set.
     */
    private void editSecureNote() {
        url = url + "/" + noteId;
        addSecureNote();
    }

    /**
     * Expects an asset shaped like {"category":[{"id":..,"title":..}]} and fills both the
     * id-to-title map and the id list. A malformed entry stops the loop, leaving earlier entries
     * in place.
     */
    private void loadCategory() {
        try {
            jsonCategory = new JSONObject(loadJSONFromAsset());
            JSONArray jsonArray = jsonCategory.getJSONArray("category");
            for (int i = 0, len = jsonArray.length(); i < len; i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                hashCategoryName.put(jsonObject.getInt("id"), jsonObject.getString("title"));
                listCategory.add(jsonObject.getInt("id"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the whole asset into a buffer sized by available() and decodes it as UTF-8. Returns
     * null when the asset cannot be opened or read.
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
    public void onFocusChange(View view, boolean hasFocus) {
        // Focusing either text field closes the color picker.
        if (hasFocus) {
            isColorPickerOpen = false;
            llyoutColorPicker.setVisibility(View.GONE);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Any edit to the title or body also closes the color picker.
        isColorPickerOpen = false;
        llyoutColorPicker.setVisibility(View.GONE);
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * Sends the note JSON to the server off the UI thread and turns the response into this
     * activity's result. The url and urlParameter given to the constructor are used, and the
     * execute() arguments are ignored.
     */
    class AddOrUpdateNote extends AsyncTask<String, String, String> {
        String url = "", urlParameter = "";
        ProgressDialog progressDialog;

        AddOrUpdateNote(String url, String urlParameter) {
            this.url = url;
            this.urlParameter = urlParameter;
            // The dialog is built with the activity as context, so the task must be constructed on
            // the UI thread while the activity is alive.
            progressDialog = new ProgressDialog(AddSecureNotesActivity.this);
            progressDialog.setMessage("Loading...");
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog != null && !progressDialog.isShowing())
                progressDialog.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            Log.e(TAG, "doInBackground: url : " + url);
            Log.e(TAG, "doInBackground: urlParameter >> " + urlParameter);
            // The JSON body goes out with device details and headers from GlobalApplication. The
            // method is PUT when editing and POST when adding.
            String result = RequestManager.excuteRequestJson(url, GlobalApplication.getAndroidDetail(getApplicationContext()), urlParameter, "application/json", isUpdateRequest ? "PUT" : "POST",
                    GlobalApplication.getDeviceHeader(AddSecureNotesActivity.this));
            Log.e(TAG, "doInBackground: result : " + result);
            return result;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // The dialog is closed before parsing, so it never stays up whatever the response is.
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.cancel();

            try {
                JSONObject jsonObject = new JSONObject(s);

                // A response containing "id" counts as success; that id becomes the saved note's
                // id.
                if (jsonObject.has("id")) {
                    // The returned note holds the plain, unencrypted title and body typed on
                    // screen, plus the current category and color. Attributes are not included.
                    SecureNoteVC secureNoteVC = new SecureNoteVC();
                    secureNoteVC.setNoteId(jsonObject.getInt("id"));
                    secureNoteVC.setTitle(etTitle.getText().toString().trim());
                    secureNoteVC.setBody(etBody.getText().toString().trim());
                    secureNoteVC.setCategoryId(catId);
                    secureNoteVC.setColor(selectedColor);

                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("oldCatId", oldCatId);
                    returnIntent.putExtra("oldNoteId", oldNoteId);
                    returnIntent.putExtra("groupPosition", groupPosition);
                    returnIntent.putExtra("childPosition", childPosition);
                    returnIntent.putExtra("SecureNoteVC", secureNoteVC);
                    setResult(RESULT_OK, returnIntent);

                    hideKeyboard(AddSecureNotesActivity.this);

                    // Replacing the field lets addToRecent record the saved note, including a
                    // newly created one.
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
                    // Without an id the save is treated as a server issue; the server's exception
                    // message is forwarded when the response has one.
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("isServerIssue", true);
                    if (jsonObject.has("exception")) {
                        JSONObject jsonObjectException = jsonObject.getJSONObject("exception");
                        returnIntent.putExtra("message", jsonObjectException.getString("message"));
                    }
                    setResult(RESULT_CANCELED, returnIntent);
                    hideKeyboard(AddSecureNotesActivity.this);

                    FirebaseEvents.addFirebaseEvent(AddSecureNotesActivity.this, "VIEW_SECURE_NOTE", new Bundle());
                    addToRecent(0);
                    finish();

                }
            } catch (JSONException e) {
                e.printStackTrace();
                Intent returnIntent = new Intent();
                returnIntent.putExtra("isServerIssue", true);
                setResult(RESULT_CANCELED, returnIntent);
                hideKeyboard(AddSecureNotesActivity.this);

                FirebaseEvents.addFirebaseEvent(AddSecureNotesActivity.this, "VIEW_SECURE_NOTE", new Bundle());
                addToRecent(0);
                finish();
            }
        }
    }


}
