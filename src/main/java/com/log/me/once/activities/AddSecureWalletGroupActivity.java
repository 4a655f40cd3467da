/*
 * Lets the user add or edit a payment-card wallet entry: text fields and spinners are mirrored
 * onto a card preview, and Done validates the form, encrypts each value with Config.key and hands
 * the JSON to the AddOrUpdateNote task. Online the task sends a POST or PUT; offline it writes the
 * entry into a shared-preferences list and queues the same request. The outcome goes back to the
 * caller as a result intent, and a recent-activity row holding a base64 snapshot of the preview is
 * recorded. onCreate must load the card-type asset before initControl, and measureSize supplies
 * the size the snapshot needs.
 */
package com.log.me.once.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.log.me.once.R;
import com.log.me.once.adapters.WalletColorAdapter;
import com.log.me.once.ads.AdBannerControl;
import com.log.me.once.customview.HorizontalListView;
import com.log.me.once.database.SQLiteHelper;
import com.log.me.once.extension.Config;
import com.log.me.once.extension.Tools;
import com.log.me.once.helpers.GlobalApplication;
import com.log.me.once.helpers.RequestManager;
import com.log.me.once.models.RecentActivityVC;
import com.log.me.once.models.SecureWalletVC;
import com.log.me.once.models.WalletColor;
import com.log.me.once.utils.FirebaseEvents;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click and spinner-selection listener; onClick and onItemSelected dispatch on
 * view ids, so a new control needs a matching case there.
 */
