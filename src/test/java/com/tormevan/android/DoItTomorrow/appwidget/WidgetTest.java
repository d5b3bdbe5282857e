/*
 * Places the 1x1, 3x3 and 4x4 home-screen widgets through Robolectric's AppWidgetManager shadow.
 * Native graphics mode renders real pixels, so the tests check what each widget draws by comparing
 * the bitmaps in its views. Purchases are recorded through the billing response handler and
 * announced by broadcast, and tasks are added through the application's task manager.
 * Launcher.settle follows each change so the asynchronous redraw has finished. Taps are checked by
 * the activity intent they start.
 */
package com.tormevan.android.DoItTomorrow.appwidget;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.tormevan.android.DoItTomorrow.Backend;
import com.tormevan.android.DoItTomorrow.DITApplication;
import com.tormevan.android.DoItTomorrow.DITSettings;
import com.tormevan.android.DoItTomorrow.Launcher;
import com.tormevan.android.DoItTomorrow.R;
import com.tormevan.android.DoItTomorrow.activity.AddTaskActivity;
import com.tormevan.android.DoItTomorrow.activity.BuyActivity;
import com.tormevan.android.DoItTomorrow.activity.DaysActivity;
import com.tormevan.android.DoItTomorrow.entity.Task;
import com.tormevan.android.DoItTomorrow.interfaces.ILocalTaskManager;
import com.tormevan.android.DoItTomorrow.purchase.common.PurchaseState;
import com.tormevan.android.DoItTomorrow.purchase.google.ResponseHandler;
import com.tormevan.android.DoItTomorrow.sync.SyncService;
import com.tormevan.android.DoItTomorrow.utils.DITUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The three home-screen widgets, placed as a launcher places them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetTest {

	/**
	 * Root views of the three widgets, in the order place() returns them; tapping a root opens the
	 * buy screen or the main screen.
	 */
	private static final int[] FRAMES = { R.id.widget_1x1, R.id.widget_3x3, R.id.widget_4x4 };
	/**
	 * Shadow of the app's AppWidgetManager, playing the home screen; set again before each test.
	 */
	private ShadowAppWidgetManager launcher;

	@Before
	public void homeScreen() throws Exception {
		Backend.ensureRunning();
		Launcher.nameNetworks(app());
		launcher = shadowOf(AppWidgetManager.getInstance(app()));
	}

	private static DITApplication app() {
		return (DITApplication) RuntimeEnvironment.getApplication();
	}

	private static ILocalTaskManager tasks() {
		return app().getTaskManager();
	}

	/** The 1x1, 3x3 and 4x4 widgets, in that order. */
	private int[] place() {
		// Creating a widget runs its provider's update, so each is drawn at once from the current
		// tasks and purchases.
		return new int[] { launcher.createWidget(DITWidget1x1Provider.class, R.layout.dit_widget_1x1),
				launcher.createWidget(DITWidget3x3Provider.class, R.layout.dit_widget_3x3),
				launcher.createWidget(DITWidget4x4Provider.class, R.layout.dit_widget_4x4) };
	}

	/** As the billing flow records a purchase. */
	private static void record(String product) {
		// The order id is built from the product, so recording the same product twice reuses one
		// order id.
		ResponseHandler.purchaseResponse(app(), PurchaseState.PURCHASED, product, "order-" + product,
				System.currentTimeMillis(), null);
	}

	/** As the purchase observer tells the widgets. */
	private static void announce(String product) throws Exception {
		// The broadcast carries the product ids as an ArrayList extra under "widget_id".
		ArrayList<String> ids = new ArrayList<String>(List.of(product));
		app().sendBroadcast(new Intent(DITSettings.INTENT_WIDGET_BOUGHT).putExtra("widget_id", ids));
		Launcher.settle(100);
	}

	private Bitmap image(int widget, int view) {
		// The cast below fails if the view holds anything other than a BitmapDrawable.
		ImageView v = (ImageView) launcher.getViewFor(widget).findViewById(view);
		return ((BitmapDrawable) v.getDrawable()).getBitmap();
	}

	/** The badge of the 1x1, the task images of the 3x3 and 4x4. */
	private Bitmap[] drawn(int[] id) {
		return new Bitmap[] { image(id[0], R.id.widget_1x1), image(id[1], R.id.iv_task),
				image(id[2], R.id.iv_task) };
	}

	/** "s" for each widget drawn the same, "d" for each drawn differently. */
	private static String compare(Bitmap[] a, Bitmap[] b) {
		// Builds one letter per index of a; for example, pairs where only the second bitmaps
		// differ give "sds".
		String r = "";
		for (int i = 0; i < a.length; i++) {
			r += a[i].sameAs(b[i]) ? "s" : "d";
		}
		return r;
	}

	private static boolean blank(Bitmap b) {
		// A blank bitmap equals a freshly created one of the same size and config, which starts
		// fully transparent.
		return b.sameAs(Bitmap.createBitmap(b.getWidth(), b.getHeight(), b.getConfig()));
	}

	/** The lines of text drawn fully opaque: runs of pixel rows that hold a pixel of full alpha. */
	private static int opaqueLines(Bitmap b) {
		int lines = 0;
		boolean inLine = false;
		for (int y = 0; y < b.getHeight(); y++) {
			boolean opaque = false;
			for (int x = 0; x < b.getWidth() && !opaque; x++) {
				opaque = Color.alpha(b.getPixel(x, y)) == 255;
			}
			// A line is counted on the row where an opaque run starts; rows opaque, opaque, clear,
			// opaque give 2.
			lines += opaque && !inLine ? 1 : 0;
			inLine = opaque;
		}
		return lines;
	}

	private int visibility(int widget, int view) {
		return launcher.getViewFor(widget).findViewById(view).getVisibility();
	}

	private Intent tap(int widget, int view) {
		launcher.getViewFor(widget).findViewById(view).performClick();
		return shadowOf(app()).getNextStartedActivity();
	}

	/** Adds tasks to today until n are open. */
	private static void openTasks(int n) throws Exception {
		// The count is read again each pass, so a smaller n than already open adds nothing.
		while (tasks().getTodayTaskCountForWidget() < n) {
			// Names use the count before adding, so successive tasks are Task 0, Task 1 and so on.
			tasks().addTask("Task " + tasks().getTodayTaskCountForWidget(), DITUtils.getCurrentTime());
		}
		Launcher.settle(300);
	}

	/** Whether renaming today's open task at the index changes the widget's task image. */
	private boolean renameShows(int widget, int index) throws Exception {
		Bitmap before = image(widget, R.id.iv_task);
		// Indexes today's open tasks in the order the widget lists them.
		Task task = tasks().todayTasksForWidget().get(index);
		tasks().updateTask(task, task.getName() + " renamed");
		Launcher.settle(300);
		return !before.sameAs(image(widget, R.id.iv_task));
	}

	@Test
	public void unboughtWidgetsAskForThePurchaseAndBoughtOnesShowTodaysOpenTasks() throws Exception {
		int[] id = place();
		String[] from = { "Widget1x1", "Widget3x3", "Widget4x4" };
		// With no tasks the 1x1 badge draws nothing.
		assertTrue(blank(image(id[0], R.id.widget_1x1)));
		Bitmap[] none = drawn(id);
		openTasks(1);
		// One open task makes the unbought 1x1 draw its question image.
		Bitmap question = image(id[0], R.id.widget_1x1);
		assertFalse(blank(question));
		openTasks(2);
		Bitmap[] unbought = drawn(id);
		// Going from one to two tasks changes no unbought widget: the 1x1 keeps its question and
		// the larger ones the image they had with no tasks.
		assertEquals("sss", compare(new Bitmap[] { question, none[1], none[2] }, unbought));
		for (int i = 0; i < 3; i++) {
			// Every unbought widget's root opens BuyActivity and names the widget that asked in
			// "come_from".
			Intent buy = tap(id[i], FRAMES[i]);
			assertEquals(BuyActivity.class.getName(), buy.getComponent().getClassName());
			assertEquals(from[i], buy.getStringExtra("come_from"));
			if (i > 0) {
				assertFalse(blank(unbought[i]));
				assertEquals(View.INVISIBLE, visibility(id[i], R.id.btn_add));
				assertEquals(View.INVISIBLE, visibility(id[i], R.id.today_title));
			}
		}

		record("w1x1.1");
		record("w3x3.1");
		record("w4x4.1");
		openTasks(3);
		// Once bought, every widget draws differently from its unbought image, now showing the
		// three tasks.
		assertEquals("ddd", compare(unbought, drawn(id)));
		for (int i = 0; i < 3; i++) {
			assertEquals(DaysActivity.class.getName(),
					tap(id[i], FRAMES[i]).getComponent().getClassName());
			if (i > 0) {
				assertEquals(View.VISIBLE, visibility(id[i], R.id.btn_add));
				assertEquals(View.VISIBLE, visibility(id[i], R.id.today_title));
			}
		}

		// the 3x3 lists six, the 4x4 nine; past that the last row is the "more" line
		openTasks(6);
		// At six tasks the sixth row is a name, so renaming it shows; at seven that row becomes
		// the more line and the rename no longer shows, while the first row still does.
		assertTrue(renameShows(id[1], 5));
		openTasks(7);
		assertFalse(renameShows(id[1], 5));
		assertTrue(renameShows(id[1], 0));
		// The 4x4 likewise shows its ninth task at nine tasks and replaces it with the more line
		// at ten.
		openTasks(9);
		assertTrue(renameShows(id[2], 8));
		// The probe point is given in dp and scaled by the density to pixels.
		float dp = app().getResources().getDisplayMetrics().density;
		int red = 0xFFA24040; // inside the wide badge, outside the round one
		// Below ten tasks the probe point lacks the badge colour; at ten it has it.
		assertNotEquals(red, image(id[0], R.id.widget_1x1).getPixel((int) (42 * dp), (int) (14 * dp)));
		openTasks(10);
		assertFalse(renameShows(id[2], 8));
		assertEquals(red, image(id[0], R.id.widget_1x1).getPixel((int) (42 * dp), (int) (14 * dp)));
		// 99 and 100 draw differently and 101 draws the same as 100, so the badge stops changing
		// from 100 up.
		openTasks(99);
		Bitmap ninetyNine = image(id[0], R.id.widget_1x1);
		openTasks(100);
		Bitmap infinity = image(id[0], R.id.widget_1x1);
		assertFalse(ninetyNine.sameAs(infinity));
		openTasks(101);
		assertTrue(infinity.sameAs(image(id[0], R.id.widget_1x1)));
	}

	@Test
	public void theAddHintAndTheMoreLineOfTheBoughtFourByFourAreDrawnInTheirOpaqueColours()
			throws Exception {
		// Bought before placing, so the 4x4 is drawn as bought by its first update.
		record("w4x4.1");
		int[] id = place();
		assertEquals(1, opaqueLines(image(id[2], R.id.btn_add)));
		openTasks(10);
		// eight names and the "more" line
		assertEquals(9, opaqueLines(image(id[2], R.id.iv_task)));
	}

	@Test
	public void addingFinishingAndMovingATaskOnTheMainScreenRedrawsTheWidgets() throws Exception {
		// The pack alone makes all three widgets bought.
		record("wpack.1");
		DaysActivity activity = (DaysActivity) Launcher.launch().get();
		Launcher.settle(3000);
		int[] id = place();
		Bitmap[] empty = drawn(id);
		((EditText) activity.findViewById(R.id.et_task)).setText("Walk the dog");
		// Adding a task on the main screen redraws all three widgets.
		activity.findViewById(R.id.today_add_button).performClick();
		Launcher.settle(1000);
		Bitmap[] one = drawn(id);
		assertEquals("ddd", compare(empty, one));

		ListView today = (ListView) activity.findViewById(R.id.today_tasks);
		// Tapping the task's name marks it done; only open tasks are drawn, so the widgets match
		// the empty drawing.
		today.getChildAt(1).findViewById(R.id.task_name).performClick();
		Launcher.settle(1000);
		assertEquals("sss", compare(empty, drawn(id)));
		// A second tap reopens the task and the widgets match the one-task drawing.
		today.getChildAt(1).findViewById(R.id.task_name).performClick();
		Launcher.settle(1000);
		assertEquals("sss", compare(one, drawn(id)));
		// The push button moves the task off today, so the widgets are empty again.
		today.getChildAt(1).findViewById(R.id.push).performClick();
		Launcher.settle(2000);
		assertEquals("sss", compare(empty, drawn(id)));
	}

	@Test
	public void aPurchaseRedrawsTheWidgetsOfItsIdOrAllForThePack() throws Exception {
		int[] id = place();
		openTasks(1);
		// The unbought 1x1's question image, kept to see when the 1x1 is redrawn.
		Bitmap question = image(id[0], R.id.widget_1x1);
		record("w1x1.1");
		record("w3x3.1");
		// Announcing the 3x3 redraws only the 3x3: its add button appears, while the recorded but
		// unannounced 1x1 keeps its question image.
		announce("w3x3.1");
		assertEquals(View.VISIBLE, visibility(id[1], R.id.btn_add));
		assertTrue(question.sameAs(image(id[0], R.id.widget_1x1)));
		announce("w1x1.1");
		assertFalse(question.sameAs(image(id[0], R.id.widget_1x1)));

		// Recording the pack alone doesn't redraw the 4x4; only the pack's announcement does.
		record("wpack.1");
		assertEquals(View.INVISIBLE, visibility(id[2], R.id.btn_add));
		announce("wpack.1");
		assertEquals(View.VISIBLE, visibility(id[2], R.id.btn_add));
	}

	@Test
	public void taskSyncPullsTheServersListUnlessASyncRuns() throws Exception {
		Backend.ensureRunning();
		String email = Backend.newEmail();
		// Makes the server account with an empty list and stores its credentials, so the launched
		// app signs in and syncs.
		assertEquals(200, Backend.call("POST", "tasks", email, "secret", "[]").status);
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("email_address", email)
				.putString("password", "secret").commit();
		Launcher.launch();
		Launcher.settle(4000);
		// A task added on the server, as another device would, after the app's own sync has run.
		Backend.call("POST", "tasks", email, "secret", "[{\"id\":\"other-1\",\"content\":"
				+ "\"From the other device\",\"done\":false,\"order\":0,\"created_at\":0,"
				+ "\"last_modified\":0,\"order_last_modified\":0,\"delay\":0,\"appears_on_day\":\"\"}]");

		// While the flag says a sync is running, the task sync broadcast pulls nothing.
		app().isSyncRunning = true;
		app().sendBroadcast(new Intent(DITSettings.INTENT_TASK_SYNC));
		Launcher.settle(3000);
		assertTrue(tasks().todayTasks().isEmpty());
		app().isSyncRunning = false;
		// With the flag cleared, the same broadcast pulls the server's list into today.
		app().sendBroadcast(new Intent(DITSettings.INTENT_TASK_SYNC));
		Launcher.settle(3000);
		assertEquals(List.of("From the other device"), Launcher.names(tasks().todayTasks()));
	}

	@Test
	public void theAddButtonOpensTheAddTaskScreenWhichAddsToToday() throws Exception {
		record("wpack.1");
		int[] id = place();
		assertEquals(AddTaskActivity.class.getName(),
				tap(id[2], R.id.btn_add).getComponent().getClassName());
		Intent add = tap(id[1], R.id.btn_add);
		assertEquals(AddTaskActivity.class.getName(), add.getComponent().getClassName());
		// Each row is the text typed and the button pressed: padded text saved, blank text saved,
		// text cancelled.
		String[][] inputs = { { "  Call Bob ", "save" }, { "   ", "save" }, { "Not this", "cancel" } };
		for (String[] input : inputs) {
			// Each screen is built from the same tap intent, as three separate visits.
			AddTaskActivity screen = Robolectric.buildActivity(AddTaskActivity.class, add).setup().get();
			((EditText) screen.findViewById(R.id.et_task)).setText(input[0]);
			screen.findViewById(input[1].equals("save") ? R.id.save : R.id.cancel).performClick();
			assertTrue(screen.isFinishing());
		}
		Launcher.settle(500);
		// Only the first input was added, trimmed; the blank and the cancelled ones add nothing.
		assertEquals(List.of("Call Bob"), Launcher.names(tasks().todayTasks()));
	}

	@Test
	public void aWidgetUpdateStartsSyncServiceWhichReloadsTheTasks() throws Exception {
		Task saved = new Task(); // as an earlier run left it in tasks.data
		long now = DITUtils.getCurrentTime();
		saved.setName("Saved earlier");
		saved.setSyncId("saved-1");
		saved.setStatus(0);
		saved.setDone(false);
		saved.setOrder(0);
		saved.setDate(now);
		saved.setUpdatedAt(now);
		saved.setDelay(now);
		saved.setOrderLastModified(now);
		// Serializes the list as an ArrayList into tasks.data in the app's files directory.
		try (ObjectOutputStream out = new ObjectOutputStream(
				new FileOutputStream(new File(app().getFilesDir(), "tasks.data")))) {
			out.writeObject(new ArrayList<Task>(List.of(saved)));
		}

		int widget = launcher.createWidget(DITWidget1x1Provider.class, R.layout.dit_widget_1x1);
		// The new widget draws blank because the saved task isn't loaded yet, and its update
		// starts SyncService.
		assertTrue(blank(image(widget, R.id.widget_1x1)));
		Intent service = shadowOf(app()).getNextStartedService();
		assertEquals(SyncService.class.getName(), service.getComponent().getClassName());
		// Robolectric doesn't run started services, so the service is built from the recorded
		// intent and given one start command.
		Robolectric.buildService(SyncService.class, service).create().startCommand(0, 1);
		Launcher.settle(1000);
		assertEquals(List.of("Saved earlier"), Launcher.names(tasks().todayTasks()));
		assertFalse(blank(image(widget, R.id.widget_1x1)));
	}
}
