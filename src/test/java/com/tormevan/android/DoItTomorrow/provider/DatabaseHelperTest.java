/*
 * Checks the purchase and price storage of the application's DatabaseHelper under Robolectric.
 * updatePurchase returns the quantity now stored for the product. The other calls read back the
 * purchased items, whether a widget counts as bought, and the stored prices.
 */
package com.tormevan.android.DoItTomorrow.provider;

import com.tormevan.android.DoItTomorrow.DITApplication;
import com.tormevan.android.DoItTomorrow.purchase.common.PurchaseState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

	@Test
	public void purchaseRules() {
		DatabaseHelper db = ((DITApplication) RuntimeEnvironment.getApplication()).getDataHelper();
		// purchased and refunded orders both count; a repeated order id counts once
		assertEquals(1, db.updatePurchase("o1", "w1x1.1", PurchaseState.PURCHASED, 1L, null));
		// The second distinct order raises w1x1.1 to 2, and the repeated o2 leaves it at 2.
		assertEquals(2, db.updatePurchase("o2", "w1x1.1", PurchaseState.REFUNDED, 2L, null));
		assertEquals(2, db.updatePurchase("o2", "w1x1.1", PurchaseState.REFUNDED, 2L, null));

		// a canceled order leaves a quantity of 0, which removes the item
		assertEquals(1, db.updatePurchase("o3", "w3x3.1", PurchaseState.PURCHASED, 3L, null));
		// Canceling o3 takes w3x3.1 back to 0, so only w1x1.1 is listed.
		assertEquals(0, db.updatePurchase("o3", "w3x3.1", PurchaseState.CANCELED, 4L, null));
		assertEquals(Arrays.asList("w1x1.1"), db.queryAllPurchasedItems());
		assertTrue(db.isWidgetBought("w1x1.1"));
		assertFalse(db.isWidgetBought("w3x3.1"));

		// the pack makes every widget bought
		db.updatePurchase("o4", "wpack.1", PurchaseState.PURCHASED, 5L, null);
		assertTrue(db.isWidgetBought("w3x3.1"));
		assertTrue(db.isWidgetBought("w4x4.1"));
	}

	@Test
	public void freshPricesReplaceTheStoredOnes() {
		DatabaseHelper db = ((DITApplication) RuntimeEnvironment.getApplication()).getDataHelper();
		// The second call replaces the whole price map, so the first call's w3x3.1 price is gone.
		db.updatePrices(Map.of("w1x1.1", "$1", "w3x3.1", "$2"));
		db.updatePrices(Map.of("w1x1.1", "$3"));
		assertEquals(Map.of("w1x1.1", "$3"), db.getPrices());
	}
}
