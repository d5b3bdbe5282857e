package com.tormevan.android.DoItTomorrow.purchase.google;

/**
 * The billing requests whose answers a PurchaseObserver receives.
 */
public class BillingService {

	/** A request to buy one product. */
	public static class RequestPurchase {
	}

	/** A request to restore the purchases made earlier. */
	public static class RestoreTransactions {
	}
}
