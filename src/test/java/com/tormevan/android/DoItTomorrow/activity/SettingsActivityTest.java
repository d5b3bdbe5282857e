/*
 * Exercises the settings screen's switches under Robolectric: sound and font preferences, Google
 * Tasks sync through its sign-in page, and the store offer when sync isn't bought. Accounts are
 * made on the test backend and written into the default shared preferences before the screen
 * opens, so it starts signed in. Each started activity is built from its recorded intent, and
 * results go back through receiveResult. The server's account endpoint is read to confirm what the
 * sync toggle sent.
 */
package com.tormevan.android.DoItTomorrow.activity;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.android.vending.billing.IInAppBillingService;
import com.tormevan.android.DoItTomorrow.Backend;
import com.tormevan.android.DoItTomorrow.DITSettings;
import com.tormevan.android.DoItTomorrow.Launcher;
import com.tormevan.android.DoItTomorrow.R;
import com.tormevan.android.DoItTomorrow.widget.TaskEditText;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/**
	 * Creates a server account with password "pw" by posting an empty task list, optionally
	 * authorizes Google Tasks for it, then stores the credentials so the app starts signed in;
	 * returns the new address.
	 */
	private static String account(boolean gtasks) throws Exception {
		Backend.ensureRunning();
		String email = Backend.newEmail();
		Backend.call("POST", "tasks", email, "pw", "[]");
		if (gtasks) {
			Backend.call("POST", "authorize/gtasks", email, "pw", "[]");
		}
		// commit rather than apply, so the write is done before any screen reads it.
		prefs().edit().putString("email_address", email).putString("password", "pw").commit();
		return email;
	}

	/**
	 * Reads the googleTasksSync flag from the server's account JSON; getBoolean throws if the
	 * field is missing.
	 */
	private static boolean googleTasksSyncOnServer(String email) throws Exception {
		return new JSONObject(Backend.call("GET", "account", email, "pw", null).body)
				.getBoolean("googleTasksSync");
	}

	@Test
	public void soundAndFontSwitchesAndTheListsRedrawnOnReturn() throws Exception {
		DaysActivity days = (DaysActivity) Launcher.launch().get();
		Launcher.settle(1000);
		ListView today = (ListView) days.findViewById(R.id.today_tasks);
		// Kept to show later that the list got a new adapter, that is, was rebuilt, after settings
		// returned.
		Object adapter = today.getAdapter();
		shadowOf(days).clickMenuItem(R.id.menu_item_settings);
		Intent intent = shadowOf(days).getNextStartedActivity();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent)
				.setup().get();

		// Each panel click flips its preference; the reads below default to true, so a false
		// proves the click stored off.
		settings.findViewById(R.id.sound_panel).performClick();
		settings.findViewById(R.id.font_panel).performClick();
		assertFalse(prefs().getBoolean("enabled_sound", true));
		assertFalse(prefs().getBoolean("enabled_font", true));
		// Back ends settings; relaying its result code makes the main screen drop the custom font
		// from the task field and rebuild its lists.
		settings.onBackPressed();
		shadowOf(days).receiveResult(intent, shadowOf(settings).getResultCode(), null);
		assertEquals(Typeface.DEFAULT,
				((TaskEditText) days.findViewById(R.id.et_task)).getTypeface());
		assertNotSame(adapter, today.getAdapter());

		// a second visit shows the switch off, and one tap turns it on again
		settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		assertFalse(((ToggleButton) settings.findViewById(R.id.sound)).isChecked());
		settings.findViewById(R.id.sound_panel).performClick();
		assertTrue(prefs().getBoolean("enabled_sound", false));
	}

	@Test
	public void googleTasksSyncTurnsOnThroughTheSignInPageAndOff() throws Exception {
		// The account has Google Tasks authorized on the server, so the sync toggle is shown
		// instead of the buy button.
		String email = account(true);
		SettingsActivity settings = LoginActivityTest.openSettings();
		ToggleButton toggle = (ToggleButton) settings.findViewById(R.id.google_sync);
		assertEquals(View.VISIBLE, toggle.getVisibility());
		assertEquals(View.GONE, settings.findViewById(R.id.google_buy).getVisibility());

		// Turning sync on opens the sign-in page in GoogleSyncActivity.
		settings.findViewById(R.id.google_panel).performClick();
		Intent intent = shadowOf(settings).getNextStartedActivity();
		GoogleSyncActivity page = Robolectric.buildActivity(GoogleSyncActivity.class, intent)
				.setup().get();
		WebView web = (WebView) page.findViewById(R.id.google_auth_webview);
		// Google's page, a service not rebuilt here, ends by redirecting to the app's redirect URI;
		// the app takes the code and doesn't load that address
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
				DITSettings.SYNC_SERVER_URL + "oauth2callback?code=4-abc&scope=tasks"));
		// Intercepting the redirect finishes the page with the code from the query string as its
		// "code" extra.
		assertTrue(page.isFinishing());
		assertEquals("4-abc", shadowOf(page).getResultIntent().getStringExtra("code"));
		// Relays the code to settings, which then switches sync on locally and on the server.
		shadowOf(settings).receiveResult(intent, shadowOf(page).getResultCode(),
				shadowOf(page).getResultIntent());
		Launcher.settle(1000);
		assertTrue(toggle.isChecked());
		assertTrue(prefs().getBoolean("gtasks_sync", false));
		assertTrue(googleTasksSyncOnServer(email));

		// A second tap turns sync off without opening a page, and the server's flag follows.
		settings.findViewById(R.id.google_panel).performClick();
		Launcher.settle(1000);
		assertFalse(toggle.isChecked());
		assertFalse(googleTasksSyncOnServer(email));
	}

	@Test
	public void buyingGoogleSyncMeetsTheUnpaidStore() throws Exception {
		// Without Google Tasks authorized, the buy button is shown instead of the toggle.
		account(false);
		// Registers a billing service stub under the store's component name, so the app's bind to
		// the billing service succeeds.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName("com.android.vending", "InAppBillingService"),
				new IInAppBillingService.Stub());
		SettingsActivity settings = LoginActivityTest.openSettings();
		assertEquals(View.VISIBLE, settings.findViewById(R.id.google_buy).getVisibility());

		settings.findViewById(R.id.google_panel).performClick();
		AlertDialog offer = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Accepting the offer goes to the store; the outcome is a second dialog with the
		// billing-not-supported title.
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Launcher.settle(100);
		AlertDialog answer = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertNotSame(offer, answer);
		assertEquals(settings.getString(R.string.billing_not_supported_title),
				shadowOf(answer).getTitle().toString());
	}
}
