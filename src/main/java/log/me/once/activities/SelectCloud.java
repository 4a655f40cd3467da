/*
 * Lets the user pick the group an app is placed in, shown as a grid backed by GroupSelectAdapter,
 * with Config.user.groups.virtuals() as the source of choices. Navigation goes through
 * Starting.switchTab: a valid pick stores the group in GlobalApplication.selectedCloud and
 * switches to tab 9, and the back arrow and the back key switch to tab 9 as well. Groups with id
 * -2 or -3 are refused with an alert, and the add button hands control to tab 11.
 */
package log.me.once.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.github.curioustechizen.android.apppause.AbstractAppPauseActivity;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import log.me.once.R;
import log.me.once.adapters.GroupSelectAdapter;
import log.me.once.extension.Config;
import log.me.once.extension.Group;
import log.me.once.helpers.GlobalApplication;

public class SelectCloud extends AbstractAppPauseActivity
{
	LinearLayout llMain;
	private ImageView button_add_groups;
	LinearLayout sv_main;
	private GridView lvcloud;
	GroupSelectAdapter adapter;
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		Starting.hideTab();
		// The grid is redrawn on resume so that it reflects any change to the group list made
		// while this screen was away.
		if (adapter!=null)adapter.notifyDataSetChanged();
	}

	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);			
		setContentView(R.layout.select_cloud);

		AdView adViewGoogle = (AdView)findViewById(R.id.adViewGoogle);   	
       	// The ad banner is loaded only when ads are enabled; otherwise it is removed from the
       	// layout.
       	if(!GlobalApplication.showAds)
        {
       		adViewGoogle.setVisibility(View.GONE);
        }
        else
        {
        	AdRequest adRequest = new AdRequest.Builder().build();
            adViewGoogle.loadAd(adRequest);
        }
		
    	llMain=(LinearLayout)findViewById(R.id.llMain_select_cloud);    	
    	button_add_groups=(ImageView)findViewById(R.id.button_add_groups);
    	button_add_groups.setOnClickListener
    	(
			new View.OnClickListener() 
			{				
				@Override
				public void onClick(View v) 
				{
					// AddCloud2 is given this activity before the tab switch so that the add-group
					// screen can refer back to it.
					AddCloud2.activity=SelectCloud.this;
					Starting.switchTab(11);					
				}
			}
		);
    	
    	sv_main=(LinearLayout)findViewById(R.id.sv_main);
    	
    	lvcloud=(GridView)findViewById(R.id.lvcloud);
    	adapter=new GroupSelectAdapter(this);		
    	lvcloud.setAdapter(adapter);
    	
    	// Outside edit mode the first group becomes the default, so a selection exists even if the
    	// user goes back without picking; in edit mode the existing selection is kept.
    	if (!AddApplication2.isInEditMode)
		{
			GlobalApplication.selectedCloud=(Group)Config.user.groups.virtuals().get(0);
		}  
    	lvcloud.setOnItemClickListener
    	(
			new AdapterView.OnItemClickListener() 
			{
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) 
				{	
					// Records whether the pick happened while an app was being edited.
					if (AddApplication2.isInEditMode) AddApplication2.isEditedGroup = true;
					else AddApplication2.isEditedGroup = false;
					
					// Groups with id -2 or -3 cannot be targets: the alert is shown, selectedCloud
					// stays as it was, and the tab does not change.
					if(((Group)Config.user.groups.virtuals().get(arg2)).getId()!=-2 && ((Group)Config.user.groups.virtuals().get(arg2)).getId()!=-3){
						GlobalApplication.selectedCloud=(Group)Config.user.groups.virtuals().get(arg2);
						Starting.switchTab(9);
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(SelectCloud.this);
						builder.setMessage(SelectCloud.this.getResources().getString(R.string.you_cant_move_app_to_other_grp)).setCancelable(false).setPositiveButton(SelectCloud.this.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
							    public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							    }
						});
						android.app.AlertDialog alert = builder.create();
						alert.show();
					}
				}
			}
		);  	
		ImageView fanmenu = (ImageView)findViewById(R.id.btnBack);
		fanmenu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Starting.switchTab(9);
			}
		});
}

	@Override
	public void onBackPressed()
	{
		// The back key switches to tab 9 like the back arrow instead of finishing this activity.
		Starting.switchTab(9);
	}
}
