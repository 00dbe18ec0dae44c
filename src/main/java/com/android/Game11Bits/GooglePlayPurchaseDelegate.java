/*
 * Implements the game's purchase interface on Google Play billing by launching
 * PurchasePassportActivity for each billing step and reading each outcome in handleActivityResult.
 * Every request names its step twice, as the requestCode extra and as the activity request code:
 * REQUEST_INIT on construction, DOWNLOAD_PRODUCT_INFO or DOWNLOAD_PRODUCTS_INFO for product data,
 * and REQUEST_PASSPORT_PURCHASE for buying. Returned inventories are cached per SKU in
 * mInventoryMap. The price, title, description and ownership queries read from that cache, and
 * when it has nothing they start a download and answer null or false. Within this class the
 * availability, readiness and error flags change only in handleActivityResult, so callers poll
 * them after results arrive.
 */
package com.android.Game11Bits;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.android.vending.billing.util.SkuDetails;

import java.util.HashMap;
import java.util.Map;

public class GooglePlayPurchaseDelegate implements PurchaseDelegate{
	/**
	 * Keyed by SKU. A batch download stores one shared Inventory under every SKU of the batch, so
	 * several keys can point to the same object.
	 */
	Map<String, Inventory> mInventoryMap = new HashMap<String, Inventory>();
	/**
	 * Stays false until the REQUEST_INIT result comes back OK, so ownership queries answer false
	 * until then.
	 */
	boolean mIsGooglePlayPurchaseAvalible = false;
	boolean mIsProductInfoReady = false;
	/**
	 * Reflects only the most recent billing result: any OK result clears it and any other result
	 * sets it.
	 */
	boolean mIsError = false;
	GameActivity mActivity;
	/**
	 * Billing setup starts as soon as the delegate exists. Queries made before the init result
	 * arrives still run against an empty cache.
	 */
	public GooglePlayPurchaseDelegate(GameActivity activity){
		mActivity = activity;
		//Init google play billing
		Intent i = new Intent(mActivity, PurchasePassportActivity.class);
		i.putExtra("requestCode", PurchaseActivity.REQUEST_INIT);
		mActivity.startActivityForResult(i, PurchaseActivity.REQUEST_INIT);
	}
	
	@Override
	public void onStart() {
	}

	@Override
	public void onStop() {
	}

	@Override
	public void Quit() {
	}

	@Override
	public boolean checkError() {
		return mIsError;
	}

	@Override
	public String getProductPrice(String productIdentifier) {
		Log.w("GooglePlayPurchaseDelegate", "getProductPrice");
		String result;
		Inventory inventory = mInventoryMap.get(productIdentifier);
		// When nothing is cached for this SKU, the method starts a single-product download and
		// returns null at once. After the DOWNLOAD_PRODUCT_INFO result stores the inventory, a
		// later call returns the price text from SkuDetails. A repeated call before that result
		// starts another download.
		if(inventory == null || !inventory.hasDetails(productIdentifier)){
			//There is no price loaded so we need to download it
			Intent intent = new Intent(mActivity, PurchasePassportActivity.class);
			intent.putExtra("requestCode", PurchaseActivity.DOWNLOAD_PRODUCT_INFO);
			intent.putExtra("SKU", productIdentifier);
			mActivity.startActivityForResult(intent, PurchaseActivity.DOWNLOAD_PRODUCT_INFO);
			result = null;
		}else{
			SkuDetails skuDetails = inventory.getSkuDetails(productIdentifier);
			result = skuDetails.getPrice();
		}
		return result;
	}

	@Override
	public String getProductTitle(String productIdentifier) {
		Log.w("GooglePlayPurchaseDelegate", "getProductTitle");

		String result;
		Inventory inventory = mInventoryMap.get(productIdentifier);
		// Same cache-or-download pattern as getProductPrice: null plus a download when nothing is
		// cached, otherwise the cached title.
		if (inventory == null || !inventory.hasDetails(productIdentifier)) {
			//There is no title loaded so we need to download it
			Intent intent = new Intent(mActivity, PurchasePassportActivity.class);
			intent.putExtra("requestCode", PurchaseActivity.DOWNLOAD_PRODUCT_INFO);
			intent.putExtra("SKU", productIdentifier);
			mActivity.startActivityForResult(intent, PurchaseActivity.DOWNLOAD_PRODUCT_INFO);
			result = null;
		} else {
			SkuDetails skuDetails = inventory.getSkuDetails(productIdentifier);
			result = skuDetails.getTitle();
		}
		return result;
	}

