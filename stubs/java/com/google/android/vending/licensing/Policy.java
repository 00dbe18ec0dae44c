// Stand-in for the licensing library's Policy (not served by any registry): the answers a licence
// check can give.
package com.google.android.vending.licensing;

public interface Policy
{
	/** The server could not be reached. */
	int RETRY = 0x0123;
}
