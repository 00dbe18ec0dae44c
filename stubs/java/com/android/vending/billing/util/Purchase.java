// Stand-in for the billing helper's Purchase (not served by any registry): a product bought, with
// its purchase state (0 purchased, 1 cancelled, 2 refunded).
package com.android.vending.billing.util;

import java.io.Serializable;

public class Purchase implements Serializable
{
	private final String mSku;
	private final int mPurchaseState;

	public Purchase(String sku, int purchaseState)
	{
		mSku = sku;
		mPurchaseState = purchaseState;
	}

	public String getSku()
	{
		return mSku;
	}

	public int getPurchaseState()
	{
		return mPurchaseState;
	}
}
