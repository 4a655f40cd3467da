/*
 * Shows the user's top-level groups in a grid and lets the user drill into one, showing its child
 * groups followed by its sites in a second grid. Tapping a site stores it in
 * GlobalApplication.selectedsite and GlobalApplication.position and opens a context menu whose
 * actions read the site back from the current list adapter. Tapping a child group rebuilds the
 * second grid with that group's contents, and the back arrow, the fan menu or the back action
 * returns straight to the top-level grid from any depth. The add button opens a separate context
 * menu, and a SiteDelete subclass removes a site on the server and then from the local lists.
 */
package com.log.me.once.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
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

import com.google.android.gms.ads.AdView;
import com.log.me.once.R;
import com.log.me.once.adapters.GroupsAdapter;
import com.log.me.once.adapters.GroupsListAdapter;
import com.log.me.once.ads.AdBannerControl;
import com.log.me.once.extension.Config;
import com.log.me.once.extension.Group;
import com.log.me.once.extension.GroupList;
import com.log.me.once.extension.ParentGroup;
import com.log.me.once.extension.Site;
import com.log.me.once.helpers.GlobalApplication;
import com.log.me.once.http.tasks.SiteDelete;
import com.log.me.once.utils.ApplicationUtils;

import java.util.ArrayList;

/**
 * The drawer, drawerLayout, drawerView, initBasecontrols and onBackAction are not declared here
 * and come from FanBaseActivity2.
 */
public class NestedFoldersActivity extends FanBaseActivity2 {
    private static final String TAG = "NestedFoldersActivity";
    GridView grid_nested_folders;
    GridView grid_nested_Group_sites;
    LinearLayout llNestedFolderGroups, llNestedFolderGroupsList;
    Button imgAdd;
    TextView tvTotalApps, txtPageName;
    ImageView imgNavigationBar, iv_arrow_back;
    GroupsAdapter groupsAdapter;
    /**
     * Replaced with a new adapter on every drill-down, so the context menu handlers always index
     * into the list currently shown.
     */
    GroupsListAdapter groupsListAdapter;
    /**
     * Groups from Config.user.groups.virtuals() whose parent id is 0, filled in onCreate and
     * refilled in onResume.
     */
    GroupList mainGroups;
    /**
     * Contents of the opened top-level group: its child groups first, then its sites.
     */
    ArrayList<ParentGroup> parentlist;
    /**
     * Contents of an opened nested group, built the same way as parentlist.
     */
    ArrayList<ParentGroup> childlist;
    LinearLayout btndetailview;
    LinearLayout fanmenu;
    AdBannerControl adBanner;
    /**
     * Index into mainGroups of the last opened top-level group; onResume and deleteSite use it to
     * rewrite the total label.
     */
    int pos = 0;