	@Override
	public  String getProductDescription(String productIdentifier) { 
		Log.w("GooglePlayPurchaseDelegate", "getProductDescription");

		String result;
		Inventory inventory = mInventoryMap.get(productIdentifier);
		// Same cache-or-download pattern again, returning the description once the details are
		// cached.
		if (inventory == null || !inventory.hasDetails(productIdentifier)) {
			//There is no description loaded so we need to download it
			Intent intent = new Intent(mActivity, PurchasePassportActivity.class);
			intent.putExtra("requestCode", PurchaseActivity.DOWNLOAD_PRODUCT_INFO);
			intent.putExtra("SKU", productIdentifier);
			mActivity.startActivityForResult(intent, PurchaseActivity.DOWNLOAD_PRODUCT_INFO);
			result = null;
		} else {
			SkuDetails skuDetails = inventory.getSkuDetails(productIdentifier);
			result = skuDetails.getDescription();
		}
		return result;
	}

	@Override
	public boolean isNetworkAvailable() {
		return mActivity.isNetworkAvailable();
	}

	@Override
	public void downloadProductInfo(String[] productIdentifiers) {
		Log.w("GooglePlayPurchaseDelegate", "downloadProductInfo");
		Intent intent = new Intent(mActivity, PurchasePassportActivity.class);
		// The whole array goes out in one request. The result handler expects the same array back
		// under itemIds and maps each entry to the single returned Inventory.
		intent.putExtra("itemIds", productIdentifiers);
		intent.putExtra("requestCode", PurchaseActivity.DOWNLOAD_PRODUCTS_INFO);
		mActivity.startActivityForResult(intent, PurchaseActivity.DOWNLOAD_PRODUCTS_INFO);
	}

	@Override
	public boolean areInAppPurchasesAvailable() {
		Log.w("GooglePlayPurchaseDelegate", "areInAppPurchasesAvailable");
		return mIsGooglePlayPurchaseAvalible;
	}

	@Override
	public String getDefaultCurrency() {
		// A fixed symbol, whatever the product or the price strings returned by the store.
		return "$";
	}


	@Override
	public boolean requestPurchase(String productIdentifier) {
		Log.w("GooglePlayPurchaseDelegate", "requestPurchase");
		Intent intent = new Intent(mActivity, PurchasePassportActivity.class);
		intent.putExtra("SKU", productIdentifier);
		intent.putExtra("requestCode", PurchaseActivity.REQUEST_PASSPORT_PURCHASE);
		mActivity.startActivityForResult(intent, PurchaseActivity.REQUEST_PASSPORT_PURCHASE);
		// Returns true as soon as the purchase screen is launched. The outcome arrives later
		// through handleActivityResult, which sets or clears mIsError.
		return true;
	}

	@Override
	public boolean isInAppPurchasePurchased(String productIdentifier) {
		Log.w("GooglePlayPurchaseDelegate", "isInAppPurchasePurchased");
		// Until a successful init, every product reports as not purchased and no download is
		// started.
		if(!mIsGooglePlayPurchaseAvalible)
			return false;
		boolean result = false;
		Inventory inventory = mInventoryMap.get(productIdentifier);
		// A cached inventory without a purchase for this SKU returns false and starts no new
		// download; only a missing cache entry starts one.
		if (inventory != null) {
			if (inventory.hasPurchase(productIdentifier)) {
				Purchase purchase = inventory.getPurchase(productIdentifier);
				Log.w("isInAppPurchasePurchased", "details.getPurchaseState()" + purchase.getPurchaseState());
				// Only a purchase whose state is 0 counts as owned; any other state leaves the
				// result false.
				if(purchase.getPurchaseState() == 0){
					result = true;
				}
			}
		}else if(inventory == null || !inventory.hasDetails(productIdentifier)){
			//There is no product info loaded so we need to download it
			Intent intent = new Intent(mActivity, PurchasePassportActivity.class);
			intent.putExtra("requestCode", PurchaseActivity.DOWNLOAD_PRODUCT_INFO);
			intent.putExtra("SKU", productIdentifier);
			mActivity.startActivityForResult(intent, PurchaseActivity.DOWNLOAD_PRODUCT_INFO);
		}
		return result;
	}

