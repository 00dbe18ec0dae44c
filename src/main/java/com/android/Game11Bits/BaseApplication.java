/*
 * Fills the static settings of GCMIntentService11BitBase when the process starts, before any
 * activity exists. With them set, push messages can build notifications, and registration requests
 * carry the package name and version code.
 */
package com.android.Game11Bits;

import android.app.Application;
import android.content.pm.PackageManager;
import android.util.Log;

public class BaseApplication extends Application
{
	@Override
    public void onCreate()
	{
        Log.w("BaseApplication", "BaseApplication::onCreate");

        // a push can arrive with no activity running: its notification opens the launcher
        GCMIntentService11BitBase.notificationResultActivityClass = GoogleMainActivity.class;
        GCMIntentService11BitBase.notificationGameIcon = getApplicationInfo().icon;
        GCMIntentService11BitBase.notificationTitle = GLHelper.getStringResource(this, "product_name");
        GCMIntentService11BitBase.gameTag = getPackageName();
        try
        {
            // If the lookup fails, gameVersion is left unset.
            GCMIntentService11BitBase.gameVersion = "" + getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        }
        catch (PackageManager.NameNotFoundException e) {}
    }	
	
	@Override
	public void onLowMemory()
	{
		Log.w("Application Information about ", "BaseApplication::onLowMemory");
	}
}
