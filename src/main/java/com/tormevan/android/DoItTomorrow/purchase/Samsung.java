/*
 * Adapts Samsung in-app purchases through the Plasma library to IPurchase, with this object acting
 * as the PlasmaListener for every asynchronous result. A two-way map translates the app's widget
 * SKU strings to store item ids and back, because requests and results use store ids. onStart asks
 * the store for item information until PRICE_INITIALIZED is set, and after that serves cached
 * prices and owned items from DatabaseHelper. restoreDatabase likewise requests the purchased-item
 * list until DB_INITIALIZED is set. Successful purchases are written to DatabaseHelper, pushed to
 * the listener, broadcast as WIDGET_BOUGHT and logged to Flurry; non-zero status codes appear in
 * an error dialog.
 */
package com.tormevan.android.DoItTomorrow.purchase;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import com.tormevan.android.DoItTomorrow.R;
import com.tormevan.android.DoItTomorrow.interfaces.IPurchase;
import com.tormevan.android.DoItTomorrow.interfaces.IPurchaseListener;
import com.tormevan.android.DoItTomorrow.provider.DatabaseHelper;
import com.tormevan.android.DoItTomorrow.purchase.common.PurchaseState;
import com.tormevan.android.DoItTomorrow.utils.DITUtils;
import com.flurry.android.FlurryAgent;
import com.samsungapps.plasma.ItemInformation;
import com.samsungapps.plasma.Plasma;
import com.samsungapps.plasma.PlasmaListener;
import com.samsungapps.plasma.PurchasedItemInformation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class Samsung implements IPurchase, PlasmaListener {
	public static final String TAG = Samsung.class.getSimpleName();
	protected static final String DB_INITIALIZED = "db_initialized";
    protected static final String PRICE_INITIALIZED = "price_initialized";
	protected static String ITEM_GROUP_ID = "100000008752"; // item group ID
															// of the in-app
															// items
	protected static int ITEM_LIST_REQUEST_COUNT = 10; // The maximum number of
													   // items a transaction
													   // requests

	/**
	 * This map stores a map between a widget kind and id. It's needed since
	 * Samsung only accepts requests get per id not by kind
	 */
	protected Map<String, String> mWidgetIdMapping;
	protected DatabaseHelper mDatabaseHelper;
	protected Activity mContext;
	protected Plasma mPlasma;
	protected IPurchaseListener mListener;
	/**
	 * Incremented on every Plasma request, so each request gets a fresh id; purchaseItem uses this
	 * counter, not its transactionId argument.
	 */
	protected int mTransactionId = 0;

	public Samsung(Activity context) {
		mContext = context;
		
		// Unlike the Google adapter, this class creates its own DatabaseHelper.
		mPlasma = new Plasma(ITEM_GROUP_ID, mContext);
		
		mDatabaseHelper = new DatabaseHelper(mContext);
		// Registering this object routes all Plasma results to the on...Received and
		// onPurchaseItemFinished callbacks below.
		mPlasma.setPlasmaListener(this);
		mPlasma.setDeveloperFlag(1);

		mWidgetIdMapping = new HashMap<String, String>();
		// widget kind -> Samsung item id
		mWidgetIdMapping.put("w1x1.1", "000000012717");
		mWidgetIdMapping.put("w3x3.1", "000000012718");
        mWidgetIdMapping.put("w4x4.1", "000000012719");
		mWidgetIdMapping.put("wpack.1", "000000012720");
		// A combination key must be spelled in the TreeSet's ascending join order, or purchaseItem
		// finds no match for it.
		mWidgetIdMapping.put("w1x1.1_w3x3.1", "000000012721");

		// these mappings the other way around work as well
		mWidgetIdMapping.put("000000012717", "w1x1.1");
		mWidgetIdMapping.put("000000012718", "w3x3.1");
		mWidgetIdMapping.put("000000012719", "w4x4.1");
		mWidgetIdMapping.put("000000012720", "wpack.1");
		mWidgetIdMapping.put("000000012721", "w1x1.1_w3x3.1");
	}

	@Override
	public void setPurchaseChangeListener(IPurchaseListener listener) {
		mListener = listener;
	}

	@Override
	public boolean purchaseItem(int transactionId, TreeSet<String> items) {
		if (items.size() != 1) {
			StringBuilder sb = new StringBuilder();
			Iterator<String> itr = items.iterator();
			int index = 0;
			while (itr.hasNext()) {
				sb.append(itr.next());
				if (index < items.size() - 1)
					sb.append("_");
				index++;
			}

			mPlasma.requestPurchaseItem(mTransactionId++,
					mWidgetIdMapping.get(sb.toString()));
		} else {
			mPlasma.requestPurchaseItem(mTransactionId++,
					mWidgetIdMapping.get(items.first()));

		}

		return true;
	}

	@Override
	public boolean isBillingSupported() {
		return true;
	}

	@Override
	public void restoreDatabase() {
		Activity activity = mContext;
		// getPreferences is private to the hosting activity class, so the flag is kept separately
		// for each host.
		SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
		boolean initialized = prefs.getBoolean(DB_INITIALIZED, false);

		if (!initialized) {
			// Asks for purchased items with start 1 and count ITEM_LIST_REQUEST_COUNT; the reply
			// arrives in onPurchasedItemInformationListReceived.
			mPlasma.requestPurchasedItemInformationList(mTransactionId++, 1,
					ITEM_LIST_REQUEST_COUNT);
			Toast msg = Toast.makeText(mContext,
					R.string.restoring_transactions, Toast.LENGTH_LONG);
			msg.show();
		}

	}

	@Override
	public void onStart() {
        Activity activity = mContext;
        SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
        boolean priceInitialized = prefs.getBoolean(PRICE_INITIALIZED, false);
		// isBillingSupported always returns true, so only the flag decides. The first-run path
		// leaves the UI update to onItemInformationListReceived, while the cached path casts the
		// host to IPurchaseListener without a check.
		if (!priceInitialized && isBillingSupported()) {
			mPlasma.requestItemInformationList(mTransactionId++, 1,
					ITEM_LIST_REQUEST_COUNT);
		}else{
            Map<String, String> prices = mDatabaseHelper.getPrices();
            ((IPurchaseListener) mContext).updatePrices(prices);

            List<String> ownedItems = mDatabaseHelper.queryAllPurchasedItems();
            ((IPurchaseListener) mContext).reloadUI(ownedItems);
        }
	}

	@Override
	public void onStop() {
		// nothing to do
	}

	@Override
	public void onDestroy() {
		// nothing to do
	}

	private String getPriceStringWithCurrencyUnit(ItemInformation itemInformation) {
		// Uses two decimals when the currency has minor units and none otherwise, then puts the
		// unit before or after the number. Example: 0.99 with a leading "$" gives "$0.99".
		// String.format uses the default locale, so the decimal separator can be a comma.
		String priceStringFormatString;
		if (itemInformation.getCurrencyUnitHasPenny()) {
			priceStringFormatString = "%.2f";
		} else {
			priceStringFormatString = "%.0f";
		}
		String priceString = String.format(priceStringFormatString, itemInformation.getItemPrice()); 

		StringBuilder priceStringWithCurrencyUnitBuffer = 
			new StringBuilder();
		if (itemInformation.getCurrencyUnitPrecedes()) {
			priceStringWithCurrencyUnitBuffer.append(itemInformation.getCurrencyUnit());
			priceStringWithCurrencyUnitBuffer.append(priceString);
		} else {
			priceStringWithCurrencyUnitBuffer.append(priceString);
			priceStringWithCurrencyUnitBuffer.append(itemInformation.getCurrencyUnit());
		}
		
		return priceStringWithCurrencyUnitBuffer.toString(); 
	}

	@Override
	public void onItemInformationListReceived(int transactionId,
			int statusCode, ArrayList<ItemInformation> itemInformationList) {
		Log.i(TAG, "transactionId" + transactionId);
		// Status 0 means success; any other code goes to the error dialog.
		switch (statusCode) {
		case 0:
			Map<String, String> prices = new HashMap<String, String>();
			for (ItemInformation itemInformation : itemInformationList) {
				// store prices of the single widget items only
				if (mWidgetIdMapping.containsKey(itemInformation.getItemId())) {
					if (mWidgetIdMapping.get(itemInformation.getItemId())
							.equals("w1x1.1")
							|| mWidgetIdMapping.get(
									itemInformation.getItemId()).equals("w3x3.1")
							|| mWidgetIdMapping.get(
									itemInformation.getItemId()).equals("wpack.1")
							|| mWidgetIdMapping.get(
                                            itemInformation.getItemId()).equals("w4x4.1")) {
						prices.put(mWidgetIdMapping.get(itemInformation
								.getItemId()),
								getPriceStringWithCurrencyUnit(itemInformation));
					}
				}
			}

			// Prices reach the database and the flag is set even without a listener, so the next
			// onStart reads from the database.
			if(mListener != null)
				mListener.updatePrices(prices);

			mDatabaseHelper.updatePrices(prices);

            Activity activity = mContext;
            SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean(PRICE_INITIALIZED, true);
            edit.commit();

			break;
		// PRICE_INITIALIZED stays unset, so the next onStart requests the list again.
		default:
			String errorMessage = "Failed to retrieve the item list";
			showErrorDialog(statusCode, errorMessage);
			break;
		}
	}

	@Override
	public void onPurchasedItemInformationListReceived(int transactionId,
			int statusCode,
			ArrayList<PurchasedItemInformation> purchasedItemInformationList) {
		switch (statusCode) {
		case 0:
			long now = DITUtils.getCurrentTime();
			List<String> ownedItems = new ArrayList<String>();
			for (PurchasedItemInformation purchasedItemInformation : purchasedItemInformationList) {
				// Get bought widget kind id
				String itemid = mWidgetIdMapping.get(purchasedItemInformation
						.getItemId());
				// A combined purchase is split into one database row per widget, each with the
				// same payment id. Example: "w1x1.1_w3x3.1" gives rows for w1x1.1 and w3x3.1.
				if (itemid.contains("_")) {
					// if multiple products are bought, update each widget
					// context
					String[] items = itemid.split("_");
					// update database
					for (String item : items) {
						ownedItems.add(item);
						mDatabaseHelper.updatePurchase(
								purchasedItemInformation.getPaymentId(), item,
								PurchaseState.PURCHASED, now,
								"SamSung market purchased");
					}
				} else {
					ownedItems.add(itemid);
					mDatabaseHelper.updatePurchase(
							purchasedItemInformation.getPaymentId(), itemid,
							PurchaseState.PURCHASED, now,
							"SamSung market purchased");

				}
			}

			// DB_INITIALIZED is set only after a successful restore; on failure the next
			// restoreDatabase call requests the list again.
			if(mListener!=null) mListener.reloadUI(ownedItems);
			Activity activity = mContext;
			SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = prefs.edit();
			edit.putBoolean(DB_INITIALIZED, true);
			edit.commit();

			break;
		default:
			String errorMessage = "Failed to retrieve the purchase list";
			showErrorDialog(statusCode, errorMessage);
			break;
		}
	}

	@Override
	public void onPurchaseItemFinished(int transactionId, int statusCode,
			PurchasedItemInformation purchasedItemInformation) {
		switch (statusCode) {
		case 0:
			String itemid = purchasedItemInformation.getItemId();
			long now = DITUtils.getCurrentTime();
			// Unlike a restore, this stores the mapped kind as-is, so a combined key is recorded
			// as one unsplit row; only the broadcast below splits it.
			mDatabaseHelper.updatePurchase(
					purchasedItemInformation.getPaymentId(),
					mWidgetIdMapping.get(itemid), PurchaseState.PURCHASED,now,
					"SamSung market purchased");

			List<String> ownedItems = mDatabaseHelper.queryAllPurchasedItems();
			if(mListener != null) mListener.reloadUI(ownedItems);
			Intent iu = new Intent("com.tormevan.android.DoItTomorrow.WIDGET_BOUGHT");
			ArrayList<String> ids = new ArrayList<String>();
			String[] sa = mWidgetIdMapping.get(itemid).split("_");
			Collections.addAll(ids, sa);
			iu.putExtra("widget_id", ids);
			mContext.sendBroadcast(iu);
			HashMap<String, String> flurryParams = new HashMap<String, String>();
			flurryParams.put("action", "Completed");
			FlurryAgent.onEvent("purchase", flurryParams);
			break;
		// Status 100 is dropped without any dialog.
		case 100:
			break;
		default:
			String errorMessage = "Failed to purchase the item";
			showErrorDialog(statusCode, errorMessage);
			break;
		}
	}

	private void showErrorDialog(int errorCode, String errorMessage) {
		// Appends the code to the message, for example "Failed to purchase the item" with code 5
		// becomes "Failed to purchase the item (5)".
		String errorMessageWithCode = String.format("%s (%d)", errorMessage,
				errorCode);

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				mContext);
		alertDialogBuilder.setTitle("Error");
		alertDialogBuilder.setMessage(errorMessageWithCode);
		alertDialogBuilder.show();
	}
}
