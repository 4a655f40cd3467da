/*
 * Shows the user's top-level groups in one grid. Tapping one swaps in a second grid that lists
 * that group's child groups and then its sites, and tapping a child group drills one more level
 * into that same second grid. Which of llNestedFolderGroups and llNestedFolderGroupsList is
 * visible tells the menu button, back arrow and back key which level is showing. Tapping a site
 * stores it in GlobalApplication and opens a context menu whose actions read that stored site. The
 * delete action runs deleteSite, which calls the server and then removes the site from
 * Config.user.sites, parentlist and childlist.
 */
package log.me.once.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.io.IOException;
import java.util.ArrayList;

import log.me.once.R;
import log.me.once.adapters.GroupsAdapter;
import log.me.once.adapters.GroupsListAdapter;
import log.me.once.extension.Config;
import log.me.once.extension.Group;
import log.me.once.extension.GroupList;
import log.me.once.extension.ParentGroup;
import log.me.once.extension.Site;
import log.me.once.extension.SiteList;
import log.me.once.helpers.GlobalApplication;
import log.me.once.helpers.RequestManager;
import log.me.once.utils.ApplicationUtils;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class NestedFoldersActivity extends FanBaseActivity2 {
    private static final String TAG = "NestedFoldersActivity";
    ImageView iv_arrow_back;
    LinearLayout fanmenu;
    ImageView imgNavigationBar;
    LinearLayout btndetailview;
    GridView grid_nested_folders, grid_nested_Group_sites;
    LinearLayout llNestedFolderGroups, llNestedFolderGroupsList;
    /**
     * Holds only the groups whose parent id is 0; it is filled once in onCreate and indexed by
     * pos.
     */
    GroupList mainGroups;
    TextView txtPageName;
    GroupsListAdapter groupsListAdapter;
    GroupsAdapter groupsAdapter;
    TextView tvTotalApps;
    /**
     * Items shown after tapping a top-level group: its child groups first, then its sites; rebuilt
     * on every tap in the top grid.
     */
    ArrayList<ParentGroup> parentlist;
    /**
     * Items shown after tapping a nested group; stays null until that happens, which deleteSite
     * checks.
     */
    ArrayList<ParentGroup> childlist;
    /**
     * Index into mainGroups of the last tapped top-level group; it starts at 0, so onResume before
     * any tap describes the first group.
     */
    int pos = 0;
    Button imgAdd;

    @Override
    protected void onResume() {
        super.onResume();
        if (groupsAdapter != null) {
            // With no top-level groups the top grid is hidden instead of refreshed.
            if (mainGroups.size() > 0) {
                groupsAdapter.notifyDataSetChanged();
            } else {
                grid_nested_folders.setVisibility(View.GONE);
            }
        }
        // Unlike the top-grid tap, which adds child groups to the count, this label uses only
        // getSitesCount of the group at pos in mainGroups.virtuals().
        tvTotalApps.setText(Html.fromHtml("Total Apps in <b>" + ((Group) mainGroups.virtuals().get(pos)).getName() + " : "
                + ((Group) mainGroups.virtuals().get(pos)).getSitesCount() + "</b>"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initBasecontrols(R.layout.nested_folders_new, R.layout.fan);

        MobileAds.initialize(NestedFoldersActivity.this);
        AdView adViewGoogle = (AdView) findViewById(R.id.adViewGoogle);
        // When showAds is off the banner is hidden; otherwise it loads a default AdRequest.
        if (!GlobalApplication.showAds) {
            adViewGoogle.setVisibility(View.GONE);
        } else {
            AdRequest adRequest = new AdRequest.Builder().build();
            adViewGoogle.loadAd(adRequest);
        }

        iv_arrow_back = (ImageView) findViewById(R.id.iv_arrow_back);
        fanmenu = (LinearLayout) findViewById(R.id.fanmenu);
        imgNavigationBar = (ImageView) findViewById(R.id.imgNavigationBar);
        fanmenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On the top level this button opens the drawer; on a list level it acts as a back
                // button and restores the top-level header and detail button.
                if (llNestedFolderGroups.getVisibility() == View.VISIBLE) {
                    drawerLayout.openDrawer(drawerView);

                } else {
                    iv_arrow_back.setVisibility(View.GONE);
                    imgNavigationBar.setImageResource(R.drawable.ic_drawer);
                    llNestedFolderGroups.setVisibility(View.VISIBLE);
                    llNestedFolderGroupsList.setVisibility(View.GONE);
                    txtPageName.setText(getResources().getString(R.string.my_cloud));
                    btndetailview.setVisibility(View.VISIBLE);
                }
            }
        });

        // Returns straight to the top level from any depth, the same as onBackPressed on a list
        // level.
        iv_arrow_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                iv_arrow_back.setVisibility(View.GONE);
                fanmenu.setVisibility(View.VISIBLE);
                imgNavigationBar.setImageResource(R.drawable.ic_drawer);
                llNestedFolderGroups.setVisibility(View.VISIBLE);
                llNestedFolderGroupsList.setVisibility(View.GONE);
                txtPageName.setText(getResources().getString(R.string.my_cloud));
                btndetailview.setVisibility(View.VISIBLE);
            }
        });

        imgAdd = (Button) findViewById(R.id.imgAdd);
        // Registering imgAdd lets openContextMenu on a click show the add menu, built in
        // onCreateContextMenu with item ids 8 to 10.
        registerForContextMenu(imgAdd);
        imgAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                openContextMenu(v);

            }
        });

        // These views are looked up after the listeners above are attached; that works because the
        // listeners only read them when clicked.
        tvTotalApps = (TextView) findViewById(R.id.tvTotalApps);
        btndetailview = (LinearLayout) findViewById(R.id.btndetailview);
        txtPageName = (TextView) findViewById(R.id.txtPageName);
        llNestedFolderGroups = (LinearLayout) findViewById(R.id.llNestedFolderGroups);
        llNestedFolderGroupsList = (LinearLayout) findViewById(R.id.llNestedFolderGroupsList);


        grid_nested_folders = (GridView) findViewById(R.id.grid_nested_folders);

        grid_nested_Group_sites = (GridView) findViewById(R.id.grid_nested_Group_sites);

        // Keeps only groups with parent id 0, so nested groups appear only after drilling into
        // their parent.
        mainGroups = new GroupList();
        for (ParentGroup group : Config.user.groups.virtuals()) {
            if (((Group) group).getParentId() == 0)
                mainGroups.add(group);
        }

        groupsAdapter = new GroupsAdapter(NestedFoldersActivity.this, mainGroups);
        grid_nested_folders.setAdapter(groupsAdapter);

        btndetailview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pauses web views and sets static flags on Dashboard and Starting before starting
                // Starting with a slide-in animation.
                Browser.PauseAllWebviews();
                Dashboard.isMobileDashboard = true;
                Dashboard.doGrid = false;
                Starting.goToDashBoard = true;
                Intent i = new Intent(NestedFoldersActivity.this, Starting.class);
                startActivity(i);
                overridePendingTransition(R.anim.slide_in_right,
                        R.anim.slide_out_left);
            }
        });
        grid_nested_folders.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

                Log.e(TAG, "onItemClick: " + position);
                fanmenu.setVisibility(View.GONE);
                iv_arrow_back.setVisibility(View.VISIBLE);
                btndetailview.setVisibility(View.GONE);

                // Saving the index lets onResume and a successful delete label the same group
                // later.
                pos = position;
                Group selectedGroup = (Group) mainGroups.get(position);
                // The count adds sites and child groups: a group with 3 sites and 2 child groups
                // shows 5.
                tvTotalApps.setText(Html.fromHtml("Total Apps in <b>" + selectedGroup.getName() + " : "
                        + (selectedGroup.getSitesCount() + selectedGroup.getChildGroupCount()) + "</b>"));
                txtPageName.setText(selectedGroup.getName());

                // Child groups come first and sites follow. With 2 child groups and 3 sites,
                // indices 0 to 1 are groups and 2 to 4 are sites.
                parentlist = new ArrayList<>();

                if (selectedGroup.getChildGroup() != null && selectedGroup.getChildGroup().size() > 0) {
                    parentlist.addAll(selectedGroup.getChildGroup());
                }

                if (selectedGroup.getChildGroup().size() > 0) {
                    // Sites are inserted at index getChildGroupCount(), which places them after
                    // the child groups added above.
                    parentlist.addAll(selectedGroup.getChildGroupCount(), selectedGroup.getSites());
                } else {
                    // With no child groups, the sites fill the list from index 0.
                    parentlist.addAll(0, selectedGroup.getSites());
                }

                llNestedFolderGroups.setVisibility(View.GONE);
                llNestedFolderGroupsList.setVisibility(View.VISIBLE);
                groupsListAdapter = new GroupsListAdapter(NestedFoldersActivity.this, position, parentlist);
                grid_nested_Group_sites.setAdapter(groupsListAdapter);
            }
        });

        grid_nested_Group_sites.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

                try {
                    // The cast tells sites from groups: a Group item makes it throw
                    // ClassCastException, and the catch block then opens that group.
                    Site site=(Site) groupsListAdapter.getItem(position);

                    // Context-menu items 1 to 4 look the item up again at
                    // GlobalApplication.position in the current adapter; edit and delete use
                    // selectedsite.
                    GlobalApplication.position=position;
                    GlobalApplication.selectedsite = site;
                    GlobalApplication.selectedCloud = GlobalApplication.selectedsite.getGroup();

                    // Registering the tapped cell makes onCreateContextMenu take its site branch,
                    // because the cell is not imgAdd.
                    registerForContextMenu(view);
                    openContextMenu(view);
                } catch (ClassCastException e) {
                    // the clicked item is a nested group, not a site: open it
                    final Group group = (Group) groupsListAdapter.getItem(position);

                    fanmenu.setVisibility(View.GONE);
                    iv_arrow_back.setVisibility(View.VISIBLE);
                    btndetailview.setVisibility(View.GONE);

                    tvTotalApps.setText(Html.fromHtml("Total Apps in <b>" + group.getName() + " : "
                            + (group.getSitesCount() + group.getChildGroupCount()) + "</b>"));
                    txtPageName.setText(group.getName());

                    // The nested level gets a new list and adapter. deleteSite removes entries
                    // from parentlist and childlist.
                    childlist = new ArrayList<>();

                    if (group.getChildGroup() != null && group.getChildGroup().size() > 0) {
                        childlist.addAll(group.getChildGroup());
                    }

                    if (group.getChildGroup().size() > 0) {
                        childlist.addAll(group.getChildGroupCount(), group.getSites());
                    } else {
                        childlist.addAll(0, group.getSites());
                    }

                    llNestedFolderGroups.setVisibility(View.GONE);
                    llNestedFolderGroupsList.setVisibility(View.VISIBLE);
                    // Replacing groupsListAdapter points later site taps and menu lookups at
                    // childlist. pos and parentlist are left unchanged, and going back always
                    // returns to the top level.
                    groupsListAdapter = new GroupsListAdapter(NestedFoldersActivity.this, position, childlist);
                    grid_nested_Group_sites.setAdapter(groupsListAdapter);
                }
            }
        });

    }


    @Override
    public void onBackPressed() {

        // From any list level the key returns to the top level; on the top level it switches
        // Starting to tab 0.
        if (llNestedFolderGroups.getVisibility() == View.GONE) {
            iv_arrow_back.setVisibility(View.GONE);
            fanmenu.setVisibility(View.VISIBLE);
            imgNavigationBar.setImageResource(R.drawable.ic_drawer);
            llNestedFolderGroups.setVisibility(View.VISIBLE);
            llNestedFolderGroupsList.setVisibility(View.GONE);
            txtPageName.setText(getResources().getString(R.string.my_cloud));
            btndetailview.setVisibility(View.VISIBLE);
        } else {
            Starting.switchTab(0);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // imgAdd gets the add menu. Any other registered view is a site cell and gets the site
        // menu with ids 0 to 7, matching the cases in onContextItemSelected.
        if (v == imgAdd) {

            menu.setHeaderTitle(getResources().getString(R.string.wht_wud_u_like_to_add));
            menu.add(0, 8, 0, getResources().getString(R.string.apps));
            menu.add(0, 9, 0, getResources().getString(R.string.groups));
            menu.add(0, 10, 0, getResources().getString(R.string.Cancel));
        } else {

            menu.setHeaderTitle(GlobalApplication.selectedsite.getName() + "");
            menu.add(0, 0, 0, getResources().getString(R.string.sso) + " " + GlobalApplication.selectedsite.getName());
            menu.add(0, 1, 0, getResources().getString(R.string.copy_uname));
            menu.add(0, 2, 0, getResources().getString(R.string.copy_pwd));
            menu.add(0, 3, 0, getResources().getString(R.string.copy_url));
            menu.add(0, 4, 0, getResources().getString(R.string.show_pwd));
            menu.add(0, 5, 0, getResources().getString(R.string.edit));
            menu.add(0, 6, 0, getResources().getString(R.string.delete));
            menu.add(0, 7, 0, getResources().getString(R.string.Cancel));
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            // SSO runs with Browser.activity set to this screen; if it throws anything, an alert
            // is shown through a new Browser instance and Starting switches to tab 1.
            case 0:
                try {
                    Browser.activity = NestedFoldersActivity.this;
                    GlobalApplication.selectedsite.sso();

                } catch (Exception e) {
                    new log.me.once.activities.Browser().showAlertDialog(NestedFoldersActivity.this);

                    Starting.switchTab(1);
                }

                break;
            case 1:
                try {
                    // If the item at the stored position is not a Site, or decryption throws, the
                    // exception is only printed and nothing is copied.
                    Site site=(Site) groupsListAdapter.getItem(GlobalApplication.position);
                    GlobalApplication.copyToClipboard(site.decrypt(site.login.inputs.getUsername()), this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 2:
                try {
                    Site site=(Site) groupsListAdapter.getItem(GlobalApplication.position);
                    GlobalApplication.copyToClipboard(site.decrypt(site.login.inputs.getPassword()), this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 3:
                try {
                    Site site=(Site) groupsListAdapter.getItem(GlobalApplication.position);
                    GlobalApplication.copyToClipboard(site.login.getUrl(), this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 4:
                AlertDialog alertDialog;
                String pass = "";
                // If the lookup or decryption throws, the dialog still opens and shows pass as it
                // was initialized.
                try {
                    Site site=(Site) groupsListAdapter.getItem(GlobalApplication.position);
                    pass = site.decrypt(site.login.inputs.getPassword());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

                alertDialogBuilder.setTitle(getResources().getString(R.string.your_pwd));
                // The dialog cannot be cancelled, so only the OK button closes it; its handler
                // does nothing beyond the default dismissal.
                alertDialogBuilder.setMessage(pass).setCancelable(false).setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
                alertDialog = alertDialogBuilder.create();
                alertDialog.show();
                break;
            case 5:
                // Edit mode and the calling activity are passed to AddApplication2 through static
                // fields before tab 9 is shown; item 8 opens the same tab with edit mode off.
                AddApplication2.activity = NestedFoldersActivity.this;
                AddApplication2.isInEditMode = true;
                Starting.switchTab(9);
                break;
            case 6:

                // Deletion starts only when the network check passes, passing the site id and list
                // position as strings.
                if (GlobalApplication.checkNetworkConnection(NestedFoldersActivity.this)) {

                    new deleteSite().execute(String.valueOf(GlobalApplication.selectedsite.getId()), String.valueOf(GlobalApplication.position));
                }
                break;

            case 7:
                break;

            case 8:
                AddApplication2.activity = NestedFoldersActivity.this;
                AddApplication2.isInEditMode = false;
                Starting.switchTab(9);

                break;
            case 9:
                // Adding a group hands this activity to AddCloud2 and shows tab 11.
                AddCloud2.activity = NestedFoldersActivity.this;
                Starting.switchTab(11);
                break;
            case 10:
                break;

        }
        return super.onContextItemSelected(item);
    }

    /**
     * Deletes one site on the server: params[0] is the site id and params[1] the list position.
     * The UI is blocked by a progress dialog until onPostExecute updates the lists on the main
     * thread.
     */
    class deleteSite extends AsyncTask<String, Void, String> {

        private ProgressDialog progressDialog;
        private String errorMessage;
        int position1;

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(NestedFoldersActivity.this);
            progressDialog.setMessage(NestedFoldersActivity.this.getResources().getString(R.string.plz_wait));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            position1 = Integer.parseInt(params[1]);
            // The site id is appended to the sites REST path, and the request carries the
            // authentication cookies and the device header.
            String url = GlobalApplication.SERVER_URL + "/rest/sites/" + params[0];
            String deleteResponce = "";

            // Protocol or I/O errors are only printed, and the method then returns the empty
            // initial response.
            try {
                deleteResponce = RequestManager.deleterequestWithCookies(url, GlobalApplication.resultOfAuthenticating,
                        GlobalApplication.getDeviceHeader(NestedFoldersActivity.this));
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return deleteResponce;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressDialog.dismiss();

            // The body is treated as a failure when it mentions "exception". If the JSON cannot be
            // parsed, errorMessage stays unset when the dialog is shown.
            if (result.contains("exception")) {
                try {
                    JSONObject jobj = new JSONObject(result);
                    errorMessage = jobj.getJSONObject("exception").getString("message");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                ApplicationUtils.showDialog(NestedFoldersActivity.this, getResources().getString(R.string.failure), errorMessage);
            } else if (result.equals("{}\n") || result.equals("{}")) {
                SiteList sites = Config.user.sites;

                int selectedSiteID = GlobalApplication.selectedsite.getId();

                // Searches the global site list by the selected site's id. The site is then
                // removed from the global list first, and from parentlist and childlist by id.
                for (int i = 0; i < sites.size(); i++) {
                    if (((Site) sites.get(i)).getId() == selectedSiteID) {
                        // The site is removed from the global list first and then from parentlist
                        // and childlist by id. Each loop stops at the first match.
                        Site removedSite = (Site) Config.user.sites.remove(i);
                        for (int j = 0; j < parentlist.size(); j++) {
                            if (parentlist.get(j) instanceof Site && ((Site) parentlist.get(j)).getId() == removedSite.getId()) {
                                parentlist.remove(j);
                                break;
                            }
                        }
                        // childlist is only searched if a nested group has been opened, since it
                        // is null until then.
                        if (childlist != null) {
                            for (int j = 0; j < childlist.size(); j++) {
                                if (childlist.get(j) instanceof Site && ((Site) childlist.get(j)).getId() == removedSite.getId()) {
                                    childlist.remove(j);
                                    break;
                                }
                            }
                        }
                        break;
                    }
                }

                // The refreshed label uses the top-level group at pos and counts only its sites.
                tvTotalApps.setText(Html.fromHtml("Total Apps in <b>" + ((Group) mainGroups.get(pos)).getName() + " : "
                        + ((Group) mainGroups.get(pos)).getSitesCount() + "</b>"));
                ApplicationUtils.showDialog(NestedFoldersActivity.this,
                        getResources().getString(R.string.success),
                        getResources().getString(R.string.site_deleted_successfully));
            }

            // Every outcome refreshes the current adapter and sets Dashboard.SiteDeleted.
            groupsListAdapter.notifyDataSetChanged();
            Dashboard.SiteDeleted = true;
        }
    }
}
