/*
 * Checks notices, which the server offers and the app shows as the first row of tomorrow's list.
 * notice() writes Backend.NOTICES as a one-element JSON array, and start() launches the app,
 * restarting it as a new process after the first time, then waits for the notice to arrive. topRow
 * reads child 1 of the tomorrow ListView, because child 0 is the add header. The server's status
 * for this device's notices tells whether the app has reported one seen. Native graphics mode is
 * used so that decoded bitmaps carry real pixels for sameAs to compare.
 */
package com.tormevan.android.DoItTomorrow.sync;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tormevan.android.DoItTomorrow.Backend;
import com.tormevan.android.DoItTomorrow.DITApplication;
import com.tormevan.android.DoItTomorrow.Launcher;
import com.tormevan.android.DoItTomorrow.R;
import com.tormevan.android.DoItTomorrow.activity.BuyActivity;
import com.tormevan.android.DoItTomorrow.activity.DaysActivity;
import com.tormevan.android.DoItTomorrow.activity.SettingsActivity;
import com.tormevan.android.DoItTomorrow.adapter.TaskListAdapter;
import com.tormevan.android.DoItTomorrow.adapter.TodayListAdapter;
import com.tormevan.android.DoItTomorrow.interfaces.ILocalTaskManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NoticeTest {

	/**
	 * Resolved against the working directory. The tests copy it next to the notices file as
	 * icon.png.
	 */
	private static final String ICON = "stubs/server/icon.png";
	/**
	 * Null until the first start(). After that, start() finishes it and restarts the application.
	 */
	private Activity activity;

	@After
	public void noNotices() throws Exception {
		// Runs after every test, so the next test begins with no notice. deleteIfExists also
		// covers tests that never wrote one.
		Files.deleteIfExists(Backend.NOTICES);
		Files.deleteIfExists(Backend.NOTICES.resolveSibling("icon.png"));
	}

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** Writes the notices file with one notice: id, content, destination, icon, or fewer fields. */
	private static void notice(String... fields) throws Exception {
		// Fields map to keys by position, so notice("a", "b") writes [{"id":"a","content":"b"}].
		// More than four fields would run past keys and throw.
		String[] keys = {"id", "content", "destination", "destination_icon"};
		StringBuilder json = new StringBuilder();
		for (int i = 0; i < fields.length; i++) {
			json.append(i > 0 ? "," : "").append('"').append(keys[i]).append("\":\"").append(fields[i]).append('"');
		}
		Files.writeString(Backend.NOTICES, "[{" + json + "}]");
	}

	/** Starts the app (again, as a new process after the first time) and lets the notice arrive. */
	private void start() throws Exception {
		// Finishing the old activity before the restart makes the next launch behave like a new
		// process, which fetches the notices again.
		if (activity != null) {
			activity.finish();
			Launcher.restartApplication();
		}
		activity = Launcher.launch().get();
		Launcher.settle(3000);
	}

	private ListView tomorrow() {
		return (ListView) activity.findViewById(R.id.tomorrow_tasks);
	}

	/** The first row of tomorrow's list (after the add header) and the notice it shows. */
	private View topRow(String content) throws Exception {
		// Settles briefly first so the list has laid out its children before one is read.
		Launcher.settle(200);
		View row = tomorrow().getChildAt(1);
		assertEquals(content, ((TextView) row.findViewById(R.id.task_name)).getText().toString());
		return row;
	}

	private int noticeAnswer() throws Exception {
		// Only the status is used: 204 once the app has reported the notice seen, and 200 while it
		// is still offered.
		return Backend.call("GET", "notices/" + prefs().getString("pref_uuid", ""), null, null, null).status;
	}

	@Test
	public void aNoticeIsShownWithItsIconAndItsIconOpensItsDestination() throws Exception {
		Backend.ensureRunning(); // makes the notices directory
		Files.copy(Paths.get(ICON), Backend.NOTICES.resolveSibling("icon.png"));
		// Each entry is content, destination, and the activity class expected on a tap. Null marks
		// a web link, which is expected to open as ACTION_VIEW with the destination as data.
		String[][] shown = {{"Get the widgets", "dit://show-purchase", BuyActivity.class.getName()},
				{"Try the settings", "dit://show-settings", SettingsActivity.class.getName()},
				{"Read the tips", "https://example.org/tips", null}};
		// The original bytes, decoded below and compared pixel by pixel with the bitmap the row
		// shows.
		byte[] png = Files.readAllBytes(Paths.get(ICON));
		for (int n = 0; n < shown.length; n++) {
			notice("№" + n, shown[n][0], shown[n][1], "icon.png"); // an id beyond Latin-1
			// Each round uses a new id, so after the previous notice was reported seen, the new
			// one is still offered.
			start();
			ImageView icon = (ImageView) topRow(shown[n][0]).findViewById(R.id.icon);
			assertEquals(View.VISIBLE, icon.getVisibility());
			assertTrue(((BitmapDrawable) icon.getDrawable()).getBitmap()
					.sameAs(BitmapFactory.decodeByteArray(png, 0, png.length)));
			assertEquals(204, noticeAnswer()); // reported seen: this one is not offered again

			// getNextStartedActivity consumes the intent, so each round reads only the activity
			// its own tap started.
			icon.performClick();
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (shown[n][2] != null) {
				assertEquals(shown[n][2], next.getComponent().getClassName());
			} else {
				assertEquals(Intent.ACTION_VIEW, next.getAction());
				assertEquals(shown[n][1], next.getDataString());
			}
			// The tap also marks the notice task done, hides its icon, and raises
			// notice_complete_count: after round n it is n + 1.
			assertTrue(((DITApplication) RuntimeEnvironment.getApplication()).getTaskManager()
					.tomorrowTasks().get(0).getDone());
			assertEquals(View.GONE, topRow(shown[n][0]).findViewById(R.id.icon).getVisibility());
			assertEquals(n + 1, prefs().getInt("notice_complete_count", 0));
		}
	}

	@Test
	public void aRecycledRowTakesNoTapOfItsEarlierNotice() throws Exception {
		Backend.ensureRunning(); // makes the notices directory
		notice("n-settings", "Try the settings", "dit://show-settings", "icon.png");
		start();
		// Completes the first notice and consumes the intent its tap started, so the check below
		// begins with no pending activity.
		topRow("Try the settings").findViewById(R.id.icon).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// A second notice, whose destination is "-", written before the restart.
		notice("n-short", "Just saying", "-", "icon.png");
		start(); // the first one is done, so the next one is offered

		ILocalTaskManager manager = ((DITApplication) RuntimeEnvironment.getApplication()).getTaskManager();
		// Both the done notice and the new one are in tomorrow's list. Their positions are taken
		// from these names.
		List<String> names = Launcher.names(manager.tomorrowTasks());
		// A fresh TodayListAdapter over tomorrow's tasks, and then the adapter actually on screen,
		// taken out of its header wrapper, so both adapter kinds are checked.
		TaskListAdapter today = new TodayListAdapter((DaysActivity) activity, manager.tomorrowTasks());
		today.setTaskManager(manager);
		for (TaskListAdapter adapter : new TaskListAdapter[] { today,
				(TaskListAdapter) ((HeaderViewListAdapter) tomorrow().getAdapter()).getWrappedAdapter() }) {
			// Builds a row for the done settings notice and then reuses it as the convertView for
			// "Just saying". Tapping the reused row's icon must start nothing, so the earlier
			// notice's tap does not survive the rebind.
			View row = adapter.getView(names.indexOf("Try the settings"), null, tomorrow());
			adapter.getView(names.indexOf("Just saying"), row, tomorrow());
			row.findViewById(R.id.icon).performClick();
			assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		}
	}

	@Test
	public void noContentAndANoticeLackingAFieldAddNothing() throws Exception {
		Backend.ensureRunning(); // makes the notices directory
		// A random device id gives this test its own notices path on the server.
		String device = UUID.randomUUID().toString();
		prefs().edit().putString("pref_uuid", device).commit();
		// This notice lacks the icon field.
		notice("n-partial", "No icon", "dit://show-settings");
		start();
		// A count of 1 means the list holds only the add header.
		assertEquals(1, tomorrow().getCount()); // the add header only
		assertEquals(200, noticeAnswer()); // not reported seen

		// Marks the notice seen on the server directly, so the next start gets no content.
		Backend.call("POST", "notices/" + device, null, null, "{\"seen\":\"n-partial\"}");
		start(); // the server answers 204
		assertEquals(1, tomorrow().getCount());
	}
}
