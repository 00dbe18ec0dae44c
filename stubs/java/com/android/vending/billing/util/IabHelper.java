// Stand-in for the billing helper IabHelper and the store behind it (not served by any registry;
// the billing service is not rebuilt). Setup succeeds while the store is available. The store
// answers unpaid: a purchase flow is cancelled and a query finds no purchase, unless a test's own
// call marked the product paid; it lists details only for products a test's own call added.
package com.android.vending.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IabHelper
{
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface QueryInventoryFinishedListener
	{
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	/** The store's state; only a test's own calls change it. */
	public static boolean storeAvailable = true;
	private static final Map<String, SkuDetails> sListed = new HashMap<String, SkuDetails>();
	private static final Map<String, Purchase> sPaid = new HashMap<String, Purchase>();

	public static void addProduct(SkuDetails details)
	{
		sListed.put(details.getSku(), details);
	}

	public static void markPaid(String sku, int purchaseState)
	{
		sPaid.put(sku, new Purchase(sku, purchaseState));
	}

	public static void resetStore()
	{
		storeAvailable = true;
		sListed.clear();
		sPaid.clear();
	}

	private boolean mSetupDone = false;

	public IabHelper(Context context, String base64PublicKey)
	{
	}

	/** Answers on the main thread once the (stand-in) billing service is bound, as the real one does. */
	public void startSetup(final OnIabSetupFinishedListener listener)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				mSetupDone = storeAvailable;
				listener.onIabSetupFinished(mSetupDone
						? new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.")
						: new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
			}
		});
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener)
	{
		Purchase purchase = sPaid.get(sku);
		if (purchase == null)
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "Purchase not paid: " + sku), null);
		else
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
	}

	public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException
	{
		if (!mSetupDone)
			throw new IabException("Billing not set up");
		Inventory inventory = new Inventory();
		inventory.mPurchaseMap.putAll(sPaid);
		if (querySkuDetails && moreSkus != null)
		{
			for (String sku : moreSkus)
			{
				if (sListed.containsKey(sku))
					inventory.mSkuMap.put(sku, sListed.get(sku));
			}
		}
		return inventory;
	}

	/** Every flow is answered at once, so no activity result belongs to this helper. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		return false;
	}

	public void dispose()
	{
		mSetupDone = false;
	}
}
