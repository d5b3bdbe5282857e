/*
 * Connects the app to the Market app's in-app billing service. It binds to that service, starts
 * tasks for the billing check, purchases and restores, and handles the broadcasts the billing
 * service sends back. Purchase-state changes are verified, each verified purchase is handed to a
 * PurchaseRunnable on its own thread, and their notification ids are confirmed. Response codes are
 * matched to waiting requests by request id through the static pendingRequests map. Once binding
 * completes, the finished requests queued in pendingActions are drained and the service stops
 * itself. The static fields are shared by every instance, including ones an activity creates
 * directly.
 */
package com.tormevan.android.DoItTomorrow;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

public class BillingService extends Service implements ServiceConnection
{
	/**
	 * Drained from the head in onServiceConnected, which stops at the first request that is not
	 * yet completed.
	 */
	static LinkedList<PurchaseRequest> pendingActions;
	static IMarketBillingService service;
	/**
	 * Waiting requests keyed by request id; an entry is removed when the RESPONSE_CODE broadcast
	 * for its id arrives.
	 */
	static HashMap<Long, PurchaseRequest> pendingRequests;
	
	static 
	{
		pendingActions = new LinkedList<PurchaseRequest>();
		pendingRequests = new HashMap<Long, PurchaseRequest>();
	}

	/**
	 * Lets an instance created with new, rather than started by the system, make Context calls
	 * such as bindService, by attaching the given context as its base.
	 */
	public final void bindBaseContext(Context context)
	{
		attachBaseContext(context);
	}

	/**
	 * Binding to this service is not offered; work arrives only through onStart intents.
	 */
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	public void onStart(Intent intent, int startId)
	{
		String action = intent.getAction();
		if ("com.tormevan.android.DoItTomorrow.CONFIRM_NOTIFICATION".equals(action))
		{
			confirmNotifications(startId, intent.getStringArrayExtra("notification_id"));
		}
		else if ("com.tormevan.android.DoItTomorrow.GET_PURCHASE_INFORMATION".equals(action))
		{
			String id = intent.getStringExtra("notification_id");
			// The single notification id is wrapped in a one-element array because
			// PurchaseInfoTask takes an array.
			String notifyIds[] =
			{
				id
			};
			
			(new PurchaseInfoTask(this, startId, notifyIds)).execute();
		}
		else if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action))
		{
			// On a null result the broadcast is dropped and nothing is confirmed.
			ArrayList<PurchaseData> manager = PurchaseVerifier.verify(intent.getStringExtra("inapp_signed_data"), intent.getStringExtra("inapp_signature"));
			if (manager != null)
			{
				ArrayList<String> notifyIds = new ArrayList<String>();
				PurchaseData data;
				// The update clause starts one PurchaseRunnable thread per purchase after the body
				// records its notification id, so every verified purchase is processed even when
				// it has no notification id.
				for (Iterator<PurchaseData> iterator = manager.iterator(); iterator.hasNext(); (new Thread(new PurchaseRunnable(this, data.orderId, data.productId, data.purchaseState, data.purchaseTime, data.developerPayload))).start())
				{
					data = (PurchaseData)iterator.next();
					if (data.notificationId != null)
					{
						notifyIds.add(data.notificationId);
					}
				}

				// Confirmation is sent only when at least one purchase carried a notification id.
				if (!notifyIds.isEmpty())
				{
					confirmNotifications(startId, (String[])notifyIds.toArray(new String[notifyIds.size()]));
				}
			}
		}
		else if ("com.android.vending.billing.RESPONSE_CODE".equals(action))
		{
			// Missing extras fall back to request id -1 and RESULT_ERROR, so an incomplete
			// broadcast looks up -1 and reports an error.
			long requestId = intent.getLongExtra("request_id", -1);
			ResponseCode responseCode = ResponseCode.fromCode(intent.getIntExtra("response_code", ResponseCode.RESULT_ERROR.ordinal()));
			PurchaseRequest request = (PurchaseRequest)pendingRequests.get(Long.valueOf(requestId));
			if (request != null)
			{
				request.onResponse(responseCode);
			}

			// The entry is dropped even when no request matched, so each request id is answered at
			// most once.
			pendingRequests.remove(Long.valueOf(requestId));
		}
	}

	final boolean bindBillingService()
	{
		try
		{
			// Returns true as soon as the bind is accepted; the IMarketBillingService stub only
			// becomes available later, in onServiceConnected.
			if (bindService(new Intent("com.android.vending.billing.MarketBillingService.BIND"), this, Context.BIND_AUTO_CREATE))
			{
				return true;
			}

			Log.e("BillingService", "Could not bind to service.");
		}
		catch (SecurityException securityexception)
		{
			Log.e("BillingService", (new StringBuilder("Security exception: ")).append(securityexception).toString());
		}

		return false;
	}

	public final boolean checkBillingSupported()
	{
		BillingSupportTask task = new BillingSupportTask(this);
		return task.execute();
	}

	public final boolean requestPurchase(String s)
	{
		PurchaseTask task = new PurchaseTask(this, s);
		return task.execute();
	}

	public final boolean restoreTransactions()
	{
		RestoreTask task = new RestoreTask(this);
		return task.execute();
	}

	public void onServiceConnected(ComponentName componentname, IBinder ibinder)
	{
		service = IMarketBillingService.Stub.asInterface(ibinder);
		int i = -1;
		PurchaseRequest purchaserequest;
		// Removes completed requests from the head of the queue and remembers the highest start id
		// among them. A request that is not yet completed triggers another bind, and it stays
		// queued along with everything behind it.
		while ((purchaserequest = (PurchaseRequest)pendingActions.peek()) != null)
		{
			if (!purchaserequest.isCompleted())
			{
				bindBillingService();
				return;
			}
			
			pendingActions.remove();
			if (i < purchaserequest.getStartId())
			{
				i = purchaserequest.getStartId();
			}
		}

		// stopSelf(int) stops the service only if that start id is the latest one, so a newer
		// start keeps it running; -1 means nothing was drained.
		if (i >= 0)
		{
			stopSelf(i);
		}
	}

	public void onServiceDisconnected(ComponentName componentname)
	{
		Log.w("BillingService", "Billing service disconnected");
		// Cleared so that code reading the shared field sees the billing service is gone.
		service = null;
	}

	public final void unbindBillingService()
	{
		try
		{
			// unbindService throws IllegalArgumentException when this connection is not bound; the
			// exception is ignored so the call can be made unconditionally.
			unbindService(this);
		}
		catch (IllegalArgumentException illegalargumentexception) { }
	}

	private boolean confirmNotifications(int i, String as[])
	{
		ConfirmTask task = new ConfirmTask(this, i, as);
		return task.execute();
	}
}
