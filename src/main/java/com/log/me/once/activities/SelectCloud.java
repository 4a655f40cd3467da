/*
 * Shows the user's groups in a grid so that one can be picked and returned to the caller. The
 * adapter starts from the group id in the "selectedGroupId" extra, which defaults to 0. Tapping a
 * group sets RESULT_OK with that group in the "group" extra and finishes. Groups with id -2 or -3
 * are refused with a dialog. The add button hands this activity to AddCloud2 and switches to tab
 * 11, and onResume hides the tab bar and refreshes the grid so that changes made meanwhile appear.
 */
package com.log.me.once.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.ads.AdView;
import com.log.me.once.R;
import com.log.me.once.adapters.GroupSelectAdapter;
import com.log.me.once.ads.AdBannerControl;
import com.log.me.once.extension.Config;
import com.log.me.once.extension.Group;

public class SelectCloud extends FragmentActivity {

    LinearLayout llMain;
    private ImageView button_add_groups;
    GroupSelectAdapter adapter;
    AdBannerControl adBanner;
    private GridView lvcloud;
    LinearLayout sv_main;

    @Override
    protected void onResume() {
        super.onResume();
        // notifyDataSetChanged redraws the grid from the current group list, for example after a
        // group has been added from tab 11.
        Starting.hideTab();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_cloud);

        adBanner = new AdBannerControl(SelectCloud.this);
        adBanner.loadBanner((AdView) findViewById(R.id.adViewGoogle));

        llMain = (LinearLayout) this.findViewById(R.id.llMain_select_cloud);

        button_add_groups = (ImageView) this.findViewById(R.id.button_add_groups);
        button_add_groups.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Stores this activity in a static field on AddCloud2 before switching tabs, so
                // that screen has it when it opens.
                AddCloud2.activity = SelectCloud.this;
                Starting.switchTab(11);
            }
        });
        sv_main = (LinearLayout) this.findViewById(R.id.sv_main);

        lvcloud = (GridView) this.findViewById(R.id.lvcloud);
        // With no "selectedGroupId" extra, 0 is passed as the selected id.
        adapter = new GroupSelectAdapter(this, getIntent().getIntExtra("selectedGroupId", 0));
        lvcloud.setAdapter(adapter);
        lvcloud.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1,
                                    int arg2, long arg3) {

                // The tapped position is used directly as an index into virtuals(), so the
                // adapter's rows must follow that list's order. Ids -2 and -3 cannot be chosen as
                // a target.
                if (Config.user.groups.virtuals().get(arg2).getId() != -2 && Config.user.groups.virtuals().get(arg2).getId() != -3) {
                    Intent intent = new Intent();
                    intent.putExtra("group", (Group) Config.user.groups.virtuals().get(arg2));
                    setResult(RESULT_OK,intent);
                    finish();
                } else {
                    try {
                        AlertDialog.Builder builder = new AlertDialog.Builder(SelectCloud.this);
                        // setCancelable(false) means the dialog can only be closed with its OK
                        // button.
                        builder.setMessage(getResources().getString(R.string.you_cant_move_app_to_other_grp))
                                .setCancelable(false).setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, final int id) {
                                        dialog.cancel();
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                    } catch (Resources.NotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        ImageView btnBack = (ImageView) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves through onBackPressed without calling setResult, so the caller gets the
                // default RESULT_CANCELED and no "group" extra.
                onBackPressed();
            }
        });

    }

}
