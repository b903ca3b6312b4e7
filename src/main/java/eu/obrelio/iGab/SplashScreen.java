/*
 * Shows a logo for 3 seconds after clearing the app state, then moves on to HomeActivity,
 * optionally playing an intro video first. On HONEYCOMB and later, once the delay ends,
 * shouldShowVideo decides between hiding the logo to play the raw video and going straight on.
 * Video completion, closeVideo and closeVideoNotShowAgain all end in continueToMain. Older
 * versions skip the video.
 */
package eu.obrelio.iGab;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class SplashScreen extends Activity {
	
	private static int SPLASH_TIME_OUT = 3000;
	StretchVideoView videoView;
	boolean tooltipHidden = true;
	// Holds the pending move on, so leaving the splash early cancels it.
	Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		
		// The charity flag and app state are reset on every launch of this screen.
		GekkoApplication.getInstance().setShowCharity(false);
		GekkoApplication.getInstance().clearAppState();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if(GekkoApplication.getInstance().shouldShowVideo()){
						ImageView image = (ImageView) findViewById(R.id.imgLogo);
						image.setVisibility(View.GONE);
						
						FrameLayout frameView = (FrameLayout) findViewById(R.id.frameVideo);
						frameView.setVisibility(View.VISIBLE);
						videoView = (StretchVideoView) findViewById(R.id.videoViewSplash);
						videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer mediaPlayer) {
								continueToMain();
							}
						});
						videoView.setVisibility(View.VISIBLE);
						// Builds an android.resource URI from the package name and the raw
						// resource id.
						videoView.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.video_intro));
						videoView.requestFocus();
						videoView.start();
						
					}else{
						continueToMain();
					}
				}
				// This is 3 seconds
			}, SPLASH_TIME_OUT);
		}else{
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					continueToMain();
				}
				// This is 3 seconds
			}, SPLASH_TIME_OUT);
		}
	}
	
	/**
	 * Turns the video off for later launches, then leaves the same way closeVideo does.
	 */
	public void closeVideoNotShowAgain(View view){
		GekkoApplication.getInstance().setShowVideo(false);
		closeVideo(view);
	}

	/**
	 * videoView is assigned only in the video branch, so this works only once the video has been
	 * shown.
	 */
	public void closeVideo(View view){
		videoView.stopPlayback();
		continueToMain();
	}
	
	public void showOrHideTooltip(View view){
		// tooltipHidden starts as true, so the first call shows the tooltip; bringToFront keeps it
		// above the video.
		tooltipHidden = !tooltipHidden;
		LinearLayout llLayout = (LinearLayout) findViewById(R.id.tooltipVideo);
		llLayout.setVisibility(tooltipHidden ? View.INVISIBLE : View.VISIBLE);
		Log.i(StaticData.TAG,"TOOLTIP VISIBLE?: "+(llLayout.getVisibility()==View.VISIBLE? "yes" : "no"));
		llLayout.bringToFront();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		handler.removeCallbacksAndMessages(null);
	}

	/**
	 * finish removes the splash from the back stack, so Back from home does not return here.
	 */
	protected void continueToMain(){
		Intent i = new Intent(SplashScreen.this, HomeActivity.class);
		startActivity(i);
		finish();
	}

}
