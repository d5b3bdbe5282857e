/*
 * Shows the app's settings screen: sound and font toggles kept in default shared preferences,
 * login or logout of the sync account, and the paid Google Tasks sync option. On create it binds
 * the Play billing service and, if credentials are stored, checks the account on the sync server
 * in a background task. That task's answer decides whether the Google panel offers a purchase or
 * an on/off toggle. Purchase answers arrive through the IPurchaseListener callbacks, and enabling
 * or disabling sync runs in further background tasks. Each change ORs a bit into mResultCode,
 * which is returned to the caller on back press.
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
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.tormevan.android.DoItTomorrow.DITApplication;
import com.tormevan.android.DoItTomorrow.DITSettings;
import com.tormevan.android.DoItTomorrow.R;
import com.tormevan.android.DoItTomorrow.interfaces.IPurchase;
import com.tormevan.android.DoItTomorrow.interfaces.IPurchaseListener;
import com.tormevan.android.DoItTomorrow.purchase.Google;
import com.tormevan.android.DoItTomorrow.utils.DITUtils;
import com.tormevan.android.DoItTomorrow.utils.Flurry;
import com.android.vending.billing.IInAppBillingService;

import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Listens to its own panels and toggles and receives purchase callbacks from mPurchase; the
 * AsyncTask callbacks below run on the main thread and touch the same view fields as the click
 * handlers.
 */