	@Override
	public void restoreTransactions() {
		Log.w("GooglePlayPurchaseDelegate", "restoreTransactions");
	}

	@Override
	public synchronized void confirmPurchase(String notificationId) {	
		Log.w("GooglePlayPurchaseDelegate", "purchaseNotificationId");
		//Android does not need this action
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onRestart() {
	}

	
	@Override
	public void onDestroy() {
	}

	@Override
	public void onPause() {
	}

	@Override
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		Log.w("GooglePlayPurchaseDelegate",
				"handleActivityResult: " 
						+ "requestCode(" + requestCode + "), " 
						+ "resultCode(" + resultCode + "), " 
						+ "data(" + data + "), " 
						+"Activity.RESULT_OK(" + Activity.RESULT_OK + ")");
		
		// Branches on the request code sent by the launching method; a result with any other code
		// is only logged.
		if(requestCode == PurchaseActivity.REQUEST_INIT){
			Log.w("GooglePlayPurchaseDelegate", "handleActivityResult: " + resultCode + "(" + Activity.RESULT_OK+")");
			if(resultCode == Activity.RESULT_OK)
			{
				mIsGooglePlayPurchaseAvalible = true;
				mIsError = false;
			}else{
				mIsGooglePlayPurchaseAvalible = false;
				mIsError = true;
			}
		}else if(requestCode == PurchaseActivity.REQUEST_PASSPORT_PURCHASE){
			if(resultCode == Activity.RESULT_OK){
				// The SKU comes back as an extra on the result intent. A fresh single-product
				// download then refreshes the cached inventory, so isInAppPurchasePurchased can
				// see the new purchase.
				String sku = data.getStringExtra("SKU");
				Intent i = new Intent(mActivity, PurchasePassportActivity.class);
				i.putExtra("requestCode", PurchaseActivity.DOWNLOAD_PRODUCT_INFO);
				i.putExtra("SKU", sku);
				mActivity.startActivityForResult(i, PurchaseActivity.DOWNLOAD_PRODUCT_INFO);
				mIsError = false;
			}else{
				mIsError = true;
			}
		}else if(requestCode == PurchaseActivity.DOWNLOAD_PRODUCT_INFO){
			if(resultCode == Activity.RESULT_OK)
			{
				// Reports only the latest download, so a failed single-product download after a
				// successful batch sets it back to false.
				mIsProductInfoReady  = true;
				String sku = data.getStringExtra("SKU");
				// The Inventory arrives serialized and replaces any earlier entry for this SKU.
				Inventory inventory = (Inventory) data.getSerializableExtra("Inventory");
				mInventoryMap.put(sku, inventory);
				mIsError = false;
			}else{
				mIsProductInfoReady  = false;
				mIsError = true;
			}
		}else if(requestCode == PurchaseActivity.DOWNLOAD_PRODUCTS_INFO){
			if(resultCode == Activity.RESULT_OK)
			{
				mIsProductInfoReady = true;
				// For example, a request for three SKUs stores the one returned Inventory under
				// all three keys.
				String[] skuArray = data.getStringArrayExtra("itemIds");
				Inventory inventory = (Inventory) data.getSerializableExtra("Inventory");
				for(int i=0;i<skuArray.length;++i){
					mInventoryMap.put(skuArray[i], inventory);
				}
				mIsError = false;
			}else{
				mIsProductInfoReady  = false;
				mIsError = true;
			}
		}
	}

	@Override
	public boolean isProductInfoReady() {
		return mIsProductInfoReady;
	}



}
