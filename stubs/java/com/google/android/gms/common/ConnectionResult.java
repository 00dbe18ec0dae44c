// Stand-in for Play services' ConnectionResult (not served by any registry): why a connection failed.
package com.google.android.gms.common;

public class ConnectionResult
{
	private final int mErrorCode;

	public ConnectionResult(int errorCode)
	{
		mErrorCode = errorCode;
	}

	public int getErrorCode()
	{
		return mErrorCode;
	}
}
