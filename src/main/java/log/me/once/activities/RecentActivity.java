/*
 * Shows the user's logged activity records from the local database in a list and turns a tap on a
 * row into navigation. onResume reloads the records through SQLiteHelper and rebinds the adapter.
 * onItemClick reads the same list by position, so the list field and the adapter must stay in
 * step. redirectToViewActivity decodes the record's type code: types up to 2 carry a JSON payload
 * that is rebuilt into a model and handed to an edit screen, while other codes switch tabs on
 * Starting or open another screen. The home button and the back action both set static Dashboard
 * and Starting flags before relaunching Starting.
 */
package log.me.once.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import database.SQLiteHelper;

import java.util.ArrayList;

import log.me.once.R;
import log.me.once.adapters.RecentActivityAdapter;
import log.me.once.extension.Site;
import log.me.once.helpers.GlobalApplication;
import log.me.once.utils.Storage;

import models.RecentActivityVC;
import models.SecureNoteVC;
import models.SecureWalletVC;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on FanBaseActivity2 for initBasecontrols, onClick, drawerLayout and drawerView. This
 * class is both the click listener for the home button and the item listener for the list.
 */
public class RecentActivity extends FanBaseActivity2 implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Created in initControls during onCreate and read in onResume, so it exists before the first
     * resume.
     */
    private SQLiteHelper sqLiteHelper;
    /**
     * Replaced on every resume by the database result. Item taps index into it, so it must be the
     * same list the adapter shows. If the database returns null, the previous list stays.
     */
    private ArrayList<RecentActivityVC> recentActivityVCs = new ArrayList<>();
    private LinearLayout llGoAdFree;
    private ListView listView;
    private RecentActivityAdapter recentActivityAdapter;
    /**
     * Both are opened from the same preferences name and are always passed together to Storage.
     */
    private SharedPreferences pref, deviceSharedPreferences;
    private ImageView imgBack;
    private LinearLayout imgHome, fanmenu;

    /**
     * Fills the layad container through GlobalApplication.showAds. It is called once from
     * onCreate, after the layout is set.
     */
    private void addBanner() {
        LinearLayout layad = (LinearLayout) findViewById(R.id.layad);
        GlobalApplication.showAds(layad);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before any findViewById here, because it sets the content and fan menu layouts
        // that addBanner and initControls look up.
        initBasecontrols(R.layout.recent_activity_new, R.layout.fan);
        pref = getSharedPreferences(GlobalApplication.PREFS_NAME, 0);
        deviceSharedPreferences = getSharedPreferences(GlobalApplication.PREFS_NAME, 0);

        addBanner();


        initControls();
    }

    private void initControls() {

        sqLiteHelper = new SQLiteHelper(this);
        imgHome = (LinearLayout) findViewById(R.id.img_home);
        imgHome.setOnClickListener(this);
        fanmenu = (LinearLayout)findViewById(R.id.fanmenu);

        llGoAdFree = (LinearLayout) findViewById(R.id.ll_ad_free_note);
        // Only the exact stored text "false" hides the ad-free note. Any other stored value leaves
        // it visible.
        if (Storage.getString("showAds", pref, deviceSharedPreferences).equals("false")) {
            llGoAdFree.setVisibility(View.GONE);
        } else {
            llGoAdFree.setVisibility(View.VISIBLE);
        }

        listView = (ListView) findViewById(R.id.lv_recent_activity);
        listView.setOnItemClickListener(this);

        imgBack = (ImageView) findViewById(R.id.imgBack);

        // The fan menu button acts as back, so it runs the same dashboard relaunch as
        // onBackPressed.
        fanmenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

    }

    @Override
    public void onBackPressed() {
        // super runs first, so this activity is already finishing before the static Dashboard and
        // Starting flags are set and Starting is launched.
        super.onBackPressed();
        // Pauses the web views held by Browser before leaving, as the home button path also does.
        Browser.PauseAllWebviews();
        Dashboard.isMobileDashboard = true;
        Dashboard.doGrid = false;
        Starting.goToDashBoard = true;
        Intent i = new Intent(RecentActivity.this, Starting.class);
        startActivity(i);
    }

    @Override
    protected void onResume() {

        // Reloaded on every resume, so records added while another screen was on top appear on
        // return. A null result keeps the earlier list and adapter.
        recentActivityVCs = sqLiteHelper.getAllActivities();
        if (recentActivityVCs != null) {
            recentActivityAdapter = new RecentActivityAdapter(this, recentActivityVCs);
            listView.setAdapter(recentActivityAdapter);
        }
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        // The base class sees every click first; this class only adds handling for the home
        // button.
        super.onClick(v);
        if (v.getId() == R.id.img_home) {
            Browser.PauseAllWebviews();
            Dashboard.isMobileDashboard = true;
            Dashboard.doGrid = false;
            Starting.goToDashBoard = true;
            Intent i = new Intent(RecentActivity.this, Starting.class);
            startActivity(i);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The position indexes the list loaded in onResume, which is the list the adapter was
        // built from. For example, tapping the third row reads index 2.
        RecentActivityVC recentActivityVC = recentActivityVCs.get(i);
        redirectToViewActivity(recentActivityVC.getActivityType(), recentActivityVC.getData());
    }

    /**
     * Chooses a destination from the activity type code. Codes up to 2, including negative ones,
     * go through JSON parsing. Codes 4 through 9 each have their own branch. Code 3 and any code
     * above 9 do nothing.
     */
    private void redirectToViewActivity(int type, String data) {

        // types 0-2 carry a JSON payload: 0 = secure note, 1 = wallet entry, 2 = site
        if (type <= 2) {

            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // A payload that fails to parse leaves jsonObject null, so the tap is ignored after
            // the stack trace is printed.
            if (jsonObject == null) {
                return;
            }

            switch (type) {
                case 0: {
                    // A missing or wrongly typed key throws from getInt or getString and is caught
                    // here, so the editor is not opened.
                    try {
                        SecureNoteVC secureNoteVC = new SecureNoteVC();
                        secureNoteVC.setNoteId(jsonObject.getInt("noteId"));
                        secureNoteVC.setColor(jsonObject.getString("color"));
                        secureNoteVC.setBody(jsonObject.getString("body"));
                        secureNoteVC.setTitle(jsonObject.getString("title"));
                        secureNoteVC.setCategoryId(jsonObject.getInt("categoryId"));
                        secureNoteVC.setSiteId(jsonObject.getInt("siteId"));

                        Intent intent = new Intent(this, AddSecureNotesActivity.class);
                        // The note is sent as an update request, with both list positions set to
                        // -1 and the rebuilt note attached.
                        intent.putExtra("groupPosition", -1);
                        intent.putExtra("childPosition", -1);
                        intent.putExtra("isUpdateRequest", true);
                        intent.putExtra("SecureNoteVC", secureNoteVC);
                        startActivity(intent);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
                }
                case 1: {
                    try {
                        SecureWalletVC secureWalletVC = new SecureWalletVC();
                        secureWalletVC.setId(jsonObject.getInt("id"));
                        secureWalletVC.setNote(jsonObject.getString("note"));
                        secureWalletVC.setCode(jsonObject.getString("code"));
                        secureWalletVC.setColor(jsonObject.getString("color"));
                        secureWalletVC.setMonth(jsonObject.getString("month"));
                        secureWalletVC.setYear(jsonObject.getString("year"));
                        secureWalletVC.setIssuer(jsonObject.getString("issuer"));
                        secureWalletVC.setName(jsonObject.getString("name"));
                        secureWalletVC.setNumber(jsonObject.getString("number"));
                        secureWalletVC.setType(jsonObject.getString("type"));

                        // Opens the wallet editor in update mode, with positionToEdit -1 and the
                        // rebuilt entry attached.
                        Intent intent = new Intent(this, AddSecureWalletGroupActivity.class);
                        intent.putExtra("isUpdateRequest", true);
                        intent.putExtra("positionToEdit", -1);
                        intent.putExtra("SecureWalletVC", secureWalletVC);
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;
                }
                case 2: {
                    try {

                        // Set before the Site is built, so it is assigned even when the payload
                        // later proves unusable.
                        AddApplication2.activity = this;
                        Site site = new Site(jsonObject);
                        // Only a Site whose inner site field was filled switches to tab 9 in edit
                        // mode and finishes this screen. Otherwise the only change is
                        // AddApplication2.activity.
                        if(site.site != null) {
                            GlobalApplication.selectedsite = site;
                            AddApplication2.isInEditMode = true;
                            Starting.switchTab(9);
                            finish();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
                }
                default:
                    break;
            }
        } else if (type == 6) {
            // Types 6, 8 and 9 only switch Starting to a fixed tab: 6 goes to 26, 8 to 24 and 9 to
            // 25.
            Starting.switchTab(26);
        }else if (type == 8) {
            Starting.switchTab(24);
        } else if(type == 5){

            // Type 5 turns on private browsing and loads a blank page in Browser. If that load
            // throws, an alert is shown and tab 1 is selected.
            Browser.isPrivate = true;
            try {
                Browser.LoadUrl("about:blank");
            } catch (Exception e) {
                new Browser().showAlertDialog(this);
                Starting.switchTab(1);
                e.printStackTrace();
            }

            // When tab 1 is current the drawer is closed; otherwise a slide transition is applied.
            if (Starting.tabHost.getCurrentTab() == 1) {
                drawerLayout.closeDrawer(drawerView);
            } else {
                overridePendingTransition(R.anim.slide_in_right,
                        R.anim.slide_out_left);
            }

        } else if (type == 4) {
            startActivity(new Intent(this, PasswordGeneratorActivity.class));
        } else if(type == 7) {

            Intent i1 = new Intent(this, Starting.class);
            // Type 7 sets the static settings and invite flags, plus Settings_cur_tab, before
            // relaunching Starting with a slide transition.
            Starting.goToSettings = true;
            Setting.doInvite = true;
            GlobalApplication.Settings_cur_tab = "doInvite";
            startActivity(i1);
            overridePendingTransition(R.anim.slide_in_right,
                    R.anim.slide_out_left);

        } else if(type == 9) {
            Starting.switchTab(25);
        }
    }
}