public class AddSecureWalletGroupActivity extends FanBaseActivity2 implements View.OnClickListener, AdapterView.OnItemSelectedListener {
    private final String TAG = "AddSecureWalletGroupActivity";
    AdBannerControl adBanner;
    /**
     * The wallet being edited, taken from the intent extra; it is null for a new entry until a
     * save succeeds, and addToRecent records a row only while it is set.
     */
    SecureWalletVC secureWalletVC;
    private TextView tvTitle, tvCancel, tvMonth, tvYear, tvName, tvIssuer, tvNumber, tvNameHeader, tvCopyDate, tv_clear;
    Button tvDone;
    /**
     * Set from the isUpdateRequest extra; it decides PUT versus POST both online and in the
     * offline queue, and which recent-activity task type and event are logged.
     */
    private boolean isUpdateRequest = false;
    private Spinner spMonth, spYear, spCardType;
    private EditText etBody, etName, etNumber, etCVC, etIssuer;
    private AddOrUpdateNote addOrUpdateNote;
    /**
     * Endpoint for a create; editSecureWallet overwrites it with the note id appended before the
     * task copies it.
     */
    private String url = GlobalApplication.SERVER_URL + "/rest/notes";
    /**
     * noteId stays -1 for a new entry, and the offline branch matches stored notes by id only when
     * it is set; catId is sent as the category string.
     */
    private int noteId = -1, catId = 5;
    private WalletColorAdapter walletColorAdapter;
    private HorizontalListView horizontalListView;
    /**
     * Starts as the first palette colour; on edit it is replaced by the wallet's colour, and
     * setColors marks whichever palette entry equals it.
     */
    private String selectedColor = "#FF0000";
    private ArrayList<WalletColor> colorList = new ArrayList<>();
    private CardView rlMainCard;
    /**
     * Spinner positions restored on edit; getPosition gives -1 when the stored value is not among
     * the items.
     */
    private int monthSelection = 0, yearSelection = 0, cardSelection = 0;
    private ImageView imgCreditCard, imgCardType, imgDelete;
    /**
     * groupPosition and childPosition come from the caller's intent and are echoed back unchanged
     * in every result, -1 when absent.
     */
    private int positionToEdit = -1, groupPosition = -1, childPosition = -1;
    private SQLiteHelper sqLiteHelper;
    /**
     * Id and type id of the wallet as opened, -1 for a new one; both go back with a successful
     * result.
     */
    private int oldCatId = -1, oldNoteId = -1;
    /**
     * Measured size of the preview card, captured once after the first layout; screenShot draws a
     * bitmap of exactly this size.
     */
    private int height = 0, width = 0;
    /**
     * Last PNG snapshot of the preview card.
     */
    private byte[] imgBytes;
    /**
     * The quality argument is ignored for PNG, which is lossless, so 0 still yields a full-quality
     * image.
     */
    public static byte[] getBytes(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 0, stream);
        return stream.toByteArray();
    }
    /**
     * Reverse of getBytes; BitmapFactory returns null when the bytes are not a decodable image.
     */
    public static Bitmap getImage(byte[] image) {
        return BitmapFactory.decodeByteArray(image, 0, image.length);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initBasecontrols(R.layout.add_secure_wallet_new, R.layout.fan);
        adBanner = new AdBannerControl(this);
        LinearLayout adLayout = findViewById(R.id.layad);
        adBanner.loadBanner(adLayout);
        // Must come before initControl: spCardType is assigned only inside loadJSONFromAsset, and
        // initControl sets its listener and reads its adapter.
        loadJSONFromAsset();
        initControl();
        addTextWatchers();
        // Registered once the views exist so the preview size is known before any snapshot is
        // taken.
        measureSize();
    }

    /**
     * Binds views and listeners, builds the year list, and in edit mode fills every field and
     * spinner from the parcelled wallet.
     */
    private void initControl() {
        sqLiteHelper = new SQLiteHelper(this);
        rlMainCard = findViewById(R.id.cv_wallet);
        tvDone = findViewById(R.id.tv_done_secure_wallet);
        tvCancel = findViewById(R.id.tv_cancel_secure_wallet);
        tvCancel.setOnClickListener(this);
        tvDone.setOnClickListener(this);
        tvTitle = findViewById(R.id.tv_title);
        etBody = findViewById(R.id.et_secure_wallet_body);
        etName = findViewById(R.id.et_secure_wallet_name);
        etNumber = findViewById(R.id.et_secure_wallet_number);
        etCVC = findViewById(R.id.et_secure_wallet_security_number);
        etIssuer = findViewById(R.id.et_secure_wallet_issuer);
        spMonth = findViewById(R.id.sp_month);
        spYear = findViewById(R.id.sp_year);
        tv_clear = findViewById(R.id.tv_clear);

        // A finger lifted over the right-hand compound drawable acts as a copy button: index 2 of
        // getCompoundDrawables is the right drawable, and a release whose raw x lies within its
        // width of the field's right edge copies the text. Returning true consumes that tap so the
        // field does not also handle it; an empty field copies nothing but the tap is still
        // consumed.
        etName.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                final int DRAWABLE_RIGHT = 2;

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (event.getRawX() >= (etName.getRight() - etName.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
                        if (!etName.getText().toString().isEmpty())
                            GlobalApplication.copyToClipboard(etName.getText().toString(), AddSecureWalletGroupActivity.this);
                        return true;
                    }
                }
                return false;
            }
        });
        // Same copy-on-drawable tap as the name field, applied to the card number with its
        // grouping spaces.
        etNumber.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                final int DRAWABLE_RIGHT = 2;

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (event.getRawX() >= (etNumber.getRight() - etNumber.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
                        if (!etNumber.getText().toString().isEmpty())
                            GlobalApplication.copyToClipboard(etNumber.getText().toString(), AddSecureWalletGroupActivity.this);
                        return true;
                    }
                }
                return false;
            }
        });
        // One listener serves all three spinners; onItemSelected tells them apart by id.
        spMonth.setOnItemSelectedListener(this);
        spYear.setOnItemSelectedListener(this);
        spCardType.setOnItemSelectedListener(this);

        horizontalListView = findViewById(R.id.hlv_wallet_color);

        // The year list is a "Year" placeholder at position 0 followed by ten years from the
        // current one: with current year Y it reads Year, Y, Y+1 … Y+9, eleven items.
        int current_year = Calendar.getInstance().get(Calendar.YEAR);
        int from_year = current_year;
        String[] from_year_array = new String[11];
        from_year_array[0] = "Year";
        int index = 1;
        while (index <= 10) {
            from_year_array[index] = String.valueOf(from_year);
            from_year++;
            index++;
        }

        // Backed by a mutable ArrayList rather than the fixed-size Arrays.asList view, because the
        // insert below would otherwise throw.
        ArrayAdapter datesArrayAdpter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, new ArrayList<String>(Arrays.asList(from_year_array)));
        datesArrayAdpter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spYear.setAdapter(datesArrayAdpter);

        imgCreditCard = findViewById(R.id.img_wallter_credit_card);
        imgCardType = findViewById(R.id.img_wallet_card_type);
        tvName = findViewById(R.id.tv_wallet_name);
        tvIssuer = findViewById(R.id.tv_wallet_issuer);
        tvMonth = findViewById(R.id.tv_wallet_month);
        tvYear = findViewById(R.id.tv_wallet_year);
        tvNumber = findViewById(R.id.tv_wallet_number);

        // Edit mode: everything shown comes from the SecureWalletVC extra, and the delete icon is
        // made visible only here.
        if (getIntent().getBooleanExtra("isUpdateRequest", false)) {
            isUpdateRequest = true;
            secureWalletVC = getIntent().getParcelableExtra("SecureWalletVC");
            noteId = secureWalletVC.getId();
            oldCatId = secureWalletVC.getTypeId();
            oldNoteId = noteId;
            // A stored year outside the ten-year range gives -1; it is then inserted at position
            // 1, just after the placeholder, so the list grows to twelve items and that year stays
            // selectable.
            yearSelection = datesArrayAdpter.getPosition(secureWalletVC.getYear());
            if (yearSelection < 0 && !TextUtils.isEmpty(secureWalletVC.getYear())) {
                datesArrayAdpter.insert(secureWalletVC.getYear(), 1);
                yearSelection = 1;
            }
            spYear.setSelection(yearSelection);

            // The cast requires the month spinner to hold an ArrayAdapter; a month not among its
            // items gives -1.
            ArrayAdapter monthArrayAdapter = (ArrayAdapter) spMonth.getAdapter();
            monthSelection = monthArrayAdapter.getPosition(secureWalletVC.getMonth());
            spMonth.setSelection(monthSelection);

            // Card type is matched by its name against the list read from the asset.
            ArrayAdapter CardTypeArrayAdapter = (ArrayAdapter) spCardType.getAdapter();
            cardSelection = CardTypeArrayAdapter.getPosition(secureWalletVC.getType());
            spCardType.setSelection(cardSelection);
            // Read before onResume runs setColors, so the palette opens with the wallet's own
            // colour selected.
            selectedColor = secureWalletVC.getColor();
            groupPosition = getIntent().getIntExtra("groupPosition", -1);
            childPosition = getIntent().getIntExtra("childPosition", -1);
            tvTitle.setText(getString(R.string.edit_secure_wallet));
            etBody.setText(secureWalletVC.getNote());
            etName.setText(secureWalletVC.getName());
            etIssuer.setText(secureWalletVC.getIssuer());
            etNumber.setText(secureWalletVC.getNumber());
            etCVC.setText(secureWalletVC.getCode());
            // The preview views are set directly because the text watchers are only registered in
            // addTextWatchers, after initControl returns, so these setText calls on the inputs do
            // not reach the preview.
            tvNumber.setText(secureWalletVC.getNumber());
            tvIssuer.setText(secureWalletVC.getIssuer());
            tvName.setText(secureWalletVC.getName());
            // The selection listener is already registered, so these selections reach
            // onItemSelected, which copies month and year onto the preview and sets the card logo.
            spMonth.setSelection(monthSelection);
            spYear.setSelection(yearSelection);
            spCardType.setSelection(cardSelection);
            imgDelete = findViewById(R.id.img_delete_wallet);
            imgDelete.setOnClickListener(this);
            imgDelete.setVisibility(View.VISIBLE);
        }
        tvNameHeader = findViewById(R.id.tvNameHeader);
        tvCopyDate = findViewById(R.id.tv_copy_card_exp_date);
        tvCopyDate.setOnClickListener(this);

        // Empties the five text fields while spinners and colour keep their values; the watchers
        // then blank the name, issuer and number on the preview.
        tv_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                etName.setText("");
                etNumber.setText("");
                etCVC.setText("");
                etIssuer.setText("");
                etBody.setText("");

            }
        });
    }
    /**
     * Captures the preview card's measured size on the first global layout; the listener removes
     * itself at once, so later layouts never change width and height.
     */
    private void measureSize() {
        ViewTreeObserver vto = rlMainCard.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ViewTreeObserver obs = rlMainCard.getViewTreeObserver();
                obs.removeGlobalOnLayoutListener(this);
                width = rlMainCard.getMeasuredWidth();
                height = rlMainCard.getMeasuredHeight();
            }
        });
    }
    /**
     * Records a recent-activity row for the current wallet: taskType 0 when the screen is left
     * without saving or a save fails, 1 after an add, 2 after an edit. Nothing is recorded while
     * secureWalletVC is null, which is the case for a new wallet that was never saved.
     */
    private void addToRecent(int taskType) {
        if (secureWalletVC != null) {
            try {
                // Puts a base64 snapshot on the wallet before toString is taken below; if the card
                // has not been laid out, width and height are still 0, createBitmap throws, and
                // the row is written without a fresh image.
                screenShot(rlMainCard);
            } catch (Exception e) {
                e.printStackTrace();
            }
            RecentActivityVC recentActivityVC = new RecentActivityVC();
            recentActivityVC.setUserId(String.valueOf(Config.user.getId()));
            recentActivityVC.setActivityId(secureWalletVC.getId());
            recentActivityVC.setActivityType(SQLiteHelper.WALLET_ACTIVITY);
            recentActivityVC.setTaskType(taskType);
            // The selected colour string is kept in the row's image-url slot.
            recentActivityVC.setImgUrl(selectedColor);
            recentActivityVC.setTimeStamp(System.currentTimeMillis());
            recentActivityVC.setData(secureWalletVC.toString());
            sqLiteHelper.AddActivity(recentActivityVC);
            // The snapshot is cleared once the row is written, so it lives only in this row's
            // data.
            secureWalletVC.setImage("");
        }
    }
    /**
     * The save path reads name, issuer and number back from the preview views, so these watchers
     * are what carry the typed values into the payload.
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
                // The same name also feeds the header text.
                tvName.setText(etName.getText().toString());
                tvNameHeader.setText(etName.getText().toString());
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
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            private static final char space = ' ';

            // Groups the number in fours as the user types: typing the fifth digit of 12345 gives
            // length 5 with a digit last and one group, so a space goes before it, giving 1234 5.
            // That insert re-enters this watcher at length 6, which does nothing. Backspacing 1234
            // 5 leaves 1234 plus a space at length 5, and the first check deletes that space,
            // leaving 1234.
            @Override
            public void afterTextChanged(Editable s) {
                try {

                    if (s.length() > 0 && (s.length() % 5) == 0) {
                        final char c = s.charAt(s.length() - 1);
                        if (space == c) {
                            s.delete(s.length() - 1, s.length());
                        }
                    }
                    if (s.length() > 0 && (s.length() % 5) == 0) {
                        char c = s.charAt(s.length() - 1);
                        // Insertion stops once the text splits into more than four space-separated
                        // groups; four groups still get one more split, so 1234 5678 9012 34567
                        // becomes 1234 5678 9012 3456 7.
                        if (Character.isDigit(c) && TextUtils.split(s.toString(), String.valueOf(space)).length <= 4) {
                            s.insert(s.length() - 1, String.valueOf(space));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Runs after every edit, the nested one too, so the preview shows the spaced form
                // that is later saved.
                tvNumber.setText(etNumber.getText().toString());
            }
        });

        etNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // An empty field skips detection and leaves the current card type.
                if (!etNumber.getText().toString().equals("")) {
                    // Spaces are stripped so the patterns see the digits alone. This runs both
                    // when the field gains focus and when it loses it.
                    detectWalletCardType(etNumber.getText().toString().replace(" ", ""));
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.tv_copy_card_exp_date:
                // Copies the expiry as month text, a slash and year text; skipped while either
                // spinner is on position 0, which for the year list is the "Year" placeholder.
                if (spMonth.getSelectedItemPosition() != 0 && spYear.getSelectedItemPosition() != 0) {
                    GlobalApplication.copyToClipboard(spMonth.getSelectedItem().toString() + "/" + spYear.getSelectedItem().toString(), this);
                }
                break;
            case R.id.tv_done_secure_wallet:
                // Saving starts only when both required fields pass; otherwise the field errors
                // show and the screen stays open.
                if (isDataValid()) {
                    if (isUpdateRequest) {
                        editSecureWallet();
                    } else {
                        addSecureWallet();
                    }
                }
                break;
            case R.id.img_delete_wallet:
                showConfirmDeleteDialog();
                break;
            case R.id.tv_cancel_secure_wallet:
                // Leaving without saving returns RESULT_CANCELED with isServerIssue false, the
                // same result onBackAction returns.
                Intent intent1 = new Intent();
                intent1.putExtra("isServerIssue", false);
                setResult(RESULT_CANCELED, intent1);
                hideKeyboard(this);
                addToRecent(0);
                FirebaseEvents.addFirebaseEvent(this, "VIEW_SECURE_WALLET", new Bundle());
                finish();
                break;
        }
    }

    /**
     * Asks for confirmation, then only reports the delete: no request or storage change happens
     * here, the result is RESULT_OK with isDeleteRequest true and the two list positions. Being
     * non-cancelable, the dialog closes only through Yes or No.
     */
    private void showConfirmDeleteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(AddSecureWalletGroupActivity.this);
        builder.setTitle(R.string.app_name);
        builder.setMessage(R.string.confirm_delete).setCancelable(false).setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                FirebaseEvents.addFirebaseEvent(AddSecureWalletGroupActivity.this, "DELETE_SECURE_WALLET", new Bundle());
                Intent intent = new Intent();
                intent.putExtra("isDeleteRequest", true);
                intent.putExtra("groupPosition", groupPosition);
                intent.putExtra("childPosition", childPosition);
                setResult(RESULT_OK, intent);
                hideKeyboard(AddSecureWalletGroupActivity.this);
                finish();
            }
        }).setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();

            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Each blank field, after trimming, gets its own error so both can show at once; issuer,
     * security code, note and expiry are not checked.
     */
    private boolean isDataValid() {
        boolean isValid = true;
        if (etName.getText().toString().trim().equals("")) {
            etName.setError("Please enter card holder name");
            isValid = false;
        }
        if (etNumber.getText().toString().trim().equals("")) {
            etNumber.setError("Please enter card number");
            isValid = false;
        }
        return isValid;
    }

    private void editSecureWallet() {
        // The id is appended to the shared url field before addSecureWallet hands it to the task,
        // which then picks PUT from isUpdateRequest.
        url = GlobalApplication.SERVER_URL + "/rest/notes/" + noteId;
        addSecureWallet();
    }

    /**
     * Builds {color, category, body, attributes:{month, year, type, number, name, issuer, code}};
     * colour and category stay plain while every other value goes through Tools.encrypt with the
     * key in Config.key. Spinner items are sent as their text, so an untouched year is sent as the
     * encrypted "Year" placeholder.
     */
    private void addSecureWallet() {
        JSONObject jsonObject = new JSONObject();
        byte[] enKey = Config.key;
        Log.e(TAG, "addSecureWallet: enKey : " + enKey);
        try {
            jsonObject.put("color", selectedColor);
            jsonObject.put("category", String.valueOf(catId));
            jsonObject.put("body", Tools.encrypt(etBody.getText().toString().trim(), enKey));
            JSONObject jsonObject1 = new JSONObject();
            jsonObject1.put("month", Tools.encrypt(String.valueOf(spMonth.getSelectedItem()), enKey));
            jsonObject1.put("year", Tools.encrypt(String.valueOf(spYear.getSelectedItem()), enKey));
            jsonObject1.put("type", Tools.encrypt(String.valueOf(spCardType.getSelectedItem()), enKey));
            // Number, name and issuer come from the preview views, which the watchers keep equal
            // to the inputs; the number keeps its grouping spaces.
            jsonObject1.put("number", Tools.encrypt(tvNumber.getText().toString().trim(), enKey));
            jsonObject1.put("name", Tools.encrypt(tvName.getText().toString().trim(), enKey));
            jsonObject1.put("issuer", Tools.encrypt(tvIssuer.getText().toString().trim(), enKey));
            jsonObject1.put("code", Tools.encrypt(etCVC.getText().toString().trim(), enKey));
            jsonObject.put("attributes", jsonObject1);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A fresh task is built for each save; its constructor creates the progress dialog here on
        // the UI thread.
        addOrUpdateNote = new AddOrUpdateNote(url, jsonObject.toString());
        addOrUpdateNote.execute();
    }

    /**
     * Back behaves like Cancel: canceled result, keyboard hidden, a view-type recent row when a
     * wallet is loaded, and the screen closes.
     */
    @Override
    protected void onBackAction() {
        super.onBackAction();
        Intent intent1 = new Intent();
        intent1.putExtra("isServerIssue", false);
        setResult(RESULT_CANCELED, intent1);
        hideKeyboard(this);
        addToRecent(0);
        FirebaseEvents.addFirebaseEvent(this, "VIEW_SECURE_WALLET", new Bundle());
        finish();
    }
    /**
     * Runs the save off the UI thread behind a progress dialog. doInBackground returns the server
     * response online, and offline either an empty string or a new offIds; onPostExecute reads
     * that string according to the same offline flag.
     */
    class AddOrUpdateNote extends AsyncTask<String, String, String> {
        ProgressDialog progressDialog;
        /**
         * url is the value passed at construction, hiding the activity field of the same name.
         */
        String urlParameter, url;

        AddOrUpdateNote(String url, String urlParameter) {
            this.url = url;
            this.urlParameter = urlParameter;
            progressDialog = new ProgressDialog(AddSecureWalletGroupActivity.this);
            progressDialog.setMessage("Loading...");
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog != null && !progressDialog.isShowing()) {
                progressDialog.show();
            }
        }

        @Override
        protected String doInBackground(String... strings) {
            String data;
            // The offline flag is read again in onPostExecute, and the two reads together decide
            // how the returned string is interpreted.
            if (!GlobalApplication.getIsOfflineMode(AddSecureWalletGroupActivity.this)) {
                Log.e(TAG, "doInBackground: url : " + url);
                Log.e(TAG, "doInBackground: urlParameter >> " + urlParameter);
                // PUT for an edit and POST for a new entry, with the JSON body and device headers;
                // the raw response string goes to onPostExecute to parse.
                data = RequestManager.excuteRequestJson(
                        url,
                        GlobalApplication.getAndroidDetail(getApplicationContext()),
                        urlParameter,
                        "application/json",
                        isUpdateRequest ? "PUT" : "POST",
                        GlobalApplication.getDeviceHeader(AddSecureWalletGroupActivity.this)
                );
                Log.e(TAG, "doInBackground: result : " + data);
            } else {
                // data stays empty unless a new local entry is appended below.
                data = "";
                try {
                    // The stored list is an object holding a notes array; with nothing stored the
                    // default empty string does not parse, the outer catch is taken, and nothing
                    // is written or queued, so data stays empty.
                    SharedPreferences sharedPreferences = getUserPreferences(Config.user);
                    String storedJson = sharedPreferences.getString("offline_secure_wallet_group_list", "");
                    JSONObject storedJsonObject = new JSONObject(storedJson);
                    JSONArray notesArray = new JSONObject(storedJson).getJSONArray("notes");
                    int index = -1, no_id = -1;
                    String no_offid = "";
                    // Finds the stored entry to replace: by numeric id when the wallet has a
                    // server id, otherwise by comparing its uniqId with each entry's offIds.
                    // Entries lacking either key give -1 or an empty string, and if several match
                    // the last one wins.
                    for (int a = 0; a < notesArray.length(); a++) {
                        JSONObject curJsonObject = notesArray.getJSONObject(a);
                        try {
                            no_id = curJsonObject.getInt("id");
                        } catch (Exception e) {
                            e.printStackTrace();
                            no_id = -1;
                        }
                        try {
                            no_offid = curJsonObject.getString("offIds");
                        } catch (Exception e) {
                            e.printStackTrace();
                            no_offid = "";
                        }
                        if (noteId != -1) {
                            if (no_id == noteId) {
                                index = a;
                            }
                        } else if (secureWalletVC != null) {
                            try {
                                if (secureWalletVC.getUniqId().equalsIgnoreCase(no_offid)) {
                                    index = a;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    if (index != -1) {
                        // A matched entry is replaced by the new payload, keeping its id and offIds.
                        JSONObject replacement = new JSONObject(urlParameter);
                        JSONObject previous = notesArray.getJSONObject(index);
                        if (previous.has("id")) replacement.put("id", previous.get("id"));
                        if (previous.has("offIds")) replacement.put("offIds", previous.get("offIds"));
                        notesArray.put(index, replacement);
                    } else {
                        try {
                            // No match means a new local entry: a random UUID becomes its offIds
                            // and is returned as data, which onPostExecute uses as the uniqId.
                            data = UUID.randomUUID().toString();
                            JSONObject jsonObject = new JSONObject(urlParameter);
                            jsonObject.put("offIds", data);
                            notesArray.put(jsonObject);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    storedJsonObject.put("notes", notesArray);
                    // commit writes synchronously; this already runs on the worker thread, so the
                    // UI is not blocked.
                    sharedPreferences.edit().putString("offline_secure_wallet_group_list", storedJsonObject.toString()).commit();
                    // The request is also queued with the same url, method and payload under the
                    // name excuteRequestJson.
                    GlobalApplication.addRequest(
                            AddSecureWalletGroupActivity.this,
                            url,
                            !isUpdateRequest ? "POST" : "PUT",
                            urlParameter,
                            "excuteRequestJson"
                    );
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return data;
        }

        /**
         * The dialog is dismissed first; each path then sets a result, hides the keyboard, calls
         * addToRecent and finishes.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.cancel();
            }
            if (!GlobalApplication.getIsOfflineMode(AddSecureWalletGroupActivity.this)) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // An id in the response is the only success test; any other object, an edit
                    // response included, is treated as a server issue.
                    if (jsonObject.has("id")) {
                        // The returned wallet is rebuilt from the current form values; only the id
                        // comes from the server.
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
                        Intent intent = new Intent();
                        intent.putExtra("SecureWalletVC", secureWalletVC);
                        intent.putExtra("groupPosition", groupPosition);
                        intent.putExtra("childPosition", childPosition);
                        intent.putExtra("oldCatId", oldCatId);
                        intent.putExtra("oldNoteId", oldNoteId);
                        setResult(RESULT_OK, intent);
                        hideKeyboard(AddSecureWalletGroupActivity.this);
                        // Stored on the activity so addToRecent records the saved wallet rather
                        // than the one opened.
                        AddSecureWalletGroupActivity.this.secureWalletVC = secureWalletVC;
                        if (isUpdateRequest) {
                            addToRecent(2);
                            FirebaseEvents.addFirebaseEvent(AddSecureWalletGroupActivity.this, "EDIT_SECURE_WALLET", new Bundle());
                        } else {
                            addToRecent(1);
                            FirebaseEvents.addFirebaseEvent(AddSecureWalletGroupActivity.this, "ADD_SECURE_WALLET", new Bundle());
                        }
                        finish();
                    } else {
                        Intent intent1 = new Intent();
                        intent1.putExtra("isServerIssue", true);
                        // The server's exception message is passed on when present; otherwise the
                        // result carries only isServerIssue.
                        if (jsonObject.has("exception")) {
                            intent1.putExtra("message", jsonObject.getJSONObject("exception").getString("message"));
                        }
                        setResult(RESULT_CANCELED, intent1);
                        hideKeyboard(AddSecureWalletGroupActivity.this);
                        addToRecent(0);
                        FirebaseEvents.addFirebaseEvent(AddSecureWalletGroupActivity.this, "VIEW_SECURE_WALLET", new Bundle());
                        finish();
                    }
                } catch (JSONException e) {
                    // Reached when the response does not parse as a JSON object; handled like a
                    // server issue, without a message.
                    e.printStackTrace();
                    Intent intent1 = new Intent();
                    intent1.putExtra("isServerIssue", true);
                    setResult(RESULT_CANCELED, intent1);
                    hideKeyboard(AddSecureWalletGroupActivity.this);
                    addToRecent(0);
                    FirebaseEvents.addFirebaseEvent(AddSecureWalletGroupActivity.this, "VIEW_SECURE_WALLET", new Bundle());
                    finish();
                }
            } else {
                try {
                    SecureWalletVC secureWalletVC = new SecureWalletVC();
                    // Offline, a new entry has no server id, so the result carries the offIds just
                    // stored for it, or else the uniqId of the wallet that was opened.
                    if (noteId != -1) {
                        secureWalletVC.setId(noteId);
                    } else if (result != null && !result.isEmpty()) {
                        secureWalletVC.setUniqId(result);
                    } else {
                        // Reached for an edit matched by offIds or when the offline write failed;
                        // with no opened wallet the null dereference lands in the catch below and
                        // the result is a server issue.
                        secureWalletVC.setUniqId(AddSecureWalletGroupActivity.this.secureWalletVC.getUniqId());
                    }
                    secureWalletVC.setColor(selectedColor);
                    secureWalletVC.setNote(etBody.getText().toString().trim());
                    secureWalletVC.setName(tvName.getText().toString().trim());
                    secureWalletVC.setIssuer(tvIssuer.getText().toString().trim());
                    secureWalletVC.setNumber(tvNumber.getText().toString().trim());
                    secureWalletVC.setCode(etCVC.getText().toString().trim());
                    secureWalletVC.setMonth((String) spMonth.getSelectedItem());
                    secureWalletVC.setYear((String) spYear.getSelectedItem());
                    secureWalletVC.setType((String) spCardType.getSelectedItem());
                    Intent intent = new Intent();
                    intent.putExtra("SecureWalletVC", secureWalletVC);
                    intent.putExtra("groupPosition", groupPosition);
                    intent.putExtra("childPosition", childPosition);
                    intent.putExtra("oldCatId", oldCatId);
                    intent.putExtra("oldNoteId", oldNoteId);
                    setResult(RESULT_OK, intent);
                    hideKeyboard(AddSecureWalletGroupActivity.this);
                    AddSecureWalletGroupActivity.this.secureWalletVC = secureWalletVC;
                    if (isUpdateRequest) {
                        addToRecent(2);
                        FirebaseEvents.addFirebaseEvent(AddSecureWalletGroupActivity.this, "EDIT_SECURE_WALLET", new Bundle());
                    } else {
                        addToRecent(1);
                        FirebaseEvents.addFirebaseEvent(AddSecureWalletGroupActivity.this, "ADD_SECURE_WALLET", new Bundle());
                    }
                    finish();
                } catch (Exception e) {
                    // Any failure while building the offline result falls back to a canceled
                    // result flagged as a server issue.
                    e.printStackTrace();
                    Intent intent1 = new Intent();
                    intent1.putExtra("isServerIssue", true);
                    setResult(RESULT_CANCELED, intent1);
                    hideKeyboard(AddSecureWalletGroupActivity.this);
                    addToRecent(0);
                    FirebaseEvents.addFirebaseEvent(AddSecureWalletGroupActivity.this, "VIEW_SECURE_WALLET", new Bundle());
                    finish();
                }
            }
        }
    }

    //for Setting Color
    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate, so it sees the colour initControl loaded for an edited wallet.
        setColors();
    }
    private void setColors() {
        // rebuilt on every resume, so start from an empty list
        colorList.clear();
        // Only the first entry is created selected; the loop below corrects that to match
        // selectedColor.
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
        // Clears each entry up to the one equal to selectedColor, marks that one and paints the
        // preview, then stops; later entries keep their constructor value false. For #4F81BD
        // entries 0 and 1 are cleared and entry 2 is selected. A colour not in the palette leaves
        // all entries cleared and the preview background unchanged.
        for (int i = 0; i < colorList.size(); i++) {
            if (selectedColor.equals(colorList.get(i).getColor())) {
                colorList.get(i).setSelected(true);
                imgCreditCard.setBackgroundColor(Color.parseColor(colorList.get(i).getColor()));
                break;
            }
            colorList.get(i).setSelected(false);
        }
        walletColorAdapter = new WalletColorAdapter(this, colorList);
        horizontalListView.setAdapter(walletColorAdapter);
        // A tap selects exactly one entry and updates selectedColor, which both the payload and
        // the recent row read; since setColors restores from selectedColor, the choice survives a
        // pause and resume.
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

    /**
     * Falls back to a new View when nothing has focus, so getWindowToken is never called on null.
     */
    public void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Mirrors month and year text onto the preview, placeholders included, and swaps the card-type
     * logo; selections set in code also arrive here, which is how detectWalletCardType updates the
     * logo.
     */
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        Spinner spinner = (Spinner) adapterView;
        if (spinner.getId() == R.id.sp_month) {
            tvMonth.setText((CharSequence) spMonth.getSelectedItem());
        }
        if (spinner.getId() == R.id.sp_year) {
            tvYear.setText((CharSequence) spYear.getSelectedItem());
        }
        if (spinner.getId() == R.id.sp_card_type) {
            setCardTypeImage((String) spCardType.getItemAtPosition(i));
        }
    }
    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    /**
     * Reads the types array of the asset object into spCardType's adapter and returns the raw
     * text, or null when the asset cannot be read. If the read or the parse fails, spCardType is
     * never assigned. detectWalletCardType selects by fixed positions, so the order of types in
     * the asset must match those indexes.
     */
    public String loadJSONFromAsset() {
        String json = null;
        try {
            InputStream is = getAssets().open("wallet_card_type.json");
            // available() is taken as the whole asset length, and the buffer is filled with a
            // single read.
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
            JSONObject reader = new JSONObject(json);
            JSONArray recordsArray = reader.getJSONArray("types");
            String[] type = new String[recordsArray.length()];
            for (int i = 0; i < recordsArray.length(); i++) {
                type[i] = recordsArray.getString(i);
            }
            spCardType = (Spinner) findViewById(R.id.sp_card_type);
            ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, type);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spCardType.setAdapter(adapter);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    private void setCardTypeImage(String card_type) {
        // Names are compared lower-cased, so capitalisation in the asset does not matter. Six
        // names get a logo, four clear it, and any other name, such as a placeholder, leaves the
        // previous logo in place.
        switch (card_type.toLowerCase(Locale.getDefault())) {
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
     * Draws the view into a bitmap of the size captured by measureSize and stores it on
     * secureWalletVC as base64 PNG; callers must make sure secureWalletVC is set.
     */
    private void screenShot(View view) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        imgBytes = getBytes(bitmap);
        secureWalletVC.setImage(Base64.encodeToString(imgBytes, Base64.DEFAULT));
    }
    /**
     * Picks the card type from digits with spaces already removed. Only the sixteen-digit pattern
     * starting with 4 must match the whole text; the others need only a matching prefix. The first
     * hit in the chain below sets a fixed spinner position, and no hit resets to position 0.
     */
    private void detectWalletCardType(CharSequence target) {
        try {
            Pattern visaPattern = Pattern.compile("(4026|417500|4405|4508|4844|4913|4917)\\d+");
            boolean visa = visaPattern.matcher(target).matches();

            Pattern ForbrugsforeningsPattern = Pattern.compile("(636)");
            boolean forbrugsforeningen = ForbrugsforeningsPattern.matcher(target).matches();

            // Needs exactly 16 digits: a 4, then 12, then the required group of 3, so a 13-digit
            // number starting with 4 does not select position 1.
            Pattern visa_pattern = Pattern.compile("4[0-9]{12}(?:[0-9]{3})");
            boolean visa2 = visa_pattern.matcher(target).matches();

            // Prefix checks still need all their characters present: 34 alone fails 3[47][0-9],
            // while 3400 matches.
            Pattern master_pattern = Pattern.compile("5[1-5][0-9]");
            boolean master = master_pattern.matcher(target).lookingAt();

            Pattern amercian_pattern = Pattern.compile("3[47][0-9]");
            boolean amercian = amercian_pattern.matcher(target).lookingAt();

            Pattern diners_pattern = Pattern.compile("3(?:0[0-5]|[68][0-9])[0-9]");
            boolean diners = diners_pattern.matcher(target).lookingAt();

            Pattern dankort_pattern = Pattern.compile("(5019)");
            boolean dankort = dankort_pattern.matcher(target).lookingAt();

            Pattern discover_pattern = Pattern.compile("6(?:011|5[0-9]{2})[0-9]");
            boolean discover = discover_pattern.matcher(target).lookingAt();

            Pattern jcb_pattern = Pattern.compile("(?:2131|1800|35\\d{3})");
            boolean jcb = jcb_pattern.matcher(target).lookingAt();

            Pattern unionpay_pattern = Pattern.compile("(62|88)");
            boolean unionpay = unionpay_pattern.matcher(target).lookingAt();

            Pattern maestroPattern = Pattern.compile("(5018|5020|5038|5612|5893|6304|6759|6761|6762|6763|0604|6390)");
            boolean maestro = maestroPattern.matcher(target).lookingAt();

            // Order settles overlaps: 5018 fails the 5[1-5] check and reaches maestro, giving 8;
            // 5019 matches nothing before dankort, giving 10; 3600 gives 4; 6011 gives 5; 35301
            // matches 35 plus three digits, giving 6; 6304 gives 8.
            if (visa2)
                spCardType.setSelection(1);
            else if (master)
                spCardType.setSelection(2);
            else if (amercian)
                spCardType.setSelection(3);
            else if (diners)
                spCardType.setSelection(4);
            else if (discover)
                spCardType.setSelection(5);
            else if (jcb)
                spCardType.setSelection(6);
            else if (unionpay)
                spCardType.setSelection(7);
            else if (maestro)
                spCardType.setSelection(8);
            else if (dankort)
                spCardType.setSelection(10);
            else
                spCardType.setSelection(0);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

}
