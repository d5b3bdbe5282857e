/*
 * Adapts Google Play in-app billing, called with API version 3 through IInAppBillingService, to
 * the app's IPurchase interface. The billing service is taken from the hosting BuyActivity or
 * SettingsActivity. Purchases are launched as buy intents for one SKU, or for a set joined into a
 * developer payload, and returned purchase JSON is passed on to ResponseHandler.purchaseResponse.
 * GetPricesTask queries SKU details off the main thread and caches each price in default
 * SharedPreferences under its SKU, where getWidgetPrices reads it back. The nested observer is
 * registered in onStart and unregistered in onStop; it reloads owned items from DatabaseHelper and
 * broadcasts WIDGET_BOUGHT. The host activity must implement IPurchaseListener, because results
 * are delivered to it by cast.
 */
package com.tormevan.android.DoItTomorrow.purchase;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.tormevan.android.DoItTomorrow.DITApplication;
import com.tormevan.android.DoItTomorrow.R;
import com.tormevan.android.DoItTomorrow.activity.BuyActivity;
import com.tormevan.android.DoItTomorrow.activity.SettingsActivity;
import com.tormevan.android.DoItTomorrow.interfaces.IPurchase;
import com.tormevan.android.DoItTomorrow.interfaces.IPurchaseListener;
import com.tormevan.android.DoItTomorrow.provider.DatabaseHelper;
import com.tormevan.android.DoItTomorrow.purchase.common.PurchaseState;
import com.tormevan.android.DoItTomorrow.purchase.google.BillingService;
import com.tormevan.android.DoItTomorrow.purchase.google.PurchaseObserver;
import com.tormevan.android.DoItTomorrow.purchase.google.ResponseCode;
import com.tormevan.android.DoItTomorrow.purchase.google.ResponseHandler;
import com.tormevan.android.DoItTomorrow.utils.DITUtils;
import com.android.vending.billing.IInAppBillingService;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONObject;

public class Google implements IPurchase {
    public static final String TAG = Google.class.getSimpleName();
    private static final String DB_INITIALIZED = "db_initialized";

    protected Activity mContext;
    protected Handler mHandler;
    protected int mType;
    /**
     * One observer is created per instance, so the object registered in onStart is the same one
     * unregistered in onStop.
     */
    private GooglePurchaseObserver mPurchaseObserver;
    private DatabaseHelper mDatabaseHelper;
    protected IPurchaseListener mListener;

    public Google(Activity context, int type) {
        mType = type;
        mContext = context;
        // Handler() binds to the calling thread's Looper, so this constructor must run on a thread
        // with a Looper, normally the UI thread.
        mHandler = new Handler();
        mPurchaseObserver = new GooglePurchaseObserver(mHandler);
        // Uses the DatabaseHelper shared through DITApplication, so purchase records written
        // elsewhere are visible here.
        mDatabaseHelper = ((DITApplication)mContext.getApplication()).getDataHelper();
    }

    public void getPrices() {
        // Each call starts a new AsyncTask; the results arrive in onPostExecute on the main
        // thread.
        GetPricesTask task = new GetPricesTask();
        task.execute();
    }

    @Override
    public void onStart() {
        // The listener gets cached or fallback prices at once, before any fresh query from
        // getPrices completes.
        ResponseHandler.register(mPurchaseObserver);
        if(mListener != null)
            mListener.updatePrices(getWidgetPrices());
    }

    private Map<String, String> getWidgetPrices(){
        // Each SKU takes the store price cached by GetPricesTask if one exists, and otherwise a
        // fallback. Example: before any successful query, w3x3.1 maps to
        // DITUtils.getWidgetPrice(iso, false) for the SIM country; after a query, it maps to the
        // store's price string. wpack.1 passes true for its fallback, and googlesync.1 falls back
        // to a fixed "$1.99".
        Map<String, String> prices = new HashMap<String, String>();
        TelephonyManager manager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        String iso = manager.getSimCountryIso();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
        prices.put("w1x1.1", prefs.getString("w1x1.1", DITUtils.getWidgetPrice(iso, false)));
        prices.put("w3x3.1", prefs.getString("w3x3.1", DITUtils.getWidgetPrice(iso, false)));
        prices.put("w4x4.1", prefs.getString("w4x4.1", DITUtils.getWidgetPrice(iso, false)));
        prices.put("wpack.1", prefs.getString("wpack.1", DITUtils.getWidgetPrice(iso, true)));
        prices.put("googlesync.1", prefs.getString("googlesync.1", "$1.99"));
        return prices;
    }
    public IInAppBillingService getService(){
        // Returns the host's bound mService. BuyActivity is matched by exact class, so subclasses
        // are not matched; SettingsActivity is matched with instanceof. Any other host gives null,
        // and callers' service calls then throw inside their own catch blocks.
        IInAppBillingService service = null;
        if(mContext.getClass() == BuyActivity.class){
            BuyActivity buy = (BuyActivity) mContext;
            service = buy.mService;
        }
        if(mContext instanceof SettingsActivity){
            SettingsActivity settings = (SettingsActivity) mContext;
            service = settings.mService;
        }
        return service;
    }

