/*
 * Checks how the local task manager builds today's, tomorrow's and the widget's lists from data a
 * previous run left behind. Most tests write a serialized ArrayList of Task to tasks.data before
 * loadData reads it; the last one writes rows into the older SQLite tasks table before the app is
 * launched. Tasks come from task(), which uses the name as both sync id and content, so the
 * assertions can compare plain name lists. The stored data must exist before the manager loads,
 * because loading reads it only at that point.
 */
package com.tormevan.android.DoItTomorrow.sync;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.tormevan.android.DoItTomorrow.DITApplication;
import com.tormevan.android.DoItTomorrow.Launcher;
import com.tormevan.android.DoItTomorrow.entity.Task;
import com.tormevan.android.DoItTomorrow.interfaces.ILocalTaskManager;
import com.tormevan.android.DoItTomorrow.utils.DITUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class LocalTaskManagerTest {

	/**
	 * Multiplied as long values, so multiples such as 3 * DAY stay in long arithmetic; one day is
	 * 86,400,000 ms.
	 */
	private static final long DAY = 24L * 3600 * 1000;

	/**
	 * The name doubles as the sync id, so each stored task is distinct. orderLastModified is set
	 * to updatedAt, and order starts at 0. The tests use status 1 for a deleted task and 2 for a
	 * notice.
	 */
	private static Task task(String name, boolean done, int status, long date, long updatedAt,
			long delay) {
		Task t = new Task();
		t.setSyncId(name);
		t.setName(name);
		t.setDone(done);
		t.setStatus(status);
		t.setOrder(0);
		t.setDate(date);
		t.setUpdatedAt(updatedAt);
		t.setOrderLastModified(updatedAt);
		t.setDelay(delay);
		return t;
	}

	/** Writes the tasks to tasks.data as an earlier run left them, and loads them. */
	private static ILocalTaskManager load(ArrayList<Task> stored) throws Exception {
		// Java-serializes the whole list into the application's files directory. The stream is
		// closed before loadData so that every byte has been written when the manager reads the
		// file.
		DITApplication app = (DITApplication) RuntimeEnvironment.getApplication();
		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(
				new File(app.getFilesDir(), "tasks.data")));
		out.writeObject(stored);
		out.close();

		Launcher.nameNetworks(app);
		ILocalTaskManager manager = app.getTaskManager();
		// Loading runs only after the file is written, and the lists are read only after
		// settle(1000) has given it time.
		manager.loadData();
		Launcher.settle(1000);
		return manager;
	}

	@Test
	public void storedTasksAreGroupedIntoTodayAndTomorrow() throws Exception {
		long now = System.currentTimeMillis();
		long tomorrow = DITUtils.getExactTomorrowStartTime();
		// Three days before the start of today, so every task dated old belongs to an earlier day.
		long old = DITUtils.getTodayStartTime() - 3 * DAY;
		ArrayList<Task> stored = new ArrayList<Task>();
		// Its delay is one hour past tomorrow's start, which puts it in tomorrow's list although
		// its date is now.
		stored.add(task("delayed", false, 0, now, now, tomorrow + 3600000));
		// Done and dated three days ago, but updated now, so it stays on today. Compare "done
		// before today", which differs only in updatedAt and is dropped.
		stored.add(task("changed today", true, 0, old, now, old));
		stored.add(task("left undone", false, 0, old, old, old));
		stored.add(task("done before today", true, 0, old, old, old));
		// Status 1 keeps it out of every list, even though all its times are now.
		stored.add(task("deleted", false, 1, now, now, now));
		ILocalTaskManager manager = load(stored);

		assertEquals(List.of("changed today", "left undone"), Launcher.names(manager.todayTasks()));
		assertEquals(List.of("delayed"), Launcher.names(manager.tomorrowTasks()));
		// The widget leaves out the done "changed today" task and keeps only the undone one.
		assertEquals(List.of("left undone"), Launcher.names(manager.todayTasksForWidget()));
	}

	@Test
	public void deletedNoticesAndTasksStayGoneAfterARestart() throws Exception {
		long now = System.currentTimeMillis();
		long tomorrow = DITUtils.getExactTomorrowStartTime();
		ArrayList<Task> stored = new ArrayList<Task>();
		stored.add(task("task", false, 0, now, now, now));
		// Status 2 with a destination makes this a notice dated tomorrow. It is the only entry in
		// tomorrow's list, so get(0) below picks it.
		stored.add(task("notice", false, 2, tomorrow, tomorrow, tomorrow));
		stored.get(1).setDestination("dit://show-settings");
		ILocalTaskManager manager = load(stored);
		Launcher.launch(); // the lists on screen
		Launcher.settle(1000);
		// Deletes the notice first and then the task, and settles so the deletions can be saved
		// before the restart.
		manager.deleteTask(manager.tomorrowTasks().get(0));
		manager.deleteTask(manager.todayTasks().get(0));
		Launcher.settle(1000);
		assertEquals(List.of(), manager.tomorrowTasks());

		// The manager is fetched from the restarted application, so the assertions below read
		// lists loaded from what was saved, not the earlier objects.
		manager = Launcher.restartApplication().getTaskManager();
		Launcher.launch();
		Launcher.settle(1000);
		assertEquals(List.of(), manager.todayTasks());
		assertEquals(List.of(), manager.tomorrowTasks());
	}

	@Test
	public void tasksWithoutAnOrderComeBeforeTheOrderedOnes() throws Exception {
		long now = System.currentTimeMillis();
		ArrayList<Task> stored = new ArrayList<Task>();
		for (String name : List.of("second", "no order", "first")) {
			stored.add(task(name, false, 0, now, now, now));
		}
		// The orders are "second" = 1, "no order" = null and "first" = 0. The expected result puts
		// the null first, then 0, then 1.
		stored.get(0).setOrder(1);
		stored.get(1).setOrder(null); // as the server sends a task without one
		assertEquals(List.of("no order", "first", "second"), Launcher.names(load(stored).todayTasks()));
	}

	@Test
	public void aTaskWithoutSyncIdOrStatusIsFoundAsItselfAndIsNoNotice() {
		// A task with no sync id and no status set.
		Task fresh = new Task();
		List<Task> cache = new ArrayList<Task>(List.of(task("saved", false, 0, 0, 0, 0), fresh));
		// indexOf finds the fresh task at 1 and not at the "saved" task at 0, so equality with an
		// unset sync id neither throws nor matches another task.
		assertEquals(1, cache.indexOf(fresh));
		assertFalse(fresh.isNoticeTask());
	}

	/**
	 * Writes one row the way the older store kept it: done is 0 or 1, and created_at is in
	 * seconds, not milliseconds.
	 */
	private static void oldRow(SQLiteDatabase db, String name, int done, long createdAtSeconds) {
		ContentValues row = new ContentValues();
		row.put("sync_id", name);
		row.put("content", name);
		row.put("status", 0);
		row.put("task_order", 0);
		row.put("done", done);
		row.put("created_at", createdAtSeconds);
		db.insert("tasks", null, row);
	}

	@Test
	public void theOlderStoresTasksOfTodayAndUndoneOnesAreTakenOver() throws Exception {
		DITApplication app = (DITApplication) RuntimeEnvironment.getApplication();
		SQLiteDatabase db = app.getDataHelper().getWritableDatabase();
		// Both times are divided by 1000 to match the seconds that created_at holds.
		long now = System.currentTimeMillis() / 1000;
		long old = (DITUtils.getTodayStartTime() - 3 * DAY) / 1000;
		oldRow(db, "ticked off today", 1, now);
		oldRow(db, "left undone", 0, old);
		oldRow(db, "done before today", 1, old);

		// The launch itself takes the rows over, and settle(2000) gives it time before the lists
		// are read.
		Launcher.launch();
		Launcher.settle(2000);
		List<Task> today = app.getTaskManager().todayTasks();
		assertEquals(Set.of("left undone", "ticked off today"), new HashSet<String>(Launcher.names(today)));
		for (Task t : today) {
			// Each task's done flag survives the move: only "ticked off today" is true.
			assertEquals(t.getName().equals("ticked off today"), t.getDone());
		}
	}
}
