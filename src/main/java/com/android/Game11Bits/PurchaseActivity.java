/*
 * Runs one Google Play billing step inside its own activity. onCreate builds an IabHelper and
 * starts asynchronous setup, and the setup outcome goes to abstract hooks that subclasses
 * implement. From there a subclass calls purchaseItem or queryInventory; a purchase result returns
 * through onActivityResult into the helper and then onIabPurchaseFinished. Purchase and inventory
 * completions call finish. In this class the result stays RESULT_CANCELED unless an inventory
 * query succeeds, in which case the launching intent comes back carrying the Inventory with
 * RESULT_OK.
 */
package com.android.Game11Bits;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.android.vending.billing.util.IabException;
import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;

import java.util.List;

public abstract class PurchaseActivity extends Activity  
implements IabHelper.OnIabSetupFinishedListener,IabHelper.OnIabPurchaseFinishedListener,IabHelper.QueryInventoryFinishedListener{
	private IabHelper billingHelper; 
	public static final int REQUEST_PASSPORT_PURCHASE = 2012;
	public static final int REQUEST_INIT = 2013;
	public static final int DOWNLOAD_PRODUCT_INFO = 2014;
	public static final int DOWNLOAD_PRODUCTS_INFO = 2015;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Sets the result to canceled up front, so finishing on any failure path, or being closed
		// early, reports RESULT_CANCELED to the caller.
		setResult(RESULT_CANCELED);
		// App-specific public key from the Google Play developer console, used to verify purchase signatures.
		String base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAgkku7evVLex+OIOkdvt1ybXvYgw3hFfXEF4LfvPeTBJo6ltXNK/+sBP1Cm0lXQ4WV8IRCMC1XmbGbczEXNKrK58o7UIZvmZ/KYlQk/Dv4oqBu5W6GwF2E0vNO3FpXpA4/zjoLxMcT22ZOPXd0FmxLYGu7/0iZFCi5KBzlBRL7wtNJNjQTCWktwlzXV88IhVcQrKhGXoUwiHBA+gx2oa/WUOk0aHHLXOodQzXhyatdGVKtTtQKpYYoT8/s6Jiuc6KAtrnu8lS+s1iprv9Tpm7BV0YnEd91ITlHTa/wPzgm/Cwze1tK3L8iKdJBgAA1hu+RcDmLaL0kfBVk2muaM0CnwIDAQAB";
		// Create the helper, passing it our context and the public key to verify signatures with
		billingHelper = new IabHelper(this, base64EncodedPublicKey);
		// Start setup. This is asynchronous and the specified listener will be called once setup completes.
		billingHelper.startSetup(this);
	}

	@Override
	public void onIabSetupFinished(IabResult result) {
		if (result.isSuccess()) {
			// IAB is fully set up.
			Log.d("PurchaseActivity", "In-app Billing set up" + result);
			dealWithIabSetupSuccess();
		} else {
		 // There was a problem.
			Log.d("PurchaseActivity", "Problem setting up In-app Billing: " + result);
			dealWithIabSetupFailure();
		}
	}
	// Enter the purchase flow 
	protected void purchaseItem(String product){
		// 123 is the request code for the purchase screen. Its result reaches billingHelper
		// through onActivityResult, which then calls onIabPurchaseFinished.
		billingHelper.launchPurchaseFlow(this, product, 123, this);
	}
	
	protected void queryInventory(List<String> productsList){
		try {
			Inventory inventory = null;
			// Runs synchronously on the calling thread and asks for product details for the listed
			// products. The activity finishes right after either outcome.
			inventory = billingHelper.queryInventory(true, productsList);
			dealWithQueryInventorySuccess(new IabResult(0,""), inventory);
		} catch (IabException e) {
			dealWithQueryInventoryFailed(new IabResult(0,e.getMessage()));
		}
		finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Without this forward the helper never sees the purchase screen's result, and
		// onIabPurchaseFinished would not be called.
		billingHelper.handleActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onIabPurchaseFinished(IabResult result, Purchase info) {
		if (result.isFailure()) {
			dealWithPurchaseFailed(result);
		}else{
			dealWithPurchaseSuccess(result, info);
		}
		finish();
	}

	@Override
	public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
		if (result.isFailure()) {
			dealWithQueryInventoryFailed(result);
		}else {
			dealWithQueryInventorySuccess(result, inventory);
		}
		finish();
	}
	
	protected abstract void dealWithIabSetupSuccess();
	
	protected abstract void dealWithIabSetupFailure();
	
	
	protected void dealWithPurchaseFailed(IabResult result){
		Log.d("PurchaseActivity", "Error purchasing: " + result);
	}
	
	protected void dealWithPurchaseSuccess(IabResult result, Purchase info){
		Log.d("PurchaseActivity", "Item purchased: " + result);
	}
	
	protected void dealWithQueryInventoryFailed(IabResult result){
		Log.d("PurchaseActivity", "Error QueryInventory: " + result);
	}
	
	protected void dealWithQueryInventorySuccess(IabResult result, Inventory inventory){
		Log.d("PurchaseActivity", "QueryInventory: " + result);
		// Reusing the launching intent sends its SKU or itemIds extras back unchanged, which is
		// how the delegate knows which products the Inventory belongs to.
		Intent i = getIntent();
		i.putExtra("Inventory", inventory);
		i.putExtra("resultCode", RESULT_OK);
		setResult(RESULT_OK,i);
	}
	
	@Override
	protected void onDestroy() {
		// Disposes the helper before super.onDestroy runs. The null check and the reset to null
		// make a second dispose do nothing.
		disposeBillingHelper();
		super.onDestroy();
	}
	
	private void disposeBillingHelper() {
	    if (billingHelper != null) {
	        billingHelper.dispose();
	    }
	    billingHelper = null;
	}
}
