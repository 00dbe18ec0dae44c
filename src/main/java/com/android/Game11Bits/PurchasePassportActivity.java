/*
 * Runs one billing operation, chosen by the launching intent's requestCode, once in-app billing
 * setup completes, and then finishes with a result for the caller. On setup success it starts a
 * purchase or an inventory query, or returns OK at once. A successful purchase returns OK with the
 * bought SKU in the intent. A failed setup or purchase returns canceled.
 */
package com.android.Game11Bits;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Purchase;

import java.util.Arrays;

public class PurchasePassportActivity extends PurchaseActivity {
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        Log.d("PurchasePassportActivity", "onCreate");
        super.onCreate(savedInstanceState);
        // Canceled is set as the default result, so any path that finishes without setting a
        // result, such as the setup-failure path, still reports cancellation.
        setResult (RESULT_CANCELED);
    }

	@Override
	protected void dealWithIabSetupFailure ()
	{
		Log.d("PurchasePassportActivity", "Sorry buying a passport is not available at this current time");
		getIntent().putExtra ("resultCode", RESULT_CANCELED);
		finish ();
	}
	
	@Override
	protected void dealWithIabSetupSuccess ()
	{
		// A missing extra reads as 0. A code that matches no branch starts nothing, and the
		// activity is not finished here.
		int requestCode = getIntent().getIntExtra("requestCode", 0);
		// buy, query one item, query several items, restore
		if (requestCode == REQUEST_PASSPORT_PURCHASE)
		{
			String sku = getIntent().getStringExtra ("SKU");
			purchaseItem(sku);
		}
		else if (requestCode == DOWNLOAD_PRODUCT_INFO)
		{
			String sku = getIntent().getStringExtra ("SKU");
			queryInventory(Arrays.asList(sku));
			
		}
		else if (requestCode == DOWNLOAD_PRODUCTS_INFO)
		{
			String [] itemids = getIntent().getStringArrayExtra ("itemIds");
			queryInventory (Arrays.asList (itemids));
		}
		else if (requestCode == REQUEST_INIT)
		{
				getIntent().putExtra ("resultCode", RESULT_OK);
			    setResult(RESULT_OK, getIntent ());
			    finish ();
		}
	}
	
	@Override
	protected void dealWithPurchaseSuccess (IabResult result, Purchase info)
	{
		super.dealWithPurchaseSuccess (result, info);
		Intent intent = getIntent ();
		intent.putExtra ("SKU", info.getSku ());
		setResult(RESULT_OK, intent);
		finish ();
	}

	@Override
	protected void dealWithPurchaseFailed(IabResult result) {
		super.dealWithPurchaseFailed(result);
		setResult(RESULT_CANCELED);
		finish ();
	}

}