    @Override
    protected void onResume() {
        super.onResume();
        if (groupsAdapter != null) {
            // Groups created while this screen was hidden (AddCloud2) join the grid.
            mainGroups.clear();
            for (Group g : Config.user.groups.virtuals())
                if (g.getParentId() == 0)
                    mainGroups.add(g);
            // An empty refill hides the top-level grid instead of refreshing it.
            if (mainGroups.size() > 0) {
                groupsAdapter.notifyDataSetChanged();
            } else {
                grid_nested_folders.setVisibility(View.GONE);
            }
        }
        // This label counts only the sites of the group at pos, while the drill-down label adds
        // child groups too.
        tvTotalApps.setText(Html.fromHtml("Total Apps in <b>" + mainGroups.virtuals().get(pos).getName() + " : " + mainGroups.virtuals().get(pos).getSitesCount() + "</b>"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout resources are handed over here, before any of the findViewById lookups below.
        initBasecontrols(R.layout.nested_folders_new, R.layout.fan);
        adBanner = new AdBannerControl(this);
        adBanner.loadBanner((AdView) findViewById(R.id.adViewGoogle));
        iv_arrow_back = (ImageView) findViewById(R.id.iv_arrow_back);
        fanmenu = (LinearLayout) findViewById(R.id.fanmenu);
        imgNavigationBar = (ImageView) findViewById(R.id.imgNavigationBar);
        fanmenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With the top-level grid showing, the fan menu opens the drawer; in a nested view
                // it acts as a return to the top level instead.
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
        // Same reset as the fan menu's nested branch, plus it shows the fan menu again, which a
        // drill-down hides.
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
        // Registering the button lets a plain click open its context menu, which
        // onCreateContextMenu tells apart by comparing the view with imgAdd.
        registerForContextMenu(imgAdd);
        imgAdd.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openContextMenu(v);
            }
        });
        tvTotalApps = (TextView) findViewById(R.id.tvTotalApps);
        btndetailview = (LinearLayout) findViewById(R.id.btndetailview);
        txtPageName = (TextView) findViewById(R.id.txtPageName);
        llNestedFolderGroups = (LinearLayout) findViewById(R.id.llNestedFolderGroups);
        llNestedFolderGroupsList = (LinearLayout) findViewById(R.id.llNestedFolderGroupsList);
        grid_nested_folders = (GridView) findViewById(R.id.grid_nested_folders);
        grid_nested_Group_sites = (GridView) findViewById(R.id.grid_nested_Group_sites);
        mainGroups = new GroupList();
        for (Group g : Config.user.groups.virtuals()) {
            if (g.getParentId() == 0) {
                mainGroups.add(g);
            }
        }

