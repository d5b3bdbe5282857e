/*
 * Keeps at most one PurchaseObserver in a static field and routes purchase results to it.
 * purchaseResponse first writes the purchase through the application's data helper. Then, under
 * the same class lock that register and unregister take, it posts the change with the stored
 * quantity to whichever observer is current.
 */
package com.tormevan.android.DoItTomorrow.purchase.google;

import android.content.Context;

import com.tormevan.android.DoItTomorrow.DITApplication;
import com.tormevan.android.DoItTomorrow.purchase.common.PurchaseState;

/**
 * Records billing results and hands them to the observer that is registered at the time.
 */
public class ResponseHandler {

	private static PurchaseObserver sPurchaseObserver;

	public static synchronized void register(PurchaseObserver observer) {
		sPurchaseObserver = observer;
	}

	/**
	 * Clears the field only when the given observer is the current one, so a late unregister from
	 * an old observer cannot drop a newer registration.
	 */
	public static synchronized void unregister(PurchaseObserver observer) {
		if (sPurchaseObserver == observer) {
			sPurchaseObserver = null;
		}
	}

	/**
	 * Stores the purchase in the database, then tells the registered observer, if any, on its
	 * Handler.
	 */
	public static void purchaseResponse(Context context, PurchaseState purchaseState,
			String productId, String orderId, long purchaseTime, String developerPayload) {
		DITApplication app = (DITApplication) context.getApplicationContext();
		int quantity = app.getDataHelper().updatePurchase(orderId, productId, purchaseState,
				purchaseTime, developerPayload);
		synchronized (ResponseHandler.class) {
			if (sPurchaseObserver != null) {
				sPurchaseObserver.postPurchaseStateChange(purchaseState, productId, quantity,
						purchaseTime, developerPayload);
			}
		}
	}
}
