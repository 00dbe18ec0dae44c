// Stand-in for the licensing library's ServerManagedPolicy (not served by any registry): it keeps
// no licence answer, so nothing is ever allowed from a cache.
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy implements Policy
{
	public ServerManagedPolicy(Context context, AESObfuscator obfuscator)
	{
	}
}
