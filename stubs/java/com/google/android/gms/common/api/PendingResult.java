// Stand-in for Play services' PendingResult (not served by any registry): the stand-in service
// answers at once, so await() hands back the result it already holds.
package com.google.android.gms.common.api;

public class PendingResult<R>
{
	private final R mResult;

	public PendingResult(R result)
	{
		mResult = result;
	}

	public R await()
	{
		return mResult;
	}
}