    /**
     * Handle a response for purchase intent
     * @param context
     * @param service
     * @param requestCode
     * @param resultCode
     * @param data
     */
    public void handlePurchaseResponse(final Activity context, IInAppBillingService service, int requestCode, int resultCode, Intent data){
        // Precondition: data is non-null, because it is read before resultCode is checked.
        String purchasedata = data.getStringExtra("INAPP_PURCHASE_DATA");

        // Only RESULT_OK is processed; any other result code returns without action.
        if (resultCode == Activity.RESULT_OK) {
            try {
				final JSONObject jo = new JSONObject(purchasedata);
                String sku = jo.getString("productId");
                String developerPayload=null;

                // A purchase is reported only when the JSON has no developerPayload field, and the
                // payload is then passed on as null.
                if(!jo.has("developerPayload")){
                    Long purchaseTime = jo.getLong("purchaseTime");
                    String orderId = jo.getString("orderId");
                    ResponseHandler.purchaseResponse(context, PurchaseState.PURCHASED, sku, orderId, purchaseTime, developerPayload);
                }
			} catch (Exception e) {
                Log.v("PURCHASE","failed to purchase");
				e.printStackTrace();
			}
		}
    }

    @Override
    public void onStop() {
        ResponseHandler.unregister(mPurchaseObserver);
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void setPurchaseChangeListener(IPurchaseListener listener) {
        mListener = listener;
    }

    @Override
    public boolean purchaseItem(int transactionId, TreeSet<String> items) {
        // Several items are joined, in the TreeSet's ascending order, into one developer payload.
        // Example: {"w3x3.1","w1x1.1"} becomes "w1x1.1_w3x3.1". A single item is bought under its
        // own SKU with a null payload. Returns true only once the buy flow has been launched.
        Log.i(TAG, "items from google:" + items.toString());
        // An empty set also takes this branch and gives an empty payload string.
        if(items.size() != 1){
            StringBuilder sb = new StringBuilder();
            Iterator<String> itr = items.iterator();
            int index = 0;
            while(itr.hasNext()){
                sb.append(itr.next());
                // The separator goes only between entries, never after the last one.
                if(index < items.size() - 1)
                    sb.append("_");
                index++;
            }
            try {
                IInAppBillingService service = getService();
                // The joined string travels as developer payload, which onPurchaseStateChange
                // prefers over the SKU and splits on "_".
                Bundle buyIntentBundle = service.getBuyIntent(3, mContext.getPackageName(), "android.test.purchased", "inapp", sb.toString());
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                if(pendingIntent != null){
                    // The result comes back to the host's onActivityResult under this request
                    // code. The three zeros are flagsMask, flagsValues and extraFlags.
                    mContext.startIntentSenderForResult(pendingIntent.getIntentSender(), 165875, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
                } else{
                    // A missing BUY_INTENT, for example when the store returns an error code, is
                    // reported as false.
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        } else {
            IInAppBillingService service = getService();
            try {

                Bundle buyIntentBundle = service.getBuyIntent(3, mContext.getPackageName(), items.first(), "inapp", null);
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                if(pendingIntent != null){
                    mContext.startIntentSenderForResult(pendingIntent.getIntentSender(), 165875, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
                } else{
                    Log.i(TAG, "items from google = problem");
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        return true;

    }

    @Override
    public boolean isBillingSupported() {
        // Always returns true, without asking the service.
        return true;
    }

    @Override
    public void restoreDatabase() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Only shows the restoring toast when DB_INITIALIZED is unset; no restore request is sent
        // from this method.
        boolean initialized = prefs.getBoolean(DB_INITIALIZED, false);

        if (!initialized) {
            Toast.makeText(mContext, R.string.restoring_transactions, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * doInBackground makes the blocking service call off the main thread; onPostExecute writes the
     * results and refreshes the UI on the main thread.
     */
    private class GetPricesTask extends AsyncTask<Integer, Integer, Bundle> {

        @Override
        protected Bundle doInBackground(Integer... params) {
            // These SKUs must match the keys read in getWidgetPrices, because prices are stored
            // under each returned productId.
            ArrayList<String> skuList = new ArrayList<String>();
            skuList.add("w1x1.1");
            skuList.add("w3x3.1");
            skuList.add("w4x4.1");
            skuList.add("wpack.1");
            skuList.add("googlesync.1");
            Bundle querySkus = new Bundle();
            querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
            IInAppBillingService service = getService();
            Bundle skuDetails = null;
            try {
                // An exception leaves skuDetails null, which onPostExecute treats as no data.
                skuDetails = service.getSkuDetails(3, mContext.getPackageName(), "inapp", querySkus);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return skuDetails;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(Bundle result) {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
            SharedPreferences.Editor editor = prefs.edit();
            if(result !=null){
                // Prices are stored only when RESPONSE_CODE is 0. Otherwise nothing is written,
                // but the commit and the UI reload below still run.
                int response = result.getInt("RESPONSE_CODE");
                if(response == 0 ){
                    ArrayList<String> responseList
                            = result.getStringArrayList("DETAILS_LIST");

                    for (String thisResponse : responseList) {
                        // A malformed entry is skipped without aborting the rest of the list.
                        try {
                            JSONObject object = new JSONObject(thisResponse);
                            String sku = object.getString("productId");
                            String price = object.getString("price");
                            Log.v("Prices",sku+" "+price);
                            editor.putString(sku, price);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // commit is synchronous, so getWidgetPrices below reads the prices just written.
            editor.commit();

            // The host is cast to IPurchaseListener without a check; a BuyActivity host also
            // receives the refreshed prices.
            List<String> ownedItems = mDatabaseHelper.queryAllPurchasedItems();
            ((IPurchaseListener) mContext).reloadUI(ownedItems);
            if(mContext instanceof BuyActivity){
                BuyActivity buy = (BuyActivity) mContext;

                buy.updatePrices(getWidgetPrices());
            }
        }
    }


    /**
     * Receives ResponseHandler callbacks only while registered, between onStart and onStop.
     */
    class GooglePurchaseObserver extends PurchaseObserver {

        public GooglePurchaseObserver(Handler handler) {
            super(mContext, handler);
        }

        @Override
        public void onBillingSupported(boolean supported) {
            // mListener is not null-checked here, so setPurchaseChangeListener must be called
            // before billing support is reported.
            mListener.toggleButton(supported);
        }

        @Override
        public void onPurchaseStateChange(PurchaseState purchaseState, String itemId,
                                          int quantity, long purchaseTime, String developerPayload) {
            if (purchaseState == PurchaseState.PURCHASED) {
                // The payload wins over the SKU. Example: payload "w1x1.1_w3x3.1" broadcasts the
                // list ["w1x1.1","w3x3.1"], while a plain SKU gives a one-element list.
                itemId = developerPayload!=null?developerPayload:itemId;
                Toast.makeText(mContext, "Success" + " : "+itemId, Toast.LENGTH_SHORT).show();
                // Owned items are re-read from DatabaseHelper, so the UI reflects stored records
                // and not only this single item.
                List<String> ownedItems = mDatabaseHelper.queryAllPurchasedItems();
                ((IPurchaseListener) mContext).reloadUI(ownedItems);
                Intent iu = new Intent("com.tormevan.android.DoItTomorrow.WIDGET_BOUGHT");
                ArrayList<String> ids = new ArrayList<String>();
                String[] sa = itemId.split("_");
                Collections.addAll(ids, sa);
                iu.putExtra("widget_id", ids);
                mContext.sendBroadcast(iu);

                HashMap<String, String> flurryParams = new HashMap<String, String>();
                flurryParams.put("action", "Completed");
                FlurryAgent.onEvent("purchase", flurryParams);
            }
        }

        @Override
        public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
                                              ResponseCode responseCode) {
        }

        @Override
        public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
                                                  ResponseCode responseCode) {
            if (responseCode == ResponseCode.RESULT_OK) {
                // On success the flag goes into activity-private preferences, and the listener
                // then reloads the stored purchases.
                SharedPreferences prefs = mContext.getPreferences(Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean(DB_INITIALIZED, true);
                edit.commit();
                List<String> items = mDatabaseHelper.queryAllPurchasedItems();

                if (mListener != null)
                    mListener.reloadUI(items);
            }
        }

    }


    public void checkPurchaseAvailable(){

        try {
            IInAppBillingService service = getService();
            Bundle ownedItems = service.getPurchases(3, mContext.getPackageName(), "inapp", null);
            int response = ownedItems.getInt("RESPONSE_CODE");
            if (response == 0) {
                ArrayList<String> purchaseDataList = (ArrayList<String>) ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");

                // The loop ends when purchaseDataList is exhausted.
                for (int i = 0; i < purchaseDataList.size(); ++i) {
                    String purchaseData = purchaseDataList.get(i);
                    new JSONObject(purchaseData);
                    JSONObject jo = new JSONObject(purchaseData);
                    String sku = jo.getString("productId");
                    String developerPayload=null;
                    if(jo.has("developerPayload"))
                        developerPayload = jo.getString("developerPayload");
                    Long purchaseTime = jo.getLong("purchaseTime");
                    String orderId = jo.getString("orderId");
                    ResponseHandler.purchaseResponse(mContext, PurchaseState.PURCHASED, sku, orderId, purchaseTime, developerPayload);
                    Log.v("Purchased",sku);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
