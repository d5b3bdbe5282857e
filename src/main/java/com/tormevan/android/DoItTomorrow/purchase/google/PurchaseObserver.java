/*
 * Base class for billing listeners. Subclasses implement the four callbacks. ResponseHandler, in
 * the same package, calls the package-private postPurchaseStateChange, which moves a purchase
 * change onto the observer's Handler so that onPurchaseStateChange runs on that Handler's thread,
 * not on the caller's.
 */
package com.tormevan.android.DoItTomorrow.purchase.google;

import android.app.Activity;
import android.os.Handler;

import com.tormevan.android.DoItTomorrow.purchase.common.PurchaseState;

/**
 * Receives billing results on the thread of its Handler, so the UI can be changed from the
 * callbacks. Register it with ResponseHandler.register.
 */
public abstract class PurchaseObserver {
	protected final Activity mActivity;
	protected final Handler mHandler;

	public PurchaseObserver(Activity activity, Handler handler) {
		mActivity = activity;
		mHandler = handler;
	}

	public abstract void onBillingSupported(boolean supported);

	public abstract void onPurchaseStateChange(PurchaseState purchaseState, String itemId,
			int quantity, long purchaseTime, String developerPayload);

	public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request,
			ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
			ResponseCode responseCode);

	/**
	 * The arguments are final because the anonymous Runnable captures them. The call returns at
	 * once, and the callback runs later, when the Handler's looper reaches the posted message.
	 */
	void postPurchaseStateChange(final PurchaseState purchaseState, final String itemId,
			final int quantity, final long purchaseTime, final String developerPayload) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				onPurchaseStateChange(purchaseState, itemId, quantity, purchaseTime,
						developerPayload);
			}
		});
	}
}
