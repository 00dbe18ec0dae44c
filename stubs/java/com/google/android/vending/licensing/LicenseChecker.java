// Stand-in for the licensing library's LicenseChecker (not served by any registry). The licence
// server can never be reached here, so every check is refused: checkAccess always answers
// dontAllow(Policy.RETRY), later on the main thread as the server's answer would come, and there
// is no licensing URL to follow.
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class LicenseChecker
{
	public LicenseChecker(Context context, Policy policy, String encodedPublicKey)
	{
	}

	public void checkAccess(final LicenseCheckerCallback callback)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				Log.w("LicenseChecker", "licence server not reachable: access refused");
				callback.dontAllow(Policy.RETRY);
			}
		});
	}

	public void followLastLicensingUrl(Context context)
	{
		Log.w("LicenseChecker", "no licensing URL to follow");
	}

	public void onDestroy()
	{
	}
}