        groupsAdapter = new GroupsAdapter(this, mainGroups);
        grid_nested_folders.setAdapter(groupsAdapter);
        btndetailview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before switching to the dashboard, web views are paused and static flags on
                // Dashboard and Starting are set; they are read by those classes when Starting is
                // launched.
                Browser.PauseAllWebviews();
                Dashboard.isMobileDashboard = true;
                Dashboard.doGrid = false;
                Starting.goToDashBoard = true;
                Intent myIntent = new Intent(NestedFoldersActivity.this, Starting.class);
                startActivity(myIntent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });
        grid_nested_folders.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Log.e(TAG, "onItemClick: " + position);
                fanmenu.setVisibility(View.GONE);
                iv_arrow_back.setVisibility(View.VISIBLE);
                btndetailview.setVisibility(View.GONE);
                pos = position;
                // The total adds sites and child groups: a group with 3 sites and 2 child groups
                // shows "Total Apps in Name : 5".
                tvTotalApps.setText(Html.fromHtml("Total Apps in <b>" + mainGroups.get(position).getName() + " : " + (mainGroups.get(position).getSitesCount() + mainGroups.get(position).getChildGroupCount()) + "</b>"));
                txtPageName.setText(mainGroups.get(position).getName());
                parentlist = new ArrayList<>();

                // Child groups are added first so they appear ahead of the sites.
                if (mainGroups.get(position).getChildGroup() != null
                        && mainGroups.get(position).getChildGroup().size() > 0) {
                    parentlist.addAll(mainGroups.get(position).getChildGroup());
                }

                // Sites are inserted at index getChildGroupCount(); with 2 child groups and 3
                // sites that gives [g1, g2, s1, s2, s3]. With no child groups they go in at 0.
                if (mainGroups.get(position).getChildGroup().size() > 0) {
                    parentlist.addAll(mainGroups.get(position).getChildGroupCount(), mainGroups.get(position).getSites());
                } else {
                    parentlist.addAll(0, mainGroups.get(position).getSites());
                }
                llNestedFolderGroups.setVisibility(View.GONE);
                llNestedFolderGroupsList.setVisibility(View.VISIBLE);
                // The adapter receives the index into mainGroups and the freshly built list.
                groupsListAdapter = new GroupsListAdapter(NestedFoldersActivity.this, position, parentlist);
                grid_nested_Group_sites.setAdapter(groupsListAdapter);
            }
        });
        grid_nested_Group_sites.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // The cast decides the item type: a Site opens the site menu, anything else
                    // throws ClassCastException and is handled as a child group below.
                    Site selectedsite = (Site) groupsListAdapter.getItem(position);
                    GlobalApplication.position = position;
                    GlobalApplication.selectedsite = selectedsite;
                    // The tapped cell is registered on each tap, so onCreateContextMenu builds the
                    // site menu for it from GlobalApplication.selectedsite.
                    registerForContextMenu(view);
                    openContextMenu(view);
                } catch (ClassCastException cce) {
                    // The item is a child group, not a site: open its contents
                    Group mygroup = (Group) groupsListAdapter.getItem(position);
                    fanmenu.setVisibility(View.GONE);
                    iv_arrow_back.setVisibility(View.VISIBLE);
                    btndetailview.setVisibility(View.GONE);
                    // pos keeps the top-level group's index, since it indexes mainGroups.
                    tvTotalApps.setText(Html.fromHtml("Total Apps in <b>" + mygroup.getName() + " : " + (mygroup.getSitesCount() + mygroup.getChildGroupCount()) + "</b>"));
                    txtPageName.setText(mygroup.getName());
                    childlist = new ArrayList<>();

                    if (mygroup.getChildGroup() != null
                            && mygroup.getChildGroup().size() > 0) {
                        childlist.addAll(mygroup.getChildGroup());
                    }

                    // Same ordering rule as for parentlist: child groups first, then the group's
                    // sites.
                    if (mygroup.getChildGroup().size() > 0) {
                        childlist.addAll(mygroup.getChildGroupCount(), mygroup.getSites());
                    } else {
                        childlist.addAll(0, mygroup.getSites());
                    }
                    llNestedFolderGroups.setVisibility(View.GONE);
                    llNestedFolderGroupsList.setVisibility(View.VISIBLE);
                    // Here position is the item's place in the current list, not an index into
                    // mainGroups.
                    groupsListAdapter = new GroupsListAdapter(NestedFoldersActivity.this, position, childlist);
                    grid_nested_Group_sites.setAdapter(groupsListAdapter);
                }
            }
        });

    }

    @Override
    protected void onBackAction() {
        // A hidden top-level grid means a nested list is showing, so back returns to the top
        // level; otherwise the app switches to tab 0 of Starting.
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
        // Add menu uses item ids 8 to 10 and the site menu uses ids 0 to 7; onContextItemSelected
        // dispatches on these ids.
        if (v == imgAdd) {
            menu.setHeaderTitle(getResources().getString(R.string.wht_wud_u_like_to_add));
            menu.add(0, 8, 0, getResources().getString(R.string.apps));
            menu.add(0, 9, 0, getResources().getString(R.string.groups));
            menu.add(0, 10, 0, getResources().getString(R.string.cancel));
        } else {
            // The header and the single sign-on entry take their name from the site stored at tap
            // time.
            menu.setHeaderTitle("" + GlobalApplication.selectedsite.getName());
            menu.add(0, 0, 0, "" + getResources().getString(R.string.sso) + " " + GlobalApplication.selectedsite.getName());
            menu.add(0, 1, 0, getResources().getString(R.string.copy_uname));
            menu.add(0, 2, 0, getResources().getString(R.string.copy_pwd));
            menu.add(0, 3, 0, getResources().getString(R.string.copy_url));
            menu.add(0, 4, 0, getResources().getString(R.string.show_pwd));
            menu.add(0, 5, 0, getResources().getString(R.string.edit));
            menu.add(0, 6, 0, getResources().getString(R.string.delete));
            menu.add(0, 7, 0, getResources().getString(R.string.cancel));
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Ids 7 and 10 are the cancel entries and fall through to default with no action.
        switch (item.getItemId()) {
            case 0:
                // Browser.activity is set before sso() so the browser side has this activity to
                // work with.
                Browser.activity = this;
                GlobalApplication.selectedsite.sso();
                break;
            case 1:
                try {
                    // The site is read again from the current adapter at the stored position, so
                    // it matches selectedsite only while the adapter is unchanged since the tap;
                    // any exception is printed and nothing is copied.
                    Site site = (Site) groupsListAdapter.getItem(GlobalApplication.position);
                    String uname = site.decrypt(site.login.inputs.getUsername());
                    GlobalApplication.copyToClipboard(uname, this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 2:
                try {
                    Site site = (Site) groupsListAdapter.getItem(GlobalApplication.position);
                    String pwd = site.decrypt(site.login.inputs.getPassword());
                    GlobalApplication.copyToClipboard(pwd, this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 3:
                try {
                    GlobalApplication.copyToClipboard(((Site) groupsListAdapter.getItem(GlobalApplication.position)).login.getUrl(), this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 4:
                // Starts empty so that a failed decryption still shows the dialog, with an empty
                // message.
                String pwd_str = "";
                try {
                    Site site = (Site) groupsListAdapter.getItem(GlobalApplication.position);
                    pwd_str = site.decrypt(site.login.inputs.getPassword());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getResources().getString(R.string.your_pwd));
                builder.setMessage(pwd_str).setCancelable(false).setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
                break;
            case 5:
                // Edit passes the selected site as the "site" extra, while id 8 opens the same
                // screen with no extra for a new app.
                Intent myIntent = new Intent(this, AddApplication2.class);
                myIntent.putExtra("site", GlobalApplication.selectedsite);
                startActivity(myIntent);
                break;
            case 6:

                // Without a connection the delete is not started; the task gets the site id and
                // list position as strings.
                if (GlobalApplication.checkNetworkConnection(this)) {
                    new deleteSite().execute(String.valueOf(GlobalApplication.selectedsite.getId()), String.valueOf(GlobalApplication.position));
                }
                break;
            case 8:
                startActivity(new Intent(this, AddApplication2.class));
                break;
            case 9:
                // AddCloud2 is given this activity before the tab switch; the groups it creates
                // are picked up by the refill in onResume.
                AddCloud2.activity = this;
                Starting.switchTab(11);
                break;
            default:

                break;
        }
        // Every path, handled or not, returns what the superclass returns.
        return super.onContextItemSelected(item);
    }

    /**
     * Runs the site deletion with a non-cancellable progress dialog and, on success, updates the
     * local data and the open list.
     */
    class deleteSite extends SiteDelete {
        private ProgressDialog progressDialog;
        private String errorMessage;
        int position1;

        public deleteSite() {
            super(NestedFoldersActivity.this);
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(NestedFoldersActivity.this);
            progressDialog.setMessage(getResources().getString(R.string.plz_wait));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Result result) {
            // The superclass result handling runs before the dialog is dismissed and the result is
            // inspected.
            super.onPostExecute(result);
            progressDialog.dismiss();

            // On error only the failure dialog is shown; no local list or count changes.
            if (result.error != null) {
                ApplicationUtils.showDialog(NestedFoldersActivity.this, getResources().getString(R.string.failure), result.error.getMessage());
            } else {
                // The site is removed by id from Config.user.sites and by equality from both
                // drill-down lists, since it may be shown from either level.
                int selectedId = GlobalApplication.selectedsite.getId();
                Config.user.sites.removeById(selectedId);
                if (parentlist != null)
                    parentlist.remove(GlobalApplication.selectedsite);
                if (childlist != null)
                    childlist.remove(GlobalApplication.selectedsite);
                // The label is reset from the top-level group at pos with its site count only,
                // even when a nested group is open.
                tvTotalApps.setText(Html.fromHtml("Total Apps in <b>" + mainGroups.get(pos).getName() + " : " + mainGroups.get(pos).getSitesCount() + "</b>"));
                ApplicationUtils.showDialog(NestedFoldersActivity.this, getResources().getString(R.string.success), getResources().getString(R.string.site_deleted_successfully));
                groupsListAdapter.notifyDataSetChanged();

                // Dashboard.SiteDeleted is set so Dashboard can see that a site was removed here.
                Dashboard.SiteDeleted = true;
            }
        }
    }
}
