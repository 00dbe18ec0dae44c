/*
 * Plays a numbered chain of MP4 clips ("start", then "start01", "start02" and so on) on a
 * SurfaceView, moving to the next clip on each completion. When a clip cannot be found, it hands
 * control back to the owning VideoActivity. The MediaPlayer is created once the surface first
 * reports a landscape size. Each clip is looked for among the assets as .mp4, then as .mp4.jet,
 * then inside the main OBB through GameLib offsets. Taps and gamepad buttons seek to the end of
 * the clip, which triggers completion. The paused and surfaceOk flags combine activity
 * pause/resume with surface creation and destruction, so playback runs only when both allow it.
 */
package com.android.Game11Bits;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;

class VideoView extends SurfaceView implements SurfaceHolder.Callback,
MediaPlayer.OnCompletionListener, MediaPlayer.OnVideoSizeChangedListener,
MediaPlayer.OnPreparedListener {
   private MediaPlayer mediaPlayer;
   private SurfaceHolder holder = getHolder();
   private VideoActivity ownerActivity;
   private String filePath;
   private boolean mIsVideoSizeKnown;
   private int mVideoWidth;
   private int mVideoHeight;
   private int mSurfaceWidth;
   private int mSurfaceHeight;
   /**
    * Set by the activity's onPause and cleared by its onResume. It is kept apart from surface loss
    * so that a recreated surface does not resume a clip the activity paused.
    */
   private Boolean paused;
   /**
    * True from a landscape surfaceChanged until surfaceDestroyed; onResume restarts playback only
    * while this is set.
    */
   private Boolean surfaceOk;
   /**
    * Number of the current clip: 0 plays "start", and n > 0 plays "start" plus two digits, so 3
    * gives start03.mp4.
    */
   private int mVideoIndex;
   /**
    * A skip is allowed only while this equals mVideoIndex. Skipping raises it by one, so more taps
    * on the same clip do not seek again.
    */
   private int mSkippedVideoIndex;
   public VideoView(Context context, VideoActivity owner, String path) {
      super(context);
              
      holder.addCallback(this);
      holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
      holder.setFormat (PixelFormat.TRANSLUCENT);
      
      filePath = path;
      surfaceOk = paused = false;
      ownerActivity = owner;
      mIsVideoSizeKnown = false;
      mVideoIndex = 0;
      mSkippedVideoIndex = 0;
   }
   
   public void stop ()
   {
	   if (mediaPlayer != null)
	   {
		   // Nulling the player lets the next landscape surfaceChanged create a new one.
		   mediaPlayer.release();
		   mediaPlayer = null;
	   }
   }
   
   @Override
   public boolean onTouchEvent (MotionEvent event)
   {
		int action = (event.getAction() & MotionEvent.ACTION_MASK);
		if (action == MotionEvent.ACTION_UP)
		{
			Log.w ("----------------------------------------VideoView", "onTouchEvent");
		    if (mediaPlayer != null && mSkippedVideoIndex == mVideoIndex) // skip to the end of this clip
		    {
		    	mSkippedVideoIndex++;
		    	mediaPlayer.seekTo (mediaPlayer.getDuration ());
		    }
		}
		return true;
   }
   
   public boolean onKeyEvent (KeyEvent event)
   {
		int keyAction = event.getAction();
		int keyCode = event.getKeyCode();
		// back and volume keys are left to the system
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_DOWN:
			case KeyEvent.KEYCODE_BACK:
			case KeyEvent.KEYCODE_VOLUME_MUTE:
				return false;
		}
		switch (keyAction) 
		{
			case KeyEvent.ACTION_DOWN:
			{
				switch (keyCode) 
				{
					case KeyEvent.KEYCODE_BUTTON_A:
					case KeyEvent.KEYCODE_BUTTON_B:
					case KeyEvent.KEYCODE_BUTTON_X:
					case KeyEvent.KEYCODE_BUTTON_Y:
					case KeyEvent.KEYCODE_BUTTON_START:
					    if (mediaPlayer != null && mSkippedVideoIndex == mVideoIndex) // skip to the end of this clip
					    {
					    	mSkippedVideoIndex++;
					    	mediaPlayer.seekTo (mediaPlayer.getDuration ());
					    }
						break;
				}
				// Every other key-down is consumed, even unmatched ones, so the activity never
				// passes them on.
				return true;
			}
			case KeyEvent.ACTION_UP:
				return true;
			default:
				break;	
		}			
		return false;
   }
   
   @Override
   public void onCompletion(MediaPlayer mp) {
	  Log.w ("----------------------------------------VideoView", "onCompletion");
      if (mediaPlayer == mp) // play the next clip
      {
    	  mVideoIndex++;
    	  // playVideo prepares synchronously, so true means the next clip can start at once. False
    	  // means no further clip was found, and the activity is closed.
    	  if(tryToPlayNextVideo ())
    	  {
    		  mediaPlayer.start();
    		  return;
    	  }
    	  ownerActivity.onVideoClick ();

      }
   }
   @Override
   public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width,
      int height) {
      Log.v ("----------------------------------------VideoView", "onVideoSizeChanged called");

      Log.v ("----------------------------------------VideoView", "Surface Width: " + width
         + " Surface Height: " + height);
      mIsVideoSizeKnown = true;
      mVideoWidth = width;
      mVideoHeight = height;
   }
   @Override
   public void onPrepared(MediaPlayer m) {
      // Playback starts here only once the video size is known. The view is fitted to the surface
      // with its aspect ratio kept. For example, a 1280x720 clip on a 1920x1200 surface has ratio
      // 1.78, which is not below 1.6, so the width stays 1920, the height becomes 1080, and the
      // view is centred.
      if (mIsVideoSizeKnown) {
          float ratio = (float) mVideoWidth / mVideoHeight;
          float newSurfaceHeight, newSurfaceWidth;
          if (ratio < (float) mSurfaceWidth / mSurfaceHeight)
          {
        	  newSurfaceHeight = mSurfaceHeight;
        	  newSurfaceWidth = newSurfaceHeight * ratio;
          }
          else
          {
        	  newSurfaceWidth = mSurfaceWidth;
        	  newSurfaceHeight = newSurfaceWidth / ratio;
          }
          setLayoutParams(new FrameLayout.LayoutParams((int)newSurfaceWidth, (int)newSurfaceHeight, Gravity.CENTER));
          
          Log.w ("----------------------------------------VideoView", "onPrepared");
          mediaPlayer.start();
      }
   }
   @Override
   public void surfaceCreated(SurfaceHolder surfaceholder) {
	   Log.w ("----------------------------------------VideoView", "surfaceCreated");
   }
 
   @Override
   public void surfaceDestroyed(SurfaceHolder surfaceholder) {
	   Log.w ("----------------------------------------VideoView", "surfaceDestroyed");
	   // Pauses the player without setting paused, so the next landscape surfaceChanged resumes it
	   // on its own.
	   if (!paused)
		   performPause ();
	   surfaceOk = false;
   }
 
   @Override
   public void surfaceChanged(SurfaceHolder surfaceholder, int i, int w, int h) {
      Log.w ("----------------------------------------VideoView", String.format ("surfaceChanged: %dx%d", w, h));
      mSurfaceWidth = w;
      mSurfaceHeight = h;
      // Only a landscape size (w > h) creates the player and loads the current clip; portrait
      // sizes are ignored.
      if (w > h)
      {
	      if (mediaPlayer == null) 
	      {
	          mediaPlayer = createMediaPlayer();
	          tryToPlayNextVideo();
	      }
	      if (mediaPlayer != null)
	    	  mediaPlayer.setDisplay(holder);
	      surfaceOk = true;
	      // Resumes unless the activity paused, which also starts the first clip if onPrepared did
	      // not.
	      if (!paused)
	    	  performResume ();
      }
   }
   
   private MediaPlayer createMediaPlayer() 
   {
	   Log.w ("----------------------------------------VideoView", "Creating Media Player");
	   MediaPlayer mp = new MediaPlayer();
	   mp.setDisplay(holder);
	   mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
	   mp.setOnCompletionListener(this);
	   mp.setOnVideoSizeChangedListener(this);
	   mp.setOnPreparedListener (this);
	   return mp;
   }
   
   public boolean tryToPlayNextVideo ()
   {
	   if 	(mVideoIndex == 0)
		   return playVideo(holder, String.format ("start"));	   
	   else
		   return playVideo(holder, String.format ("start%02d", mVideoIndex));	   
   }
   
   public boolean playVideo (SurfaceHolder holder, String name)
   {
	   boolean played = false;
	   Log.w ("----------------------------------------VideoView", "Starting movie playback " + name);
       //play from asset directory
	   
	   String movieName = String.format ("%s.mp4", name);		 
	   
       try {
           AssetFileDescriptor fd = ownerActivity.getAssets().openFd(movieName); 
           mediaPlayer.reset();
           mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
           fd.close();
           mediaPlayer.prepare();
           played = true;
       } catch (Exception e) {
           Log.w ("VideoView", String.format ("Cannot start movie from asset directory. Reason: %s. Trying another file...", e.getMessage ()));
       }
       // try another movie format here (jet movie)
       if (!played)
       {
	       movieName = String.format ("%s.mp4.jet", name);		 
	       try {
	           AssetFileDescriptor fd = ownerActivity.getAssets().openFd(movieName); 
	           mediaPlayer.reset();
	           mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
	           fd.close();
	           mediaPlayer.prepare();
	           played = true;
	       } catch (Exception e) {
	           Log.w ("VideoView", String.format ("Cannot start movie from asset directory. Reason: %s.", e.getMessage ()));
	       }
       }
       // finally look the movie up inside the main OBB file
       if (!played)
       {
    	   // A negative index means the OBB has no entry with that name, so the OBB file is not
    	   // opened.
    	   int i = GameLib.getOBBIndex (String.format ("%s.mp4", name));
    	   if (i >= 0)
    	   {
		       try
		       {
		    	   String obbname = BaseActivity.getMainOBBPath ();
		    	   Log.w ("VideoView", String.format ("Trying to play %s", obbname));
			       File file = new File ( obbname );
			       FileInputStream is = new FileInputStream(file);
			       FileDescriptor fd = is.getFD();
			       
			       mediaPlayer.reset();
			       // The player reads only the byte range given by the entry's offset and size
			       // within the OBB file.
			       mediaPlayer.setDataSource(fd, GameLib.getOBBOffset (i), GameLib.getOBBSize (i));
			       is.close();
			       mediaPlayer.prepare();
			       played = true;
		       } catch (Exception e) {
		           Log.w ("VideoView", String.format ("Cannot start movie from obb. Reason: %s.", e.getMessage ()));
		       }
    	   }
       }
       // When all three sources fail, the player is released and the activity is asked to close.
       // false is still returned to the caller.
       if (!played)
       {
           Log.w ("----------------------------------------VideoView", "Cannot start movie playback");
           if (mediaPlayer != null)
        	   mediaPlayer.release();
           ownerActivity.onVideoClick ();
       }
       return played;
   }
   
   public void onPause ()
   {
	   Log.w ("----------------------------------------VideoView", "onPause");
	   if (!paused)
	   {
		   paused = true;
		   performPause ();
	   }
   }
   
   public void onResume ()
   {
	   Log.w ("----------------------------------------VideoView", "onResume");
	   // Playback restarts only if the surface is also ready; otherwise surfaceChanged restarts it
	   // when the surface returns.
	   if (paused)
	   {
		   paused = false;
		   if (surfaceOk)
			   performResume ();
	   }
   }
   
   private void performPause ()
   {
	   if (mediaPlayer != null)
		   try{mediaPlayer.pause();}catch (Exception e){}
   }
   
   private void performResume ()
   {
	   if (mediaPlayer != null)
		   try{mediaPlayer.start ();}catch (Exception e){}
   }
}
