/*
 * Shows the gallery pictures in a grid fed by LMOGalleryAdapter; tapping a picture opens the
 * slideshow tab at that picture, while Cancel or back returns to tab 0.
 */
package com.log.me.once.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.log.me.once.R;
import com.log.me.once.adapters.LMOGalleryAdapter;

public class LogMeOnceGalleryActivity extends FanBaseActivity2 {
	GridView grid_pics;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initBasecontrols(R.layout.logmeonce_gallery, R.layout.fan);

		TextView txtCancel = (TextView) findViewById(R.id.txtCancel);
		txtCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Starting.switchTab(0);
			}
		});

		grid_pics = (GridView) findViewById(R.id.grid_pics);
		LMOGalleryAdapter lmOGallery = new LMOGalleryAdapter(getApplicationContext());
		grid_pics.setAdapter(lmOGallery);
		grid_pics.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// The static position must be set before the tab switch so the slideshow can read
				// which picture to start from.
				GallerySlideShowActivity.position = position;
				// tab 17 shows the gallery slideshow
				Starting.switchTab(17);
			}
		});
	}

	@Override
	protected void onBackAction() {
		Starting.switchTab(0);
	}
}
