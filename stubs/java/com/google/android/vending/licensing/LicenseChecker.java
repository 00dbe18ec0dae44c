// Stand-in for the licensing library's LicenseChecker (not served by any registry). No licensing
// service can be reached here, so every check is refused: checkAccess answers dontAllow(Policy.RETRY)
// at once, as the library does when it cannot bind to the service, and there is no licensing URL to
// follow.
package com.google.android.vending.licensing;

import android.content.Context;
import android.util.Log;

public class LicenseChecker
{
	public LicenseChecker(Context context, Policy policy, String encodedPublicKey)
	{
	}

	public void checkAccess(LicenseCheckerCallback callback)
	{
		Log.w("LicenseChecker", "licensing service not reachable: access refused");
		callback.dontAllow(Policy.RETRY);
	}

	public void followLastLicensingUrl(Context context)
	{
		Log.w("LicenseChecker", "no licensing URL to follow");
	}

	public void onDestroy()
	{
	}
}
