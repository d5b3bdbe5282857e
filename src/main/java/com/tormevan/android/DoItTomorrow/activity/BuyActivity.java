/*
 * Lets the user choose widget items to buy and passes the choice to a purchase backend. onCreate
 * binds the in-app billing service and wires the checkboxes. onStart fetches the IPurchase backend
 * and registers this activity as its listener; the backend then calls back updatePrices, reloadUI
 * and toggleButton. Click and checked-change handlers keep mBuyingItems in step with the
 * checkboxes, and a checked pack replaces the three single ids. Before purchaseItem runs, ids
 * already listed as bought are dropped. Results that return to onActivityResult under PURCHASE go
 * to the Google backend together with the bound service.
 */
package com.tormevan.android.DoItTomorrow.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.tormevan.android.DoItTomorrow.R;
import com.tormevan.android.DoItTomorrow.interfaces.IPurchase;
import com.tormevan.android.DoItTomorrow.interfaces.IPurchaseListener;
import com.tormevan.android.DoItTomorrow.purchase.Google;
import com.tormevan.android.DoItTomorrow.utils.DITUtils;
import com.tormevan.android.DoItTomorrow.utils.Flurry;
import com.android.vending.billing.IInAppBillingService;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

public class BuyActivity extends Activity implements View.OnClickListener,
		IPurchaseListener, CompoundButton.OnCheckedChangeListener {

	public static final String TAG = BuyActivity.class.getSimpleName();

	// request code of the purchase flow
	public static final int PURCHASE = 165875;

	private CheckBox mSmall;
	private CheckBox mMedium;
	private CheckBox mLarge;
	private CheckBox mAll;
	
	private TextView mSmallLabel;
	private TextView mMediumLabel;
	private TextView mLargeLabel;
	private TextView mAllLabel;

	private TextView mSmallPrice;
	private TextView mMediumPrice;
	private TextView mLargePrice;
	private TextView mPackPrice;

	private Button mBuyButton;
	
	/**
	 * Set once updatePrices has called restoreDatabase, so later price updates on this instance do
	 * not restore again.
	 */
	protected boolean isRestored = false;

	/**
	 * Item ids chosen for purchase. The TreeSet keeps them unique and sorted, and
	 * updateBuyingItems enables the buy button from its size.
	 */
	private TreeSet<String> mBuyingItems = new TreeSet<String>();

	/**
	 * Ids the backend reports as owned, replaced whole by reloadUI. While it is non-empty,
	 * toggleState and the pack branch of onCheckedChanged do nothing.
	 */
	private List<String> mBoughtItems = new ArrayList<String>();

	/**
	 * Stays null until onServiceConnected runs and becomes null again on disconnect. onDestroy
	 * unbinds only when it is set.
	 */
	public IInAppBillingService mService;

	ServiceConnection mServiceConn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// When mPurchase is still null, the instanceof test is false and no prices are
			// requested. A Google backend is asked for prices and for whether purchases are
			// available.
			mService = IInAppBillingService.Stub.asInterface(service);
			try {
				if (mPurchase instanceof Google) {
					Google purchase = (Google) mPurchase;
					purchase.getPrices();
					purchase.checkPurchaseAvailable();
				}
				String testItem = "inapp:" + getPackageName() + ":android.test.purchased";
			} catch (Exception e) {
				// Exceptions from either request are printed and otherwise ignored.
				e.printStackTrace();
			} 
		}
	};

	protected IPurchase mPurchase;

	@Override
	public void finish() {
		//Override the leaving animation
		super.finish();
		// Called after super.finish, so the given exit animations apply to this close.
		overridePendingTransition(R.anim.showdays, R.anim.slidedown);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.buy);
		
		Intent serviceIntent = new Intent(
				"com.android.vending.billing.InAppBillingService.BIND");
		// Setting the package limits the bind to the billing service of that one package.
		serviceIntent.setPackage("com.android.vending");
		bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
		

		Typeface raleway = Typeface.create(Typeface.createFromAsset(getAssets(),
				"fonts/vavont-bolder.ttf"), Typeface.BOLD);

		String come_from = getIntent().getStringExtra("come_from");
		// The event label is "Start_" plus the extra; when the extra is missing, string
		// concatenation gives "Start_null".
		Flurry.event("purchase", "action", "Start_" + come_from);
		
		
		findViewById(R.id.open_page).setOnClickListener(this);
		
		mBuyButton = (Button) findViewById(R.id.buy_button);
		
		//do not to set buy button enabled before connecting to purchase service
		mBuyButton.setEnabled(false);
		mBuyButton.setOnClickListener(this);
		mBuyButton.setTypeface(raleway);
		
		// Besides disabling the button, this sets the background to the dimmed, alpha-40 version.
		toggleBuyButtonState(false);
		mSmall = (CheckBox) findViewById(R.id.widget_small);
		mSmall.setOnClickListener(this);
		mSmall.setTypeface(raleway);
		mSmall.setOnCheckedChangeListener(this);
		mSmallPrice = (TextView) findViewById(R.id.widget_small_price);
		mSmallLabel = (TextView) findViewById(R.id.small_label);
		mSmallLabel.setOnClickListener(this);
		mSmallLabel.setTextColor(getResources().getColorStateList(R.color.widget_label));
		
		mMedium = (CheckBox) findViewById(R.id.widget_medium);
		mMedium.setOnClickListener(this);
		mMedium.setTypeface(raleway);
		mMedium.setOnCheckedChangeListener(this);
		mMediumPrice = (TextView) findViewById(R.id.widget_medium_price);
		mMediumLabel = (TextView) findViewById(R.id.medium_label);
		mMediumLabel.setOnClickListener(this);
		mMediumLabel.setTextColor(getResources().getColorStateList(R.color.widget_label));
		
		mLarge = (CheckBox) findViewById(R.id.widget_large);
		mLarge.setOnClickListener(this);
		mLarge.setTypeface(raleway);
		mMedium.setOnCheckedChangeListener(this);
		mLargePrice = (TextView) findViewById(R.id.widget_large_price);
		mLargeLabel = (TextView) findViewById(R.id.large_label);
		mLargeLabel.setOnClickListener(this);
		mLarge.setOnCheckedChangeListener(this);
		mLargeLabel.setTextColor(getResources().getColorStateList(R.color.widget_label));
		
		mAll = (CheckBox) findViewById(R.id.widget_all);
		mAll.setOnClickListener(this);
		mAll.setTypeface(raleway);
		mAll.setOnCheckedChangeListener(this);
		mPackPrice = (TextView) findViewById(R.id.widget_pack_price);
		mAllLabel = (TextView) findViewById(R.id.all_label);		
		mAllLabel.setOnClickListener(this);
		
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The listener is set before onStart, so callbacks the backend fires while starting reach
		// this activity.
		mPurchase = DITUtils.getPurchase(this, 0);

		mPurchase.setPurchaseChangeListener(this);
		mPurchase.onStart();
		FlurryAgent.onStartSession(this, getString(R.string.flurry_key));
	}

	@Override
	protected void onStop() {
		super.onStop();

		mPurchase.onStop();

		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// mService is null if the connection never arrived or was lost, and then no unbind is
		// attempted.
		if (mService != null) {
			unbindService(mServiceConn);
		}

		mPurchase.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog = null;

		// Id 1 is the cannot-connect dialog and id 2 the billing-not-supported dialog, which
		// toggleButton and a failed purchaseItem show. Any other id returns null.
		switch (id) {
			case 1:
				dialog = createDialog(R.string.cannot_connect_title,
						R.string.cannot_connect_message);
				break;
			case 2:
				dialog = createDialog(R.string.billing_not_supported_title,
						R.string.billing_not_supported_message);
				break;
		}
		return dialog;
	}

	private Dialog createDialog(int titleId, int messageId) {
		// Placeholders in the help URL are filled from the default locale before the URI is
		// parsed.
		String helpUrl = replaceLanguageAndRegion(getString(R.string.help_url));
		final Uri helpUri = Uri.parse(helpUrl);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The dialog cannot be cancelled, so the user must pick a button. OK has no listener and
		// only dismisses, while Learn more opens the help page.
		builder.setTitle(titleId)
				.setIcon(android.R.drawable.stat_sys_warning)
				.setMessage(messageId)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, null)
				.setNegativeButton(R.string.learn_more,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								Intent intent = new Intent(
										Intent.ACTION_VIEW, helpUri);
								startActivity(intent);
							}
						});
		return builder.create();
	}

	private String replaceLanguageAndRegion(String str) {
		// Example: with a German-Germany locale, "x/%lang%/%region%" becomes "x/de/de". A string
		// without either placeholder is returned unchanged.
		if (str.contains("%lang%") || str.contains("%region%")) {
			final Locale loc = Locale.getDefault();
			str = str.replace("%lang%", loc.getLanguage().toLowerCase());
			str = str.replace("%region%", loc.getCountry().toLowerCase());
		}
		return str;
	}

	@Override
	public void updatePrices(Map<String, String> prices) {
		// The map is keyed by the four item ids that the rest of the activity uses.
		mSmallPrice.setText(prices.get("w1x1.1"));
		mMediumPrice.setText(prices.get("w3x3.1"));
		mLargePrice.setText(prices.get("w4x4.1"));
		mPackPrice.setText(prices.get("wpack.1"));
		
		// The button is enabled only when the backend reports billing support, and the restore
		// runs at most once per instance.
		if (mPurchase.isBillingSupported()) {
			mBuyButton.setEnabled(true);
			if (!isRestored) {
				//Only need to do this once every activation
				mPurchase.restoreDatabase();
				isRestored = true;
			}
		}
		
	}

	@Override
	public void toggleButton(boolean enable) {
		// The backend passes false when it cannot sell items, which shows the
		// billing-not-supported dialog. A true value does nothing.
		if (!enable) {
			showDialog(2);
		}
	}

	@Override
	public void reloadUI(List<String> items) {
		
		mBoughtItems = items;
		// Owning any item hides the pack row. Each owned single is then checked and locked, and
		// owning the pack also greys out all three singles and disables the buy button.
		if (mBoughtItems.size()>0) {
			findViewById(R.id.all_container).setVisibility(View.GONE);
		}
		if (items.contains("w1x1.1")) {
			bindWidget(mSmall, mSmallPrice, items.contains("wpack.1"));
		}

		if (items.contains("w3x3.1")) {
			bindWidget(mMedium, mMediumPrice, items.contains("wpack.1"));
		}

		if (items.contains("w4x4.1")) {
			bindWidget(mLarge, mLargePrice, items.contains("wpack.1"));
		}
			

		if (items.contains("wpack.1")) {
			bindWidget(mAll, mPackPrice, true);

			// disable buying items
			mSmall.setEnabled(false);
			mMedium.setEnabled(false);
			mLarge.setEnabled(false);
		
			mSmall.setButtonDrawable(R.drawable.buy_checkbox_gray);
			mMedium.setButtonDrawable(R.drawable.buy_checkbox_gray);
			mLarge.setButtonDrawable(R.drawable.buy_checkbox_gray);
			
			toggleBuyButtonState(false);
		}

	}
	
	/**
	 * setChecked fires onCheckedChanged before the price color is set here, so the paid color set
	 * below is the one that stays. When the pack is owned, all three singles are checked as well.
	 */
	private void bindWidget(CompoundButton cb, TextView price, boolean packBought) {
		cb.setChecked(true);
		cb.setEnabled(false);
		price.setTextColor(getResources().getColor(R.color.paid_price_color));
		if (packBought) {
			mSmall.setChecked(true);
			mMedium.setChecked(true);
			mLarge.setChecked(true);
		}
	}

	/**
	 * Runs only while nothing is bought. Example: checking small, medium, then large adds w4x4.1
	 * and then checks mAll here. onCheckedChanged then swaps the three single ids for "wpack.1",
	 * leaving mBuyingItems as {wpack.1}.
	 */
	private void toggleState() {
		
		if (mBoughtItems.size() == 0) {
			if (mSmall.isChecked() && mMedium.isChecked()
					&& mLarge.isChecked()) {
				//dont need to set color, since just checked state
				mAll.setChecked(true);
				mSmall.setButtonDrawable(R.drawable.buy_checkbox_gray);
				mMedium.setButtonDrawable(R.drawable.buy_checkbox_gray);
				mLarge.setButtonDrawable(R.drawable.buy_checkbox_gray);
			} else {
				mSmall.setButtonDrawable(R.drawable.buy_checkbox);
				mMedium.setButtonDrawable(R.drawable.buy_checkbox);
				mLarge.setButtonDrawable(R.drawable.buy_checkbox);
				mAll.setChecked(false);
			}
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.widget_small:
				updateBuyingItems("w1x1.1",
						((CompoundButton) v).isChecked());
				toggleState();
				break;
			case R.id.small_label:
			case R.id.medium_label:
			case R.id.large_label:
				// Small maps to 1, medium to 3, and large keeps 0. The value is passed as the
				// "image_drawable" extra to the preview activity.
				int img_type = 0;
				if (v.getId() == R.id.small_label) {
					img_type = 1;
				} else if (v.getId() == R.id.medium_label) {
					img_type = 3;
				} 
				Intent intent = new Intent(this,WidgetPriviewActivity.class);
				intent.putExtra("image_drawable", img_type);
				startActivity(intent);
				break;
			case R.id.widget_medium:
				updateBuyingItems("w3x3.1",
						((CompoundButton) v).isChecked());
				toggleState();
				break;
			case R.id.widget_large:
				updateBuyingItems("w4x4.1",
						((CompoundButton) v).isChecked());
				toggleState();
				break;
			case R.id.widget_all:
				// onCheckedChanged for mAll has already run by this point, because a click toggles
				// the box before calling onClick. Removing the single ids here keeps the pack from
				// being bought together with its parts.
				if (((CompoundButton) v).isChecked()) {
					mSmall.setChecked(true);
					mMedium.setChecked(true);
					mLarge.setChecked(true);
					
					if (mBuyingItems.contains("w1x1.1")) {
						mBuyingItems.remove("w1x1.1");
					}
					mSmall.setButtonDrawable(R.drawable.buy_checkbox_gray);
					mMedium.setButtonDrawable(R.drawable.buy_checkbox_gray);
					mLarge.setButtonDrawable(R.drawable.buy_checkbox_gray);
					
					if (mMedium.isEnabled()) {
						if (mBuyingItems.contains("w3x3.1")) {
							mBuyingItems.remove("w3x3.1");
						}
					}
					
					if (mLarge.isEnabled()) {
						if (mBuyingItems.contains("w4x4.1")) {
							mBuyingItems.remove("w4x4.1");
						}
					}
					

				} else {
					// Clearing the three singles and then unchecking their boxes leaves
					// mBuyingItems empty. Unchecking also fires onCheckedChanged, which sets each
					// single's price to the fixed color.
					updateBuyingItems("w1x1.1", false);
					updateBuyingItems("w3x3.1", false);
					updateBuyingItems("w4x4.1", false);
					
					mSmall.setButtonDrawable(R.drawable.buy_checkbox);
					mMedium.setButtonDrawable(R.drawable.buy_checkbox);
					mLarge.setButtonDrawable(R.drawable.buy_checkbox);
					
					mSmall.setChecked(false);
					mMedium.setChecked(false);
					mLarge.setChecked(false);
					mBuyingItems.remove("wpack.1");
					toggleBuyButtonState(false);

				}

				// Adds or removes "wpack.1" to match the box, then sets the button state from the
				// resulting set. After unchecking the pack, the set is empty and the button is
				// disabled.
				updateBuyingItems("wpack.1",
						((CompoundButton) v).isChecked());
				break;
			case R.id.buy_button:

				// An empty selection only shows a toast; the backend is not called.
				if (mBuyingItems.size() == 0) {
					Toast.makeText(this,
							getString(R.string.no_widget_selected),
							Toast.LENGTH_SHORT).show();
					return;
				
				}
				
				Log.i(TAG, "boughtItems" +  mBoughtItems.toString());
				
				//drop the items already bought from mBuyingItems
				for (String w: mBoughtItems) {
					// Example: with w1x1.1 bought and {w1x1.1, w3x3.1} selected, only {w3x3.1} is
					// sent. The removal stays in mBuyingItems.
					if (mBuyingItems.contains(w)) {
						mBuyingItems.remove(w);
					}
				}
				
				Log.i(TAG,"mBuyingItems" + mBuyingItems.toString());
				
				// A false result means the purchase could not start, and the billing-not-supported
				// dialog is shown.
				boolean r = mPurchase.purchaseItem(0,mBuyingItems);
				if (!r) {
					showDialog(2);
				}
				break;
			case R.id.open_page:
				Uri uri = Uri.parse(getString(R.string.install_widget_guide_url));
				Intent web = new Intent(android.content.Intent.ACTION_VIEW, uri);
				// The guide opens in a browser in a new task, and this activity then plays the
				// given transition.
				web.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(web);
				overridePendingTransition(R.anim.slideup, R.anim.hidedays);
			default:
				break;
		}
	}

	private void updateBuyingItems(String itemId, boolean isChecked) {
		// Both checks make repeated calls with the same state harmless. Example: removing the last
		// id leaves size 0 and disables the button.
		if (isChecked && !mBuyingItems.contains(itemId)) {
			mBuyingItems.add(itemId);
		} else if (!isChecked && mBuyingItems.contains(itemId)) {
			mBuyingItems.remove(itemId);
		}
		toggleBuyButtonState(mBuyingItems.size() > 0);
	}

	private void toggleBuyButtonState(boolean enabled) {
		if (enabled) {
			Drawable d = getResources().getDrawable(
					R.drawable.settings_button_normal);
			mBuyButton.setBackgroundDrawable(d);
			mBuyButton.setEnabled(true);
		} else {
			Drawable d = getResources().getDrawable(
					R.drawable.settings_button_normal);
			// mutate keeps the alpha change from reaching other drawables loaded from the same
			// resource, since they share constant state. 40 out of 255 gives the dimmed look.
			d.mutate().setAlpha(40);
			mBuyButton.setBackgroundDrawable(d);
			mBuyButton.setEnabled(false);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == PURCHASE) {
			// Results carrying this code are handed to the backend as a Google purchase, together
			// with the bound service.
			Google purchase = (Google) mPurchase;
			purchase.handlePurchaseResponse(this, mService, 
					 requestCode, resultCode, data);
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

		// A single's price gets the paid color only when its box is checked and the pack is not.
		// Otherwise it gets the fixed color literal.
		if (buttonView.getId() == R.id.widget_small) {
			if (isChecked && !mAll.isChecked()) {
				mSmallPrice.setTextColor(getResources().getColor(
						R.color.paid_price_color));		
			} else {
				mSmallPrice.setTextColor(Color.parseColor("#c2b59b"));
			}
			
			
		} else if (buttonView.getId() == R.id.widget_medium) {
			if (isChecked && !mAll.isChecked()) {
				mMediumPrice.setTextColor(getResources().getColor(
						R.color.paid_price_color));
			} else {
				mMediumPrice.setTextColor(Color.parseColor("#c2b59b"));
			}
			
			
		} else if (buttonView.getId() == R.id.widget_large) {
			if (isChecked && !mAll.isChecked()) {
				mLargePrice.setTextColor(getResources().getColor(
						R.color.paid_price_color));
			} else {
				mLargePrice.setTextColor(Color.parseColor("#c2b59b"));
			}
			
		} else if (buttonView.getId() == R.id.widget_all) {
		
			// Runs only when nothing is bought. Checking the pack swaps the three single ids for
			// "wpack.1". Unchecking it removes the pack and re-adds each single that is still
			// checked; for example, with small and large checked, the set gains w1x1.1 and w4x4.1.
			// This branch does not change the buy button state.
			if (mBoughtItems.size() == 0) {
				if (isChecked) {
					//set text view of other checkboxes, without trigger events
					mPackPrice.setTextColor(getResources().getColor(
							R.color.paid_price_color));
					
					mSmallPrice.setTextColor( Color.parseColor("#c2b59b"));
					mMediumPrice.setTextColor(Color.parseColor("#c2b59b"));
					mLargePrice.setTextColor( Color.parseColor("#c2b59b"));
					
					//delete from buying list
					mBuyingItems.remove("w1x1.1");
					mBuyingItems.remove("w3x3.1");
					mBuyingItems.remove("w4x4.1");
					mBuyingItems.add("wpack.1");
				
				} else {
					mPackPrice.setTextColor(Color.parseColor("#c2b59b"));
					mBuyingItems.remove("wpack.1");
					if (mSmall.isChecked()) {
						mSmallPrice.setTextColor(getResources().getColor(
								R.color.paid_price_color));
						mBuyingItems.add("w1x1.1");
					} else {
						mSmallPrice.setTextColor(Color.parseColor("#c2b59b"));
					}
					
					if (mMedium.isChecked()) {
						mMediumPrice.setTextColor(getResources().getColor(
								R.color.paid_price_color));
						mBuyingItems.add("w3x3.1");
					} else {
						mMediumPrice.setTextColor(Color.parseColor("#c2b59b"));
					}
						
					if (mLarge.isChecked()) {
						mLargePrice.setTextColor(getResources().getColor(
								R.color.paid_price_color));
						mBuyingItems.add("w4x4.1");
					} else {
						mLargePrice.setTextColor(Color.parseColor("#c2b59b"));
					}
				
				}	

			}
			
		}

	}
	
}
