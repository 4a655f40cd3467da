/*
 * Lists the recent activities read from SQLite and, when one is tapped, reopens a screen chosen by
 * its type number. The list is reloaded in onResume, so entries added elsewhere appear on return.
 * For types 0 to 2 the entry's data string is parsed as JSON into a note, wallet or site model and
 * sent to an edit screen; types 4 to 9 navigate without using the data. The home button and the
 * fan menu return to the dashboard through Starting after setting static flags on Dashboard and
 * Starting.
 */
package com.log.me.once.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.log.me.once.R;
import com.log.me.once.adapters.RecentActivityAdapter;
import com.log.me.once.ads.AdBannerControl;
import com.log.me.once.database.SQLiteHelper;
import com.log.me.once.extension.Site;
import com.log.me.once.helpers.GlobalApplication;
import com.log.me.once.models.RecentActivityVC;
import com.log.me.once.models.SecureNoteVC;
import com.log.me.once.models.SecureWalletVC;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class RecentActivity extends FanBaseActivity2 implements View.OnClickListener, AdapterView.OnItemClickListener {

    AdBannerControl adBanner;
    private LinearLayout fanmenu;
    private ListView listView;
    private SQLiteHelper sqLiteHelper;
    private LinearLayout imgHome;
    private LinearLayout llGoAdFree;
    /**
     * This is the list shown by the adapter; onItemClick indexes it by position, so it must stay
     * the same list the adapter was given.
     */
    private ArrayList<RecentActivityVC> recentActivityVCs = new ArrayList<>();
    private RecentActivityAdapter recentActivityAdapter;
    private ImageView imgBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initBasecontrols(R.layout.recent_activity_new, R.layout.fan);
        adBanner = new AdBannerControl(this);
        adBanner.loadBanner((LinearLayout) findViewById(R.id.layad));
        initControls();
    }

    private void initControls() {
        sqLiteHelper = new SQLiteHelper(this);
        imgHome = (LinearLayout) findViewById(R.id.img_home);
        imgHome.setOnClickListener(this);
        fanmenu = (LinearLayout) findViewById(R.id.fanmenu);
        llGoAdFree = (LinearLayout) findViewById(R.id.ll_ad_free_note);
        // The ad-free note is visible exactly when GlobalApplication.showAds is false.
        if(GlobalApplication.showAds){
            llGoAdFree.setVisibility(View.GONE);
        }else {
            llGoAdFree.setVisibility(View.VISIBLE);
        }
        listView = (ListView) findViewById(R.id.lv_recent_activity);
        listView.setOnItemClickListener(this);
        imgBack = (ImageView) findViewById(R.id.imgBack);
        // On this screen the fan menu acts as back instead of opening the drawer.
        fanmenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackAction();
            }
        });
    }

    @Override
    protected void onBackAction() {
        super.onBackAction();
        Browser.PauseAllWebviews();
        Dashboard.isMobileDashboard = true;
        Dashboard.doGrid = false;
        Starting.goToDashBoard = true;
        Intent tempIntent = new Intent(this, Starting.class);
        startActivity(tempIntent);
    }

    @Override
    protected void onResume() {
        // Reloaded on every resume; if the helper returns null, the previous list and adapter stay
        // in place.
        ArrayList<RecentActivityVC> activities = sqLiteHelper.getAllActivities();
        if (activities != null) {
            recentActivityVCs = activities;
            recentActivityAdapter = new RecentActivityAdapter(this, recentActivityVCs);
            listView.setAdapter(recentActivityAdapter);
        }
        super.onResume();
    }

    @Override
    public void onClick(View view) {
        // The base handler runs first for every click; img_home then gets the same dashboard
        // navigation as onBackAction, minus the base back action.
        super.onClick(view);
        switch (view.getId()) {
            case R.id.img_home:
                Browser.PauseAllWebviews();
                Dashboard.isMobileDashboard = true;
                Dashboard.doGrid = false;
                Starting.goToDashBoard = true;
                Intent tempIntent = new Intent(this, Starting.class);
                startActivity(tempIntent);
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
        RecentActivityVC recentActivityVC = recentActivityVCs.get(pos);
        int type = recentActivityVC.getActivityType();
        String data = recentActivityVC.getData();
        redirectToViewActivity(type, data);
    }

    /**
     * Uses two switches: the first handles types 0 to 2, which carry JSON data, and the second
     * handles types 4 to 9. Type 3, or any other value, matches no case, so nothing happens.
     */
    private void redirectToViewActivity(int type, String data) {
        switch (type) {
            // secure note
            case 0: {
                // A parse failure leaves jsonObject null, so nothing opens; a missing key or a
                // wrong value type throws inside the second try, is printed, and also opens
                // nothing.
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (jsonObject != null) {
                    try {
                        SecureNoteVC db_note = new SecureNoteVC();
                        db_note.setNoteId(jsonObject.getInt("noteId"));
                        db_note.setColor(jsonObject.getString("color"));
                        db_note.setBody(jsonObject.getString("body"));
                        db_note.setTitle(jsonObject.getString("title"));
                        db_note.setCategoryId(jsonObject.getInt("categoryId"));
                        db_note.setSiteId(jsonObject.getInt("siteId"));

                        Intent intent = new Intent(this, AddSecureNotesActivity.class);
                        // Both list positions are -1 and isUpdateRequest is true, and the note
                        // model travels as an extra.
                        intent.putExtra("groupPosition", -1);
                        intent.putExtra("childPosition", -1);
                        intent.putExtra("isUpdateRequest", true);
                        intent.putExtra("SecureNoteVC", db_note);
                        startActivity(intent);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                break;
            }

            // secure wallet
            case 1: {
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (jsonObject != null) {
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

                        Intent intent = new Intent(this, AddSecureWalletGroupActivity.class);
                        intent.putExtra("isUpdateRequest", true);
                        intent.putExtra("positionToEdit", -1);
                        intent.putExtra("SecureWalletVC", secureWalletVC);
                        startActivity(intent);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                break;
            }


            // application
            case 2: {
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (jsonObject != null) {
                    try {
                        // The site is also stored in the static GlobalApplication.selectedsite
                        // before it is sent, and this screen finishes after launching the editor.
                        GlobalApplication.selectedsite = new Site(jsonObject);
                        Intent intent = new Intent(RecentActivity.this, AddApplication2.class);
                        intent.putExtra("site", GlobalApplication.selectedsite);
                        startActivity(intent);
                        finish();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                break;
            }
        }
        switch (type) {

            // incognito browser
            case 5: {
                Browser.isPrivate = true;
                Browser.LoadUrl("about:blank", RecentActivity.this);
                // When Starting's current tab is 1, only the drawer closes; otherwise a slide
                // transition is applied.
                if (Starting.tabHost.getCurrentTab() == 1) {
                    drawerLayout.closeDrawer(drawerView);
                } else
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                break;
            }

            // password generator
            case 4: {
                Intent intentLogin = new Intent(RecentActivity.this, PasswordGeneratorActivity.class);
                startActivity(intentLogin);
                break;
            }

            // invite / share
            case 7: {
                Intent intent = new Intent(RecentActivity.this, Starting.class);
                // The static flags Starting.goToSettings, Setting.doInvite and Settings_cur_tab
                // "doInvite" are all set before Starting is launched.
                Starting.goToSettings = true;
                Setting.doInvite = true;
                GlobalApplication.Settings_cur_tab = "doInvite";
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                break;
            }

            // Types 6, 8 and 9 only switch Starting's tab, to 26, 24 and 25 respectively.
            case 6: {
                Starting.switchTab(26);
                break;
            }

            case 8: {
                Starting.switchTab(24);
                break;
            }

            case 9: {
                Starting.switchTab(25);
            }
        }
    }

}
