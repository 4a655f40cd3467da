/*
 * Plays the video whose URI string arrives in the "video" intent extra, in a transparent window
 * with no title bar. A progress bar stays visible until the player is prepared, then playback
 * starts. A MediaController is attached once the player reports the video size.
 */
package log.me.once.activities;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import log.me.once.R;
import log.me.once.helpers.TopExceptionHandler;

public class MugshotVideoPlayer extends Activity {
	MediaController mediaController;
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Installs TopExceptionHandler as the default handler for uncaught exceptions on every
		// thread of the process.
		Thread.setDefaultUncaughtExceptionHandler( new TopExceptionHandler(this));

		// Must come before setContentView, since Android rejects window features requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE); //Remove title bar
		this.getWindow().setBackgroundDrawableResource(android.R.color.transparent);	
		this.setContentView(R.layout.intruder_video);

		final VideoView v = (VideoView) this.findViewById(R.id.videoIntruder);
		final ProgressBar progressbar = (ProgressBar) this.findViewById(R.id.progressBar);
		progressbar.setVisibility(View.VISIBLE);

		String videopath = this.getIntent().getStringExtra("video");

		playvideo(videopath, v,progressbar);

	}

	public void playvideo(String videopath, final VideoView v,final ProgressBar progressBar) {
		try {

			Uri video = Uri.parse(videopath);
			v.setVideoURI(video);
			v.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					// The controller is created and anchored only when a size is reported, so
					// playback controls appear only after that callback.
					mp.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
						@Override
						public void onVideoSizeChanged(MediaPlayer mp,int width, int height) {
							mediaController = new MediaController(MugshotVideoPlayer.this);
							v.setMediaController(mediaController);
							mediaController.setAnchorView(v);			
						}
					});
					progressBar.setVisibility(View.GONE);
					v.setVisibility(View.VISIBLE);
					v.start();
				}
			});
		} catch (Exception e) {
			System.out.println("Video Play Error :" + e.getMessage());
		}
	}
}
