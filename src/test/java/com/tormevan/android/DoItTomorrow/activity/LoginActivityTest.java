/*
 * Drives the login and registration screens end to end under Robolectric against the test backend.
 * Each test opens settings from the main screen's menu, starts LoginActivity from a settings
 * panel, then fills in and submits the form. When the login screen finishes, its result code is
 * passed back to settings by hand. Shared preferences hold the signed-in account, so the tests
 * read them to check what a submit stored or a logout removed. Launcher.settle follows every step
 * that works in the background, so assertions see the finished state.
 */
package com.tormevan.android.DoItTomorrow.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.tormevan.android.DoItTomorrow.Backend;
import com.tormevan.android.DoItTomorrow.Launcher;
import com.tormevan.android.DoItTomorrow.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	/**
	 * The default shared preferences of the test application, the store the screens write the
	 * account into.
	 */
	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** The settings screen, opened from the main screen's menu. */
	static SettingsActivity openSettings() throws Exception {
		// Launches the app's first activity and waits for its start-up work before the menu is
		// touched.
		Activity days = Launcher.launch().get();
		Launcher.settle(1000);
		shadowOf(days).clickMenuItem(R.id.menu_item_settings);
		// Robolectric doesn't start the activity itself, so the intent the menu click recorded is
		// built into a real SettingsActivity.
		Intent intent = shadowOf(days).getNextStartedActivity();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent)
				.setup().get();
		Launcher.settle(1000);
		return settings;
	}

	/** Opens the login screen from a settings panel, submits it and hands its result back. */
	private static LoginActivity submit(SettingsActivity settings, int panel, String email,
			String password) throws Exception {
		// The panel click only records an intent, and the login screen is built from it so it gets
		// the extras the app sent.
		settings.findViewById(panel).performClick();
		Intent intent = shadowOf(settings).getNextStartedActivity();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		((EditText) login.findViewById(R.id.email)).setText(email);
		((EditText) login.findViewById(R.id.password)).setText(password);
		// Submits the form; the request runs in the background, hence the settle that follows.
		login.findViewById(R.id.btn).performClick();
		Launcher.settle(1000);
		// Only a finished login screen hands back a result; on failure it stays open showing its
		// message and settings is left as it was.
		if (login.isFinishing()) {
			// Passes the login screen's result code to settings as if the system returned it, with
			// no data intent.
			shadowOf(settings).receiveResult(intent, shadowOf(login).getResultCode(), null);
			Launcher.settle(1000);
		}
		return login;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void registersLogsOutAndLogsIn() throws Exception {
		SettingsActivity settings = openSettings();
		// A fresh address per test, so no account made by another test or run collides with it.
		String email = Backend.newEmail();

		// Registering a new address succeeds, so the screen finishes and settings shows the
		// address in its first category.
		assertTrue(submit(settings, R.id.register_panel, email, "pw1").isFinishing());
		assertEquals(email, prefs().getString("email_address", null));
		assertEquals(email, text(settings, R.id.cate1_desc));
		assertTrue(prefs().contains("gtasks")); // the account check has run
		// The account now exists on the server: fetching its tasks with the same credentials
		// answers 200.
		assertEquals(200, Backend.call("GET", "tasks", email, "pw1", null).status);

		// With an account signed in, the register panel offers logout through a dialog, and its
		// positive button confirms.
		settings.findViewById(R.id.register_panel).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE)
				.performClick();
		Launcher.settle(100);
		assertFalse(prefs().contains("email_address"));
		assertEquals(settings.getString(R.string.settings_subcate1_title),
				text(settings, R.id.cate1_title));

		// Logging back in with the same credentials stores the password and shows the address
		// again.
		assertTrue(submit(settings, R.id.login_panel, email, "pw1").isFinishing());
		assertEquals("pw1", prefs().getString("password", null));
		assertEquals(email, text(settings, R.id.cate1_desc));
	}

	@Test
	public void theLoginScreenShowsWhatWentWrong() throws Exception {
		SettingsActivity settings = openSettings();
		String email = Backend.newEmail();
		// Creates the account with password "right" by posting an empty task list, so the next
		// login fails on the password rather than the address.
		Backend.call("POST", "tasks", email, "right", "[]");

		// A wrong password shows the 401 message; an unknown address, below, shows the 404 one.
		LoginActivity login = submit(settings, R.id.login_panel, email, "wrong");
		assertEquals(login.getString(R.string.settings_error_message_401),
				text(login, R.id.login_message));
		login = submit(settings, R.id.login_panel, Backend.newEmail(), "pw");
		assertEquals(login.getString(R.string.settings_error_message_404),
				text(login, R.id.login_message));
		// onError is called directly for codes the backend isn't made to return; 403 on login
		// shows the same text as 401.
		login.onError(403);
		assertEquals(login.getString(R.string.settings_error_message_401),
				text(login, R.id.login_message));
		login.onError(500);
		assertEquals(login.getString(R.string.settings_error_message_500),
				text(login, R.id.login_message));
		// A code with no message of its own falls back to the default text.
		login.onError(0); // no answer
		assertEquals(login.getString(R.string.settings_error_message_default),
				text(login, R.id.login_message));

		// Registering an address that already exists shows the 403 message and offers the
		// forgotten-password link.
		LoginActivity register = submit(settings, R.id.register_panel, email, "other");
		assertEquals(register.getString(R.string.settings_error_message_403),
				text(register, R.id.login_message));
		assertEquals(View.VISIBLE, register.findViewById(R.id.forget_password).getVisibility());
		((EditText) register.findViewById(R.id.email)).setText("not-an-email");
		((EditText) register.findViewById(R.id.password)).setText("pw");
		// An address that isn't one is rejected on the device: the email message shows and the
		// field gets an animation.
		register.findViewById(R.id.btn).performClick();
		assertEquals(register.getString(R.string.settings_error_message_email),
				text(register, R.id.login_message));
		assertNotNull(register.findViewById(R.id.email).getAnimation());
		((EditText) register.findViewById(R.id.password)).setText(" ");
		// A password of only a space is rejected too, marked by an animation on the password
		// field.
		register.findViewById(R.id.btn).performClick();
		assertNotNull(register.findViewById(R.id.password).getAnimation());
		// Even after waiting nothing was submitted: the screen stays open and no address was
		// stored.
		Launcher.settle(1000);
		assertFalse(register.isFinishing());
		assertNull(prefs().getString("email_address", null));
	}

	@Test
	public void forgottenPasswordAsksTheServerForAReset() throws Exception {
		SettingsActivity settings = openSettings();
		String email = Backend.newEmail();
		Backend.call("POST", "tasks", email, "right", "[]");
		// A failed login leaves the screen open, with the forgotten-password link available.
		LoginActivity login = submit(settings, R.id.login_panel, email, "wrong");

		// Asking for a reset posts a notification at once and shows the check-email view; once the
		// request settles the notification is removed.
		login.findViewById(R.id.forget_password).performClick();
		NotificationManager nm = (NotificationManager) login
				.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(nm).getNotification(3721));
		assertEquals(View.VISIBLE, login.findViewById(R.id.check_email).getVisibility());
		Launcher.settle(1000);
		assertNull(shadowOf(nm).getNotification(3721));
	}
}
