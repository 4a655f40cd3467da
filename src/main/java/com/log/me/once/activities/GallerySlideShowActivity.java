/*
 * Shows a fixed set of drawable pictures in a swipeable pager with an "N of total" title, and lets
 * the user pick the current one for the dashboard. The static position field links the pager's
 * listener, onResume and the choose button, so a later instance reopens on the last picture
 * viewed. Choosing writes the picture into Dashboard's image view and field, then switches to tab
 * 0.
 */
package com.log.me.once.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.log.me.once.R;
import com.log.me.once.adapters.GallerySlideShowAdapter;

public class GallerySlideShowActivity extends FanBaseActivity2
{
	/**
	 * The same array is handed to the adapter, so a page index is also an index into this array.
	 */
	int[] pics =
	{ R.drawable.pic_1,
		R.drawable.pic_2,
		R.drawable.pic_3,
		R.drawable.pic_4,
		R.drawable.pic_5,
		R.drawable.pic_6,
		R.drawable.pic_7,
		R.drawable.pic_8,
		R.drawable.pic_9,
		R.drawable.pic_10,
	};
	/**
	 * Static, so it outlives this activity instance and is shared by every instance; it starts at
	 * 0, the first picture.
	 */
	static int position;

	ViewPager pager;
	TextView txtTitle;
	PagerAdapter pagerAdapter;
	TextView txtChoose;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		initBasecontrols(R.layout.gallery_slide_show, R.layout.fan);

		txtChoose = (TextView) findViewById(R.id.txtChoose);
		txtChoose.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Uses the last page reported by onPageSelected, or the restored position if the
				// user has not swiped.
				Dashboard.image1.setImageResource(pics[position]);
				// The dashboard uploads it as the profile picture when it comes back.
				Dashboard.chosenPicture = pics[position];
				Starting.switchTab(0);

			}
		});

		txtTitle = (TextView) findViewById(R.id.txtTitle);

		pager = (ViewPager) findViewById(R.id.pager);

		pagerAdapter = new GallerySlideShowAdapter(getApplicationContext(), pics);
		pager.setAdapter(pagerAdapter);
		// The title is not set here; onResume fills it in for the restored position.
		pager.setCurrentItem(position);
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{

			@Override
			public void onPageSelected(int pos)
			{
				position = pos;
				// Page numbers are zero-based, so with ten pictures pos 0 shows "1 of 10".
				txtTitle.setText((pos + 1) + " of " + pagerAdapter.getCount());
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2)
			{

			}

			@Override
			public void onPageScrollStateChanged(int arg0)
			{

			}
		});

	}

	@Override
	protected void onBackAction()
	{
		Starting.switchTab(16);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if (pager == null)
		{
			return;
		}

		pager.setCurrentItem(position);
		// Same format as onPageSelected, so the title is right even when no page change fires.
		txtTitle.setText((position + 1) + " of " + pagerAdapter.getCount());
	}

}
