/*
 * Declares what a purchase backend must provide: callbacks named after the Activity lifecycle
 * methods, downloading and reading product details by id, requesting, confirming and restoring
 * purchases, and checks for network access and errors.
 */
package com.android.Game11Bits;

import android.content.Intent;

public interface PurchaseDelegate {
	void onStart();
	void onResume();
	void onPause();
	void onStop();
	void onDestroy();
	void onRestart();
	
	void Quit();
	boolean checkError();
	boolean areInAppPurchasesAvailable();
	void downloadProductInfo(String[] productIds);
	boolean isProductInfoReady();
	String getProductDescription(String productId);
	String getProductTitle(String productId);
	String getProductPrice(String productId);
	String getDefaultCurrency();
	boolean requestPurchase(String productId);
	void confirmPurchase(String productId);
	void restoreTransactions ();
	boolean isInAppPurchasePurchased(String productId);
	
	boolean isNetworkAvailable();
	
	void handleActivityResult(int requestCode, int resultCode,
			Intent data);
	
}
