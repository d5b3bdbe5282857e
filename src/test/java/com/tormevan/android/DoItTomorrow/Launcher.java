/*
 * Helpers that run the app as a device would. launch starts the sync server, names the networks
 * and drives the manifest's launcher activity through its full start. settle advances the main
 * looper in 50 ms clock steps while waiting for AsyncTask workers. restartApplication swaps in a
 * fresh application over the same storage, and row finds a task's row in a list after settling.
 */
package com.tormevan.android.DoItTomorrow;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import com.tormevan.android.DoItTomorrow.entity.Task;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app the way the home screen's launcher does, and lets it settle.
 */
public final class Launcher {

	private Launcher() {
	}

	/**
	 * Resolves the launcher intent from the manifest and starts that activity, with the stand-in
	 * sync server running.
	 */
	public static ActivityController<? extends Activity> launch() throws Exception {
		Backend.ensureRunning();
		Application app = RuntimeEnvironment.getApplication();
		// Runs before the activity is set up, so the activity already sees the type names when it
		// starts.
		nameNetworks(app);
		// This is null when the manifest has no launcher entry, and the next line then throws.
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
		// setup takes the activity through create, start, post-create, resume and visible, as a
		// launcher start would.
		controller.setup();
		return controller;
	}

	/**
	 * Gives the host's networks (mobile connected, Wi-Fi not) the type names a real device gives
	 * them.
	 */
	public static void nameNetworks(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		for (NetworkInfo info : cm.getAllNetworkInfo()) {
			ReflectionHelpers.setField(info, "mTypeName",
					info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
		}
	}

	/**
	 * Replaces the application with a new DITApplication on the same storage, as when the
	 * process is started again; the old process's queued messages die with it.
	 */
	public static DITApplication restartApplication() {
		shadowOf(Looper.getMainLooper().getQueue()).reset();
		Application old = RuntimeEnvironment.getApplication();
		DITApplication fresh = new DITApplication();
		// Attaching with the old base context gives the new application the same files, databases
		// and preferences; onCreate follows attach, in the framework's order.
		ReflectionHelpers.callInstanceMethod(Application.class, fresh, "attach",
				ReflectionHelpers.ClassParameter.from(Context.class, old.getBaseContext()));
		// Set before onCreate, so code that asks RuntimeEnvironment for the application during
		// onCreate already gets the new one.
		RuntimeEnvironment.application = fresh;
		fresh.onCreate();
		return fresh;
	}

	/**
	 * Runs the main looper for the given time of the app's clock, step by step; after each step
	 * the background tasks it started (file loads, HTTP requests) finish before the clock goes on.
	 */
	public static void settle(long millis) throws InterruptedException {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// Whole steps of 50 ms, rounding up: settle(120) runs three steps, 150 ms in all.
		for (long t = 0; t < millis; t += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			// idle when seen idle three times in a row (a task handed to a worker is not yet
			// counted active for a moment)
			for (int idle = 0, i = 0; idle < 3 && i < 5000; i++) {
				Thread.sleep(1);
				// Any active worker or queued task resets the count to zero. The 5000 tries cap
				// the wait at roughly five seconds per step.
				idle = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty() ? 0 : idle + 1;
			}
		}
		// A final idle runs whatever is due now without moving the clock further.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The names of the tasks, in order. */
	public static List<String> names(List<Task> list) {
		List<String> names = new ArrayList<String>();
		for (Task t : list) {
			names.add(t.getName());
		}
		return names;
	}

	/** The row that shows the named task in the list with the given id. */
	public static View row(Activity activity, int listId, String name) throws Exception {
		settle(200);
		ListView list = (ListView) activity.findViewById(listId);
		// Starts at index 1, so child 0 is never matched. Only children laid out at this moment
		// count, so a row scrolled out of view is reported as not shown.
		for (int i = 1; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			TextView tv = (TextView) row.findViewById(R.id.task_name);
			// Rows without task_name are looked up by te_task_name, the id that edit-mode rows in
			// DaysActivityTest use. If neither id is present, the next line throws.
			if (tv == null) {
				tv = (TextView) row.findViewById(R.id.te_task_name);
			}
			if (name.equals(tv.getText().toString())) {
				return row;
			}
		}
		throw new AssertionError(name + " is not shown");
	}
}
