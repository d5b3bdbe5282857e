package com.samsungapps.plasma;

/**
 * Stand-in for Samsung's record of an owned item (see Plasma).
 */
public class PurchasedItemInformation {
	private final String mItemId;
	private final String mPaymentId;

	public PurchasedItemInformation(String itemId, String paymentId) {
		mItemId = itemId;
		mPaymentId = paymentId;
	}

	public String getItemId() {
		return mItemId;
	}

	public String getPaymentId() {
		return mPaymentId;
	}
}
