/*
 * Lets the user create or edit one payment-card entry. The form fields feed a live card preview
 * through text watchers and spinner callbacks. On save, the values are encrypted into a JSON body
 * that an AsyncTask sends with POST for a new entry or PUT for an edit. onCreate must call
 * loadJSONFromAsset before initControl, because the card-type spinner and its adapter are created
 * there and initControl then reads them. The url field, isUpdateRequest, selectedColor and the
 * preview TextViews are shared state: addSecureWallet reads the previews rather than the inputs,
 * and the task's result handler rebuilds the saved entry from the same widgets. Each way out sets
 * an Activity result before finishing.
 */
package log.me.once.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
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

import customview.HorizontalListView;

import database.SQLiteHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import log.me.once.R;
import log.me.once.adapters.WalletColorAdapter;
import log.me.once.extension.Config;
import log.me.once.extension.Tools;
import log.me.once.helpers.GlobalApplication;
import log.me.once.helpers.RequestManager;
import log.me.once.utils.FirebaseEvents;

import models.RecentActivityVC;
import models.SecureWalletVC;
import models.WalletColor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles its own button clicks and the item selections of the month, year and card-type spinners;
 * the delete icon is wired only in edit mode.
 */
public class AddSecureWalletGroupActivity extends FanBaseActivity2 implements View.OnClickListener, AdapterView.OnItemSelectedListener {
    private final String TAG = "AddSecureWalletActivity";

    private TextView tvTitle, tvCancel;
    private EditText etBody, etName, etNumber, etCVC, etIssuer;
    Button tvDone;
    private CardView rlMainCard;
    private Spinner spMonth, spYear, spCardType;
    private ImageView imgCreditCard, imgCardType, imgDelete;
    private TextView tvNumber, tvName, tvIssuer, tvMonth, tvYear,tvNameHeader,tvCopyDate;

    /**
     * Set once in initControl from the intent extra. It decides which save path Done takes, the
     * HTTP method used by AddOrUpdateNote, and the task type recorded after a successful save.
     */
    private boolean isUpdateRequest = false;
    /**
     * Starts as the create endpoint; editSecureWallet overwrites it with the note id appended, so
     * the value addSecureWallet reads depends on which of the two ran first.
     */
    private String url = GlobalApplication.SERVER_URL + "/rest/notes";

    /**
     * Stays -1 until edit mode copies it from the parcelable; it is used only to build the edit
     * URL.
     */
    private int noteId = -1;
    /**
     * Sent as the category field, converted to a string, on every save; nothing in this class
     * changes it.
     */
    private int catId = 5;
    /**
     * Hex colour string, starting as the first palette entry. Edit mode replaces it with the
     * stored colour and palette taps replace it again; it is sent with the save and stored in the
     * recent-activity row.
     */
    private String selectedColor = "#FF0000";
    private WalletColorAdapter walletColorAdapter;
    private HorizontalListView horizontalListView;
    private ArrayList<WalletColor> colorList = new ArrayList<>();
    /**
     * Spinner positions taken from the stored entry in edit mode; ArrayAdapter.getPosition gives
     * -1 when the stored text is not in the adapter.
     */
    private int monthSelection = 0;
    private int yearSelection = 0;
    private int cardSelection = 0;

    /**
     * The caller's row positions are returned unchanged in the result. oldCatId and oldNoteId keep
     * the entry's identity from before the save.
     */
    private int positionToEdit = -1, groupPosition = -1, childPosition = -1, oldCatId = -1, oldNoteId = -1;

    SecureWalletVC secureWalletVC;
    private AddOrUpdateNote addOrUpdateNote;
    private SQLiteHelper sqLiteHelper;
    /**
     * Measured size of the card view, filled by measureSize after the first layout pass;
     * screenShot uses it as the bitmap size, so both stay 0 until then.
     */
    private int height = 0, width = 0;
    /**
     * PNG bytes of the last snapshot, kept after screenShot stores their Base64 form in the entry.
     */
    private byte[] imgBytes;

