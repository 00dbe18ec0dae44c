/*
 * Hosts the game. onCreate loads the native library, reports display size and aspect ratio to
 * GameLib, and creates the GLMainView with the source path from the launching intent. It then
 * registers the activity, view and purchase delegate with GLHelper before the native interface is
 * initialized. Lifecycle callbacks go to the view and to the purchase delegate, which stays null
 * in pure builds, so every use of it is null-checked. While the window lacks focus, resuming is
 * deferred: mWaitingToResume records the pending resume and onWindowFocusChanged completes it.
 */
package com.android.Game11Bits;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

public class GameActivity extends PlatformSpecificBaseActivity
{
	/**
	 * Static and created only once by initInAppDelegate, so it is kept across later activity
	 * instances in the same process.
	 */
	protected static PurchaseDelegate mPurchaseDelegate;
	protected GLMainView mView;
	protected boolean mHasFocus;
	protected boolean mWaitingToResume;
	/**
	 * Set at the end of onCreate; the static Quit and ForceQuit, and the toast in
	 * isNetworkAvailable, use it.
	 */
	protected static GameActivity mActivity;
	public boolean mIsPureBuild = false;
	public boolean mIsTapTapBuild = false;

	/**
	 * When set, a back press quits outright, and Quit notifies the purchase delegate first.
	 */
	public static boolean mIsEast2WestBuild = false;

	/**
	 * Subclasses may override this to supply another store; the default is the Google Play
	 * delegate.
	 */
	protected PurchaseDelegate createPurchaseDelegate()
	{	
		Log.w("GameActivity", "getPurchaseDelegate is GooglePlay");
	
		return new GooglePlayPurchaseDelegate(this);	
	}
	
	/**
	 * Skipped entirely for pure builds, which leaves the delegate null.
	 */
	protected void initInAppDelegate()
	{
		if(mIsPureBuild)
			return;
		
		if (mPurchaseDelegate == null)
        {
        	mPurchaseDelegate = createPurchaseDelegate();
        	GLHelper.setInAppDelegate(mPurchaseDelegate);
        }
	}
	
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {   	
    	Log.w("GameActivity", "onCreate");
        super.onCreate(savedInstanceState);

        Log.w("GameActivity", "load AndroidGame");
        // Loaded first so that the library is available to the GameLib calls that follow.
        System.loadLibrary("AndroidGame");

        // get desired pixel format of the current screen
        Log.w("GameActivity", String.format("Pixel format: %d", getWindowManager().getDefaultDisplay().getPixelFormat()));

        GLHelper.SetResources(getResources());
        
        // Find how many dpi and screen width in inches
	    DisplayMetrics dm = new DisplayMetrics();
        (this.getWindowManager().getDefaultDisplay()).getRealMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        int densityDpi = dm.densityDpi;
        // Swapped so that width is always the longer side, which gives the same values in either
        // orientation.
        if(height > width)
        {
        	int temp = height;
        	height = width;
        	width = temp;
        }
        // Physical width and height in inches, then the diagonal in inches, rounded to one
        // decimal. For example, 2400x1080 at 400 dpi gives 6.0 and 2.7, sqrt(36 + 7.29) =
        // 6.58, rounded to 6.6.
        double x = width / (double)dm.xdpi;
        double y = height / (double)dm.ydpi;
        float diagonalInches = (float)Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
        diagonalInches = (float)Math.round(diagonalInches * 10)/(float)10;
        String s = String.format("DisplayMetrics: width %d height %d xdpi %.2f ydpi %.2f densityDpi %d", width, height, dm.xdpi, dm.ydpi, densityDpi);
        Log.w("GameActivity", s);
        GameLib.setDisplaySizeInInches(diagonalInches);
       
        // Long side over short side, so the ratio is at least 1; for example, 2400x1080 gives
        // about 2.22.
        GameLib.setAspectRatio((float)width / (float)height);
       
        // note: game source dir is given as Intent parameter
        String sourcePath = "";
        if (getIntent().hasExtra("SourcePath"))
        {
       		// Stays empty when the launching intent has no SourcePath extra.
       		sourcePath = getIntent().getExtras().getString("SourcePath");
        }
        mView = new GLMainView(getApplication(), sourcePath);
        
        hideStatusBar();
        setContentView(mView);
        // Focus is assumed at creation, so the first onResume resumes the view at once.
        mHasFocus = true;
        mWaitingToResume = false;

        // Orientation lock
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Activity, view and purchase delegate are registered with GLHelper before
        // GameLib.initNativeInterface runs.
        GLHelper.setGameActivity(this);
        GLHelper.setMainView(mView);
        initInAppDelegate();
        GameLib.initNativeInterface();
        mActivity = this;
    }
	
    /**
     * Tells BaseActivity the child activity finished, then finishes; needs onCreate to have set
     * mActivity.
     */
    public static void ForceQuit()
	{
    	
        BaseActivity.OnChildActivityFinished(false);	
        mActivity.finish();
	}
   
    
    public static void Quit()
   	{
       	if((mIsEast2WestBuild)&&(mPurchaseDelegate != null))
       	{
        	Log.w("GameActivity", "Quit::East2WestPurchaseDelegate::Quit");
        	mPurchaseDelegate.Quit();
       	}
       	ForceQuit();
   	}

