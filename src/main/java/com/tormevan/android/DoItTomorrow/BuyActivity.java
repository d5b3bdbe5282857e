/*
 * Runs the purchase screen for the home-screen widgets. It shows a price for each widget size and
 * for the pack, tracks which items the user has picked, and sends purchase requests through a
 * BillingService it creates and binds to itself. Billing results reach the screen through a
 * BillingObserver registered with BillingManager. Owned items are read from PurchaseDatabase away
 * from the UI thread and posted back through the shared handler. The checkboxes and the radio
 * buttons exclude each other: picking a single widget drops the pack, and picking the pack drops
 * unpaid single widgets.
 */
package com.tormevan.android.DoItTomorrow;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class BuyActivity extends Activity implements OnClickListener
{
	private static final int DIALOG_CANNOT_CONNECT_ID = 1;
	private static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;

	/**
	 * Created on the UI thread in onCreate, so runnables posted to it from other threads run on
	 * the UI thread.
	 */
	Handler handler;

	PurchaseDatabase database;
	BillingService billingService;
	
	private BillingObserver billingObserver;
	
	Set<String> widgetIds = new HashSet<String>();
	
	CheckBox smallWidgetBox;
	TextView smallPriceView;
	CheckBox mediumWidgetBox;
	TextView mediumPriceView;
	CheckBox largeWidgetBox;
	TextView largePriceView;
	RadioButton individualItemsButton;
	RadioButton packItemsButton;
	TextView packPriceView;
	Button buyButton;
	
	/**
	 * Product ids of the chosen items, kept sorted so the joined id for a multi-item purchase has
	 * a fixed order whatever the click order.
	 */
	TreeSet<String> selectedItems = new TreeSet<String>();
			
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.buy);

		Map<String, String> parameters = new HashMap<String, String>(); 
		// The extra names the caller. For example, the 1x1 widget passes Widget1x1, so the action
		// becomes Start_Widget1x1; without the extra it reads Start_null.
		parameters.put("action", "Start_" + getIntent().getStringExtra("come_from"));
		FlurryAgent.logEvent("purchase", parameters);
		
		handler = new Handler();
		billingObserver = new BillingObserver(this, handler);
		// Built directly rather than started, so it is given this activity as its base context
		// before any binding call.
		billingService = new BillingService();
		billingService.bindBaseContext(this);
		database = new PurchaseDatabase(this);
				
		TelephonyManager telephonyManager =
				(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);		
		// The SIM country code is passed to PriceFormatter for every price label, with a flag that
		// is false for the three single widgets and true for the pack.
		String countryISO = telephonyManager.getSimCountryIso();
		
		buyButton = (Button) findViewById(R.id.buy_button);
		buyButton.setEnabled(false);
		buyButton.setOnClickListener(this);
		
		smallWidgetBox = (CheckBox) findViewById(R.id.widget_small);
		smallWidgetBox.setOnClickListener(this);
		smallPriceView = (TextView) findViewById(R.id.widget_small_price);
		smallPriceView.setText(PriceFormatter.format(countryISO, false));
		
		mediumWidgetBox = (CheckBox) findViewById(R.id.widget_medium);
		mediumWidgetBox.setOnClickListener(this);
		mediumPriceView = (TextView) findViewById(R.id.widget_medium_price);
		mediumPriceView.setText(PriceFormatter.format(countryISO, false));
		
		largeWidgetBox = (CheckBox) findViewById(R.id.widget_large);
		largeWidgetBox.setOnClickListener(this);
		largePriceView = (TextView) findViewById(R.id.widget_large_price);
		largePriceView.setText(PriceFormatter.format(countryISO, false));
		
		individualItemsButton = (RadioButton) findViewById(R.id.individual_items);
		individualItemsButton.setOnClickListener(this);
		packItemsButton = (RadioButton) findViewById(R.id.pack_items);
		packItemsButton.setOnClickListener(this);
		packPriceView = (TextView) findViewById(R.id.widget_pack_price);
		packPriceView.setText(PriceFormatter.format(countryISO, true));
				
		// Registered here and again in onStart, to match the unregister call in onStop.
		BillingManager.registerObserver(billingObserver);
		
		// A false return means the check could not be started; it is reported as a connection
		// problem, not as missing billing support.
		if(!billingService.checkBillingSupported()) 
		{
			showDialog(DIALOG_CANNOT_CONNECT_ID);
		}	

	}
	
	/**
	 * Restores the transactions until the purchase database has been initialized.
	 */
	void restoreDatabase()
	{
		// The flag is read from this activity's private preferences; a restore is started only
		// while the flag is false or absent.
		if (!getPreferences(0).getBoolean("db_initialized", false))
		{
			billingService.restoreTransactions();
			Toast.makeText(this, R.string.restoring_transactions, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Shows an item as paid and locks its check box.
	 */
	void markItemPurchased(CompoundButton itemButton, TextView priceView, boolean pack)
	{
		itemButton.setChecked(true);
		itemButton.setEnabled(false);
		priceView.setText(getString(R.string.paid));
		priceView.setTextColor(getResources().getColor(R.color.paid_price_color));
		// A paid single widget also selects the individual-items radio button, so the pack option
		// does not appear chosen.
		if (!pack)
		{
			individualItemsButton.setChecked(true);
		}
	}
	
	/**
	 * Reads the purchased item ids from the database and hands them to the UI thread.
	 */
	void loadPurchasedItems()
	{
		Cursor cursor = database.queryAllPurchasedItems();
		if (cursor != null)
		{
			Set<String> ownedItems = new HashSet<String>();
			try
			{
				// getColumnIndexOrThrow fails at once if the query has no _id column; the finally
				// block still closes the cursor.
				int idColumn = cursor.getColumnIndexOrThrow("_id");
				while (cursor.moveToNext())
				{
					ownedItems.add(cursor.getString(idColumn));
				}
			}
			finally
			{
				cursor.close();
			}
			// Views may be touched only on the UI thread, so the set of owned items is handed over
			// through the handler.
			handler.post(new OwnedItemsRunnable(this, ownedItems));
		}
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		
		BillingManager.registerObserver(billingObserver);
		// Reloads owned items every time the screen becomes visible, so the paid state is current
		// when the user returns.
		refreshPurchases();
		FlurryAgent.onStartSession(this, getString(R.string.flurry_key));
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		BillingManager.unregisterObserver();
		FlurryAgent.onEndSession(this);
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		// Both the database and the binding are created in onCreate and released here.
		database.close();
		billingService.unbindBillingService();
	}
	
	@Override
	protected Dialog onCreateDialog(int dialog) 
	{
		// Unknown dialog ids match no case, and null is returned.
		Dialog result = null;
		switch (dialog) 
		{
			case DIALOG_CANNOT_CONNECT_ID:
				result = buildErrorDialog(R.string.cannot_connect_title,
						R.string.cannot_connect_message);
				break;
			case DIALOG_BILLING_NOT_SUPPORTED_ID:
				result = buildErrorDialog(R.string.billing_not_supported_title,
						R.string.billing_not_supported_message);
				break;
		}
		return result;
	}
	
	private Dialog buildErrorDialog(int titleResourceId, int messageResourceId) 
	{
		// Placeholders in the help URL are filled in from the device locale before the URL is
		// parsed.
		String helpUrl = replaceLanguageAndRegion(getString(R.string.help_url));
		final Uri helpUri = Uri.parse(helpUrl);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The dialog cannot be dismissed with Back. OK simply closes it, and Learn more passes the
		// help Uri to LearnMoreListener.
		builder.setTitle(titleResourceId)
				.setIcon(android.R.drawable.stat_sys_warning)
				.setMessage(messageResourceId)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, null)
				.setNegativeButton(R.string.learn_more, new LearnMoreListener(this, helpUri));
		return builder.create();
	}
	
	private String replaceLanguageAndRegion(String s)
	{
		// Both values are lower-cased; for example, a locale of en_US turns %lang% into en and
		// %region% into us. A URL with neither placeholder is returned unchanged.
		if (s.contains("%lang%") || s.contains("%region%")) 
		{
			Locale locale = Locale.getDefault();
			s = s.replace("%lang%", locale.getLanguage().toLowerCase()).replace("%region%",
					locale.getCountry().toLowerCase());
		}

		return s;
	}
	
	final void refreshPurchases()
	{
		// Each call starts a new thread, which keeps database access off the UI thread.
		Thread thread = new Thread(new LoadPurchasesRunnable(this));
		thread.start();
	}
	
	public void onClick(View v) 
	{
		switch(v.getId())
		{
			case R.id.widget_small :
				// When the click arrives, isChecked already reflects the new state, so unchecking
				// a box removes its id.
				setItemSelected("w1x1.1", ((CompoundButton)v).isChecked());
				// Any single-widget click switches the screen to individual items and drops the
				// pack from the selection.
				individualItemsButton.setChecked(true);
				if(selectedItems.contains("wpack.1"))
				{
					selectedItems.remove("wpack.1");
				}
				break;
			case R.id.widget_medium:
				setItemSelected("w3x3.1", ((CompoundButton)v).isChecked());
				individualItemsButton.setChecked(true);
				if(selectedItems.contains("wpack.1"))
				{
					selectedItems.remove("wpack.1");
				}
				break;
			case R.id.widget_large:
				setItemSelected("w4x4.1", ((CompoundButton)v).isChecked());
				individualItemsButton.setChecked(true);
				if(selectedItems.contains("wpack.1"))
				{
					selectedItems.remove("wpack.1");
				}
				break;
			case R.id.pack_items:
				// Only boxes that are still enabled are cleared. A box disabled by
				// markItemPurchased stays checked because that widget is already paid.
				if(smallWidgetBox.isEnabled() && selectedItems.contains("w1x1.1"))
				{
					smallWidgetBox.setChecked(false);
					selectedItems.remove("w1x1.1");
				}
				if(mediumWidgetBox.isEnabled() && selectedItems.contains("w3x3.1"))
				{
					mediumWidgetBox.setChecked(false);
					selectedItems.remove("w3x3.1");
				}
				if(largeWidgetBox.isEnabled() && selectedItems.contains("w4x4.1"))
				{
					largeWidgetBox.setChecked(false);
					selectedItems.remove("w4x4.1");
				}
				// A clicked radio button reports itself as checked, so this normally adds wpack.1.
				setItemSelected("wpack.1", ((CompoundButton)v).isChecked());
				
				break;
			case R.id.buy_button:
				int i;
				StringBuilder sb;
				switch(selectedItems.size()) 
				{
					case 0:
						Toast.makeText(this, 
								getString(R.string.no_widget_selected), Toast.LENGTH_SHORT).show();
						break;
					case 1:
						// With one item, that item's own id is requested; a false return shows the
						// billing-not-supported dialog.
						if (!billingService.requestPurchase(selectedItems.first())) 
						{
							showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
						}
						break;
					default:
						i = 0;
						sb = new StringBuilder();
						// Joins ids with underscores in sorted order. For example, w4x4.1 then
						// w1x1.1 become w1x1.1_w4x4.1. The counter keeps a trailing underscore off
						// the last id.
						for(Object str : selectedItems)
						{
							sb.append(str);
							if(i < selectedItems.size() - 1)
							{
								sb.append("_");
							}
							i++;
						}
						if (!billingService.requestPurchase(sb.toString())) 
						{
							showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
						}
						break;
						
				}
				
				break;
			default:
				break;
		}
	}
	
	private void setItemSelected(String itemId, 
			boolean checked)
	{
		// Adds the id when checked and removes it when unchecked; a repeated call in the same
		// state leaves the set unchanged.
		if(checked && !selectedItems.contains(itemId))
		{
			selectedItems.add(itemId);
		}
		
		else if(!checked && selectedItems.contains(itemId))
		{
			selectedItems.remove(itemId);
		}
	}

	
	
}
