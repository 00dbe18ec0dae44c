// Stand-in for Play services' Status (not served by any registry): the status code of a call.
package com.google.android.gms.common.api;

public class Status
{
	private final int mStatusCode;

	public Status(int statusCode)
	{
		mStatusCode = statusCode;
	}

	public int getStatusCode()
	{
		return mStatusCode;
	}
}
