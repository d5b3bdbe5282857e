/*
 * Drives the main screen through its UI and checks the task store behind it. The tests cover
 * adding tasks, striking them through, pushing and pulling between today and tomorrow, and
 * renaming, deleting and dragging in edit mode. They also cover scrolling during a drag, keeping
 * tasks over a restart, taking over old-table rows only once, the cover and the menu. Each test
 * launches the app anew and lets pending work finish with Launcher.settle.
 */
package com.tormevan.android.DoItTomorrow.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.SoundPool;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.tormevan.android.DoItTomorrow.AboutActivity;
import com.tormevan.android.DoItTomorrow.DITApplication;
import com.tormevan.android.DoItTomorrow.Launcher;
import com.tormevan.android.DoItTomorrow.R;
import com.tormevan.android.DoItTomorrow.entity.Task;
import com.tormevan.android.DoItTomorrow.utils.DITUtils;
import com.tormevan.android.DoItTomorrow.interfaces.ILocalTaskManager;
import com.tormevan.android.DoItTomorrow.widget.TaskView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DaysActivityTest {

	/**
	 * Set by launch, or directly by the cover test; every helper below reads it.
	 */
	private DaysActivity activity;

	@Before
	public void forgetSounds() {
		// The sound manager is shared by all instances of the process; this test's run starts
		// without one.
		DaysActivity.s_soundManager = null;
	}

	/**
	 * Read again on each call, so after restartApplication it returns the new application.
	 */
	private DITApplication app() {
		return (DITApplication) RuntimeEnvironment.getApplication();
	}

	private ILocalTaskManager tasks() {
		return app().getTaskManager();
	}

	private void launch() throws Exception {
		activity = (DaysActivity) Launcher.launch().get();
		Launcher.settle(3000);
	}

	private void type(int fieldId, String text) {
		((EditText) activity.findViewById(fieldId)).setText(text);
	}

	/**
	 * Adds a task to today through the field and the add button, then settles so the list shows
	 * it.
	 */
	private void addToday(String name) throws Exception {
		type(R.id.et_task, name);
		activity.findViewById(R.id.today_add_button).performClick();
		Launcher.settle(500);
	}

	@Test
	public void addsTasksWithTheButtonAndTheDoneKeyButNotBlankOnes() throws Exception {
		launch();
		// The add button is visible once the field holds text, and surrounding spaces are trimmed:
		// the stored name is Buy milk.
		type(R.id.et_task, "  Buy milk ");
		assertEquals(View.VISIBLE, activity.findViewById(R.id.today_add_button).getVisibility());
		activity.findViewById(R.id.today_add_button).performClick();
		// Done on the second field adds the task to tomorrow.
		type(R.id.et_task2, "Call mum");
		((EditText) activity.findViewById(R.id.et_task2)).onEditorAction(EditorInfo.IME_ACTION_DONE);
		// Blank text adds nothing, whether sent by Done or by either add button.
		type(R.id.et_task, "   ");
		((EditText) activity.findViewById(R.id.et_task)).onEditorAction(EditorInfo.IME_ACTION_DONE);
		activity.findViewById(R.id.today_add_button).performClick();
		type(R.id.et_task2, " ");
		activity.findViewById(R.id.tomorrow_add_button).performClick();
		Launcher.settle(1000);
		// another keyboard action (Next comes without a key event) adds nothing
		for (int field : new int[] { R.id.et_task, R.id.et_task2 }) {
			type(field, "Later");
			((EditText) activity.findViewById(field)).onEditorAction(EditorInfo.IME_ACTION_NEXT);
		}

		// Exactly one task on each day shows that the blank and Next attempts added nothing.
		assertEquals(List.of("Buy milk"), Launcher.names(tasks().todayTasks()));
		assertEquals(List.of("Call mum"), Launcher.names(tasks().tomorrowTasks()));
		assertNotNull(Launcher.row(activity, R.id.today_tasks, "Buy milk"));
		assertNotNull(Launcher.row(activity, R.id.tomorrow_tasks, "Call mum"));
	}

	/**
	 * Native graphics mode makes draw produce real pixels, so the struck and plain renderings can
	 * be compared.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void tappingATaskStrikesItThroughAndBack() throws Exception {
		launch();
		addToday("Water plants");
		View row = Launcher.row(activity, R.id.today_tasks, "Water plants");
		TaskView name = (TaskView) row.findViewById(R.id.task_name);
		// The row's look before the tap, compared pixel for pixel later.
		Bitmap open = draw(name);

		name.performClick();
		Launcher.settle(200);
		Task task = tasks().todayTasks().get(0);
		assertTrue(task.getDone());
		// A done task hides its push control.
		assertEquals(View.GONE, row.findViewById(R.id.push).getVisibility());
		assertFalse(open.sameAs(draw(name)));
		// The shared sound manager has played the strike sound; its pool is reached by reflection.
		SoundPool pool = ReflectionHelpers.getField(DaysActivity.s_soundManager, "mSoundPool");
		assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.strike));
		// One completion is counted in preferences, and the widget's task list leaves out done
		// tasks.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
		assertEquals(1, prefs.getInt("task_complete_count", 0));
		assertTrue(tasks().todayTasksForWidget().isEmpty());

		name.performClick();
		Launcher.settle(200);
		assertFalse(tasks().todayTasks().get(0).getDone());
		assertEquals(View.VISIBLE, row.findViewById(R.id.push).getVisibility());
		// Tapping again undoes everything, and the drawing matches the one taken before the first
		// tap.
		assertTrue(open.sameAs(draw(name)));
		assertEquals(1, tasks().todayTasksForWidget().size());
	}

	/**
	 * The view must be laid out first, since createBitmap throws on a zero width or height.
	 */
	private static Bitmap draw(View view) {
		Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(b));
		return b;
	}

	@Test
	public void pushesATaskToTomorrowAndPullsItBack() throws Exception {
		launch();
		addToday("Read");
		// Push moves the task to tomorrow in the store; pull then brings it back to today.
		Launcher.row(activity, R.id.today_tasks, "Read").findViewById(R.id.push).performClick();
		Launcher.settle(2000);
		assertTrue(tasks().todayTasks().isEmpty());
		assertEquals(List.of("Read"), Launcher.names(tasks().tomorrowTasks()));

		Launcher.row(activity, R.id.tomorrow_tasks, "Read").findViewById(R.id.pull).performClick();
		Launcher.settle(2000);
		assertEquals(List.of("Read"), Launcher.names(tasks().todayTasks()));
		assertTrue(tasks().tomorrowTasks().isEmpty());
	}

	@Test
	public void editModeRenamesDeletesAndReorders() throws Exception {
		launch();
		// Each new task goes to the top, so adding C, B, A and Old gives Old, A, B, C.
		for (String n : new String[] { "C", "B", "A", "Old" }) {
			addToday(n);
		}
		// In edit mode the rows carry te_task_name, which Launcher.row falls back to.
		activity.findViewById(R.id.today_edit_button).performClick();
		Launcher.settle(1000);

		// rename through the dialog
		Launcher.row(activity, R.id.today_tasks, "Old").findViewById(R.id.te_task_name).performClick();
		// The rename dialog's view is the text field itself.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) shadowOf(dialog).getView()).setText("New");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Launcher.settle(1000);
		assertEquals(List.of("New", "A", "B", "C"), Launcher.names(tasks().todayTasks()));

		// an empty name deletes
		Launcher.row(activity, R.id.today_tasks, "New").findViewById(R.id.te_task_name).performClick();
		dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) shadowOf(dialog).getView()).setText("  ");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Launcher.settle(1000);
		assertEquals(List.of("A", "B", "C"), Launcher.names(tasks().todayTasks()));

		// the delete button asks first
		Launcher.row(activity, R.id.today_tasks, "B").findViewById(R.id.delete).performClick();
		dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Launcher.settle(1000);
		assertEquals(List.of("A", "C"), Launcher.names(tasks().todayTasks()));

		// drag A by its grabber below C
		ListView list = (ListView) activity.findViewById(R.id.today_tasks);
		View a = Launcher.row(activity, R.id.today_tasks, "A");
		View c = Launcher.row(activity, R.id.today_tasks, "C");
		View grabber = a.findViewById(R.id.grabber);
		int x = grabber.getLeft() + grabber.getWidth() / 2;
		long down = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x,
				a.getTop() + a.getHeight() / 2, 0));
		// Holding longer than the long-press timeout starts the drag before any move is sent.
		Launcher.settle(ViewConfiguration.getLongPressTimeout() + 200);
		// Moves in 5 px steps from A's middle down to C's bottom, so the list sees every position
		// on the way.
		for (int y = a.getTop() + a.getHeight() / 2; y <= c.getBottom(); y += 5) {
			list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(),
					MotionEvent.ACTION_MOVE, x, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(),
				MotionEvent.ACTION_UP, x, c.getBottom(), 0));
		Launcher.settle(1000);
		// Dropping at C's bottom puts A after C.
		assertEquals(List.of("C", "A"), Launcher.names(tasks().todayTasks()));

		// Leaving edit mode and reloading keep the new order, and the row is found again by its
		// normal-mode id.
		activity.findViewById(R.id.today_edit_button).performClick();
		activity.reloadListView(1, false);
		Launcher.settle(1000);
		assertEquals(List.of("C", "A"), Launcher.names(tasks().todayTasks()));
		assertNotNull(Launcher.row(activity, R.id.today_tasks, "A"));
	}

	@Test
	public void aDragJustIntoTheLowerBandScrollsTheListSlowly() throws Exception {
		launch();
		for (int n = 0; n < 20; n++) {
			// Added straight through the task manager, without the UI, to give the list enough
			// rows to scroll.
			tasks().addTask("Task " + n, DITUtils.getCurrentTime());
		}
		activity.findViewById(R.id.today_edit_button).performClick();
		Launcher.settle(1000);
		ListView list = (ListView) activity.findViewById(R.id.today_tasks);
		View row = list.getChildAt(1);
		View grabber = row.findViewById(R.id.grabber);
		int x = grabber.getLeft() + grabber.getWidth() / 2;
		// The lower band starts at five sixths of the height. For a 600 px list it starts at 500,
		// and the target y a quarter of the way into the band is 525.
		int lower = list.getHeight() * 5 / 6;
		long down = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x,
				row.getTop() + row.getHeight() / 2, 0));
		Launcher.settle(ViewConfiguration.getLongPressTimeout() + 200);
		// First a move to the middle, then two moves to the same point in the band; only the last
		// move is measured.
		int[] ys = { list.getHeight() / 2, lower + (list.getHeight() - lower) / 4,
				lower + (list.getHeight() - lower) / 4 };
		int top = 0;
		for (int y : ys) {
			// top holds child 3's position before each move, so after the loop it holds that
			// position before the third move.
			top = list.getChildAt(3).getTop();
			list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(),
					MotionEvent.ACTION_MOVE, x, y, 0));
			Launcher.settle(100);
		}
		// the band's nearer half moves the list 4 px a step, the farther half 16
		assertEquals(4, top - list.getChildAt(3).getTop());
	}

	@Test
	public void tasksAreKeptAcrossARestartAndTheOldStoreIsTakenOverOnce() throws Exception {
		storeInOldTable("old-1", "From the old store");
		launch();
		addToday("Kept");
		// The row from the old table is taken over and listed below the task added afterwards.
		assertEquals(List.of("Kept", "From the old store"), Launcher.names(tasks().todayTasks()));

		activity.finish();
		// Written after the takeover, so this row must stay out of the task list.
		storeInOldTable("old-2", "Not taken over again");
		// Keeps the same storage but gives a new application object and an empty main queue, as
		// after a process restart.
		DITApplication fresh = Launcher.restartApplication();
		launch();
		// Confirms that RuntimeEnvironment now returns the application from the restart.
		assertTrue(app() == fresh);
		assertEquals(List.of("Kept", "From the old store"), Launcher.names(tasks().todayTasks()));
		assertNotNull(Launcher.row(activity, R.id.today_tasks, "Kept"));
	}

	/**
	 * Inserts with bound arguments, with created_at in seconds, status 0 and not done.
	 */
	private void storeInOldTable(String id, String name) {
		app().getDataHelper().getWritableDatabase().execSQL(
				"INSERT INTO tasks (sync_id, content, status, created_at, task_order, done)"
						+ " VALUES (?, ?, 0, ?, 0, 0)",
				new Object[] { id, name, System.currentTimeMillis() / 1000 });
	}

	@Test
	public void theCoverOpensOnTheFirstStartAndNotAgainWithinADay() throws Exception {
		activity = (DaysActivity) Launcher.launch().get();
		// Checked right after launch, before any settling.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.cover).getVisibility());
		Launcher.settle(3000);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
		// The first showing stores a nonzero time.
		assertTrue(prefs.getLong("cover_last_shows", 0) > 0);
		activity.finish();

		activity = (DaysActivity) Launcher.launch().get();
		// Launching again at once, well within a day of that stored time, keeps the cover hidden.
		assertEquals(View.GONE, activity.findViewById(R.id.cover).getVisibility());
	}

	@Test
	public void theMenuOpensSettingsBuyAndAbout() throws Exception {
		launch();
		// Each menu item's target is read from the next started intent, since the click only
		// records the intent.
		shadowOf(activity).clickMenuItem(R.id.menu_item_settings);
		assertEquals(SettingsActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		shadowOf(activity).clickMenuItem(R.id.menu_item_purchase);
		assertEquals(BuyActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		shadowOf(activity).clickMenuItem(R.id.menu_item_about);
		Intent about = shadowOf(activity).getNextStartedActivity();
		assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());

		// The About screen is built from the recorded intent so its text can be checked.
		AboutActivity screen = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
		View content = screen.findViewById(android.R.id.content);
		assertTrue(shadowOf(content).innerText()
				.contains(screen.getString(R.string.about_page_description)));
	}
}
