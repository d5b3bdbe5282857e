/*
 * Shows today's and tomorrow's task lists side by side in a horizontal scroll panel, one page per
 * list, and connects their add fields, edit buttons and list listeners to this activity. The lists
 * are read from the application's task store. refreshTasks commits edits, saves both lists,
 * broadcasts a task-changed intent and may start an upload. reloadList rebuilds an adapter from
 * the store whenever a sync, a widget or a settings change makes the store newer than the screen.
 * needUpload is set while a sync is under way and is written to shared preferences when the
 * activity pauses or stops, so onCreate can read it back later.
 */
package com.tormevan.android.DoItTomorrow;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

public class DaysActivity extends Activity implements TaskActionListener {
	TaskListView tomorrowList;
	Button todayEditButton;
	Button tomorrowEditButton;
	TaskListView todayList;
	TodayTaskAdapter todayAdapter;
	TomorrowTaskAdapter tomorrowAdapter;
	HorizontalScrollView panel;
	SharedPreferences prefs;
	DITApplication app;
	boolean pendingSync = false;
	boolean pendingUpload = false;
	/**
	 * True while both lists are in edit mode. toggleEditMode flips it, and reloadList passes it to
	 * the new adapters so a rebuild keeps the current mode.
	 */
	boolean editMode = false;
	private boolean syncStarted = false;
	/**
	 * Set by onSyncStarted and cleared by onSyncFinished. While it is true, onPause and onStop
	 * write it to the "needUpload" preference and reloadTasks starts an upload.
	 */
	private boolean needUpload = false;
	int defaultPanelWidth = 640;

	/**
	 * Each list has its own position listener and reorder callback, each holding this activity.
	 * onCreate attaches them to their lists.
	 */
	private TaskListViewListener todayListener = new TodayTasksListener(this);
	private TaskListViewCallback todayCallback = new TodayTasksCallback(this);
	private TaskListViewListener tomorrowListener = new TomorrowTasksListener(
			this);
	private TaskListViewCallback tomorrowCallback = new TomorrowTasksCallback(
			this);

	// Switches both lists between normal and edit mode; leaving edit mode saves the changes.
	static void toggleEditMode(DaysActivity activity) {
		if (!activity.editMode) {
			activity.todayEditButton.setText(activity.getString(R.string.btn_done));
			activity.tomorrowEditButton.setText(activity.getString(R.string.btn_done));
			activity.todayList.startEditing();
			activity.tomorrowList.startEditing();
			activity.editMode = true;
		} else if (activity.editMode) {
			activity.todayEditButton.setText(activity.getString(R.string.btn_normal));
			activity.tomorrowEditButton.setText(activity.getString(R.string.btn_normal));
			((InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE))
					.hideSoftInputFromWindow(activity.todayEditButton.getWindowToken(), 0);
			activity.todayList.stopEditing();
			activity.tomorrowList.stopEditing();
			activity.editMode = false;
			// Runs after stopEditing, so the adapters' final edits are committed and saved in one
			// step.
			activity.refreshTasks();
		}
	}

	final void scrollToToday() {
		// Posted to the panel's queue with a 200 ms delay instead of scrolling at once.
		panel.postDelayed(new ScrollToTodayTask(this), 200);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DisplayMetrics metrics = this.getResources().getDisplayMetrics();
		float density = metrics.density;
		int orientation = this.getResources().getConfiguration().orientation;
		int layoutWidth = this.getResources().getDisplayMetrics().widthPixels;
		// A device without a hardware keyboard is locked to portrait, and the layout below treats
		// it as portrait whatever its current orientation.
		if (this.getResources().getConfiguration().keyboard == Configuration.KEYBOARD_NOKEYS) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			orientation = Configuration.ORIENTATION_PORTRAIT;
		}

		setContentView(R.layout.main);

