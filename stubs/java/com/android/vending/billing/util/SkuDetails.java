// Stand-in for the billing helper's SkuDetails (not served by any registry): a product's store
// listing.
package com.android.vending.billing.util;

import java.io.Serializable;

public class SkuDetails implements Serializable
{
	private final String mSku;
	private final String mPrice;
	private final String mTitle;
	private final String mDescription;

	public SkuDetails(String sku, String price, String title, String description)
	{
		mSku = sku;
		mPrice = price;
		mTitle = title;
		mDescription = description;
	}

	public String getSku()
	{
		return mSku;
	}

	public String getPrice()
	{
		return mPrice;
	}

	public String getTitle()
	{
		return mTitle;
	}

	public String getDescription()
	{
		return mDescription;
	}
}
