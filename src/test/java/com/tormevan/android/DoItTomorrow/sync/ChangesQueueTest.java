/*
 * Tests ChangesQueue, which holds pending task changes keyed by sync id, each a bit mask of
 * ILocalTaskManager operation flags with its task. Changes that cancel out leave no entry. Merging
 * another queue takes over the tasks only it holds and combines entries both hold. count,
 * getOperationForTask and allChanges read back the resulting state.
 */
package com.tormevan.android.DoItTomorrow.sync;

import com.tormevan.android.DoItTomorrow.entity.Task;
import com.tormevan.android.DoItTomorrow.interfaces.ILocalTaskManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ChangesQueueTest {

	/**
	 * Builds a task with every field the queue may read set, all times set to now.
	 */
	private static Task task(String id, String name, boolean done) {
		long now = System.currentTimeMillis();
		Task t = new Task();
		t.setSyncId(id);
		t.setName(name);
		t.setDone(done);
		t.setStatus(0);
		t.setOrder(0);
		t.setDate(now);
		t.setUpdatedAt(now);
		t.setOrderLastModified(now);
		t.setDelay(now);
		return t;
	}

	@Test
	public void changesThatUndoEachOtherLeaveNothingQueued() {
		ChangesQueue queue = new ChangesQueue();
		// Setting done and then undone cancels out, leaving no entry and noChange for the id.
		queue.addChangeOperationForTask(task("a", "A", true), ILocalTaskManager.setDone);
		queue.addChangeOperationForTask(task("a", "A", false), ILocalTaskManager.setDone);
		assertEquals(0, queue.count());
		assertEquals(ILocalTaskManager.noChange, queue.getOperationForTask("a"));

		// A task created and then deleted before being sent leaves nothing queued; the delete
		// needs only the sync id and status.
		queue.addChangeOperationForTask(task("b", "B", false), ILocalTaskManager.newTask
				| ILocalTaskManager.changeContent | ILocalTaskManager.changeDate);
		Task delete = new Task();
		delete.setSyncId("b");
		delete.setStatus(0);
		queue.addChangeOperationForTask(delete, ILocalTaskManager.deleteTask);
		assertEquals(0, queue.count());
	}

	@Test
	public void mergingTakesOverTheTasksOnlyTheOtherQueueHolds() {
		ChangesQueue queue = new ChangesQueue();
		queue.addChangeOperationForTask(task("a", "A", false), ILocalTaskManager.changeContent);
		ChangesQueue sent = new ChangesQueue();
		sent.addChangeOperationForTask(task("b", "B", true), ILocalTaskManager.setDone);

		queue.mergeWithChangeQueue(sent);

		// Both tasks are present after merging, each keeping its own operation, and b keeps the
		// done state the other queue held.
		assertEquals(2, queue.count());
		assertEquals(ILocalTaskManager.changeContent, queue.getOperationForTask("a"));
		assertEquals(ILocalTaskManager.setDone, queue.getOperationForTask("b"));
		for (Task t : queue.allChanges()) {
			if (t.getSyncId().equals("b")) {
				assertTrue(t.getDone());
			}
		}
	}

	@Test
	public void mergingFillsInWhatOnlyTheOtherQueueChangedOfATaskQueuedInBoth() {
		ChangesQueue queue = new ChangesQueue();
		// Only the done flag is set; name and order stay unset for the merge to fill in.
		Task ticked = new Task();
		ticked.setSyncId("a");
		ticked.setDone(true);
		queue.addChangeOperationForTask(ticked, ILocalTaskManager.setDone);
		ChangesQueue sent = new ChangesQueue();
		Task inserted = task("a", "A", false);
		inserted.setOrder(3);
		int insert = ILocalTaskManager.newTask | ILocalTaskManager.changeContent | ILocalTaskManager.changeDate;
		sent.addChangeOperationForTask(inserted, insert);

		queue.mergeWithChangeQueue(sent);

		// The operations are ORed, and the merged task takes name and order from the other queue
		// while keeping done from this one.
		assertEquals(insert | ILocalTaskManager.setDone, queue.getOperationForTask("a"));
		Task merged = queue.allChanges().get(0);
		assertEquals("A", merged.getName());
		assertEquals(Integer.valueOf(3), merged.getOrder());
		assertTrue(merged.getDone());
	}

	@Test
	public void aListOfTasksIsQueued() {
		ChangesQueue queue = new ChangesQueue();
		queue.addAllChanges(List.of(task("a", "A", false)));
		assertEquals(1, queue.count());
	}
}
