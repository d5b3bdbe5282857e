/*
 * Receives the answer to each kind of Plasma request.
 */
package com.samsungapps.plasma;

import java.util.ArrayList;

/**
 * Stand-in for Samsung's in-app purchase callbacks (see Plasma).
 */
public interface PlasmaListener {
	void onItemInformationListReceived(int transactionId, int statusCode,
			ArrayList<ItemInformation> itemInformationList);

	void onPurchasedItemInformationListReceived(int transactionId, int statusCode,
			ArrayList<PurchasedItemInformation> purchasedItemInformationList);

	void onPurchaseItemFinished(int transactionId, int statusCode,
			PurchasedItemInformation purchasedItemInformation);
}
