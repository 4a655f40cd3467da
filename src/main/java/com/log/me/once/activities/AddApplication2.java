package com.log.me.once.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.log.me.once.R;
import com.log.me.once.ads.AdBannerControl;
import com.log.me.once.autofill.Passkey;
import com.log.me.once.database.SQLiteHelper;
import com.log.me.once.extension.Config;
import com.log.me.once.extension.Group;
import com.log.me.once.extension.HOTP;
import com.log.me.once.extension.Input;
import com.log.me.once.extension.LoginType;
import com.log.me.once.extension.Permissions;
import com.log.me.once.extension.Site;
import com.log.me.once.extension.SiteList;
import com.log.me.once.extension.SitePermissions;
import com.log.me.once.extension.Tools;
import com.log.me.once.helpers.GlobalApplication;
import com.log.me.once.helpers.RequestManager;
import com.log.me.once.http.HttpException;
import com.log.me.once.http.tasks.SiteDelete;
import com.log.me.once.http.tasks.SiteUpdate;
import com.log.me.once.models.RecentActivityVC;
import com.log.me.once.utils.ApplicationUtils;
import com.squareup.picasso.Picasso;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen for adding or editing one site. It takes an optional "site" parcelable and an optional
 * "autofill" string. An id above 0 means an existing site.
 */
public class AddApplication2 extends FanBaseActivity2 {

    TextInputEditText edName, edLink, edUsername, edPassword, edPasskey, edNote, edTotp, edGroup;
    TextInputLayout edNoteLayout;
    Group group;

    ImageView imgBack;
    ImageView imgSite;
    Button btnSave;
    Button btndelete;
    Space btndeleteSpacer;

    public static boolean addedSite = false;
    TextView tv_title;
    TextView tv_site_name;

    ConstraintLayout passwordLayout, passkeyLayout, totpLayout;
    LinearLayout llUnamePass;
    LinearLayout llMain_layout_my_profile;
    ProgressDialog progressDialog;

    private static final int REQ_PASS_GEN = 85;
    private static final int REQ_GET_ADD_FAV = 945;
    ImageView imgPassGenIcon;

    SQLiteHelper sqLiteHelper;
    Site site;
    AdBannerControl adBanner;
    CircularProgressIndicator progressBar;
    Timer progressTimer;
    boolean progressTimerRunning = false;
    ImageView imgShowPass;
    ImageView imgShowTotp;
    String autofill;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Window features must be requested before any content view is set, so this has to come
        // before initBasecontrols.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        initBasecontrols(R.layout.add_aplication, R.layout.fan);

