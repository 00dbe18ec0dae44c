/*
 * Hosts a full-screen, landscape VideoView that plays the intro clips and closes the activity when
 * playback runs out, fails or Back is pressed. Lifecycle and window-focus changes are passed to
 * the view as pause and resume, and onResume resumes only while the window has focus. onVideoClick
 * is the shared exit: it stops the player, notifies BaseActivity and finishes, and a guard makes
 * it run once.
 */
package com.android.Game11Bits;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

public class VideoActivity extends Activity {

	VideoView videoView;
	Boolean closing;
	/**
	 * Tracks window focus. onResume checks it so playback does not restart while another window
	 * still covers the activity; the restart is left to onWindowFocusChanged(true).
	 */
	protected boolean mHasFocus;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.w("VideoActivity","VideoActivity::onCreate!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		super.onCreate(savedInstanceState);
		mHasFocus = true;
		String sourcePath = "";
		if (getIntent ().hasExtra ("SourcePath") )
			sourcePath = getIntent().getExtras().getString("SourcePath");
	    videoView = new VideoView(getApplication(), this, sourcePath);
	    hideStatusBar();
	    setContentView (videoView);
	    // Sensor landscape needs API 9 (Gingerbread); older devices keep their default
	    // orientation.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
	    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
	    closing = false;
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 
	} 
	
	protected void hideStatusBar()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			videoView.setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LOW_PROFILE
					| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION 
					| View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			videoView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		}
	}
	
	@Override
	protected void onDestroy ()
	{
		Log.w("VideoActivity","VideoActivity::onDestroy!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		videoView.stop ();
		super.onDestroy ();
	}
	
	@Override
	protected void onPause() {	
		Log.w("VideoActivity","VideoActivity::onPause!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		super.onPause ();
		videoView.onPause();
	}


	@Override
	protected void onResume() {
		Log.w("VideoActivity",String.format("VideoActivity::onResume: %d !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!", mHasFocus?1:0));
		super.onResume ();
		if (mHasFocus)
			videoView.onResume();
	}
	
	@Override 
	public void onWindowFocusChanged(boolean hasFocus)
	{
		mHasFocus = hasFocus;
		if (hasFocus)
		{
			Log.w("VideoActivity","VideoActivity::onWindowFocusChanged(true)!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
			videoView.onResume();
			// System UI visibility flags can be cleared while the window is unfocused, so they are
			// applied again when focus returns.
			hideStatusBar();
		}
		else
		{
			Log.w("VideoActivity","VideoActivity::onWindowFocusChanged(false)!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
			videoView.onPause();
		}
		super.onWindowFocusChanged(hasFocus);
	}
    
	public void onVideoClick ()
	{
		// The closing flag stops a second exit, for example a clip completing after Back was
		// pressed, so BaseActivity is notified and finish is called only once.
		if (!closing)
		{
			closing = true;
			videoView.stop ();
		    BaseActivity.OnChildActivityFinished (true);
		    finish ();
		}
	}
	
	@Override	
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (videoView.onKeyEvent (event))
			return true;
	    return super.dispatchKeyEvent(event);
	}
	
	@Override
	public void onBackPressed() {
		onVideoClick ();
	}  

}
