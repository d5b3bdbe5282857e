package com.tormevan.android.DoItTomorrow.sync;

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
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class LocalTaskManagerTest {

	private static final long DAY = 24L * 3600 * 1000;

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

	@Test
	public void storedTasksAreGroupedIntoTodayAndTomorrow() throws Exception {
		DITApplication app = (DITApplication) RuntimeEnvironment.getApplication();
		long now = System.currentTimeMillis();
		long tomorrow = DITUtils.getExactTomorrowStartTime();
		long old = DITUtils.getTodayStartTime() - 3 * DAY;
		ArrayList<Task> stored = new ArrayList<Task>();
		stored.add(task("delayed", false, 0, now, now, tomorrow + 3600000));
		stored.add(task("changed today", true, 0, old, now, old));
		stored.add(task("left undone", false, 0, old, old, old));
		stored.add(task("done before today", true, 0, old, old, old));
		stored.add(task("deleted", false, 1, now, now, now));
		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(
				new File(app.getFilesDir(), "tasks.data")));
		out.writeObject(stored);
		out.close();

		Launcher.nameNetworks(app);
		ILocalTaskManager manager = app.getTaskManager();
		manager.loadData();
		Launcher.settle(1000);

		assertEquals(List.of("changed today", "left undone"), Launcher.names(manager.todayTasks()));
		assertEquals(List.of("delayed"), Launcher.names(manager.tomorrowTasks()));
		assertEquals(List.of("left undone"), Launcher.names(manager.todayTasksForWidget()));
	}
}