    protected void hideStatusBar()
    {
    	Log.w("GameActivity", "<><><><><><><><> hideStatusBar <><><><><><><><>");
        // On KitKat and later the sticky immersive flags hide both the status and navigation bars;
        // Ice Cream Sandwich through Jelly Bean only dims them with low profile.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            mView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
    				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
    				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
    				| View.SYSTEM_UI_FLAG_LOW_PROFILE
    				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
    				| View.SYSTEM_UI_FLAG_FULLSCREEN
    				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
        else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
        	mView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
    }

    public boolean isFinalBuild()
    {
    	return GameLib.isFinalBuild();
    }
	
	/**
	 * The public pause and resume apply the same focus rule to the view as the lifecycle
	 * callbacks, without touching the purchase delegate.
	 */
	public void pause()
	{
		mView.onPause();  
	}
	
	public void resume()
	{
	    if(mHasFocus)
	    {
			mView.onResume();
			hideStatusBar();
		    mWaitingToResume = false;
	    }
	    else
	    {
		    mWaitingToResume = true;	    	
	    }
	}
	
    @Override
    protected void onPause()
    {
    	Log.w("GameActivity", "onPause");
        super.onPause();
        mView.onPause();
        if (mPurchaseDelegate != null)
            mPurchaseDelegate.onPause();
    }

    @Override
    protected void onResume()
    {
    	Log.w("GameActivity", "onResume: mHasFocus="+mHasFocus+", mWaitingToResume="+mWaitingToResume);
        super.onResume();
        // Without window focus, the resume is deferred to onWindowFocusChanged.
        if(mHasFocus)
        {
			mView.onResume();
			hideStatusBar();
	        if (mPurchaseDelegate != null)
	            mPurchaseDelegate.onResume();
	        mWaitingToResume = false;
        }
        else
        {
        	mWaitingToResume = true;
        }
    }

    @Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
    	Log.w("GameActivity", "onWindowFocusChanged: hasFocus=" + hasFocus + ", mWaitingToResume=" + mWaitingToResume);
	    // Checked against the old state before mHasFocus is updated; the deferred resume goes only
	    // to the view, not to the purchase delegate.
	    if(mWaitingToResume && hasFocus)
	    {
			mView.onResume();
		    mWaitingToResume = false;
	    }
	    mHasFocus = hasFocus;
	    if(mHasFocus)
	    {
			hideStatusBar();
	    }
	}
    @Override
    public boolean onGenericMotionEvent(MotionEvent event) 
    {
    	// Only joystick move events go to the game; all other motion events get default handling.
    	if ((((event.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0)&&(event.getAction() == MotionEvent.ACTION_MOVE)))
		{
			mView.onJoystickEvent(event);
			return true;
		}
    	return super.onGenericMotionEvent(event);
    }
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent key)
	{
		// Keys the game consumes stop here; the rest go to default handling.
		if (mView.onKeyEvent(key))
		{
			return true;
		}
		else
		{
			return super.dispatchKeyEvent(key);
		}
	}
	
	@Override
    public void onBackPressed()
	{
		Log.w("GameActivity", "onBackPressed");
		// East2West builds quit on back. Otherwise the game may consume the press; if it does not,
		// the task is moved to the background before default handling.
		if(mIsEast2WestBuild)
		{
			Quit();
		}
		else
		{
			if (!mView.onBackPressed())
			{
				moveTaskToBack(true);
				super.onBackPressed();
			}
		}

	}
	
	@Override
    protected void onStart()
	{
    	Log.w("GameActivity", "onStart");
		super.onStart();
		if(mPurchaseDelegate != null)
	    	mPurchaseDelegate.onStart();
	}
	
	@Override
    protected void onStop()
	{
    	Log.w("GameActivity", "onStop");
		super.onStop();
		if(mPurchaseDelegate != null)
			mPurchaseDelegate.onStop();
	}
	
	@Override
    protected void onDestroy()
	{
    	Log.w("GameActivity", "onDestroy");
		super.onDestroy();
		if(mPurchaseDelegate != null)
			mPurchaseDelegate.onDestroy();
	}
	
	@Override
    protected void onRestart()
	{
    	Log.w("GameActivity", "onRestart");
    	super.onRestart();
    	if(mPurchaseDelegate != null)
    		mPurchaseDelegate.onRestart();
	}
   
    public boolean isNetworkAvailable() 
    {
    	// runOnUiThread lets the toast appear even when this is called from another thread.
    	ConnectivityManager connMgr = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
    	NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
    	final boolean networkAvailable = (networkInfo != null && networkInfo.isConnected());
    	if(!networkAvailable)
    	{
    		runOnUiThread(new Runnable () 
            {
                public void run() 
                {
                	Toast.makeText (mActivity, "no internet connection", Toast.LENGTH_SHORT).show();                                
                }
            });
            
    	}
    	return networkAvailable;
    }
    
    
	 @Override 
	    public void onActivityResult( int requestCode, int resultCode, 
	                                  Intent data )           
	                                
	    { 
		 // The purchase delegate sees the result before the base class does.
		 if ( mPurchaseDelegate != null ) 
	            mPurchaseDelegate.handleActivityResult( requestCode, resultCode, data ); 
	        // note, must call super 
	 
	        super.onActivityResult(requestCode, resultCode, data);
	    } 

    /**
     * No score service here: availability is false, and the score and achievement methods below do
     * nothing.
     */
    public boolean isScoreCenterAvailable()
    {
        return false;
    }
    
    public void reportScore(long score, String leaderBoardValue)
    {
    }

    public void updateAchievement(String achievementName, float percentComplete)
    {
    }
    
    public void showAchievements()
    {
    }
    	
    public void showLeaderboards()
    {
    }
    	
}