		// The inset is 40 dp in landscape and 25 dp in portrait, converted to pixels. For example,
		// a density of 1.5 in portrait gives 25 * 1.5 = 37 px.
		int width = 40;
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			width = 25;
		}

		int inset = (int) (width * density);

		LinearLayout llLayout = (LinearLayout) findViewById(R.id.today_container);
		LinearLayout.LayoutParams mParams = (LayoutParams) llLayout
				.getLayoutParams();

		llLayout.setPadding(inset, llLayout.getPaddingTop(),
				llLayout.getPaddingRight(), llLayout.getPaddingBottom());
		// Each container is as wide as the screen, so each list fills one page of the scroll
		// panel. Today's page gets the inset on its left and tomorrow's page on its right.
		mParams.width = layoutWidth;
		mParams.height = LayoutParams.FILL_PARENT;
		llLayout.setLayoutParams(mParams);

		LinearLayout llLayout2 = (LinearLayout) findViewById(R.id.tomorrow_container);
		LinearLayout.LayoutParams mParams2 = (LayoutParams) llLayout2
				.getLayoutParams();

		llLayout2.setPadding(llLayout2.getPaddingLeft(),
				llLayout2.getPaddingTop(), inset,
				llLayout2.getPaddingBottom());

		mParams2.width = layoutWidth;
		mParams2.height = LayoutParams.FILL_PARENT;
		llLayout2.setLayoutParams(mParams2);

		app = (DITApplication) getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// Restores the pending-upload state that onPause or onStop saved.
		needUpload = prefs.getBoolean("needUpload", false);

		todayList = (TaskListView) findViewById(R.id.today_tasks);
		tomorrowList = (TaskListView) findViewById(R.id.tomorrow_tasks);

		todayAdapter = new TodayTaskAdapter(this, app.getTaskStore().getTodayTasks());
		todayAdapter.setListener(this);

		tomorrowAdapter = new TomorrowTaskAdapter(this, app.getTaskStore().getTomorrowTasks());
		tomorrowAdapter.setListener(this);

		panel = (HorizontalScrollView) findViewById(R.id.panel);

		panel.setSmoothScrollingEnabled(true);
		// A zero delay still defers the first scroll until after onCreate returns and the views
		// exist on screen.
		panel.postDelayed(new InitialScrollTask(this), 0);

		final EditText addToday = (EditText) panel
				.findViewById(R.id.et_add_today_task);
		final Button addTodayBtn = (Button) findViewById(R.id.today_add_button);
		
		addTodayBtn.setOnClickListener(new TodayAddClickListener(this,
				addToday, addTodayBtn));

		addToday.setOnFocusChangeListener(new TodayFocusListener(this,
				addTodayBtn, addToday));

		addToday.setOnEditorActionListener(new TodayEditorActionListener(this,
				addToday));

		todayList.setAdapter(todayAdapter);
		todayList.setPositionListener(todayListener);
		todayList.setReorderListener(todayCallback);
		todayList.setup();
		todayList.setMode(1);

		todayEditButton = (Button) findViewById(R.id.today_edit_button);
		todayEditButton.setOnClickListener(new TodayEditClickListener(this));

		final EditText addTomorrow = (EditText) panel
				.findViewById(R.id.et_add_tomorrow_task);

		final Button addTomorrowBtn = (Button) findViewById(R.id.tomorrow_add_button);

		// The tomorrow add listener and focus listener also receive today's field, not only
		// tomorrow's.
		addTomorrowBtn.setOnClickListener(new TomorrowAddClickListener(this,
				addToday, addTomorrow, addTomorrowBtn));

		addTomorrow
				.setOnFocusChangeListener(new TomorrowFocusListener(this,
						addTomorrowBtn, addToday, addTomorrow));

		addTomorrow.setOnEditorActionListener(new TomorrowEditorActionListener(
				this, addTomorrow));

		tomorrowList.setAdapter(tomorrowAdapter);
		tomorrowList.setPositionListener(tomorrowListener);
		tomorrowList.setReorderListener(tomorrowCallback);
		tomorrowList.setup();
		tomorrowList.setMode(2);

		tomorrowEditButton = (Button) findViewById(R.id.tomorrow_edit_button);
		tomorrowEditButton
				.setOnClickListener(new TomorrowEditClickListener(this));

		final ImageView icon = (ImageView) findViewById(R.id.cover);

		// In portrait the cover image is shown and CoverHideTask gets it after 800 ms. In
		// landscape the cover is removed and the panel scrolls to today straight away.
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			findViewById(R.id.cover).setVisibility(View.VISIBLE);
			icon.postDelayed(new CoverHideTask(this,icon), 800);
		} else {
			findViewById(R.id.cover).setVisibility(View.GONE);
			scrollToToday();
		}

	}

	@Override
	protected void onStart() {
		super.onStart();

		// Index 0 holds today's title and index 1 holds tomorrow's.
		String[] days = PriceFormatter.getDayTitles(this);
		((TextView) findViewById(R.id.today_date)).setText(days[0]);
		((TextView) findViewById(R.id.tomorrow_date)).setText(days[1]);

		FlurryAgent.onStartSession(this,
				getString(R.string.flurry_key));
		// With a network and an account the tasks are fetched. With a network and sync enabled but
		// no account, a sync runs instead. Without a network, neither runs.
		if (PriceFormatter.isNetworkAvailable(this) && PriceFormatter.hasAccount(this)) {
			new FetchTasksTask(this, this).execute();
		} else if (PriceFormatter.isNetworkAvailable(this) && PriceFormatter.isSyncEnabled(this)) {
			new SyncTasksTask(this, this).execute();
		}

		FlurryAgent.onStartSession(this,
				getString(R.string.flurry_key));
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Only a true value is written here. The stored flag is not reset from this method.
		if (needUpload) {
			Editor editor = prefs.edit();
			editor.putBoolean("needUpload", true);
			editor.commit();
		}

		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Same save as in onStop. onPause runs first, so the flag is stored even if the process
		// ends before onStop.
		if (needUpload) {
			Editor editor = prefs.edit();
			editor.putBoolean("needUpload", true);
			editor.commit();
		}
	}

	public final void reloadTasks(boolean reloadLists) {
		// Clears the global syncing flag first. When reloadLists is true, both lists are rebuilt
		// from the store in the current edit mode and other components are told that the tasks
		// changed.
		DITApplication.setSyncing(false);
		if (reloadLists) {
			reloadList(1, editMode);
			reloadList(2, editMode);
			sendBroadcast(new Intent(DITSettings.INTENT_TASK_CHANGED));
		}

		// A sync is started whenever there is a network and sync is enabled, whether or not the
		// lists were reloaded.
		if (PriceFormatter.isNetworkAvailable(this)
				&& PriceFormatter.isSyncEnabled(this)) {
			new SyncTasksTask(this, this).execute();
		}

		if (needUpload) {
			new UploadTasksTask(this, this).execute();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// The flag is cleared before the reload so the next resume does not reload again. Only
		// today's list is rebuilt for a task added from the widget.
		if (prefs.getBoolean("widget_added_task", false)) {

			Editor editor = prefs.edit();
			editor.putBoolean("widget_added_task", false);
			editor.commit();

			reloadList(1, editMode);
		}

		// SettingsActivity sets this flag when the font preference changes. Both lists are
		// rebuilt, both add fields pick up the new font, and the flag is cleared so the work
		// happens once.
		if (app.settingsChanged) {
			reloadList(1, editMode);
			reloadList(2, editMode);
			final TaskEditText addTomorrow = (TaskEditText) findViewById(R.id.et_add_tomorrow_task);
			addTomorrow.refreshFont();
			
			final TaskEditText addToday = (TaskEditText) findViewById(R.id.et_add_today_task);
			addToday.refreshFont();
			
			app.settingsChanged = false;
			sendBroadcast(new Intent(DITSettings.INTENT_TASK_CHANGED));
		}
	}

	public final void onSyncFinished(Boolean result) {
		syncStarted = false;
		needUpload = false;
		DITApplication.setSyncing(false);
		// The lists are rebuilt only when the sync reports success. The flags are cleared in every
		// case.
		if (result) {
			reloadList(1, editMode);
			reloadList(2, editMode);
		}

		FlurryAgent.onEvent("Sync", null);
	}

	public final void onSyncStarted() {
		syncStarted = true;

		// The global syncing flag is raised only with a network and an account, but needUpload is
		// set either way.
		if (PriceFormatter.isNetworkAvailable(this) && PriceFormatter.hasAccount(this)) {
			DITApplication.setSyncing(true);
		}

		needUpload = true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.settings, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		// An id not listed leaves handled false, so the menu item is not treated as consumed.
		switch (item.getItemId()) {
		case R.id.settings:
			startActivity(new Intent(this, SettingsActivity.class));
			handled = true;
			break;
		case R.id.purchase:
			Intent intent = new Intent(this, BuyActivity.class);
			intent.putExtra("come_from", "Menu");
			startActivity(intent);
			handled = true;
			break;
		case R.id.about:
			startActivity(new Intent(this, AboutActivity.class));
			handled = true;
			break;
		}
		return handled;
	}

	protected final void refreshTasks() {
		// Pending edits are committed before getTasks, so the saved lists include what is being
		// typed.
		todayAdapter.commitEdits();
		tomorrowAdapter.commitEdits();

		app.getTaskStore().saveTasks(todayAdapter.getTasks(), tomorrowAdapter.getTasks());

		sendBroadcast(new Intent(DITSettings.INTENT_TASK_CHANGED));

		// An upload starts only when the tasks are marked changed and an account exists. This
		// method does not reset tasksChanged.
		if (app.tasksChanged) {
			if(PriceFormatter.hasAccount(this))
				new UploadTasksTask(this, this).execute();
		}
	}

	public final void markChangedAndRefresh() {
		app.tasksChanged = true;
		refreshTasks();
	}

	@Override
	public final void setTaskTimestamp(long ts) {
		app.getTaskStore().setTimestamp(ts);
		app.tasksChanged = true;
	}

	@Override
	public final void deleteTomorrowTask(Task task) {
		// The task pushed is the one removeTask returns, not necessarily the argument passed in.
		task = tomorrowAdapter.removeTask(task);
		new PushTaskTask(this, this).execute(task);
	}

	@Override
	public final void deleteTodayTask(Task task) {
		task = todayAdapter.removeTask(task);
		new PushTaskTask(this, this).execute(task);
	}

	@Override
	public final void syncTask(Task task) {
		new PushTaskTask(this, this).execute(task);
	}

	/**
	 * which is 1 for today and 2 for tomorrow; any other value does nothing. isEditingMode puts
	 * the new adapter into edit mode.
	 */
	private void reloadList(int which, boolean isEditingMode) {
		switch (which) {
		case 1:
			todayAdapter = new TodayTaskAdapter(this, app.getTaskStore().getTodayTasks());
			todayAdapter.setListener(this);
			if (isEditingMode) {
				todayAdapter.setEditMode(true);
			}
			todayList.setAdapter(todayAdapter);
			break;
		case 2: {
			// Records the first visible row and its pixel offset before the adapter is swapped,
			// then restores them, so tomorrow's list keeps its scroll position. For example, row 5
			// scrolled up by 12 px gives top = -12 and setSelectionFromTop(5, -12). Today's list
			// is not restored this way.
			int currentItem = tomorrowList.getFirstVisiblePosition();
			View v = tomorrowList.getChildAt(0);
			// An empty list has no child row, so the offset defaults to 0.
			int top = (v == null) ? 0 : v.getTop();
			tomorrowAdapter = new TomorrowTaskAdapter(this, app.getTaskStore().getTomorrowTasks());
			tomorrowAdapter.setListener(this);
			if (isEditingMode) {
				tomorrowAdapter.setEditMode(true);
			}
			tomorrowList.setAdapter(tomorrowAdapter);
			tomorrowList.setSelectionFromTop(currentItem, top);
		}
		}
	}
	
	@Override
	 public void onConfigurationChanged(Configuration newConfig) {
	      DisplayMetrics metrics = this.getResources().getDisplayMetrics();
			float density = metrics.density;
			// Read from the display before setRequestedOrientation is called, and used only in the
			// landscape branch.
			int layoutWidth = this.getResources().getDisplayMetrics().widthPixels;

	       // When a hardware keyboard is exposed, the screen goes to landscape with the alternate
	       // background, a 40 dp inset and pages as wide as the screen. Otherwise it goes to
	       // portrait with the default background, a 25 dp inset, and both pages as wide as the
	       // day_container_width dimension.
	       if(newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
	    	   this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	    	   LinearLayout mainLayout = (LinearLayout) findViewById(R.id.days_container);
	    	   mainLayout.setBackgroundResource(R.drawable.bg_nocoffe);
	    	   
	    	   LinearLayout llLayout = (LinearLayout) findViewById(R.id.today_container);
		       LinearLayout.LayoutParams mParams = (LayoutParams) llLayout.getLayoutParams();
		       
		   	  int inset = (int) (40 * density);
		   	   
		   	   llLayout.setPadding(inset, llLayout.getPaddingTop(),
		   			   llLayout.getPaddingRight(), llLayout.getPaddingBottom());
		       mParams.width = layoutWidth;
		       mParams.height = LayoutParams.FILL_PARENT;
		       llLayout.setLayoutParams(mParams);
		       
		       LinearLayout llLayout2 = (LinearLayout) findViewById(R.id.tomorrow_container);
		       LinearLayout.LayoutParams mParams2 = (LayoutParams) llLayout2.getLayoutParams();
		       
		       llLayout2.setPadding(llLayout2.getPaddingLeft(), llLayout2.getPaddingTop(),
		    		   inset, llLayout2.getPaddingBottom());
		       
		       mParams2.width = layoutWidth ;
		       mParams2.height = LayoutParams.FILL_PARENT;
		       llLayout2.setLayoutParams(mParams2);
	       } else {
	    	    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    	    LinearLayout mainLayout = (LinearLayout) findViewById(R.id.days_container);
		    	   mainLayout.setBackgroundResource(R.drawable.background);
		    	   
		    	   LinearLayout llLayout = (LinearLayout) findViewById(R.id.today_container);
			       LinearLayout.LayoutParams mParams = (LayoutParams) llLayout.getLayoutParams();
			       
			   	  int inset = (int) (25 * density);
			   	   
			   	   llLayout.setPadding(inset, llLayout.getPaddingTop(),
			   			   llLayout.getPaddingRight(), llLayout.getPaddingBottom());
			       
			       mParams.width = this.getResources().getDimensionPixelOffset(R.dimen.day_container_width);
			       mParams.height = LayoutParams.FILL_PARENT;
			       llLayout.setLayoutParams(mParams);
			       
			       LinearLayout llLayout2 = (LinearLayout) findViewById(R.id.tomorrow_container);
			       llLayout2.setPadding(llLayout2.getPaddingLeft(), llLayout2.getPaddingTop(),
			    		   inset, llLayout2.getPaddingBottom());
			       
			       LinearLayout.LayoutParams mParams2 = (LayoutParams) llLayout2.getLayoutParams();
			       // Tomorrow's page copies today's width, so both pages stay the same size.
			       mParams2.width = mParams.width;
			       mParams2.height = LayoutParams.FILL_PARENT;
			       llLayout2.setLayoutParams(mParams2);
	       }
		 
		   super.onConfigurationChanged(newConfig);
	    }
	
}
