package com.android.Game11Bits;

import android.app.Application;
import android.util.Log;

public class BaseApplication extends Application
{
	@Override
    public void onCreate()
	{
        Log.w("BaseApplication", "BaseApplication::onCreate");
    }	
	
	@Override
	public void onLowMemory()
	{
		Log.w("Application Information about ", "BaseApplication::onLowMemory");
	}
}
