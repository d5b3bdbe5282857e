/*
 * Purchases and SKU details live in memory as JSON strings, filled only by addPurchase and
 * addSkuDetails, and every query answers from them. apiVersion, packageName, type and
 * continuationToken are ignored, so every type gets the same lists.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Stand-in for the Play store's in-app billing service (API 3), which can't be had here. Stub is
 * the store's side, kept in this process. It answers unpaid: a buy request gets
 * BILLING_UNAVAILABLE and no buy intent. Owned items and SKU details exist only when a test's own
 * call adds them.
 */
public interface IInAppBillingService extends IInterface {
	int RESULT_OK = 0;
	int RESULT_BILLING_UNAVAILABLE = 3;

	Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
			throws RemoteException;

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
			String developerPayload) throws RemoteException;

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
			throws RemoteException;

	class Stub extends Binder implements IInAppBillingService {
		private final ArrayList<String> mPurchases = new ArrayList<String>();
		private final ArrayList<String> mSkuDetails = new ArrayList<String>();

		/**
		 * Unlike a generated AIDL Stub, which wraps any other binder in a proxy, this returns null
		 * for anything but this in-process object.
		 */
		public static IInAppBillingService asInterface(IBinder binder) {
			return binder instanceof IInAppBillingService ? (IInAppBillingService) binder : null;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		/** A test's own call: the store now holds this purchase for the user. */
		public synchronized void addPurchase(String productId, String orderId, long purchaseTime)
				throws JSONException {
			mPurchases.add(new JSONObject().put("productId", productId).put("orderId", orderId)
					.put("purchaseTime", purchaseTime).toString());
		}

		/** A test's own call: the store now lists this price for the product. */
		public synchronized void addSkuDetails(String productId, String price) throws JSONException {
			mSkuDetails.add(new JSONObject().put("productId", productId).put("price", price).toString());
		}

		@Override
		public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type,
				Bundle skusBundle) {
			ArrayList<String> wanted = skusBundle.getStringArrayList("ITEM_ID_LIST");
			ArrayList<String> details = new ArrayList<String>();
			for (String d : mSkuDetails) {
				try {
					if (wanted.contains(new JSONObject(d).getString("productId"))) {
						details.add(d);
					}
				} catch (JSONException e) {
					throw new IllegalStateException(e);
				}
			}
			Bundle b = new Bundle();
			b.putInt("RESPONSE_CODE", RESULT_OK);
			b.putStringArrayList("DETAILS_LIST", details);
			return b;
		}

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
				String developerPayload) {
			Bundle b = new Bundle();
			b.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
			return b;
		}

		@Override
		public synchronized Bundle getPurchases(int apiVersion, String packageName, String type,
				String continuationToken) {
			ArrayList<String> items = new ArrayList<String>();
			for (String p : mPurchases) {
				try {
					items.add(new JSONObject(p).getString("productId"));
				} catch (JSONException e) {
					throw new IllegalStateException(e);
				}
			}
			Bundle b = new Bundle();
			b.putInt("RESPONSE_CODE", RESULT_OK);
			b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
			b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(mPurchases));
			return b;
		}
	}
}
