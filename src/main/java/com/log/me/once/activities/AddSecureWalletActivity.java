/*
 * Lets the user create or edit a payment card entry, with a live card preview that mirrors the
 * typed name, issuer, number, expiry and chosen colour. onCreate must load the card-type list
 * before wiring the views, because that step creates the card-type spinner that the view setup
 * then uses. On Done, the form is validated and each field is passed through Tools.encrypt into a
 * JSON body. AddOrUpdateNote then POSTs it, or PUTs it to the note's URL when editing. On a reply
 * carrying an id, the plain values go back to the caller as a SecureWalletVC, and entries are
 * written to the recent-activity table.
 */
package com.log.me.once.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.log.me.once.customview.HorizontalListView;

import com.log.me.once.database.SQLiteHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import com.log.me.once.R;
import com.log.me.once.adapters.WalletColorAdapter;
import com.log.me.once.extension.Tools;
import com.log.me.once.helpers.GlobalApplication;
import com.log.me.once.helpers.RequestManager;

import com.log.me.once.models.RecentActivityVC;
import com.log.me.once.models.SecureWalletVC;
import com.log.me.once.models.WalletColor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens both for clicks on Done and Cancel and for selections in the month, year and card-type
 * spinners.
 */
public class AddSecureWalletActivity extends FanBaseActivity2 implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    private Spinner spMonth,spYear,spCardType;
    private TextView tvDone, tvCancel, tvName, tvIssuer, tvMonth, tvYear, tvNumber, tvNameHeader,tvTitle;
    private ImageView imgCreditCard, imgCardType;
    private HorizontalListView horizontalListView;
    private WalletColorAdapter walletColorAdapter;
    private EditText etName, etNumber, etIssuer, etBody, etCVC;
    private AddOrUpdateNote addOrUpdateNote;
    private final String TAG = "AddSecureWalletActivity";
    private boolean isUpdateRequest = false;
    /**
     * Base endpoint for notes; editSecureWallet appends the note id to it before the request task
     * is built, so the task captures the final URL.
     */
    private String url = GlobalApplication.SERVER_URL + "/rest/notes";
    /**
     * noteId stays -1 unless an existing entry is being edited; catId is sent as the note's
     * category, as the string "5".
     */
    private int noteId = -1, catId = 5;
    SecureWalletVC secureWalletVC;
    private SQLiteHelper sqLiteHelper;
    /**
     * Defaults to the first palette colour, which setColors also marks as selected on a fresh
     * screen; it keeps the user's pick across onResume rebuilds of the palette.
     */
    private String selectedColor = "#FF0000";
    private ArrayList<WalletColor> colorList = new ArrayList<>();
    private int monthSelection = 0, yearSelection = 0, cardSelection = 0;
    /**
     * Index of the edited item in the caller's list, read from the intent and handed back
     * unchanged on a successful update.
     */
    private int positionToEdit = -1;
    private int groupPosition = -1, childPosition = -1;

    private void addBanner() {
        LinearLayout layad = (LinearLayout) findViewById(R.id.layad);

        GlobalApplication.showAds(layad);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initBasecontrols(R.layout.add_secure_wallet, R.layout.fan);
        addBanner();

        // Has to run before initControl, which assigns the card-type spinner's selection listener
        // and, when editing, reads its adapter.
        loadJSONFromAsset();

        initControl();

        addTextWatchers();
    }

    private void initControl() {
        sqLiteHelper = new SQLiteHelper(this);
        tvDone = (TextView) findViewById(R.id.tv_done_secure_wallet);
        tvCancel = (TextView) findViewById(R.id.tv_cancel_secure_wallet);
        tvCancel.setOnClickListener(this);
        tvDone.setOnClickListener(this);

        tvNameHeader = (TextView) findViewById(R.id.tvNameHeader);
        tvTitle = (TextView) findViewById(R.id.tv_title);

        etBody = (EditText) findViewById(R.id.et_secure_wallet_body);
        etName = (EditText) findViewById(R.id.et_secure_wallet_name);
        etNumber = (EditText) findViewById(R.id.et_secure_wallet_number);
        etCVC = (EditText) findViewById(R.id.et_secure_wallet_security_number);
        etIssuer = (EditText) findViewById(R.id.et_secure_wallet_issuer);

        spMonth = (Spinner) findViewById(R.id.sp_month);
        spYear = (Spinner) findViewById(R.id.sp_year);

        spMonth.setOnItemSelectedListener(this);
        spYear.setOnItemSelectedListener(this);
        spCardType.setOnItemSelectedListener(this);

        horizontalListView = (HorizontalListView) findViewById(R.id.hlv_wallet_color);

        //Populate Spinner
        int year = Calendar.getInstance().get(Calendar.YEAR);
        // Slot 0 holds the "Year" label and slots 1 to 10 hold ten consecutive years, starting at
        // the current one; with current year Y the list is "Year", Y, Y+1 … Y+9.
        String[] strYears = new String[11];
        strYears[0] = "Year";
        int count = 1;
        for (int i = 1; i <= 10; i++) {
            strYears[count] = String.valueOf(year);
            year++;
            count++;
        }

        ArrayAdapter<String> yearAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, strYears);
        yearAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spYear.setAdapter(yearAdapter);

        imgCreditCard = (ImageView) findViewById(R.id.img_wallter_credit_card);
        imgCardType = (ImageView) findViewById(R.id.img_wallet_card_type);

        tvName = (TextView) findViewById(R.id.tv_wallet_name);
        tvIssuer = (TextView) findViewById(R.id.tv_wallet_issuer);
        tvMonth = (TextView) findViewById(R.id.tv_wallet_month);
        tvYear = (TextView) findViewById(R.id.tv_wallet_year);
        tvNumber = (TextView) findViewById(R.id.tv_wallet_number);

        // Edit mode: the caller passes the existing entry, and the spinners are positioned by
        // finding the stored strings in their adapters. The year must appear in this screen's
        // ten-year list to be matched.
        if (getIntent().getBooleanExtra("isUpdateRequest", false)) {
            isUpdateRequest = true;

            secureWalletVC = getIntent().getParcelableExtra("SecureWalletVC");
            positionToEdit = getIntent().getIntExtra("positionToEdit", -1);

            //find positions for Spinner
            //year
            yearSelection = yearAdapter.getPosition(secureWalletVC.getYear());
            spYear.setSelection(yearSelection);

            //month
            monthSelection = ((ArrayAdapter) spMonth.getAdapter()).getPosition(secureWalletVC.getMonth());
            spMonth.setSelection(monthSelection);

            //card type
            cardSelection = ((ArrayAdapter) spCardType.getAdapter()).getPosition(secureWalletVC.getType());
            spCardType.setSelection(cardSelection);

            //set selected color
            selectedColor = secureWalletVC.getColor();

            tvTitle.setText(getString(R.string.edit_secure_wallet));
            noteId = secureWalletVC.getId();
            etBody.setText(secureWalletVC.getNote());
            etName.setText(secureWalletVC.getName());
            etIssuer.setText(secureWalletVC.getIssuer());
            etNumber.setText(secureWalletVC.getNumber());
            etCVC.setText(secureWalletVC.getCode());

            // The preview text views are set directly as well, because the text watchers are only
            // attached after initControl returns.
            tvNumber.setText(secureWalletVC.getNumber());
            tvIssuer.setText(secureWalletVC.getIssuer());
            tvName.setText(secureWalletVC.getName());

            spMonth.setSelection(monthSelection);
            spYear.setSelection(yearSelection);
            spCardType.setSelection(cardSelection);
        }
    }

    /**
     * Writes a recent-activity row only once secureWalletVC exists, which means in edit mode or
     * after a successful save. Cancelling a new entry records nothing. The chosen colour is stored
     * in the image-URL field, and the entry's toString() is stored as the data.
     */
    private void addToRecent(int taskType) {
        if(secureWalletVC!=null){
            RecentActivityVC recentActivityVC = new RecentActivityVC();
            recentActivityVC.setUserId(GlobalApplication.user_id);
            recentActivityVC.setActivityId(secureWalletVC.getId());
            recentActivityVC.setActivityType(SQLiteHelper.WALLET_ACTIVITY);
            recentActivityVC.setTaskType(taskType);
            recentActivityVC.setImgUrl(selectedColor);
            recentActivityVC.setTimeStamp(System.currentTimeMillis());
            recentActivityVC.setData(secureWalletVC.toString());

            sqLiteHelper.AddActivity(recentActivityVC);
        }
    }

    /**
     * Each watcher copies its field into the matching preview text view after every edit, so the
     * preview always shows the current input.
     */
    private void addTextWatchers() {
        etName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                tvName.setText(etName.getText().toString());
            }
        });

        etIssuer.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                tvIssuer.setText(etIssuer.getText().toString());
            }
        });

        etNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            private static final char space = ' ';

            @Override
            public void afterTextChanged(Editable s) {
                // Remove spacing char
                if (s.length() > 0 && (s.length() % 5) == 0) {
                    final char c = s.charAt(s.length() - 1);
                    if (space == c) {
                        s.delete(s.length() - 1, s.length());
                    }
                }
                // Insert char where needed.
                if (s.length() > 0 && (s.length() % 5) == 0) {
                    char c = s.charAt(s.length() - 1);
                    // Only if its a digit where there should be a space we insert a space
                    if (Character.isDigit(c) && TextUtils.split(s.toString(), String.valueOf(space)).length <= 4) {
                        // Inserting into the Editable triggers afterTextChanged again; by then the
                        // length is no longer a multiple of 5, so both checks are skipped.
                        s.insert(s.length() - 1, String.valueOf(space));
                    }
                }

                tvNumber.setText(etNumber.getText().toString());
            }
        });

    }

    @Override
    public void onClick(View v) {
        // The base class sees the click first; only Done and Cancel are handled here.
        super.onClick(v);

        switch (v.getId()) {
            case R.id.tv_done_secure_wallet:
                if (isDataValid()) {
                    if (isUpdateRequest) {
                        //call PUT method here
                        editSecureWallet();
                    } else {
                        addSecureWallet();
                    }
                }
                break;
            case R.id.tv_cancel_secure_wallet:
                // Cancel reports RESULT_CANCELED with isServerIssue false, so the caller can tell
                // a user cancel from a failed request, which sets it true.
                Intent returnIntent = new Intent();
                returnIntent.putExtra("isServerIssue", false);
                setResult(RESULT_CANCELED, returnIntent);
                hideKeyboard(AddSecureWalletActivity.this);
                addToRecent(0);
                finish();
                break;
        }
    }

    /**
     * Both checks always run, so empty name and number fields show their errors at the same time.
     * Only these two fields are required.
     */
    private boolean isDataValid() {
        boolean isDataValid = true;

        if (etName.getText().toString().trim().equals("")) {
            etName.setError("Please enter card holder name");
            isDataValid = false;
        }

        if (etNumber.getText().toString().trim().equals("")) {
            etNumber.setError("Please enter card number");
            isDataValid = false;
        }

        return isDataValid;
    }

    /**
     * Edits reuse the add path; the PUT method is chosen later from isUpdateRequest, and only the
     * URL differs.
     */
    private void editSecureWallet() {
        //etend noteUrl with noteId
        url = url + "/" + noteId;
        addSecureWallet();//We are using Add method for PUT request
    }

    /**
     * Builds the request body: colour, category and body at the top level, and the card details
     * under "attributes". Each text value is passed through Tools.encrypt with
     * GlobalApplication.key.
     */
    private void addSecureWallet() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("color", selectedColor);
            jsonObject.put("category", String.valueOf(catId));
            jsonObject.put("body", Tools.encrypt(etBody.getText().toString().trim(), GlobalApplication.key));

            JSONObject jsonAttribute = new JSONObject();
            jsonAttribute.put("month", Tools.encrypt(String.valueOf(spMonth.getSelectedItem()), GlobalApplication.key));
            jsonAttribute.put("year", Tools.encrypt(String.valueOf(spYear.getSelectedItem()), GlobalApplication.key));
            // Name, number and issuer are read from the preview text views, which the watchers
            // keep equal to the edit fields. The number is sent with the spaces added by the
            // number watcher.
            jsonAttribute.put("name", Tools.encrypt(tvName.getText().toString().trim(), GlobalApplication.key));
            jsonAttribute.put("number", Tools.encrypt(tvNumber.getText().toString().trim(), GlobalApplication.key));
            jsonAttribute.put("type", Tools.encrypt(String.valueOf(spCardType.getSelectedItem()), GlobalApplication.key));
            jsonAttribute.put("code", Tools.encrypt(etCVC.getText().toString().trim(), GlobalApplication.key));
            jsonAttribute.put("issuer", Tools.encrypt(tvIssuer.getText().toString().trim(), GlobalApplication.key));

            jsonObject.put("attributes", jsonAttribute);

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        addOrUpdateNote = new AddOrUpdateNote(url, jsonObject.toString());
        addOrUpdateNote.execute();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The palette and its click handler are rebuilt on every resume, and selectedColor decides
        // which entry is highlighted.
        setColors();
    }

    private void setColors() {
        colorList.clear();
        colorList.add(new WalletColor(true, "#FF0000"));
        colorList.add(new WalletColor(false, "#C81013"));
        colorList.add(new WalletColor(false, "#4F81BD"));
        colorList.add(new WalletColor(false, "#073455"));
        colorList.add(new WalletColor(false, "#58CD63"));
        colorList.add(new WalletColor(false, "#00B050"));
        colorList.add(new WalletColor(false, "#C8C7CC"));
        colorList.add(new WalletColor(false, "#404040"));
        colorList.add(new WalletColor(false, "#EDB43C"));
        colorList.add(new WalletColor(false, "#FF601B"));
        colorList.add(new WalletColor(false, "#0AF1F9"));
        colorList.add(new WalletColor(false, "#9D6BE6"));


        // Clears flags until the entry matching selectedColor is found, then marks it and paints
        // the card, and stops. Entries after the match keep the flags they were built with, which
        // are false.
        for (int i = 0; i < colorList.size(); i++) {
            if (selectedColor.equals(colorList.get(i).getColor())) {
                colorList.get(i).setSelected(true);
                imgCreditCard.setBackgroundColor(Color.parseColor(colorList.get(i).getColor()));
                break;
            } else {
                colorList.get(i).setSelected(false);
            }
        }

        walletColorAdapter = new WalletColorAdapter(this, colorList);
        horizontalListView.setAdapter(walletColorAdapter);
        // Tapping a swatch marks only that position, records its colour for the save request,
        // redraws the list and repaints the card preview.
        horizontalListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                for (int i = 0; i < colorList.size(); i++) {
                    if (i == position) {
                        colorList.get(i).setSelected(true);
                    } else {
                        colorList.get(i).setSelected(false);
                    }
                }

                selectedColor = colorList.get(position).getColor();
                walletColorAdapter.notifyDataSetChanged();
                imgCreditCard.setBackgroundColor(Color.parseColor(colorList.get(position).getColor()));
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back behaves like Cancel: a user-cancel result, a hidden keyboard and a recent-activity
        // entry with task type 0 when an entry exists.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("isServerIssue", false);
        setResult(RESULT_CANCELED, returnIntent);
        hideKeyboard(AddSecureWalletActivity.this);
        addToRecent(0);
        super.onBackPressed();
        finish();
    }

    /**
     * hideSoftInputFromWindow needs a window token, so a blank View stands in when nothing has
     * focus.
     */
    public void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View v = activity.getCurrentFocus();
        if (v == null) {
            v = new View(activity);
        }
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * One handler serves all three spinners and branches on the spinner's view id. Android also
     * calls it for the initial selection, which fills the expiry preview and card-type image when
     * the screen opens.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        Spinner spinner = (Spinner) parent;
        if (spinner.getId() == R.id.sp_month) {
            tvMonth.setText((CharSequence) spMonth.getSelectedItem());
        }
        if (spinner.getId() == R.id.sp_year) {
            tvYear.setText((CharSequence) spYear.getSelectedItem());
        }
        if (spinner.getId() == R.id.sp_card_type) {
            String type = (String) spCardType.getItemAtPosition(position);
            setCardTypeImage(type);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Reads the whole wallet_card_type.json asset into a buffer sized by available(), then fills
     * the card-type spinner from its "types" array. It returns the raw JSON, or null if the asset
     * cannot be read. onCreate ignores the return value and uses only the spinner side effect.
     */
    public String loadJSONFromAsset() {
        String json = null;
        try {
            InputStream is = getAssets().open("wallet_card_type.json");

            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();
            json = new String(buffer, "UTF-8");

        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }

        try {
            // A parse failure is printed, and the spinner keeps whatever adapter it already had.
            JSONObject jsonObject = new JSONObject(json);
            JSONArray jsonArray_types = jsonObject.getJSONArray("types");

            String strings[] = new String[jsonArray_types.length()];
            for (int i = 0; i < jsonArray_types.length(); i++) {
                strings[i] = jsonArray_types.getString(i);
            }

            spCardType = (Spinner) findViewById(R.id.sp_card_type);
            ArrayAdapter<String> catAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, strings);
            catAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spCardType.setAdapter(catAdapter);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    /**
     * Types are matched case-insensitively using the default locale. Six known brands get a logo;
     * the four listed brands without a logo clear the image. Any other value leaves the previous
     * image in place.
     */
    private void setCardTypeImage(String type) {
        switch (type.toLowerCase(Locale.getDefault())) {
            case "visa":
                imgCardType.setImageDrawable(getResources().getDrawable(R.drawable.wc_visa));
                break;
            case "mastercard":
                imgCardType.setImageDrawable(getResources().getDrawable(R.drawable.wc_mastercard));
                break;
            case "american express":
                imgCardType.setImageDrawable(getResources().getDrawable(R.drawable.wc_american_express));
                break;
            case "diners club":
                imgCardType.setImageDrawable(getResources().getDrawable(R.drawable.wc_diners_club));
                break;
            case "discover":
                imgCardType.setImageDrawable(getResources().getDrawable(R.drawable.wc_discover));
                break;
            case "jcb":
                imgCardType.setImageDrawable(getResources().getDrawable(R.drawable.wc_jcb));
                break;
            case "unionpay":
                imgCardType.setImageDrawable(null);
                break;
            case "maestro":
                imgCardType.setImageDrawable(null);
                break;
            case "forbrugsforeningen":
                imgCardType.setImageDrawable(null);
                break;
            case "dankort":
                imgCardType.setImageDrawable(null);
                break;
        }
    }

    /**
     * Sends one request with the JSON body and shows a progress dialog until the reply arrives.
     * url is copied when the task is built, so later changes to the activity's url do not affect a
     * task that already exists.
     */
    class AddOrUpdateNote extends AsyncTask<String, String, String> {
        String url = "", urlParameter = "";
        ProgressDialog progressDialog;

        AddOrUpdateNote(String url, String urlParameter) {
            this.url = url;
            this.urlParameter = urlParameter;
            progressDialog = new ProgressDialog(AddSecureWalletActivity.this);
            progressDialog.setMessage("Loading...");
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog != null) {
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            }
        }

        @Override
        protected String doInBackground(String... strings) {
            Log.e(TAG, "doInBackground: url : " + url);
            Log.e(TAG, "doInBackground: urlParameter >> " + urlParameter);

            // The HTTP method follows the activity's isUpdateRequest flag: PUT for an edit, POST
            // for a new entry. The request also sends Android details and a device header from
            // GlobalApplication.
            String result = RequestManager.excuteRequestJson(url, GlobalApplication.getAndroidDetail(getApplicationContext()), urlParameter, "application/json", isUpdateRequest ? "PUT" : "POST", GlobalApplication.getDeviceHeader(AddSecureWalletActivity.this));

            Log.e(TAG, "doInBackground: result : " + result);

            return result;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.cancel();
                }
            }

            // A reply counts as a success only when it parses as JSON and contains an "id"; the
            // server's id becomes the entry's id.
            try {
                JSONObject jsonObject = new JSONObject(s);
                if (jsonObject.has("id")) {
                    // The returned entry is built from the plain on-screen values, not the values
                    // sent in the request.
                    SecureWalletVC secureWalletVC = new SecureWalletVC();
                    secureWalletVC.setId(jsonObject.getInt("id"));
                    secureWalletVC.setColor(selectedColor);
                    secureWalletVC.setNote(etBody.getText().toString().trim());
                    secureWalletVC.setName(tvName.getText().toString().trim());
                    secureWalletVC.setIssuer(tvIssuer.getText().toString().trim());
                    secureWalletVC.setNumber(tvNumber.getText().toString().trim());
                    secureWalletVC.setCode(etCVC.getText().toString().trim());
                    secureWalletVC.setMonth((String) spMonth.getSelectedItem());
                    secureWalletVC.setYear((String) spYear.getSelectedItem());
                    secureWalletVC.setType((String) spCardType.getSelectedItem());

                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("SecureWalletVC", secureWalletVC);
                    if (isUpdateRequest) {
                        returnIntent.putExtra("positionToEdit", positionToEdit);
                    }
                    setResult(RESULT_OK, returnIntent);
                    hideKeyboard(AddSecureWalletActivity.this);

                    // Setting the field makes addToRecent write rows, even for a new entry where
                    // it was null before.
                    AddSecureWalletActivity.this.secureWalletVC = secureWalletVC;

                    // task types: 2 = update, 1 = create, 0 = done/cancel
                    if(isUpdateRequest){
                        addToRecent(2);
                    }else{
                        addToRecent(1);
                    }
                    // After the create or update row, a second row with task type 0 is written, so
                    // a successful save leaves two recent-activity rows.
                    addToRecent(0);
                    finish();

                } else {
                    // Any reply without an id is treated as a server failure: RESULT_CANCELED with
                    // isServerIssue true, and the screen closes.
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("isServerIssue",true);
                    setResult(RESULT_CANCELED, returnIntent);
                    hideKeyboard(AddSecureWalletActivity.this);
                    addToRecent(0);
                    finish();
                }

            } catch (JSONException e) {
                // An unparseable reply takes the same failure path as a reply without an id.
                e.printStackTrace();
                Intent returnIntent = new Intent();
                returnIntent.putExtra("isServerIssue",true);
                setResult(RESULT_CANCELED, returnIntent);
                hideKeyboard(AddSecureWalletActivity.this);
                addToRecent(0);
                finish();
            }
        }
    }
}