        // The typed getParcelableExtra overload only exists from API 33. Older versions need the
        // untyped call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.site = getIntent().getParcelableExtra("site", Site.class);
        } else {
            this.site = getIntent().getParcelableExtra("site");
        }

        autofill = getIntent().getStringExtra("autofill");

        // Autofill path: look for a saved site whose URL regex matches the autofill URL and whose
        // username matches. The username and password that came in are then written over the
        // values of the first match.
        if (autofill != null && site != null) {
            String autofillUrl = site.login.getUrl();
            String autofillUsername = site.login.inputs.getUsername().getValue();
            String autofillPassword = site.login.inputs.getPassword().getValue();

            List<Site> auofillsites;

            //Collect saved sites matching the autofill url and username
            if (Config.user != null) {
                auofillsites = Config.user.sites.stream().filter(new Predicate<Site>() {
                    @Override
                    public boolean test(Site s) {
                        // Sites with an empty regex never match. An empty or null autofill
                        // username never matches either.
                        if (s.login != null && s.login.getRegex().length() > 0 &&
                                s.login.getRegexPattern().matcher(autofillUrl).find()) {

                            if (autofillUsername != null && autofillUsername.length() > 0
                                    && autofillUsername.equalsIgnoreCase(s.decrypt(s.login.inputs.getUsername(), ""))) {
                                return true;
                            }
                        }

                        return false;
                    }
                })
                        .collect(Collectors.toList());
            } else {
                auofillsites = new ArrayList<>();
            }

            // Only the first match is used, so when several match, the order of Config.user.sites
            // decides. With no match, the incoming site is shown unchanged.
            if (auofillsites.size() > 0) {
                this.site = auofillsites.get(0).cloneSafe();
                this.site.login.inputs.getUsername(true).setValue(autofillUsername);
                this.site.login.inputs.getPassword(true).setValue(autofillPassword);
            }
        }

        // With no "site" extra, the screen starts on a blank site, whose id is not above 0, so it
        // runs in add mode.
        if (this.site == null) {
            this.site = new Site();
        }

        // Permission bits used below. Bit 2 shows the login fields, bit 4 allows editing and
        // saving, and bit 64 shows the note.
        boolean isLoginAllow = site.allowed(Permissions.Read);
        boolean isUpdateAppAllow = site.allowed(Permissions.Update);
        boolean isNoteAllow = site.allowed(SitePermissions.Note);

        adBanner = new AdBannerControl(this);
        adBanner.loadBanner(findViewById(R.id.adViewGoogle));

        sqLiteHelper = new SQLiteHelper(this);
        llUnamePass = findViewById(R.id.llUnamePass);
        llMain_layout_my_profile = findViewById(R.id.main_layout_my_profile);
        imgPassGenIcon = findViewById(R.id.imgPassGenIcon);
        imgPassGenIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                PasswordGeneratorActivity.activity = AddApplication2.this;
                InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(AddApplication2.this.edLink.getWindowToken(), 0);

                Intent in = new Intent(AddApplication2.this, PasswordGeneratorActivity.class);
                startActivityForResult(in, REQ_PASS_GEN);
            }
        });

        passwordLayout = findViewById(R.id.password_layout);
        passkeyLayout = findViewById(R.id.passkey_layout);
        totpLayout = findViewById(R.id.totp_layout);
        imgShowPass = findViewById(R.id.imgShowPass);
        imgShowTotp = findViewById(R.id.imgShowTotp);


        imgBack = findViewById(R.id.imgBack);
        imgBack.setOnClickListener(this);

        imgSite = findViewById(R.id.img_site);

        btnSave = findViewById(R.id.btnSave);
        btnSave.setOnClickListener(this);

        edLink = findViewById(R.id.edLink);
        edName = findViewById(R.id.edName);
        edGroup = findViewById(R.id.edGroup);
        edUsername = findViewById(R.id.edUsername);
        edPassword = findViewById(R.id.edPassword);
        edPasskey = findViewById(R.id.edPasskey);
        edTotp = findViewById(R.id.edTotp);

        edNote = findViewById(R.id.edNote);
        // The note is editable only with update permission and while showAds is false. fetNote
        // applies the same rule again after loading.
        edNote.setEnabled(isUpdateAppAllow && !GlobalApplication.showAds);

        edNoteLayout = findViewById(R.id.edNoteLayout);

        edNote.setVisibility(isNoteAllow ? View.VISIBLE : View.GONE);

        imgShowPass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (edPassword.getInputType() != (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)) {
                    edPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    edPassword.setInputType((InputType.TYPE_TEXT_VARIATION_PASSWORD
                            | InputType.TYPE_CLASS_TEXT));
                }
            }
        });

        imgShowTotp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (edTotp.getInputType() != (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)) {
                    edTotp.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    edTotp.setInputType((InputType.TYPE_TEXT_VARIATION_PASSWORD
                            | InputType.TYPE_CLASS_TEXT));
                }
            }
        });

        tv_site_name = findViewById(R.id.tv_site_name);

        btndelete = findViewById(R.id.btn_delete);
        btndelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final AlertDialog.Builder builder = new AlertDialog.Builder(AddApplication2.this);
                builder.setTitle(R.string.app_name);
                builder.setMessage(R.string.confirm_delete)
                        .setCancelable(false)
                        .setPositiveButton(getResources().getString(R.string.yes),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        if (GlobalApplication.checkNetworkConnection(AddApplication2.this)) {
                                            // Without a network connection the dialog just closes
                                            // and nothing is deleted.
                                            new deleteSite().execute(String.valueOf(site.getId()));
                                        }
                                        dialog.cancel();
                                    }
                                })
                        .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();

            }
        });

        btndeleteSpacer = findViewById(R.id.btn_delete_spacer);

        edGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sites in the Shares and Beneficiaries groups cannot be moved. For them the picker is not opened.
                if (site.getGroup().getId() == Group.Shares || site.getGroup().getId() == Group.Beneficiaries) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(AddApplication2.this);
                    builder.setMessage(getResources().getString(R.string.you_cant_move_app_to_other_grp))
                            .setCancelable(false)
                            .setPositiveButton(getResources().getString(R.string.ok),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(final DialogInterface dialog, final int id) {
                                            dialog.cancel();
                                        }
                                    });
                    final AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    Intent intentGroup = new Intent(AddApplication2.this, SelectCloud.class);
                    // The current group id is passed so the picker knows the present selection.
                    intentGroup.putExtra("selectedGroupId", site.getGroup().getId());
                    startActivityForResult(intentGroup, REQ_GET_ADD_FAV);
                }
            }
        });

        progressBar = findViewById(R.id.progressBar);

        tv_title = findViewById(R.id.tv_title);
        tv_title.setText(site.getId() > 0 ? getResources().getString(R.string.site_edit) : getResources().getString(R.string.add_app));
        btnSave.setText(site.getId() > 0 ? getResources().getString(R.string.save) : getResources().getString(R.string.add));
        btnSave.setVisibility(isUpdateAppAllow ? View.VISIBLE : View.GONE);
        btndelete.setVisibility(site.getId() > 0 ? View.VISIBLE : View.GONE);
        // Config.user must be set here; it is dereferenced without a null check.
        btndelete.setText(getResources().getString((Config.user.isBusiness() || !site.hasUser()) ? R.string.delete : R.string.remove_share));
        btndeleteSpacer.setVisibility(site.getId() > 0 ? View.VISIBLE : View.GONE);

        String name = site.getName();
        String url = site.login.getUrl();

        edName.setText(name);
        tv_site_name.setText(name);
        edLink.setText(url);

        edGroup.setText(site.getGroup().getName());
        if (!site.getImage().isEmpty()) {
            Picasso.get().load(site.getImage()).into(imgSite);
        } else {
            imgSite.setImageResource(R.drawable.site_image);
        }


        // Stored, decrypted values are shown only for an existing site opened without autofill.
        // New sites and autofill use the raw input values in the else branch.
        if (site.getId() > 0 && autofill == null) {

            if (isNoteAllow) {
                Log.d("CheckNote", "API call Note");
                Log.d("CheckNote", "NoteID: " + site.getId());
                new fetNote(site).execute();
            }

            // All three credential layouts are hidden first, and then only the one matching the
            // login type is shown.
            passkeyLayout.setVisibility(View.GONE);
            passwordLayout.setVisibility(View.GONE);
            totpLayout.setVisibility(View.GONE);

            llUnamePass.setVisibility(isLoginAllow ? View.VISIBLE : View.GONE);

            // login type 1: username/password form
            if (isLoginAllow && this.site.login.getType() == LoginType.Password) {
                passwordLayout.setVisibility(View.VISIBLE);

                edUsername.setText(site.decrypt(site.login.inputs.getUsername(), ""));
                edUsername.setEnabled(isUpdateAppAllow);

                edPassword.setText(site.decrypt(site.login.inputs.getPassword(), ""));
                edPassword.setEnabled(isUpdateAppAllow);
            }

            // login type 8: passkey
            if (isLoginAllow && this.site.login.getType() == LoginType.Passkey) {
                passkeyLayout.setVisibility(View.VISIBLE);

                try {
                    Passkey passkey = this.site.decrypt().getPasskey();

                    Date createdDate;

                    // The passkey's own creation time is parsed as an ISO-8601 instant. If it is
                    // empty, the site's creation time in seconds is used, times 1000 for Date's
                    // milliseconds (1_000 s becomes 1_000_000 ms).
                    if (!passkey.getCreated().isEmpty()) {
                        Instant instant = Instant.parse(passkey.getCreated());
                        createdDate = Date.from(instant);
                    } else {
                        createdDate = new Date(site.getCreated() * 1000L);
                    }

                    edUsername.setText(passkey.getUserName());
                    edUsername.setEnabled(false);

                    // Locale.ENGLISH keeps the month name in English whatever the device language.
                    String createdText = getResources().getString(R.string.created) + " " + new SimpleDateFormat("MMMM dd yyyy hh:mm a", Locale.ENGLISH).format(createdDate);
                    edPasskey.setText(createdText);
                    edPasskey.setEnabled(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (this.site.login.inputs.getTotp() != null) {
                totpLayout.setVisibility(View.VISIBLE);
                // A space is inserted after every three characters and the trailing one is
                // trimmed. "123456" becomes "123 456", and "12345678" becomes "123 456 78".
                edTotp.setText(HOTP.gen(this.site).replaceAll(".{3}", "$0 ").trim());
                // This only sets a flag. The timer itself is started in onStart, which runs after
                // onCreate.
                progressTimerRunning = true;
            }
        } else {
            passkeyLayout.setVisibility(View.GONE);
            totpLayout.setVisibility(View.GONE);

            Input username = this.site.login.inputs.getUsername();
            if (username != null)
                edUsername.setText(username.getValue());

            Input password = this.site.login.inputs.getPassword();
            if (password != null)
                edPassword.setText(password.getValue());

            // The autofill source gave a password input with no value. The user is warned and
            // focus goes to the password field so it can be typed in.
            if (password != null && password.getValue() == null && autofill != null) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getResources().getString(R.string.masked_password));
                builder.setMessage(getResources().getString(R.string.masked_password_message, autofill))
                        .setCancelable(false)
                        .setPositiveButton(getResources().getString(R.string.i_understand),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, final int id) {
                                        dialog.cancel();
                                        edPassword.requestFocus();
                                    }
                                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }

    /**
     * The progress bar is seeded from the wall-clock second, folded into 0..30. For example, 45
     * gives 15, 30 stays 30 and 0 stays 0. The task then runs at once and every 1000 ms after
     * that.
     */
    private void scheduleTimer() {

        if (progressTimerRunning) {
            int seconds = LocalDateTime.ofInstant(Instant.now(), ZoneId.systemDefault()).getSecond();
            progressBar.setProgress(seconds > 30 ? seconds - 30 : seconds);

            progressTimer = new Timer();
            progressTimer.schedule(new ProgressTask(), 0, 1000);
        }
    }

    /**
     * Clearing the field makes repeated calls harmless. A cancelled Timer cannot be reused, so
     * scheduleTimer always creates a new one.
     */
    private void stopTimer() {
        if (progressTimer != null) progressTimer.cancel();
        progressTimer = null;
    }

    /**
     * Runs on the Timer's thread, so every view change is posted to the UI thread. The bar
     * advances by 1 each second and wraps to 0 at its max. The code is regenerated on every tick,
     * not only at the wrap.
     */
    private class ProgressTask extends TimerTask {
        public void run() {
            AddApplication2.this.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        // this will be called every second
                        int max = progressBar.getMax();

                        progressBar.incrementProgressBy(1);
                        if (progressBar.getProgress() >= max) {
                            progressBar.setProgress(0);
                        }

                        edTotp.setText(HOTP.gen(AddApplication2.this.site).replaceAll(".{3}", "$0 ").trim());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * The timer lives only between onStart and onStop, so no ticks run while the screen is not
     * visible.
     */
    @Override
    protected void onStart() {
        super.onStart();
        try {
            scheduleTimer();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            stopTimer();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes a save progress dialog that is still showing when the user comes back to this screen.
     * It runs before super.onResume.
     */
    @Override
    protected void onResume() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onResume();
    }

    @Override
    protected void onBackAction() {
        // Only existing sites are logged to recent activity on back, with task type 0.
        if (site != null && site.getId() > 0)
            addToRecent(0, site);

        finish();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v == imgBack) {
            onBackAction();
        } else if (v == btnSave) {
            // Only an exactly empty name is rejected. A name made only of spaces passes.
            if (edName.getText().toString().equals("")) {
                Toast toast = Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.plz_enter_app_name),
                        Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            } else {
                // The dialog is shown before the network check, so it appears even when nothing is
                // sent. It is cancelable, and onResume also dismisses it.
                progressDialog = new ProgressDialog(AddApplication2.this);
                progressDialog.setMessage(getResources().getString(R.string.plz_wait));
                progressDialog.setCancelable(true);
                progressDialog.show();

                if (GlobalApplication.checkNetworkConnection(AddApplication2.this)) {
                    new PutSite(site, group, AddApplication2.this).execute();
                }
            }
        }
    }

    /**
     * Stores a recent-activity row for the site. Callers pass t as 0 on back, 1 after adding and 2
     * after saving. If a setter throws, the partly filled record is still stored.
     */
    private void addToRecent(int t, Site site) {
        RecentActivityVC recentActivityVC = new RecentActivityVC();
        try {
            recentActivityVC.setUserId(String.valueOf(Config.user.getId()));
            recentActivityVC.setActivityId(site.getId());
            recentActivityVC.setActivityType(SQLiteHelper.APP_ACTIVITY);
            recentActivityVC.setTaskType(t);
            recentActivityVC.setImgUrl(site.getImage());
            recentActivityVC.setTimeStamp(System.currentTimeMillis());
            recentActivityVC.setData(site.toJson().toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        sqLiteHelper.AddActivity(recentActivityVC);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_PASS_GEN && resultCode == RESULT_OK) {
            edPassword.setText(data.getStringExtra("password"));
        } else if (requestCode == REQ_GET_ADD_FAV && resultCode == RESULT_OK) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // The same API 33 split as for the "site" extra applies here.
                group = data.getParcelableExtra("group", Group.class);
            } else {
                group = data.getParcelableExtra("group");
            }

            // If no group came back, the null dereference is caught and the field keeps its old
            // text.
            try {
                edGroup.setText(group.getName());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Deletes the current site on the server. On success, it removes the first entry with the same
     * id from Config.user.sites, Dashboard.arraySort and Dashboard.rows. It then flags Dashboard
     * and finishes.
     */
    class deleteSite extends SiteDelete {
        private ProgressDialog progressDialog;
        private String errorMessage;

        public deleteSite() {
            super(AddApplication2.this);
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(AddApplication2.this);
            progressDialog.setMessage(AddApplication2.this.getResources().getString(R.string.plz_wait));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Result result) {
            super.onPostExecute(result);
            try {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // On failure, the lists are left untouched and the screen stays open.
            if (result.error != null) {
                ApplicationUtils.showDialog(AddApplication2.this, getResources().getString(R.string.failure), result.error.getMessage());
            } else {
                try {
                    SiteList sites = Config.user.sites;
                    int id = AddApplication2.this.site.getId();

                    for (int siteIndex = 0; siteIndex < sites.size(); siteIndex++) {
                        if (sites.get(siteIndex).getId() == id) {
                            Site removed = sites.remove(siteIndex);
                            // arraySort is searched by id separately, since its entries are looked
                            // up there rather than by index.
                            Dashboard.arraySort.remove(Dashboard.arraySort.getById(removed.getId()));
                            break;
                        }
                    }

                    SiteList rows = Dashboard.rows;
                    for (int siteIndex = 0; siteIndex < rows.size(); siteIndex++) {
                        if (rows.get(siteIndex).getId() == id) {
                            rows.remove(rows.get(siteIndex));
                            break;
                        }
                    }

                    // Tells Dashboard that a site was removed while this screen was open.
                    Dashboard.SiteDeleted = true;
                    AddApplication2.this.finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Loads the site's note from the server. While the request runs, the note field is disabled
     * and shows a spinner as its end icon.
     */
    class fetNote extends AsyncTask<String, Void, String> {
        Site site;
        Drawable progressDrawable;

        fetNote(Site site) {
            this.site = site;
            progressDrawable = getProgressBarDrawable(AddApplication2.this);
        }

        /**
         * Takes the indeterminate drawable of the theme's small progress bar style. onPreExecute
         * casts it to Animatable to start the spin.
         */
        Drawable getProgressBarDrawable(Context context) {
            TypedValue typedValue = new TypedValue();
            context.getTheme().resolveAttribute(android.R.attr.progressBarStyleSmall, typedValue, false);

            int[] attribute = new int[]{android.R.attr.indeterminateDrawable};
            TypedArray array = context.obtainStyledAttributes(typedValue.data, attribute);
            Drawable drawable = array.getDrawable(0);

            array.recycle();

            return drawable;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            edNote.setEnabled(false);
            edNoteLayout.setEndIconMode(TextInputLayout.END_ICON_CUSTOM);
            edNoteLayout.setEndIconDrawable(progressDrawable);
            ((Animatable) progressDrawable).start();
        }

        @Override
        protected String doInBackground(String... params) {
            String url = GlobalApplication.SERVER_URL + "/rest/notes/?site=" + site.getId();
            String response = RequestManager.excuteRequest(url,
                    GlobalApplication.getAndroidDetail(getApplicationContext()), "", "application/json", "GET", GlobalApplication.getDeviceHeader(AddApplication2.this));

            Log.d("CheckNote", "URL API: " + url);

            return response;
        }

        @Override
        protected void onPostExecute(String response) {
            // Restores the same enable rule as onCreate, whatever the outcome of the request.
            boolean isUpdateAppAllow = site.allowed(Permissions.Update);
            edNote.setEnabled(isUpdateAppAllow && !GlobalApplication.showAds);
            edNoteLayout.setEndIconMode(TextInputLayout.END_ICON_NONE);
            edNoteLayout.setEndIconDrawable(null);
            try {
                JSONObject jsonObject = new JSONObject(response);

                int totalNotes;

                totalNotes = jsonObject.getInt("total");
                // With a total of 0 the note field keeps its current text. Only the first note is
                // read.
                if (totalNotes > 0) {
                    JSONArray noteArray = jsonObject.getJSONArray("notes");
                    JSONObject jsonObject0 = noteArray.getJSONObject(0);
                    String bodyNote;
                    String finalText = "";
                    try {
                        bodyNote = jsonObject0.getString("body");
                        // If the body is missing or cannot be decrypted, the field is set to an
                        // empty string.
                        finalText = Tools.decrypt(bodyNote, Tools.key(site));
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.d("CheckNote", "Error");
                    }

                    edNote.setText(finalText);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            super.onPostExecute(response);
        }
    }

    /**
     * Sends the form as an add or update. All values are read from the views at construction time,
     * so later edits are not included.
     */
    class PutSite extends SiteUpdate {

        boolean updating;

        public PutSite(Site site, Group group, Context context) {
            super(site, context);

            Input usernameInput = site.login.inputs.getUsername(true).cloneSafe();
            usernameInput.setValue(edUsername.getText().toString());
            Input passwordInput = site.login.inputs.getPassword(true).cloneSafe();
            passwordInput.setValue(edPassword.getText().toString());

            // The id, not the form, decides between add and update, and with it the toast and the
            // recent-activity task type.
            updating = site.getId() > 0;
            this.name = edName.getText().toString();
            this.url = edLink.getText().toString();
            // The group is sent only when the user picked one in this session. An id of 0 or below
            // is sent as "default".
            if (group != null)
                this.group = group.getId() > 0 ? String.valueOf(group.getId()) : "default";
            // A disabled note field sends null. That happens without permission, while showAds is
            // on, and while fetNote is still loading.
            this.note = edNote.isEnabled() ? edNote.getText().toString() : null;
            // Order matters: username first, then password.
            this.inputs = Arrays.asList(usernameInput, passwordInput);
        }

        @Override
        protected void onLoaded(Site site) {
            addedSite = true;

            if (!updating) {
                addToRecent(1, site);
                Toast.makeText(AddApplication2.this, R.string.site_added, Toast.LENGTH_LONG).show();
            } else {
                addToRecent(2, site);
                Toast.makeText(AddApplication2.this, R.string.site_saved, Toast.LENGTH_LONG).show();
            }

            AddApplication2.this.finish();
        }

        @Override
        protected void onError(Exception error) {
            // A 401 response logs the user out. Every other error is shown in a dialog.
            if (error instanceof HttpException && ((HttpException) error).getErrorStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                GlobalApplication.logout(context);
            } else {
                ApplicationUtils.showDialog(context, "failure", error.getMessage());
            }
        }
    }
}