    /**
     * PNG is lossless, so the quality argument of 0 does not reduce fidelity; screenShot uses this
     * for the snapshot bytes.
     */
    public static byte[] getBytes(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 0, stream);
        return stream.toByteArray();
    }

    /**
     * Reverse of getBytes; BitmapFactory returns null when the bytes cannot be decoded as an
     * image.
     */
    public static Bitmap getImage(byte[] image) {
        return BitmapFactory.decodeByteArray(image, 0, image.length);
    }

    /**
     * The banner goes into the layad container of the inflated layout, so this must run after
     * initBasecontrols has set the content.
     */
    private void addBanner() {
        LinearLayout layad = findViewById(R.id.layad);
        GlobalApplication.showAds(layad);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the content layouts; every findViewById call that follows depends on this having
        // run first.
        initBasecontrols(R.layout.add_secure_wallet_new, R.layout.fan);
        addBanner();
        // Must come before initControl: spCardType is assigned only inside this method, and
        // initControl attaches its listener and, in edit mode, reads its adapter.
        loadJSONFromAsset();
        GlobalApplication.isFingerPrintDialofAllowed = false;

        initControl();

        // The watchers are attached after initControl has filled the fields in edit mode, so those
        // setText calls do not trigger them; the name, number and issuer previews are filled
        // directly there instead.
        addTextWatchers();

        // Registers a one-time layout listener; width and height stay 0 until the first layout
        // pass completes.
        measureSize();
    }

    private TextView tv_clear;

    @SuppressLint("ClickableViewAccessibility")
    private void initControl() {
        // Database helper used only by addToRecent to write recent-activity rows.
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
        tv_clear=findViewById(R.id.tv_clear);

        // Index 2 of getCompoundDrawables is the right-hand drawable, so etName must have one in
        // the layout. A release within that drawable's width of the right edge copies non-empty
        // text and consumes the event; any other touch returns false so normal editing continues.
        etName.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (event.getRawX() >= (etName.getRight() - etName.getCompoundDrawables()[2].getBounds().width())) {
                        if (!etName.getText().toString().isEmpty())
                            GlobalApplication.copyToClipboard(etName.getText().toString(), AddSecureWalletGroupActivity.this);
                        return true;
                    }
                }
                return false;
            }
        });
        // Same right-icon copy behaviour as etName, applied to the card number; the copied text
        // includes the spaces that the formatting watcher inserted.
        etNumber.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (event.getRawX() >= (etNumber.getRight() - etNumber.getCompoundDrawables()[2].getBounds().width())) {
                        if (!etNumber.getText().toString().isEmpty())
                            GlobalApplication.copyToClipboard(etNumber.getText().toString(), AddSecureWalletGroupActivity.this);
                        return true;
                    }
                }
                return false;
            }
        });

        spMonth.setOnItemSelectedListener(this);
        spYear.setOnItemSelectedListener(this);
        // spCardType already exists here because loadJSONFromAsset ran first. The setSelection
        // calls made below are then delivered to onItemSelected, which updates the preview.
        spCardType.setOnItemSelectedListener(this);

        horizontalListView = findViewById(R.id.hlv_wallet_color);

        // Builds eleven entries: index 0 is the placeholder, and indexes 1 to 10 hold the current
        // year and the nine years after it.
        int year = Calendar.getInstance().get(Calendar.YEAR);
        String[] strYears = new String[11];
        strYears[0] = "Year";
        for (int i = 1; i <= 10; i++) {
            strYears[i] = String.valueOf(year);
            year++;
        }

        // Wrapped in an ArrayList because Arrays.asList returns a fixed-size list, and
        // yearAdapter.insert below needs to add an element.
        ArrayAdapter<String> yearAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, new ArrayList<String>(Arrays.asList(strYears)));
        yearAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spYear.setAdapter(yearAdapter);

        imgCreditCard = findViewById(R.id.img_wallter_credit_card);
        imgCardType = findViewById(R.id.img_wallet_card_type);

        tvName = findViewById(R.id.tv_wallet_name);
        tvIssuer = findViewById(R.id.tv_wallet_issuer);
        tvMonth = findViewById(R.id.tv_wallet_month);
        tvYear = findViewById(R.id.tv_wallet_year);
        tvNumber = findViewById(R.id.tv_wallet_number);

        if (getIntent().getBooleanExtra("isUpdateRequest", false)) {
            isUpdateRequest = true;
            // The caller must supply this parcelable whenever isUpdateRequest is true, because the
            // following lines dereference it directly.
            secureWalletVC = getIntent().getParcelableExtra("SecureWalletVC");

            noteId = secureWalletVC.getId();

            oldCatId = secureWalletVC.getTypeId();
            oldNoteId = noteId;

            // A stored year that is not among the generated ten, such as one earlier than the
            // current year, gives -1. That year is inserted at position 1 so it can still be shown
            // and selected.
            yearSelection = yearAdapter.getPosition(secureWalletVC.getYear());
            if (yearSelection < 0 && !TextUtils.isEmpty(secureWalletVC.getYear())) {
                yearAdapter.insert(secureWalletVC.getYear(), 1);
                yearSelection = 1;
            }
            spYear.setSelection(yearSelection);

            ArrayAdapter<String> monthAdapter = (ArrayAdapter<String>) spMonth.getAdapter();
            // The month spinner's adapter is not set in this class; the stored month is found only
            // if it equals one of that adapter's entries.
            monthSelection = monthAdapter.getPosition(secureWalletVC.getMonth());
            spMonth.setSelection(monthSelection);

            ArrayAdapter<String> cardAdapter = (ArrayAdapter<String>) spCardType.getAdapter();
            // The card type is matched against the names loaded from the asset, so a stored type
            // that the asset lacks gives -1.
            cardSelection = cardAdapter.getPosition(secureWalletVC.getType());
            spCardType.setSelection(cardSelection);

            // Replaces the default colour before onResume runs setColors, which then marks the
            // matching swatch and tints the card.
            selectedColor = secureWalletVC.getColor();
            groupPosition = getIntent().getIntExtra("groupPosition", -1);
            childPosition = getIntent().getIntExtra("childPosition", -1);

            tvTitle.setText(getString(R.string.edit_secure_wallet));
            etBody.setText(secureWalletVC.getNote());
            etName.setText(secureWalletVC.getName());
            etIssuer.setText(secureWalletVC.getIssuer());
            etNumber.setText(secureWalletVC.getNumber());
            etCVC.setText(secureWalletVC.getCode());

            // Fills the preview directly because the text watchers are not attached yet.
            tvNumber.setText(secureWalletVC.getNumber());
            tvIssuer.setText(secureWalletVC.getIssuer());
            tvName.setText(secureWalletVC.getName());

            // The selections are applied a second time after the text fields are set, using the
            // same positions computed above.
            spMonth.setSelection(monthSelection);
            spYear.setSelection(yearSelection);
            spCardType.setSelection(cardSelection);

            // The delete icon is looked up and shown only in edit mode, so imgDelete stays null
            // for a new entry.
            imgDelete = findViewById(R.id.img_delete_wallet);
            imgDelete.setOnClickListener(this);
            imgDelete.setVisibility(View.VISIBLE);
        }
        tvNameHeader = findViewById(R.id.tvNameHeader);
        tvCopyDate=findViewById(R.id.tv_copy_card_exp_date);
        tvCopyDate.setOnClickListener(this);

        // Clears only the text inputs; the watchers then empty the name, number and issuer
        // previews, while the spinner choices and colour stay as they are.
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

    private void measureSize() {
        // The listener removes itself on its first callback, so width and height come from the
        // first layout only and later size changes are not picked up.
        rlMainCard.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Below code will call after layout manager has done the measurement

                rlMainCard.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                width = rlMainCard.getMeasuredWidth();
                height = rlMainCard.getMeasuredHeight();

            }
        });
    }

    /**
     * Callers pass taskType 0 when the user leaves without saving, 1 after a successful add and 2
     * after a successful edit. Nothing is recorded while secureWalletVC is null, which for a new
     * entry means until its save succeeds.
     */
    private void addToRecent(int taskType) {
        RecentActivityVC recentActivityVC;
        if (secureWalletVC != null) {
            try {
                // Puts a Base64 PNG of the card into the entry before toString is taken below. Any
                // exception, including the one Bitmap.createBitmap throws for a zero size before
                // layout, is caught so the row is still written.
                screenShot(rlMainCard);
            } catch (Exception e) {
                e.printStackTrace();
            }
            recentActivityVC = new RecentActivityVC();
            recentActivityVC.setUserId(GlobalApplication.user_id);
            recentActivityVC.setActivityId(secureWalletVC.getId());
            recentActivityVC.setActivityType(1);
            recentActivityVC.setTaskType(taskType);
            // The colour string is stored in the row's image-URL field.
            recentActivityVC.setImgUrl(selectedColor);
            recentActivityVC.setTimeStamp(System.currentTimeMillis());
            recentActivityVC.setData(secureWalletVC.toString());
            sqLiteHelper.AddActivity(recentActivityVC);

            // Clears the snapshot after the row is stored; a later call to this method takes a
            // fresh one.
            secureWalletVC.setImage("");
        }
    }

    private void addTextWatchers() {
        etName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Keeps both the card preview and the header in step with the name input.
                tvName.setText(etName.getText().toString());
                tvNameHeader.setText(etName.getText().toString());
            }
        });

        etIssuer.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                tvIssuer.setText(etIssuer.getText().toString());
            }
        });

        etNumber.addTextChangedListener(new TextWatcher() {
            // Used both to strip a trailing separator and to split the text into groups.
            private static final char space = ' ';

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Groups the digits in fours by acting only on lengths that are multiples of five
                // (four digits plus a space). Editing the Editable here calls this method again,
                // and each edit leaves a length that is not a multiple of five, so the recursion
                // stops. Example: typing a fifth digit gives "12345" (length 5) and a space is
                // inserted to give "1234 5"; deleting that 5 leaves "1234 ", whose trailing space
                // is then removed.
                try {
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

                            // Inserting at length - 1 puts the space before the digit just typed.
                            // This happens only while the text splits into four or fewer pieces,
                            // so this rule inserts at most four separators.
                            s.insert(s.length() - 1, String.valueOf(space));

                        }

                    }

                } catch (Exception e) {

                    e.printStackTrace();

                }
                // Runs on every change, including the nested calls caused by the edits above; the
                // outermost call runs last, so the preview ends on the fully formatted text.
                tvNumber.setText(etNumber.getText().toString());
            }
        });

        // Fires on both gaining and losing focus. Spaces are removed first because the card
        // patterns are digits-only and the Visa check needs a whole-string match.
        etNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                    if (!etNumber.getText().toString().equals(""))
                        detectWalletCardType(etNumber.getText().toString().replace(" ",""));
            }
        });
    }

    @Override
    public void onClick(View v) {
        // The base class sees the click first; the switch then handles this screen's own view ids.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_done_secure_wallet:
                if (isDataValid()) {
                    if (isUpdateRequest)
                        editSecureWallet();
                    else
                        addSecureWallet();
                }
                break;
            case R.id.tv_cancel_secure_wallet:
                // Leaving without saving returns RESULT_CANCELED with isServerIssue false, so the
                // caller can tell a user cancel from a failed request.
                Intent returnIntent = new Intent();
                returnIntent.putExtra("isServerIssue", false);
                setResult(Activity.RESULT_CANCELED, returnIntent);
                hideKeyboard(AddSecureWalletGroupActivity.this);

                addToRecent(0);
                FirebaseEvents.addFirebaseEvent(AddSecureWalletGroupActivity.this, "VIEW_SECURE_WALLET", new Bundle());
                finish();
                break;
            case R.id.img_delete_wallet:
                showConfirmDeleteDialog();
                break;
            case R.id.tv_copy_card_exp_date:
                // Position 0 of each spinner is treated as nothing chosen, so a date is copied
                // only when both spinners have a real selection; it is copied as the two selected
                // texts joined by a slash.
                if (spMonth.getSelectedItemPosition() != 0 && spYear.getSelectedItemPosition() != 0)
                    GlobalApplication.copyToClipboard(spMonth.getSelectedItem().toString() + "/" + spYear.getSelectedItem().toString(), AddSecureWalletGroupActivity.this);
                break;
        }
    }

    private void showConfirmDeleteDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(R.string.app_name);
        alertDialogBuilder.setMessage(R.string.confirm_delete)
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        FirebaseEvents.addFirebaseEvent(AddSecureWalletGroupActivity.this, "DELETE_SECURE_WALLET", new Bundle());

                        // No request is sent for a delete from this screen; it only returns
                        // isDeleteRequest and the positions in a RESULT_OK intent.
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("isDeleteRequest", true);
                        returnIntent.putExtra("groupPosition", groupPosition);
                        returnIntent.putExtra("childPosition", childPosition);
                        setResult(Activity.RESULT_OK, returnIntent);
                        hideKeyboard(AddSecureWalletGroupActivity.this);
                        finish();
                    }
                })
                .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Sets an error on each blank field in one pass instead of stopping at the first, so both
     * errors can show together; whitespace-only input counts as blank.
     */
    private boolean isDataValid() {
        boolean flag = true;
        if (etName.getText().toString().trim().equals("")) {
            etName.setError("Please enter card holder name");
            flag = false;
        }
        if (etNumber.getText().toString().trim().equals("")) {
            etNumber.setError("Please enter card number");
            flag = false;
        }
        return flag;
    }

    private void editSecureWallet() {
        // This sets the url field itself, not a copy, and addSecureWallet() then uses the
        // field.
        url = GlobalApplication.SERVER_URL + "/rest/notes" + "/" + noteId;
        addSecureWallet();
    }

    /**
     * Builds the request body and starts the task. It reads the url field, so editSecureWallet
     * must set that field before calling here.
     */
    private void addSecureWallet() {
        JSONObject jsonObject = new JSONObject();
        String enKey = null;
        try {
            // If the key cannot be derived, enKey stays null and is still passed to each encrypt
            // call below.
            enKey = Tools.key(Config.user);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            jsonObject.put("color", selectedColor);
            // The category is sent as a string, not as a number.
            jsonObject.put("category", String.valueOf(catId));

            // The body and every attribute are encrypted; color and category are sent in plain
            // text.
            jsonObject.put("body", Tools.encrypt(etBody.getText().toString().trim(), enKey));

            JSONObject jsonAttribute = new JSONObject();
            // Placeholder spinner entries are encrypted too, so an unset year is sent as the
            // encrypted placeholder text.
            jsonAttribute.put("month", Tools.encrypt(String.valueOf(spMonth.getSelectedItem()), enKey));
            jsonAttribute.put("year", Tools.encrypt(String.valueOf(spYear.getSelectedItem()), enKey));
            jsonAttribute.put("type", Tools.encrypt(String.valueOf(spCardType.getSelectedItem()), enKey));
            // Number, name and issuer are read from the preview TextViews, which the watchers keep
            // equal to the inputs; the number therefore includes its grouping spaces.
            jsonAttribute.put("number", Tools.encrypt(tvNumber.getText().toString().trim(), enKey));
            jsonAttribute.put("name", Tools.encrypt(tvName.getText().toString().trim(), enKey));
            jsonAttribute.put("issuer", Tools.encrypt(tvIssuer.getText().toString().trim(), enKey));
            jsonAttribute.put("code", Tools.encrypt(etCVC.getText().toString().trim(), enKey));
            jsonObject.put("attributes", jsonAttribute);
        } catch (JSONException jsonEx) {
            // A failure here leaves jsonObject holding only the keys added so far, and the request
            // below is still sent.
            jsonEx.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // A new task is created for each save because an AsyncTask instance can be executed only
        // once.
        addOrUpdateNote = new AddOrUpdateNote(url, jsonObject.toString());
        addOrUpdateNote.execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The palette is rebuilt on every resume so that the marked swatch matches selectedColor,
        // which edit mode set in onCreate.
        setColors();
    }

    /**
     * Rebuilds the twelve-colour palette and marks the swatch equal to selectedColor. A tap on a
     * swatch then changes the selection, the card tint and selectedColor.
     */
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

        // Clears the flags up to the first match and stops there; entries after the match keep the
        // false they were built with. Example: if selectedColor equals the third entry, entries
        // one and two are set false and the third is set true and tints the card. If nothing
        // matches, every flag is cleared and the card keeps its current background.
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
        horizontalListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // After a tap exactly one swatch stays selected, and its colour is what the next
                // save and the recent-activity row use.
                for (int i = 0; i < colorList.size(); i++) {
                    if (i == position)
                        colorList.get(i).setSelected(true);
                    else
                        colorList.get(i).setSelected(false);
                }
                selectedColor = colorList.get(position).getColor();
                walletColorAdapter.notifyDataSetChanged();
                imgCreditCard.setBackgroundColor(Color.parseColor(colorList.get(position).getColor()));
            }
        });
    }

    @Override
    public void onBackPressed() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("isServerIssue", false);
        setResult(Activity.RESULT_CANCELED, returnIntent);
        hideKeyboard(AddSecureWalletGroupActivity.this);

        addToRecent(0);
        FirebaseEvents.addFirebaseEvent(AddSecureWalletGroupActivity.this, "VIEW_SECURE_WALLET", new Bundle());
        super.onBackPressed();
        finish();
    }

    /**
     * Falls back to a new View when nothing has focus, so getWindowToken has an object to be
     * called on.
     */
    public void hideKeyboard(Activity act) {
        InputMethodManager imm = (InputMethodManager) act.getSystemService(INPUT_METHOD_SERVICE);
        View view = act.getCurrentFocus();
        if (view == null) {
            view = new View(act);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // One listener serves all three spinners, so the source spinner is identified by its view
        // id.
        Spinner tempSpinner = (Spinner) parent;
        if (tempSpinner.getId() == R.id.sp_month)
            tvMonth.setText((CharSequence) spMonth.getSelectedItem());
        if (tempSpinner.getId() == R.id.sp_year)
            tvYear.setText((CharSequence) spYear.getSelectedItem());
        if (tempSpinner.getId() == R.id.sp_card_type)
            setCardTypeImage((String) spCardType.getItemAtPosition(position));

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Sends one save request off the UI thread. Each branch of onPostExecute sets a result and
     * finishes the activity.
     */
    class AddOrUpdateNote extends AsyncTask<String, String, String> {
        /**
         * The task's own copy of the target URL, taken when the task is built; it shadows the
         * activity's url field.
         */
        String url = "";
        String urlParameter = "";
        ProgressDialog progressDialog;

        AddOrUpdateNote(String url, String urlParameter) {
            this.url = url;
            this.urlParameter = urlParameter;
            progressDialog = new ProgressDialog(AddSecureWalletGroupActivity.this);
            progressDialog.setMessage("Loading...");
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog != null) {
                if (!progressDialog.isShowing())
                    progressDialog.show();
            }
        }

        @Override
        protected String doInBackground(String... strings) {
            Log.e(TAG, "doInBackground: url : " + url);
            // The HTTP method is read from the activity's isUpdateRequest when the task runs. The
            // returned string is parsed as JSON in onPostExecute.
            String result = RequestManager.excuteRequestJson(url,
                    GlobalApplication.getAndroidDetail(getApplicationContext()),
                    urlParameter, "application/json", isUpdateRequest ? "PUT" : "POST", GlobalApplication.getDeviceHeader(AddSecureWalletGroupActivity.this));
            return result;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (progressDialog != null) {
                if (progressDialog.isShowing())
                    progressDialog.cancel();
            }
            try {
                // A response containing an id counts as success; any other JSON object takes the
                // failure branch.
                JSONObject jsonObject = new JSONObject(s);
                if (jsonObject.has("id")) {
                    // The returned entry is rebuilt from the widgets, not from the response; only
                    // the id comes from the server.
                    SecureWalletVC updatedWalletVC = new SecureWalletVC();
                    updatedWalletVC.setId(jsonObject.getInt("id"));
                    updatedWalletVC.setColor(selectedColor);
                    updatedWalletVC.setNote(etBody.getText().toString().trim());
                    updatedWalletVC.setName(tvName.getText().toString().trim());
                    updatedWalletVC.setIssuer(tvIssuer.getText().toString().trim());
                    updatedWalletVC.setNumber(tvNumber.getText().toString().trim());
                    updatedWalletVC.setCode(etCVC.getText().toString().trim());
                    updatedWalletVC.setMonth((String) spMonth.getSelectedItem());
                    updatedWalletVC.setYear((String) spYear.getSelectedItem());
                    updatedWalletVC.setType((String) spCardType.getSelectedItem());

                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("SecureWalletVC", updatedWalletVC);
                    returnIntent.putExtra("groupPosition", groupPosition);
                    returnIntent.putExtra("childPosition", childPosition);
                    returnIntent.putExtra("oldCatId", oldCatId);
                    returnIntent.putExtra("oldNoteId", oldNoteId);
                    setResult(RESULT_OK, returnIntent);
                    hideKeyboard(AddSecureWalletGroupActivity.this);

                    // Replaced before addToRecent so the recorded row and snapshot describe the
                    // saved values; for a new entry this also makes the field non-null so the save
                    // is recorded.
                    secureWalletVC = updatedWalletVC;
                    if (isUpdateRequest) {
                        addToRecent(2);
                        FirebaseEvents.addFirebaseEvent(AddSecureWalletGroupActivity.this, "EDIT_SECURE_WALLET", new Bundle());
                    } else {
                        addToRecent(1);
                        FirebaseEvents.addFirebaseEvent(AddSecureWalletGroupActivity.this, "ADD_SECURE_WALLET", new Bundle());
                    }
                    finish();
                } else {
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("isServerIssue", true);
                    // The server's message is passed on only when the response holds an exception
                    // object that has a message string.
                    if (jsonObject.has("exception")) {
                        JSONObject jsonException = jsonObject.getJSONObject("exception");
                        returnIntent.putExtra("message", jsonException.getString("message"));
                    }
                    setResult(Activity.RESULT_CANCELED, returnIntent);
                    hideKeyboard(AddSecureWalletGroupActivity.this);

                    addToRecent(0);
                    FirebaseEvents.addFirebaseEvent(AddSecureWalletGroupActivity.this, "VIEW_SECURE_WALLET", new Bundle());
                    finish();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Intent returnIntent = new Intent();
                returnIntent.putExtra("isServerIssue", true);
                setResult(Activity.RESULT_CANCELED, returnIntent);
                hideKeyboard(AddSecureWalletGroupActivity.this);
                addToRecent(0);
                FirebaseEvents.addFirebaseEvent(AddSecureWalletGroupActivity.this, "VIEW_SECURE_WALLET", new Bundle());
                finish();
            }
        }
    }

    /**
     * Reads the whole asset with a single read sized by available(), then fills the card-type
     * spinner in the order of the "types" array, and detectWalletCardType's selection indexes
     * depend on that order. On an IOException it returns before spCardType is assigned.
     */
    public String loadJSONFromAsset() {
        String json = null;
        try {
            InputStream is = this.getAssets().open("wallet_card_type.json");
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
            JSONObject obj = new JSONObject(json);
            JSONArray jsonArray = obj.getJSONArray("types");
            String[] strings = new String[jsonArray.length()];

            for (int i = 0; i < jsonArray.length(); i++) {
                String t = jsonArray.getString(i);
                strings[i] = t;
            }

            // This is the only place where spCardType is assigned.
            spCardType = findViewById(R.id.sp_card_type);

            ArrayAdapter<String> catAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, strings);
            catAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spCardType.setAdapter(catAdapter);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;

    }

    private void setCardTypeImage(String cardType) {
        // Lower-casing lets the asset names match whatever their case. Names not listed leave the
        // current icon in place, while the four listed names without artwork clear it.
        switch (cardType.toLowerCase(Locale.getDefault())) {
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
     * Draws the view at its already-measured size into an ARGB_8888 bitmap, then stores it as
     * Base64 PNG on secureWalletVC, which must be non-null; addToRecent checks that before
     * calling.
     */
    private void screenShot(View view) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        imgBytes = getBytes(bitmap);
        secureWalletVC.setImage(Base64.encodeToString(imgBytes, Base64.DEFAULT));
    }

    /**
     * Checks run in order and the first match wins. The Visa check requires the whole digit string
     * to fit its pattern; the others match a prefix with lookingAt(). The indices passed to setSelection are positions in the
     * card-type spinner, so they follow the order of the asset's "types" array. Reordering that
     * file changes which type each branch picks. Index 0 is the fallback when nothing matches.
     */
    private void detectWalletCardType(CharSequence accountNumber) {
        // These two prefix checks do not change the selection
        Pattern PATTERN = Pattern.compile("(4026|417500|4405|4508|4844|4913|4917)\\d+");
        Matcher matcher = PATTERN.matcher(accountNumber);
        matcher.matches();
        Pattern PATTERN1 = Pattern.compile("(636)");
        Matcher matcher1 = PATTERN1.matcher(accountNumber);
        matcher1.matches();
        // Needs exactly sixteen digits: a 4, then twelve digits, then three more. For example, any
        // sixteen-digit number starting with 4 selects index 1.
        Pattern VISA_PATTERN = Pattern.compile("4[0-9]{12}(?:[0-9]{3})");
        Matcher matcher2 = VISA_PATTERN.matcher(accountNumber);
        if (matcher2.matches()) {
            spCardType.setSelection(1);
            return;
        }
        // lookingAt needs only a three-digit prefix: "5412..." selects index 2, while numbers
        // starting "50" or "56" fall through to later checks.
        Pattern MASTER_CARD_PATTERN = Pattern.compile("5[1-5][0-9]");
        Matcher matcher3 = MASTER_CARD_PATTERN.matcher(accountNumber);
        if (matcher3.lookingAt()) {
            spCardType.setSelection(2);
            return;
        }
        // "34" or "37" followed by one more digit selects index 3; "36" is left for the next
        // pattern.
        Pattern AMERICAN_EXPRESS_PATTERN = Pattern.compile("3[47][0-9]");
        Matcher matcher4 = AMERICAN_EXPRESS_PATTERN.matcher(accountNumber);
        if (matcher4.lookingAt()) {
            spCardType.setSelection(3);
            return;
        }
        // Accepts 300 to 305, 36 or 38 followed by one more digit; for example, "3056" selects
        // index 4.
        Pattern DINERS_CLUB_PATTERN = Pattern.compile("3(?:0[0-5]|[68][0-9])[0-9]");
        Matcher matcher5 = DINERS_CLUB_PATTERN.matcher(accountNumber);
        if (matcher5.lookingAt()) {
            spCardType.setSelection(4);
            return;
        }
        // Needs five digits: 6011 or 65 followed by two digits, then one more digit. For example,
        // "60115" selects index 5, while "6304" falls through.
        Pattern DISCOVER_PATTERN = Pattern.compile("6(?:011|5[0-9]{2})[0-9]");
        Matcher matcher6 = DISCOVER_PATTERN.matcher(accountNumber);
        if (matcher6.lookingAt()) {
            spCardType.setSelection(5);
            return;
        }
        // 2131 and 1800 match as written; the 35 branch needs five digits, so "35281" selects
        // index 6.
        Pattern JCB_PATTERN = Pattern.compile("(?:2131|1800|35\\d{3})");
        Matcher matcher7 = JCB_PATTERN.matcher(accountNumber);
        if (matcher7.lookingAt()) {
            spCardType.setSelection(6);
            return;
        }
        // This two-digit check runs before the list below, so any number starting with 62 or 88
        // selects index 7 here.
        Pattern forbrugsforeningen_PATTERN = Pattern.compile("(62|88)");
        Matcher matcherforbrugsforeningen = forbrugsforeningen_PATTERN.matcher(accountNumber);
        if (matcherforbrugsforeningen.lookingAt()) {
            spCardType.setSelection(7);
            return;
        }
        // Reached only after every earlier check fails; for example, "5018" fails the 5[1-5] test
        // because its second digit is 0, and it selects index 8 here.
        Pattern Dankort_PATTERN = Pattern.compile("(5018|5020|5038|5612|5893|6304|6759|6761|6762|6763|0604|6390)");
        Matcher matcherDankort = Dankort_PATTERN.matcher(accountNumber);
        if (matcherDankort.lookingAt()) {
            spCardType.setSelection(8);
            return;
        }
        // 5019 is not in the list above, so it reaches this check and selects index 10.
        Pattern Maestro_PATTERN = Pattern.compile("(5019)");
        Matcher matcherMaestro = Maestro_PATTERN.matcher(accountNumber);
        if (matcherMaestro.lookingAt()) {
            spCardType.setSelection(10);
            return;
        }
        // Fallback when no pattern matched: the first entry of the card-type list.
        spCardType.setSelection(0);
    }
}