public class SettingsActivity extends Activity implements OnClickListener,
		OnCheckedChangeListener, IPurchaseListener {
	public static final String TAG = SettingsActivity.class.getSimpleName();

	/**
	 * Id of the purchase-offer dialog in onCreateDialog; ids 1 and 2 are used there as plain
	 * numbers for the cannot-connect and billing-not-supported dialogs.
	 */
	protected static final int DIALOG_BUY_GOOGLE_SYNC_ID = 3;
	protected SharedPreferences mPrefs;
	protected DITApplication mApplication;
	/**
	 * Set when the billing service connects and cleared when it disconnects; onDestroy unbinds
	 * only while it is non-null, and onActivityResult passes it to the purchase handler.
	 */
	public IInAppBillingService mService;

	protected ToggleButton mSound, mFont, mGoogleSync;
	protected ViewGroup mRegisterPanel, mLoginPanel, mGooglePanel;
	protected ProgressBar mProgress;
	protected ImageView mGoogleBuy;
	/**
	 * Bitmask handed back by onBackPressed; it starts at RESULT_CANCELED (0), so a screen left
	 * untouched reports no change.
	 */
	protected int mResultCode = RESULT_CANCELED;
	protected IPurchase mPurchase;

	// RESULT_CODE
	protected int accountChange = RESULT_FIRST_USER;
	/**
	 * With RESULT_FIRST_USER being 1, accountChange, fontChange, soundChange and googleChange are
	 * the distinct bits 1, 2, 4 and 8; toggling sound and then font leaves mResultCode at 4 | 2 =
	 * 6. googleChange also doubles as the success result expected back from GoogleSyncActivity.
	 */
	protected int fontChange = RESULT_FIRST_USER + 1;
	protected int soundChange = 4;
	protected int googleChange = 8;

	protected boolean mFontEnabled = true;
	protected boolean mSoundEnabled = true;
	/**
	 * Inserted into the buy dialog's message; replaced by updatePrices.
	 */
	protected String mPrice = "$1.99";
	protected String mEmail;
	protected String mPassword;
	/**
	 * Set once an account check has finished, whatever its result.
	 */
	protected boolean mAccountChecked = false;
	/**
	 * Set when the account check found neither the gtasks privilege nor sync, so a later purchase
	 * is also reported to the server through AuthorizeGTask.
	 */
	protected boolean mNotInAdyServer = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApplication = (DITApplication) getApplication();
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		setContentView(R.layout.settings);
		// The explicit package limits binding to the Play Store billing service; mServiceConn
		// fills mService once the connection is made.
		Intent serviceIntent = new Intent(
				"com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
		mProgress = (ProgressBar) findViewById(R.id.settings_progress);
		mGoogleBuy = (ImageView) findViewById(R.id.google_buy);
		mRegisterPanel = (ViewGroup) findViewById(R.id.register_panel);
		mGooglePanel = (ViewGroup) findViewById(R.id.google_panel);
		mLoginPanel = (ViewGroup) findViewById(R.id.login_panel);
		mSound = (ToggleButton) findViewById(R.id.sound);
		// The toggles get their stored state before their listeners are attached below, so this
		// initial setChecked writes nothing back to preferences.
		mSound.setChecked(mPrefs.getBoolean("enabled_sound", true));
		mGoogleSync = (ToggleButton) findViewById(R.id.google_sync);
		mRegisterPanel.setOnClickListener(this);
		mLoginPanel.setOnClickListener(this);
		findViewById(R.id.sound_panel).setOnClickListener(this);
		mSound.setOnCheckedChangeListener(this);
		mFont = (ToggleButton) findViewById(R.id.font);
		mFont.setChecked(mPrefs.getBoolean("enabled_font", true));
		findViewById(R.id.font_panel).setOnClickListener(this);
		mFont.setOnCheckedChangeListener(this);
		// The purchase helper gets this activity as its listener here, before onStart starts
		// forwarding lifecycle calls to it.
		mPurchase = DITUtils.getPurchase(this, 1);
		mPurchase.setPurchaseChangeListener(this);

		// LocalValues
		mEmail = mPrefs.getString("email_address", null);
		mPassword = mPrefs.getString("password", null);
		mFontEnabled = mPrefs.getBoolean("enabled_font", true);
		mSoundEnabled = mPrefs.getBoolean("enabled_sound", true);
		// isUserLogged also reloads mEmail and mPassword, so the account check only starts when
		// both are non-empty.
		if (isUserLogged()) {
			new CheckAccountTask().execute(mEmail, mPassword);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// initUI reruns on every start so the panels match whatever the preferences hold at that
		// moment.
		initUI();
		mPurchase.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		mPurchase.onStop();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mPurchase.onDestroy();
		if (mService != null) {
			unbindService(mServiceConn);
		}
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.showdays, R.anim.slidedown);
	}

	/**
	 * Redraws the account and Google sections from preferences alone. Logged out, the Google
	 * section is greyed, its clicks are disabled and the login panel is shown. Logged in, the buy
	 * image appears unless the cached gtasks flag is set; in that case the sync toggle replaces
	 * it, mirrors gtasks_sync, and the panel is tagged 1 so a tap toggles sync instead of offering
	 * the purchase.
	 */
	private void initUI() {
		if (!isUserLogged()) {
			((TextView) findViewById(R.id.cate3_title)).setTextColor(Color
					.parseColor("#666666"));
			((TextView) findViewById(R.id.cate3_desc)).setTextColor(Color
					.parseColor("#666666"));
			findViewById(R.id.google_buy).setVisibility(View.INVISIBLE);
			mLoginPanel.setVisibility(View.VISIBLE);
			findViewById(R.id.login_line).setVisibility(View.VISIBLE);
			mGoogleSync.setVisibility(View.GONE);
			mGooglePanel.setOnClickListener(null);
			((TextView) findViewById(R.id.cate1_title))
					.setText(getString(R.string.settings_subcate1_title));
			((TextView) findViewById(R.id.cate1_desc))
					.setText(getString(R.string.settings_subcate1_desc));
			((TextView) findViewById(R.id.cate3_desc))
					.setText(getString(R.string.settings_subcate3_desc));
		} else {
			((TextView) findViewById(R.id.cate3_title))
					.setTextColor(Color.WHITE);
			((TextView) findViewById(R.id.cate3_desc))
					.setTextColor(0xffcad44e);
			mLoginPanel.setVisibility(View.GONE);
			findViewById(R.id.login_line).setVisibility(View.GONE);
			mGoogleBuy.setVisibility(View.VISIBLE);
			if (mPrefs.getBoolean("gtasks", false)) {
				mGoogleBuy.setVisibility(View.GONE);
				mGoogleSync.setVisibility(View.VISIBLE);
				mGooglePanel.setOnClickListener(this);
				if (mPrefs.getBoolean("gtasks_sync", false)) {
					mGoogleSync.setBackgroundResource(R.drawable.on);
					mGoogleSync.setChecked(true);
				} else {
					mGoogleSync.setBackgroundResource(R.drawable.off);
					mGoogleSync.setChecked(false);
				}
				mGooglePanel.setTag(1);
			}
			((TextView) findViewById(R.id.cate1_title))
					.setText(getString(R.string.settings_subcate1_title2));
			((TextView) findViewById(R.id.cate1_desc)).setText(mEmail);
			((TextView) findViewById(R.id.cate3_desc))
					.setText(getString(R.string.settings_subcate3_desc2));
		}
		if (mSoundEnabled) {
			mSound.setBackgroundResource(R.drawable.on);
		} else {
			mSound.setBackgroundResource(R.drawable.off);
		}
		if (mFontEnabled) {
			mFont.setBackgroundResource(R.drawable.on);
		} else {
			mFont.setBackgroundResource(R.drawable.off);
		}
	}

	/**
	 * Both account panels start LoginActivity with request code 0: the register panel passes type
	 * 2 and the login panel type 1. onActivityResult reacts only when the result is accountChange.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.register_panel:
			if (!isUserLogged()) {
				Intent intent = new Intent(this, LoginActivity.class);
				intent.putExtra("type", 2);
				startActivityForResult(intent, 0);
			} else {
				logout();
			}
			break;
		case R.id.login_panel:
			if (!isUserLogged()) {
				Intent intent = new Intent(this, LoginActivity.class);
				intent.putExtra("type", 1);
				startActivityForResult(intent, 0);
			}
			break;
		case R.id.google_panel:
			// The tag is 1 when the account may use Google Tasks sync, as set by initUI,
			// onCheckAccountCompleted or reloadUI; any other value opens the buy dialog.
			int type = Integer.valueOf(v.getTag().toString());
			if (type == 1) {
				boolean checked = mGoogleSync.isChecked();
				// An unchecked toggle opens GoogleSyncActivity with request code 1 to obtain an
				// authorization code; a checked one turns sync off on the server straight away.
				if (!checked) {
					Intent intent = new Intent(this, GoogleSyncActivity.class);
					intent.putExtra("email", mEmail);
					intent.putExtra("password", mPassword);
					startActivityForResult(intent, 1);
				} else {
					new DisableGoogleTask().execute(mEmail, mPassword);
				}
			} else {
				showDialog(DIALOG_BUY_GOOGLE_SYNC_ID);
			}
			break;
		case R.id.font_panel:
			// A tap on the row calls the listener with the inverted state, so it acts exactly like
			// tapping the toggle itself.
			onCheckedChanged(mFont, !mFont.isChecked());
			break;
		case R.id.sound_panel:
			onCheckedChanged(mSound, !mSound.isChecked());
			break;
		}

	}

	/**
	 * Reached through showDialog: id 1 builds the cannot-connect dialog, 2 the
	 * billing-not-supported dialog, and DIALOG_BUY_GOOGLE_SYNC_ID the purchase offer, whose format
	 * string is filled with mPrice.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 2:
			dialog = createDialog(R.string.billing_not_supported_title,
					R.string.billing_not_supported_message);
			break;
		case 1:
			dialog = createDialog(R.string.cannot_connect_title,
					R.string.cannot_connect_message);
			break;
		case DIALOG_BUY_GOOGLE_SYNC_ID:
			dialog = new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.buy_google_sync_title)
					.setMessage(
							String.format(
									getString(R.string.buy_google_sync_desc),
									mPrice))
					.setPositiveButton(R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// Confirming asks mPurchase to buy the single SKU
									// googlesync.1; a false return opens the billing-not-supported
									// dialog (id 2).
									TreeSet<String> sku = new TreeSet<String>();
									String skuProduct = "googlesync.1";
									sku.add(skuProduct);
									Log.i(TAG, "here "+sku.toString());
									boolean result = mPurchase.purchaseItem(
											0, sku);
									if (!result)
										showDialog(2);
								}
							}).setNegativeButton(R.string.dialog_cancel, null)
					.create();
			break;
		}

		return dialog;
	}

	/**
	 * Builds a warning that can't be cancelled with the back key: OK only dismisses it, and the
	 * learn-more button opens the help URL after locale substitution.
	 */
	private Dialog createDialog(int titleId, int messageId) {
        String helpUrl = replaceLanguageAndRegion(getString(R.string.help_url));
        final Uri helpUri = Uri.parse(helpUrl);
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle(titleId)
				.setIcon(android.R.drawable.stat_sys_warning)
				.setMessage(messageId).setCancelable(false)
				.setPositiveButton(android.R.string.ok, null)
				.setNegativeButton(R.string.learn_more, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Intent.ACTION_VIEW, helpUri);
						startActivity(intent);
					}
				});
		return dialogBuilder.create();
	}

    /**
     * With a default locale of en_US, a string containing %lang%-%region% becomes en-us; a string
     * holding neither token is returned unchanged.
     */
    private String replaceLanguageAndRegion(String str) {
        // Substitute language and or region if present in string
        if (str.contains("%lang%") || str.contains("%region%")) {
            Locale locale = Locale.getDefault();
            str = str.replace("%lang%", locale.getLanguage().toLowerCase());
            str = str.replace("%region%", locale.getCountry().toLowerCase());
        }
        return str;
    }

	/**
	 * Called by the toggles' own listeners and directly from onClick. setChecked here fires the
	 * listener again only when the state really changes, and that nested call finds the state
	 * already set, so it repeats the same background and preference writes. Only sound and font
	 * are stored; any other button only gets its background changed.
	 */
	@Override
	public void onCheckedChanged(CompoundButton button, boolean isChecked) {
		button.setChecked(isChecked);
		if (isChecked) {
			button.setBackgroundResource(R.drawable.on);
		} else {
			button.setBackgroundResource(R.drawable.off);
		}
		Editor editor = mPrefs.edit();
		switch (button.getId()) {
		case R.id.sound:
			editor.putBoolean("enabled_sound", isChecked);
			editor.commit();
			mResultCode |= soundChange;
			break;
		case R.id.font:
			editor.putBoolean("enabled_font", isChecked);
			editor.commit();
			mResultCode |= fontChange;
			break;
		}
	}

	/**
	 * Offers logout only while the network is available; otherwise the tap does nothing.
	 * Confirming deletes the credentials and both Google flags, then initUI redraws the logged-out
	 * state; mResultCode is left as it was.
	 */
	private void logout() {
		if (DITUtils.isNetworkAvailable(this)) {
			new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.logout)
					.setMessage(R.string.really_logout)
					.setPositiveButton(R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									Editor e = mPrefs.edit();
									e.remove("email_address");
									e.remove("password");
									e.remove("gtasks");
									e.remove("gtasks_sync");
									e.commit();
									initUI();
								}
							}).setNegativeButton(R.string.dialog_cancel, null)
					.show();
		}
	}

	/**
	 * True only when the stored email and password are both non-null and non-empty; it also
	 * refreshes mEmail and mPassword as a side effect.
	 */
	protected boolean isUserLogged() {
		mEmail = mPrefs.getString("email_address", null);
		mPassword = mPrefs.getString("password", null);
		return !(((mEmail == null) || mEmail.equals("")) || ((mPassword == null) || mPassword
				.equals("")));
	}

	/**
	 * Fetches the account from the sync server with HTTP Basic credentials, using the lowercased
	 * email. It reports the status and two flags to onCheckAccountCompleted; any exception leaves
	 * the status at 0 and both flags false.
	 */
	class CheckAccountTask extends AsyncTask<String, Void, Integer> {
		private boolean mGoogleTaskSyncEnabled = false;
		private boolean mGoogleTaskEnabled = false;

		@Override
		protected void onPreExecute() {
			// With no cached gtasks answer, the Google controls stay hidden behind the progress
			// bar until the server replies; with one, the panel stays usable as initUI drew it.
			if (!mPrefs.contains("gtasks")) {
				mGooglePanel.setOnClickListener(null);
				mGoogleSync.setVisibility(View.GONE);
				mGoogleBuy.setVisibility(View.GONE);
				mProgress.setVisibility(View.VISIBLE);
			} else {
				mGooglePanel.setOnClickListener(SettingsActivity.this);
				mGoogleBuy.setVisibility(View.GONE);
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			mGooglePanel.setOnClickListener(SettingsActivity.this);
			if (mProgress.getVisibility() == View.VISIBLE) {
				mProgress.setVisibility(View.GONE);
			}
			onCheckAccountCompleted(result.intValue(), mGoogleTaskEnabled,
					mGoogleTaskSyncEnabled);
		}

		@Override
		public Integer doInBackground(String... data) {
			String username = data[0];
			String password = data[1];
			int result = 0;
			try {
				String userpass = username.toLowerCase() + ":" + password;
				String auth = "Basic "
						+ Base64.encodeToString(userpass.getBytes(), 10);

				DefaultHttpClient httpclient = new DefaultHttpClient();

				HttpGet httpget = new HttpGet(DITSettings.SYNC_SERVER_URL + "account");
				httpget.addHeader("Content-Type", "application/json;charset=UTF-8");
				httpget.addHeader("Accept", "application/json");
				httpget.addHeader("User-Agent", DITUtils.getUserAgent(SettingsActivity.this));
				httpget.addHeader("Authorization", auth);
				HttpResponse response = httpclient.execute(httpget);
				// The status is kept even when it isn't 200, so onCheckAccountCompleted can tell a
				// failed request from a successful one.
				result = response.getStatusLine().getStatusCode();
				InputStream is = response.getEntity().getContent();
				if (result == 200) {
					String inputStr = DITUtils.convertStreamToString(is);
					JSONObject object = new JSONObject(inputStr);
					// Sync counts as on only when googleTasksSync is present and true.
					if (object.has("googleTasksSync")
							&& object.getBoolean("googleTasksSync")) {
						mGoogleTaskSyncEnabled = true;
					}
					if (object.has("privs")) {
						// privs is read as a string and parsed again as an array; the gtasks
						// privilege must match exactly.
						JSONArray jsonPrefArray = new JSONArray(object.getString("privs"));
						int length = jsonPrefArray.length();
						for (int i = 0; i < length; i++) {
							if (jsonPrefArray.getString(i).equals("gtasks")) {
								mGoogleTaskEnabled = true;
								break;
							}
						}
					}

				}
				httpclient.getConnectionManager().shutdown();
			} catch (Exception ex) {
			}
			return result;
		}
	}

	/**
	 * Checks login again, since the user may have logged out while the task ran. A 200 caches both
	 * flags; with the gtasks privilege the panel becomes the sync toggle, and without it the panel
	 * is tagged 0 for the purchase offer. Any other status only shows a network toast.
	 */
	protected void onCheckAccountCompleted(int resultCode, boolean gtasks,
			boolean sync) {
		mAccountChecked = true;
		if (isUserLogged()) {
			if (resultCode == 200) {
				Editor e = mPrefs.edit();
				e.putBoolean("gtasks", gtasks);
				e.putBoolean("gtasks_sync", sync);
				e.commit();
				if (gtasks) {
					mGooglePanel.setOnClickListener(this);
					mGooglePanel.setTag(1);
					mGoogleSync.setChecked(sync);
					if (sync) {
						mGoogleSync.setBackgroundResource(R.drawable.on);
					} else {
						mGoogleSync.setBackgroundResource(R.drawable.off);
					}
					mGoogleBuy.setVisibility(View.GONE);
					mGoogleSync.setVisibility(View.VISIBLE);
				} else {
					mGooglePanel.setTag(0);
				}
			} else {
				Toast.makeText(this, R.string.networking_issue,
						Toast.LENGTH_LONG).show();
			}
			// Both flags false, which also holds after a failed request, means the server granted
			// nothing: the buy image is shown, mNotInAdyServer is set and billing support is
			// queried through mPurchase.
			if (!gtasks && !sync) {
				mNotInAdyServer = true;
				mGoogleBuy.setVisibility(View.VISIBLE);
				mPurchase.isBillingSupported();
			}
		}
	}

	/**
	 * POSTs an empty JSON array to authorize/gtasks with Basic credentials; the response and any
	 * exception are ignored, and nothing is done before or after.
	 */
	class AuthorizeGTask extends AsyncTask<String, Void, Void> {
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onPostExecute(Void result) {		
		}
		
		@Override
		public Void doInBackground(String... user) {
			String username = user[0];
			String password = user[1];
			try {
				String userpass = username.toLowerCase() + ":" + password;
				String auth = "Basic "
						+ Base64.encodeToString(userpass.getBytes(), 10);
				
				DefaultHttpClient httpclient = new DefaultHttpClient();
				StringEntity strEntity = new StringEntity("[]",
						"UTF-8");
				HttpPost httppost = new HttpPost(DITSettings.SYNC_SERVER_URL + "authorize/gtasks");

				httppost.setEntity(strEntity);
				httppost.addHeader("Content-Type", "application/json;charset=UTF-8");
				httppost.addHeader("Accept", "application/json");
				httppost.addHeader("User-Agent", DITUtils.getUserAgent(SettingsActivity.this));
				httppost.addHeader("Authorization", auth);
				httpclient.execute(httppost);
			} catch (Exception ex) {
			}
			return null;
		}
	}

	/**
	 * Sends DELETE to google_tasks. On 200 the toggle and gtasks_sync go off and googleChange is
	 * recorded; otherwise a network toast is shown. The toggle reappears in both cases.
	 */
	class DisableGoogleTask extends AsyncTask<String, Void, Integer> {
		@Override
		protected void onPreExecute() {
			mGoogleSync.setVisibility(View.GONE);
			mProgress.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPostExecute(Integer result) {
			mProgress.setVisibility(View.GONE);
			if (result.intValue() == 200) {
				mGoogleSync.setChecked(false);
				mGoogleSync.setBackgroundResource(R.drawable.off);
				Editor e = mPrefs.edit();
				e.putBoolean("gtasks_sync", false);
				e.commit();
				mResultCode |= googleChange;
			} else {
				Toast.makeText(SettingsActivity.this,
						getString(R.string.networking_issue), Toast.LENGTH_LONG)
						.show();
			}
			mGoogleSync.setVisibility(View.VISIBLE);
		}

		@Override
		public Integer doInBackground(String... u) {
			String username = u[0];
			String password = u[1];
			// Stays 0 when the request throws before a status is read, which onPostExecute treats
			// as a failure.
			int result = 0;
			try {
				String userpass = username.toLowerCase() + ":" + password;
				String auth = "Basic "
						+ Base64.encodeToString(userpass.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
				DefaultHttpClient httpclient = new DefaultHttpClient();
				HttpDelete request = new HttpDelete(
						DITSettings.SYNC_SERVER_URL + "google_tasks");
				request.addHeader("Content-Type", "application/json;charset=UTF-8");
				request.addHeader("Accept", "application/json");
				request.addHeader("User-Agent", DITUtils.getUserAgent(SettingsActivity.this));
				request.addHeader("Authorization", auth);
				HttpResponse response = httpclient.execute(request);
				result = response.getStatusLine().getStatusCode();
			} catch (Exception ex) {
			}
			return result;
		}
	}

	/**
	 * Takes the email, password and the authorization code from GoogleSyncActivity, in that order,
	 * and POSTs the code together with the server's oauth2callback URL to google_tasks.
	 */
	class EnableGoogleTask extends AsyncTask<String, Void, Integer> {
		@Override
		protected void onPreExecute() {
			mGoogleSync.setVisibility(View.GONE);
			mProgress.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPostExecute(Integer result) {
			mProgress.setVisibility(View.GONE);
			// Only 200 counts as success. Other statuses, including 0 from an exception, are
			// logged, sent to Flurry with the account email, and shown as a network toast.
			if (result.intValue() == 200) {
				Editor e = mPrefs.edit();
				e.putBoolean("gtasks_sync", true);
				e.commit();
				mGoogleSync.setChecked(true);
				mGoogleSync.setBackgroundResource(R.drawable.on);
				mResultCode |= googleChange;
			} else {
				Log.i(TAG, "code:" + result.toString());
				Flurry.event("google_sync_error", "turn_on_",
						result.toString() + ":" + mEmail);
				Toast.makeText(SettingsActivity.this,
						getString(R.string.networking_issue), Toast.LENGTH_LONG)
						.show();
			}
			mGoogleSync.setVisibility(View.VISIBLE);
		}

		@Override
		public Integer doInBackground(String... u) {
			String username = u[0];
			String password = u[1];
			String code = u[2];
			int result = 0;
			try {
				String userpass = username.toLowerCase() + ":" + password;
				String auth = "Basic "
						+ Base64.encodeToString(userpass.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
				DefaultHttpClient httpclient = new DefaultHttpClient();
				HttpPost request = new HttpPost(
						DITSettings.SYNC_SERVER_URL + "google_tasks");
				JSONObject json = new JSONObject();
				json.put("code", code);
				json.put("oauth_callback", DITSettings.SYNC_SERVER_URL + "oauth2callback");
				StringEntity strEntity = new StringEntity(json.toString(),
						"UTF-8");
				// The payload carries the OAuth authorization code, so it is not logged
				Log.i(TAG, "post code");
				request.setEntity(strEntity);
				request.addHeader("Content-Type", "application/json;charset=UTF-8");
				request.addHeader("Accept", "application/json");
				request.addHeader("User-Agent", DITUtils.getUserAgent(SettingsActivity.this));
				request.addHeader("Authorization", auth);
				HttpResponse response = httpclient.execute(request);
				result = response.getStatusLine().getStatusCode();
				InputStream is = response.getEntity().getContent();
				String inputStr = DITUtils.convertStreamToString(is);
				Log.i(TAG, "result code " + inputStr);
			} catch (Exception ex) {
			}
			return result;
		}
	}

	/**
	 * Results for request code 165875 go to the Google purchase handler along with the bound
	 * service. Request code 0 with accountChange means a login took place: the bit is recorded,
	 * credentials are reread, the screen is redrawn and the account is checked again. Request code
	 * 1 carries either an authorization code (googleChange) or an error message (RESULT_FIRST_USER
	 * + 2).
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (requestCode == 165875) {
			Google purchase = (Google) mPurchase;
			purchase.handlePurchaseResponse(this, mService, requestCode,
					resultCode, data);
		}
		if (requestCode == 0 && resultCode == accountChange) {
			mResultCode |= resultCode;
			mEmail = mPrefs.getString("email_address", null);
			mPassword = mPrefs.getString("password", null);
			initUI();
			new CheckAccountTask().execute(mEmail, mPassword);
		} else if (requestCode == 1) {
			if (resultCode == googleChange) {
				String code = data.getStringExtra("code");
				new EnableGoogleTask().execute(mEmail, mPassword, code);
			} else if (resultCode == RESULT_FIRST_USER + 2) {
				String message = data.getStringExtra("error");
				Flurry.event("google_sync_error", "UI", message + mEmail);
				Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onBackPressed() {
		// The accumulated bitmask becomes the activity result, so the caller can see which
		// settings changed.
		setResult(mResultCode);
		finish();
	}

	/**
	 * The binding made in onCreate ends here; once connected, a Google purchase helper is asked
	 * for prices.
	 */
	ServiceConnection mServiceConn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = IInAppBillingService.Stub.asInterface(service);
			try {
				if (mPurchase instanceof Google) {
					Google purchase = (Google) mPurchase;
					purchase.getPrices();
				}
				String packageName = getPackageName();
				String skuGoogle = "inapp:" + packageName + ":"
						+ "android.test.purchased";
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Purchase listener callback carrying billing support. It redraws first; if billing is
	 * unsupported it shows dialog 2 and greys out and disables the Google panel. Otherwise it
	 * enables the panel and buy image and asks mPurchase to restore its database.
	 */
	@Override
	public void toggleButton(boolean supported) {
		initUI();
		if (!supported) {
			showDialog(2);
			mGooglePanel.setOnClickListener(null);
			mGoogleBuy.setVisibility(View.GONE);
			((TextView) findViewById(R.id.cate3_title)).setTextColor(Color
					.parseColor("#666666"));
			((TextView) findViewById(R.id.cate3_desc)).setTextColor(Color
					.parseColor("#666666"));
		} else {
			mGooglePanel.setOnClickListener(this);
			mGoogleBuy.setEnabled(true);
			mGoogleBuy.setBackgroundResource(R.drawable.color_go);
			mPurchase.restoreDatabase();
		}
	}

	/**
	 * Owning googlesync.1 sets gtasks on and sync off in preferences and tags the panel 1. If the
	 * account check found no server privilege, the server is also told through AuthorizeGTask.
	 */
	@Override
	public void reloadUI(List<String> items) {
		if (items.contains("googlesync.1")) {
			Editor e = mPrefs.edit();
			e.putBoolean("gtasks", true);
			e.putBoolean("gtasks_sync", false);
			e.commit();
			mGooglePanel.setTag(1);
			if (mNotInAdyServer) {
				new AuthorizeGTask().execute(mEmail, mPassword);
			}
		} else {
			// Without the purchase, the account's own gtasks privilege (from the account check)
			// still decides, whichever of the two answers comes last.
			mGooglePanel.setTag(mPrefs.getBoolean("gtasks", false) ? 1 : 0);
		}
	}

	/**
	 * Reads the sync price stored in default preferences under the SKU key, defaulting to $1.99,
	 * for the buy dialog.
	 */
	@Override
	public void updatePrices(Map<String, String> prices) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		mPrice = sp.getString("googlesync.1", "$1.99");
	}
}
