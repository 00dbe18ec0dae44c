// Stand-in for the billing helper's IabException (not served by any registry).
package com.android.vending.billing.util;

public class IabException extends Exception
{
	public IabException(String message)
	{
		super(message);
	}
}
