/*
 * Requests call the listener back before returning: status 0 with empty lists, or a failed
 * purchase. Other arguments are ignored.
 */
package com.samsungapps.plasma;

import android.content.Context;

import java.util.ArrayList;

/**
 * Stand-in for Samsung's in-app purchase library, which can't be had here. It answers unpaid:
 * no items are offered or owned, and every purchase request fails.
 */
public class Plasma {
	/** Status of a purchase request that the stand-in refuses. */
	public static final int STATUS_PURCHASE_FAILED = 1;

	private PlasmaListener mListener;

	public Plasma(String itemGroupId, Context context) {
	}

	public void setPlasmaListener(PlasmaListener listener) {
		mListener = listener;
	}

	public void setDeveloperFlag(int flag) {
	}

	public boolean requestItemInformationList(int transactionId, int startNumber, int endNumber) {
		mListener.onItemInformationListReceived(transactionId, 0, new ArrayList<ItemInformation>());
		return true;
	}

	public boolean requestPurchasedItemInformationList(int transactionId, int startNumber,
			int endNumber) {
		mListener.onPurchasedItemInformationListReceived(transactionId, 0,
				new ArrayList<PurchasedItemInformation>());
		return true;
	}

	public boolean requestPurchaseItem(int transactionId, String itemId) {
		mListener.onPurchaseItemFinished(transactionId, STATUS_PURCHASE_FAILED, null);
		return true;
	}
}
