/*
 * A preference screen for the sync email, the password, the custom-font switch and the choice of
 * Google account. The email and password summaries are filled in from the stored values on
 * creation and updated in onPreferenceChange as the user edits them. A change to the font setting
 * raises app.settingsChanged, which DaysActivity reads on resume. Tapping the account entry starts
 * an account token thread directly when there is exactly one Google account, or opens
 * ChooseAccountActivity with request code 1 when there are several. With no Google account,
 * tapping it does nothing.
 */
package com.tormevan.android.DoItTomorrow;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

public class SettingsActivity extends PreferenceActivity implements
		Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
	private DITApplication app;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (DITApplication) getApplication();

		addPreferencesFromResource(R.xml.preferences);
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);

		String emailAddress = prefs.getString("email_address", null);
		if (TextUtils.isEmpty(emailAddress)) {
			emailAddress = getString(R.string.prefs_email_address_summary_empty);
		}
		Preference emailPref = findPreference("email_address");
		emailPref.setSummary(String.format(
				getString(R.string.prefs_email_address_summary), emailAddress));
		emailPref.setOnPreferenceChangeListener(this);

		String password = prefs.getString("password", null);
		if (TextUtils.isEmpty(password)) {
			password = getString(R.string.prefs_password_summary_empty);
		} else {
			// The class [\w\W] matches every character, so each one becomes "*". For example,
			// "abc1" is shown as "****".
			password = password.replaceAll("[\\w\\W]", "*");
		}
		Preference passwordPref = findPreference("password");
		passwordPref.setSummary(String.format(
				getString(R.string.prefs_password_summary), password));
		passwordPref.setOnPreferenceChangeListener(this);

		Preference fontPref = findPreference("enabled_font");
		fontPref.setOnPreferenceChangeListener(this);

		Preference googlePref = findPreference("google_accounts");
		googlePref.setOnPreferenceClickListener(this);
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {

		if (preference.getKey().equals("google_accounts")) {

			AccountManager accountManager = AccountManager.get(this);
			Account[] accounts = accountManager
					.getAccountsByType("com.google");

			if (accounts.length > 1) {
				Intent intent = new Intent(this, ChooseAccountActivity.class);
				startActivityForResult(intent, 1);
			} else if (accounts.length == 1) {
				startAccountToken(accounts[0]);
			}
		}
		// Returns true for every clicked preference, so each click counts as handled.
		return true;
	}

	private void startAccountToken(Account account) {
		AccountTokenThread accountTokenThread = new AccountTokenThread(this,
				account);
		accountTokenThread.start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Stores the chosen account name under "google_sync_account", then requests an auth token
		// for the Google account with that name. Any exception is ignored, and only success is
		// logged.
		case 0:
			if (resultCode == RESULT_OK) {
				String account = data.getExtras().getString("account");
				Log.i("DIT_DEBUG", "google account:" + account);

				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(this);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("google_sync_account", account);
				editor.commit();

				Account[] accounts = AccountManager.get(this)
						.getAccountsByType("com.google");
				for (int i = 0; i < accounts.length; i++) {
					if (accounts[i].name.equals(account)) {
						try {
							AccountManager.get(this).blockingGetAuthToken(
									accounts[i], "cl", false);
							Log.i("DIT_DEBUG", "token received");
						} catch (Exception e) {
						}
					}
				}
			}
			break;
		// The result from ChooseAccountActivity. The token thread starts for the first Google
		// account whose name matches the returned name.
		case 1:
			if (resultCode == RESULT_OK) {
				String account = data.getExtras().getString("account");

				Account[] accounts = AccountManager.get(this)
						.getAccountsByType("com.google");
				for (int i = 0; i < accounts.length; i++) {
					if (accounts[i].name.equals(account)) {
						startAccountToken(accounts[i]);
						break;
					}
				}
			}
			break;
		}
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		String key = preference.getKey();
		if (key.equals("email_address")) {
			// The email is not trimmed, so a value made only of spaces still counts as set and
			// appears in the summary.
			if (!newValue.toString().equals("")) {
				preference.setSummary(String.format(
						getString(R.string.prefs_email_address_summary),
						newValue.toString()));
			} else {
				preference
						.setSummary(getString(R.string.prefs_email_address_summary_empty));
			}
		} else if (key.equals("password")) {
			// The password is trimmed before the empty check and the masking. For example, "  ab "
			// shows as "**", and all spaces shows the empty placeholder.
			if (!newValue.toString().trim().equals("")) {
				preference.setSummary(String.format(
						getString(R.string.prefs_password_summary), newValue
								.toString().trim().replaceAll("[\\w\\W]", "*")));
			} else {
				preference
						.setSummary(getString(R.string.prefs_password_summary_empty));
			}
		} else if (key.equals("enabled_font")) {
			app.settingsChanged = true;
		}

		// Returning true for every key lets each new value be saved.
		return true;
	}
}
