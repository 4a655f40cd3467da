/*
 * Full-screen player for a video whose location comes as the string extra "video" in the starting
 * intent. A progress bar shows while the VideoView prepares. Once it is ready, the bar is hidden
 * and the video starts, and media controls are attached when the player reports the video's size.
 */
package com.log.me.once.activities;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.log.me.once.R;

public class MugshotVideoPlayer extends Activity {

	MediaController mediaController;


	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature must be requested before setContentView, which is why it comes
		// first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		setContentView(R.layout.intruder_video);


		VideoView videoview = (VideoView) findViewById(R.id.videoIntruder);
		ProgressBar bar = (ProgressBar) findViewById(R.id.progressBar);
		bar.setVisibility(View.VISIBLE);
		playvideo(getIntent().getStringExtra("video"), videoview, bar);

	}


	public void playvideo(String videopath, final VideoView v, final ProgressBar progressBar) {
		try {
			v.setVideoURI(Uri.parse(videopath));

			v.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
						@Override
						public void onPrepared(MediaPlayer mp) {
							// A new MediaController is created and anchored each time the size
							// changes, so the controls appear only after the first size report.
							mp.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
								@Override
								public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
									mediaController=new MediaController(MugshotVideoPlayer.this);
									v.setMediaController(mediaController);
									mediaController.setAnchorView(v);
								}
							});

							progressBar.setVisibility(View.GONE);
							v.setVisibility(View.VISIBLE);
							v.start();
						}
					}

			);

		} catch (Exception e) {
			// Setup failures are only printed; the progress bar then stays visible and nothing
			// plays.
			System.out.println("Video Play Error :" + e.getMessage());
		}
	}
}
