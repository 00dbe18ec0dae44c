// Stand-in for the billing helper's Inventory (not served by any registry): the product details
// and purchases that one store query returned. Serializable, as it travels in an Intent.
package com.android.vending.billing.util;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class Inventory implements Serializable
{
	final Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
	final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	public SkuDetails getSkuDetails(String sku)
	{
		return mSkuMap.get(sku);
	}

	public Purchase getPurchase(String sku)
	{
		return mPurchaseMap.get(sku);
	}

	public boolean hasPurchase(String sku)
	{
		return mPurchaseMap.containsKey(sku);
	}

	public boolean hasDetails(String sku)
	{
		return mSkuMap.containsKey(sku);
	}
}
