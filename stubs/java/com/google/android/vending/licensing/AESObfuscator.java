// Stand-in for the licensing library's AESObfuscator (not served by any registry): it would hide
// the cached licence answer; the stand-in policy caches none.
package com.google.android.vending.licensing;

public class AESObfuscator
{
	public AESObfuscator(byte[] salt, String applicationId, String deviceId)
	{
	}
}
