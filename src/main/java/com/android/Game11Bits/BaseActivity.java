/*
 * Chooses which screen to start next and starts it each time this activity resumes. A single
 * static state, shared by all instances, moves from None or Loading to Video once the expansion
 * file at mainOBBPath opens after LoaderActivity has initialized. If the state is still None it
 * falls back to initialState, and OnChildActivityFinished moves it forward when a child reports
 * success. onResume maps the state to an Intent through getActivityForState and passes the APK
 * source directory as SourcePath. A child reporting failure sets a quit request that ends the
 * process on the next start, and Google builds wait for Initialize before any of this.
 */
package com.android.Game11Bits;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

public class BaseActivity extends Activity
{
	public enum BaseActivityState { None, Loading, Video, Game }

	public boolean mIsPureBuild = false;
	/**
	 * mIsGoogleBuild is read in onCreate, so it must be set before this class's onCreate runs for
	 * Initialize to be deferred.
	 */
	public boolean mIsEast2WestBuild = false;
	public boolean mIsGoogleBuild = false;
	
	/**
	 * Static so it outlives each instance and can be changed by the static
	 * OnChildActivityFinished; the change takes effect at the next onResume.
	 */
	protected static BaseActivityState state = BaseActivityState.None;
	/**
	 * Used when onResume still finds state None, for example when no OBB path is known.
	 */
	protected static BaseActivityState initialState = BaseActivityState.Video;
	public static String mainOBBPath;
	/**
	 * When true, a Loading step that reports success moves on to Video; otherwise the state stays
	 * Loading.
	 */
	public static boolean FindContainersInAssets = false;
	/**
	 * Set when a child reports it did not finish and never cleared here, so every later
	 * StartCurrentActivity ends the process.
	 */
	private static boolean QuitRequest = false;
	private boolean mIsGoogleBuildInitialized = false;
	/**
	 * True between onResume and onPause, so a late Initialize knows whether to replay onResume.
	 */
	private boolean mIsResumed = false;

	/**
	 * Returns the package versionCode, or 0 when the package lookup fails.
	 */
	public int getVersion()
	{
    	int versionCode = 0;
    	try
    	{
        	versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
    	}
    	catch (PackageManager.NameNotFoundException e){}
		
		return versionCode;
	}
	
	protected void Initialize()
	{
        Log.w("BaseActivity", "onInitialize");
        
        // Set before the replay below so that onResume passes its Google-build guard.
        mIsGoogleBuildInitialized = true;
        
		if (!mIsEast2WestBuild)
		{
	        GameLib.initAnalytics();
		}      
        
        // From onCreate, or from a result delivered while paused, the system's own onResume follows.
        if (mIsResumed)
        {
        	onResume();
        }
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
        Log.w("BaseActivity", "BaseActivity::onCreate");
        
		super.onCreate(savedInstanceState);
		
    	GLHelper.setMainContext(this);
    	
		if (!mIsGoogleBuild)
		{
			Initialize();
		}
	}

	@Override
	protected void onResume()
	{
		Log.w("BaseActivity", "BaseActivity::onResume");
		
		super.onResume();
		mIsResumed = true;
		
		// Equivalent to !mIsGoogleBuild || mIsGoogleBuildInitialized: non-Google builds always
		// proceed.
		if (!mIsGoogleBuild || (mIsGoogleBuild && mIsGoogleBuildInitialized))
		{        
	        if ((state == BaseActivityState.None) || (state == BaseActivityState.Loading))
	        {
	        	// Video is chosen only when the loader reports ready, a path is known and
	        	// initOBBFile accepts it with the obb_size resource; otherwise the state stays
	        	// None or Loading.
	        	if (LoaderActivity.IsInitialized)
	        	{
	        		if (mainOBBPath != null)
	        		{
	    				if (GameLib.initOBBFile(mainOBBPath, GLHelper.getIntResource(this, "obb_size")))
	    				{
	    					state = BaseActivityState.Video;
	    				}
	        		}
	        	}
	        }      
	        
	        Log.w("BaseActivity", "State... " + state.toString());
          
	        if (state == BaseActivityState.None)
	        {
	        	Log.w("BaseActivity", "BaseActivity initialState");
	        	state = initialState;
	        }
	        
	        // Runs on every resume, so returning here after a child finishes starts the child for
	        // the new state.
	        StartCurrentActivity();
		}
	}
	
	@Override
	protected void onPause()
	{
		mIsResumed = false;
		super.onPause();
	}
	
	public void StartCurrentActivity()
	{
        if (QuitRequest)
        {
        	Log.v("BaseActivity", "[][][] QuitRequest...");
        	finish();
            // The process is killed after finish so that the whole app ends, not just this
            // activity.
            android.os.Process.killProcess(android.os.Process.myPid());
        }
        else
        {
	        Intent intent = null;
	        String packageName = getPackageName();
	        ApplicationInfo ai;
	        PackageManager pm = getApplication().getPackageManager();
	        
	        try
	        {
	            ai = pm.getApplicationInfo(packageName, 0);
	        }
	        catch (final PackageManager.NameNotFoundException e)
	        {
	            e.printStackTrace();
	            // Rethrown unchecked because SourcePath cannot be filled without the application
	            // info.
	            throw new RuntimeException("Unable to locate assets, aborting...");
	        }
	
	        intent = getActivityForState(state);
	        
	        // None yields no Intent, so nothing is started.
	        if (intent != null)
	        {
		        intent.putExtra("SourcePath", ai.sourceDir);
		        startActivity(intent);
	        }
        }		
	}
	
	protected Intent getActivityForState(BaseActivityState state)
	{
		Intent result = null;
		
		switch (state)
        {
            case Loading:
            {
            	Log.w("BaseActivity", "Starting LoaderActivity");
                result = new Intent(this, LoaderActivity.class);
                break;
            }
  
            case Video:
            {
            	Log.w("BaseActivity", "Starting VideoActivity");
                result = new Intent(this, VideoActivity.class);
                break;
            }
            
            case Game:
            {
            	Log.w("BaseActivity", "Starting GameActivity");
                result = new Intent(this, GameActivity.class);
                break;
            }
            case None:
            default:
            	result = null;
            	break;
        }	
        
        return result;
	}
	
	/**
	 * Static so that children can report without a reference to this activity. For example, Video
	 * with true becomes Game, and Loading with true but FindContainersInAssets false falls through
	 * to default and stays Loading.
	 */
	public static void OnChildActivityFinished(boolean i_finished)
	{
		Log.w("BaseActivity", "OnChildActivityFinished");
		
		if (i_finished)
		{
			switch (state)
			{
	            case Video:
	            {
	                state = BaseActivityState.Game;
           			break;
	            }

	            case Loading:
	            {
	            	if (FindContainersInAssets)
	            	{
	           			state = BaseActivityState.Video;
	           			break;
	            	}
	            }
	            
	            default:
	            	break;
			}
		}
		else
		{
			 QuitRequest = true;
		}
	}
	
	public static String getMainOBBPath()
	{
		return mainOBBPath;
	}
	
	/**
	 * Always false here; subclasses can override it.
	 */
	public boolean requestPurchase(String productId)
	{
		return false;
	}
}
