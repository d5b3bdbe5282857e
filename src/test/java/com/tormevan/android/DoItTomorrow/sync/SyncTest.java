/*
 * Drives sync end to end against the local backend. Before each test a fresh email is registered
 * by POSTing an empty task list, and the account is stored in preferences as the login screen
 * would. Tests change tasks through the real views, move the main looper's clock with idle() or
 * settle(), and then read the account's tasks with their own GET, as another device would. The
 * tests cover: pushes that wait two seconds after the last change, the ongoing notification while
 * a sync runs, pulls replacing the lists, failed pushes, queues kept across restarts, and the etag
 * that makes an unchanged pull a no-op.
 */
package com.tormevan.android.DoItTomorrow.sync;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.tormevan.android.DoItTomorrow.Backend;
import com.tormevan.android.DoItTomorrow.DITApplication;
import com.tormevan.android.DoItTomorrow.DITSettings;
import com.tormevan.android.DoItTomorrow.Launcher;
import com.tormevan.android.DoItTomorrow.R;
import com.tormevan.android.DoItTomorrow.entity.Task;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {

	private static final String PASSWORD = "secret";
	/**
	 * A new address for every test, so no test sees another's server tasks.
	 */
	private String email;
	private android.app.Activity activity;

	@Before
	public void registeredAccount() throws Exception {
		Backend.ensureRunning();
		email = Backend.newEmail();
		// The account must answer 200 before the app is pointed at it.
		assertEquals(200, Backend.call("POST", "tasks", email, PASSWORD, "[]").status);
		storeAccount(email, PASSWORD);
	}

	private static DITApplication app() {
		return (DITApplication) RuntimeEnvironment.getApplication();
	}

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app());
	}

	/** As the login screen stores an account. */
	private static void storeAccount(String email, String password) {
		prefs().edit().putString("email_address", email).putString("password", password).commit();
	}

	private void launch() throws Exception {
		activity = Launcher.launch().get();
		Launcher.settle(4000);
	}

	/**
	 * Types into today's field and taps its add button, as a user would.
	 */
	private void addToday(String name) {
		((EditText) activity.findViewById(R.id.et_task)).setText(name);
		activity.findViewById(R.id.today_add_button).performClick();
	}

	private static void idle(long millis) {
		// Advances the paused main looper's clock by exactly millis and runs what falls due within
		// it. This lets the tests step up to the push deadline precisely.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The account's tasks on the server, name to done, as another device reads them. */
	private Map<String, Boolean> serverTasks() throws Exception {
		JSONArray list = serverList();
		// A TreeMap sorts the names, so keySet() is in alphabetical order. optBoolean reads a
		// missing done as false, and two tasks with the same name collapse into one entry.
		Map<String, Boolean> tasks = new TreeMap<String, Boolean>();
		for (int i = 0; i < list.length(); i++) {
			JSONObject t = list.getJSONObject(i);
			tasks.put(t.getString("content"), t.optBoolean("done"));
		}
		return tasks;
	}

	/** The account's tasks on the server as another device reads them. */
	private JSONArray serverList() throws Exception {
		return new JSONArray(Backend.call("GET", "tasks", email, PASSWORD, null).body);
	}

	/** Deletes the named task of today's list in edit mode and confirms. */
	private void deleteInEditMode(String name) throws Exception {
		// Enters edit mode, taps the row's delete button, and confirms the dialog this opens.
		activity.findViewById(R.id.today_edit_button).performClick();
		Launcher.row(activity, R.id.today_tasks, name).findViewById(R.id.delete).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE)
				.performClick();
	}

	private static Notification syncNotification() {
		NotificationManager nm = (NotificationManager) app()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// 3721 is the id the sync notification is posted under. Null means it is not showing.
		return shadowOf(nm).getNotification(3721);
	}

	@Test
	public void changesArePushedTwoSecondsAfterTheLastAndTheServersListReplacesTheLists()
			throws Exception {
		launch();
		// Another device's task reaches the server before any local change, so the next sync must
		// bring it into the local lists.
		Backend.call("POST", "tasks", email, PASSWORD, "[{\"id\":\"other-1\",\"content\":"
				+ "\"From the other device\",\"done\":false,\"order\":0,\"created_at\":0,"
				+ "\"last_modified\":0,\"order_last_modified\":0,\"delay\":0,\"appears_on_day\":\"\"}]");

		// "First" is added at t = 0 and "Second" at t = 1000, then the clock moves to t = 2990. A
		// push two seconds after the last change falls at t = 3000, so the server still holds only
		// the other device's task.
		addToday("First");
		idle(1000);
		addToday("Second");
		idle(1990);
		assertEquals(List.of("From the other device"), List.copyOf(serverTasks().keySet()));
		// Steps one millisecond at a time, at most 20 times, until the sync notification appears.
		for (int i = 0; i < 20 && syncNotification() == null; i++) {
			idle(1);
		}
		// While the sync runs, the notification is ongoing and isSyncRunning is set.
		assertTrue((syncNotification().flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertTrue(app().isSyncRunning);
		Launcher.settle(1500);
		// After the sync, the notification is removed and both lists match the server's.
		assertEquals(null, syncNotification());
		assertEquals(Map.of("First", false, "Second", false, "From the other device", false),
				serverTasks());
		assertEquals(List.of("First", "From the other device", "Second"),
				sorted(Launcher.names(app().getTaskManager().todayTasks())));

		// done, then deleted in edit mode
		Launcher.row(activity, R.id.today_tasks, "First").findViewById(R.id.task_name).performClick();
		Launcher.settle(3000);
		assertEquals(Boolean.TRUE, serverTasks().get("First"));
		deleteInEditMode("Second");
		Launcher.settle(3000);
		assertEquals(Map.of("First", true, "From the other device", false), serverTasks());

		// the other device's next change arrives with the next pull, as the widgets ask for it
		Backend.call("POST", "tasks", email, PASSWORD, "[{\"id\":\"other-1\",\"done\":true}]");
		app().sendBroadcast(new Intent(DITSettings.INTENT_TASK_SYNC));
		Launcher.settle(3000);
		// Every task left today must be done: "First" locally and "other-1" from the server.
		// "Second" was deleted.
		for (Task t : app().getTaskManager().todayTasks()) {
			assertTrue(t.getName(), t.getDone());
		}
	}

	/**
	 * Returns a sorted copy so assertions do not depend on the list's own order.
	 */
	private static List<String> sorted(List<String> list) {
		List<String> copy = new ArrayList<String>(list);
		java.util.Collections.sort(copy);
		return copy;
	}

	@Test
	public void queuedChangesSurviveARestart() throws Exception {
		launch();
		addToday("Before the restart");
		// 500 ms is less than the two-second wait, so the change is still queued when the
		// application restarts.
		idle(500);
		activity.finish();
		Launcher.restartApplication();
		// Proves the change was not pushed before the restart; it is sent only after the relaunch
		// below.
		assertTrue(serverTasks().isEmpty());

		launch();
		assertEquals(Map.of("Before the restart", false), serverTasks());
		assertEquals(List.of("Before the restart"), Launcher.names(app().getTaskManager().todayTasks()));
	}

	@Test
	public void aForbiddenAnswerClearsTheAccount() throws Exception {
		// The wrong password makes the server refuse the push. The app then removes both stored
		// credentials and sends nothing more.
		storeAccount(email, "wrong");
		launch();
		addToday("Not for this account");
		Launcher.settle(3000);
		assertFalse(prefs().contains("email_address"));
		assertFalse(prefs().contains("password"));
		assertTrue(serverTasks().isEmpty());
	}

	@Test
	public void aPushThatFailsKeepsItsChangesForTheNextPush() throws Exception {
		launch();
		// Reaches into the sync agent to change the URL it pushes to between steps.
		SyncManager agent = (SyncManager) ((LocalTaskManager) app().getTaskManager()).getSyncAgent();
		String server = agent.SYNC_SERVER_URL;
		// Port 1 on loopback refuses the connection.
		agent.SYNC_SERVER_URL = "http://127.0.0.1:1/sync/v2/tasks"; // the server can't be reached
		addToday("Kept");
		Launcher.settle(3000);
		// The failed push leaves its changes queued.
		assertTrue(agent.hasChanges());

		agent.SYNC_SERVER_URL = server + "/missing"; // the server answers 404
		addToday("Also kept");
		Launcher.settle(3000);

		// With the real URL back, one push carries all three tasks and empties the queue.
		agent.SYNC_SERVER_URL = server;
		addToday("Next");
		Launcher.settle(3000);
		assertEquals(Map.of("Kept", false, "Also kept", false, "Next", false), serverTasks());
		assertFalse(agent.hasChanges());
		// the retried tasks stay on today
		assertEquals(List.of("Also kept", "Kept", "Next"),
				sorted(Launcher.names(app().getTaskManager().todayTasks())));
	}

	@Test
	public void aChangeMadeBeforeTheSavedQueueIsTakenIsKept() throws Exception {
		// Restarts without launching an activity, so loading the saved queue runs on its own.
		Launcher.restartApplication();
		Thread.sleep(500); // the saved queue is read, but not yet taken on the main thread
		// Added from the test thread while the saved queue is still waiting. The launch must push
		// it rather than lose it when the queue is taken.
		app().getTaskManager().addTask("Early", System.currentTimeMillis());
		launch();
		assertEquals(Map.of("Early", false), serverTasks());
	}

	@Test
	public void aTaskSentAsNewKeepsItsOrderSoItCanBePushedAfterTheSync() throws Exception {
		launch();
		((EditText) activity.findViewById(R.id.et_task2)).setText("Buy stamps");
		activity.findViewById(R.id.tomorrow_add_button).performClick();
		addToday("Water the ficus");
		waitForServersList();
		JSONArray list = serverList();
		// Every task the app sent must have an order.
		for (int i = 0; i < list.length(); i++) {
			assertFalse(list.getJSONObject(i).isNull("order"));
		}

		// The push button moves the task from today to tomorrow, where it follows "Buy stamps".
		Launcher.row(activity, R.id.today_tasks, "Water the ficus").findViewById(R.id.push)
				.performClick();
		Launcher.settle(3000);
		assertEquals(List.of("Buy stamps", "Water the ficus"),
				Launcher.names(app().getTaskManager().tomorrowTasks()));
	}

	@Test
	public void aTaskTickedAndDeletedBeforeThePushIsDroppedOnTheServer() throws Exception {
		launch();
		addToday("Short lived");
		Launcher.settle(3000);
		assertEquals(Map.of("Short lived", false), serverTasks());

		// Ticks the task and deletes it within one push window, so the server must drop it and not
		// keep a done copy.
		Launcher.row(activity, R.id.today_tasks, "Short lived").findViewById(R.id.task_name)
				.performClick();
		deleteInEditMode("Short lived");
		Launcher.settle(3000);
		assertTrue(serverTasks().isEmpty());
		assertTrue(app().getTaskManager().todayTasks().isEmpty());
	}

	@Test
	public void aNewTaskTickedTwiceBeforeThePushIsStillSent() throws Exception {
		launch();
		addToday("Ticked twice");
		// Two ticks bring the task back to undone, and it must still be sent as new.
		Launcher.row(activity, R.id.today_tasks, "Ticked twice").findViewById(R.id.task_name).performClick();
		Launcher.row(activity, R.id.today_tasks, "Ticked twice").findViewById(R.id.task_name).performClick();
		Launcher.settle(3000);
		assertEquals(Map.of("Ticked twice", false), serverTasks());
	}

	/** Until the server's list, which replaces today's first task object, has come back. */
	private static void waitForServersList() throws Exception {
		// Takes today's first task object, then waits 3000 ms plus up to 50 steps of 200 ms. The
		// wait ends when no sync is running and that slot holds a different object, which is the
		// server's copy.
		Task added = app().getTaskManager().todayTasks().get(0);
		Launcher.settle(3000);
		for (int i = 0; i < 50 && (app().isSyncRunning
				|| app().getTaskManager().todayTasks().get(0) == added); i++) {
			Launcher.settle(200);
		}
	}

	@Test
	public void notModifiedLeavesTheListsAsTheyAre() throws Exception {
		launch();
		addToday("Unchanged");
		waitForServersList();
		// The sync after adding the task stored a non-empty etag.
		String etag = prefs().getString("sync_etag", "");
		assertNotEquals("", etag);
		Task shown = app().getTaskManager().todayTasks().get(0);

		// A pull while the server's list is unchanged. assertSame shows the task object was not
		// replaced, and the etag stays the same.
		app().sendBroadcast(new Intent(DITSettings.INTENT_TASK_SYNC));
		Launcher.settle(3000);
		assertSame(shown, app().getTaskManager().todayTasks().get(0));
		assertEquals(etag, prefs().getString("sync_etag", ""));
	}
}
