/*
 * Checks in-app purchases end to end on Robolectric: GameActivity starts each store step as a
 * PurchasePassportActivity for result, and the test runs that activity itself and hands its result
 * back, as Android would. The fake IabHelper store gets two products in setUp and can be told a
 * product is paid, in which state, or that the store is off. Outcomes are read through the static
 * GLHelper calls the engine uses, including the error flag, the product details and ownership.
 */
package com.android.Game11Bits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.SkuDetails;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest
{
	private GameActivity game;

	@Before
	public void setUp()
	{
		TestSupport.reset();
		// Added after reset, which empties the store; each test starts the game itself so it can
		// change the store before start.
		IabHelper.addProduct(new SkuDetails("sword", "$1.99", "Sword", "A sharp sword"));
		IabHelper.addProduct(new SkuDetails("shield", "$0.99", "Shield", "A round shield"));
	}

	private void startGame()
	{
		game = Robolectric.buildActivity(GameActivity.class).setup().get();
	}

	/** Plays Android's part for the store operation the game started: runs it and hands its result back. */
	private int runStoreOperation(int expectedRequest)
	{
		// The step's request code must arrive both as the for-result code and as the intent's
		// requestCode extra, which is what the started activity receives.
		ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
		assertEquals(expectedRequest, started.requestCode);
		assertEquals(expectedRequest, started.intent.getIntExtra("requestCode", 0));
		// The operation runs during setup and on the idled looper and must have finished by then,
		// so its result code and intent are ready to pass back.
		PurchasePassportActivity operation = Robolectric.buildActivity(PurchasePassportActivity.class, started.intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(operation.isFinishing());
		int result = shadowOf(operation).getResultCode();
		shadowOf(game).receiveResult(started.intent, result, shadowOf(operation).getResultIntent());
		return result;
	}

	@Test
	public void billingSetupDecidesWhetherPurchasesAreAvailable()
	{
		startGame();
		// Store on: setup ends OK, purchases are available and no error is flagged.
		assertEquals(Activity.RESULT_OK, runStoreOperation(PurchaseActivity.REQUEST_INIT));
		assertTrue(GLHelper.areInAppPurchasesAvailable());
		assertFalse(GLHelper.checkError());

		TestSupport.reset();
		// Store off: setup is cancelled, purchases are unavailable and checkError reports it.
		IabHelper.storeAvailable = false;
		startGame();
		assertEquals(Activity.RESULT_CANCELED, runStoreOperation(PurchaseActivity.REQUEST_INIT));
		assertFalse(GLHelper.areInAppPurchasesAvailable());
		assertTrue(GLHelper.checkError());
	}

	@Test
	public void productInfoIsDownloadedOnceForSeveralProductsAndOnDemandForAnUnknownOne()
	{
		startGame();
		runStoreOperation(PurchaseActivity.REQUEST_INIT);
		// Both skus are fetched by a single DOWNLOAD_PRODUCTS_INFO step, and isProductInfoReady
		// stays false until that step finishes.
		GLHelper.downloadProductInfo(new String[] { "sword", "shield" });
		assertFalse(GLHelper.isProductInfoReady());
		assertEquals(Activity.RESULT_OK, runStoreOperation(PurchaseActivity.DOWNLOAD_PRODUCTS_INFO));
		assertTrue(GLHelper.isProductInfoReady());

		assertEquals("$1.99", GLHelper.getProductPrice("sword"));
		assertEquals("Shield", GLHelper.getProductTitle("shield"));
		assertEquals("A sharp sword", GLHelper.getProductDescription("sword"));
		// Once fetched, details are answered from what the game holds, with no further store step.
		assertNull(shadowOf(game).getNextStartedActivityForResult());

		// An unknown sku answers null at once and starts a DOWNLOAD_PRODUCT_INFO carrying the sku;
		// the store is asked only when that step runs, so the bow added now is found.
		assertNull(GLHelper.getProductPrice("bow"));
		IabHelper.addProduct(new SkuDetails("bow", "$2.49", "Bow", "A long bow"));
		assertEquals("bow", shadowOf(game).peekNextStartedActivityForResult().intent.getStringExtra("SKU"));
		runStoreOperation(PurchaseActivity.DOWNLOAD_PRODUCT_INFO);
		assertEquals("$2.49", GLHelper.getProductPrice("bow"));
	}

	@Test
	public void unpaidPurchaseIsAnErrorAndAPaidOneIsOwnedOnlyInStateZero()
	{
		startGame();
		runStoreOperation(PurchaseActivity.REQUEST_INIT);
		// True only says the request went out; an unpaid item ends cancelled and sets the error
		// flag.
		assertTrue(GLHelper.requestPurchase("sword"));
		assertEquals(Activity.RESULT_CANCELED, runStoreOperation(PurchaseActivity.REQUEST_PASSPORT_PURCHASE));
		assertTrue(GLHelper.checkError());

		// sword is paid in state 0 and shield in state 1; each purchase ends OK and is followed by
		// a product info step for its sku, yet only state 0 counts as owned.
		IabHelper.markPaid("sword", 0);
		IabHelper.markPaid("shield", 1);
		for (String sku : new String[] { "sword", "shield" })
		{
			GLHelper.requestPurchase(sku);
			assertEquals(Activity.RESULT_OK, runStoreOperation(PurchaseActivity.REQUEST_PASSPORT_PURCHASE));
			assertFalse(GLHelper.checkError());
			assertEquals(sku, shadowOf(game).peekNextStartedActivityForResult().intent.getStringExtra("SKU"));
			runStoreOperation(PurchaseActivity.DOWNLOAD_PRODUCT_INFO);
		}
		assertTrue(GLHelper.isInAppPurchasePurchased("sword"));
		assertFalse(GLHelper.isInAppPurchasePurchased("shield"));
	}

	@Test
	public void ownedCheckAnswersFalseUntilItKnowsAndEveryCallHasADefaultWithoutADelegate()
	{
		// Paid before start: ownership stays false through setup and turns true only after the
		// product info step has run.
		IabHelper.markPaid("sword", 0);
		startGame();
		assertFalse(GLHelper.isInAppPurchasePurchased("sword"));
		runStoreOperation(PurchaseActivity.REQUEST_INIT);
		assertFalse(GLHelper.isInAppPurchasePurchased("sword"));
		runStoreOperation(PurchaseActivity.DOWNLOAD_PRODUCT_INFO);
		assertTrue(GLHelper.isInAppPurchasePurchased("sword"));
		assertEquals("$", GLHelper.getDefaultCurrency());

		// With no delegate each GLHelper purchase call returns its default, false or null, and
		// downloadProductInfo starts no step but logs that the request was ignored.
		GLHelper.setInAppDelegate(null);
		assertFalse(GLHelper.requestPurchase("sword"));
		assertFalse(GLHelper.isInAppPurchasePurchased("sword"));
		assertNull(GLHelper.getProductPrice("sword"));
		assertNull(GLHelper.getProductTitle("sword"));
		assertNull(GLHelper.getProductDescription("sword"));
		assertNull(GLHelper.getDefaultCurrency());
		assertFalse(GLHelper.isProductInfoReady());
		assertFalse(GLHelper.checkError());
		assertFalse(GLHelper.areInAppPurchasesAvailable());
		GLHelper.downloadProductInfo(new String[] { "sword" });
		assertNull(shadowOf(game).getNextStartedActivityForResult());
		assertTrue(ShadowLog.getLogsForTag("GLHelper").stream().anyMatch(l -> l.msg.equals("trying to send purchase request with null PurchaseDelegate! Ignoring...")));
	}
}
