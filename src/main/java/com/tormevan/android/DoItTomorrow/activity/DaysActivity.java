/*
 * Shows two task lists side by side, today and tomorrow, inside a horizontal scroll panel, and
 * lets the user add, reorder and edit tasks in them. onCreate counts launches in the default
 * shared preferences and builds one adapter per list over the task manager's today and tomorrow
 * tasks. It registers change listeners so the manager's callbacks refresh those adapters, sizes
 * both containers to the screen, and calls initUI to wire the edit fields, buttons and
 * drag-and-drop before calling loadData. In portrait, at most once a day, a cover image flips away
 * and the panel scrolls back from the far end to today. The Settings screen returns a bit-flag
 * result code that onActivityResult splits into push, reload and redraw steps, and sounds go
 * through one static SoundManager.
 */
package com.tormevan.android.DoItTomorrow.activity;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.format.DateUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.tormevan.android.DoItTomorrow.AboutActivity;
import com.tormevan.android.DoItTomorrow.DITApplication;
import com.tormevan.android.DoItTomorrow.DITSettings;
import com.tormevan.android.DoItTomorrow.R;
import com.tormevan.android.DoItTomorrow.adapter.TaskListAdapter;
import com.tormevan.android.DoItTomorrow.adapter.TodayListAdapter;
import com.tormevan.android.DoItTomorrow.adapter.TomorrowListAdapter;
import com.tormevan.android.DoItTomorrow.entity.Task;
import com.tormevan.android.DoItTomorrow.interfaces.IDataChangedListener;
import com.tormevan.android.DoItTomorrow.interfaces.ILocalTaskManager;
import com.tormevan.android.DoItTomorrow.interfaces.IPlaySound;
import com.tormevan.android.DoItTomorrow.utils.DITUtils;
import com.tormevan.android.DoItTomorrow.widget.Rotate3dAnimation;
import com.tormevan.android.DoItTomorrow.widget.TaskEditText;
import com.tormevan.android.DoItTomorrow.widget.TaskListView;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.UUID;

/**
 * Serves as the click listener for both add buttons and implements IPlaySound so sounds can be
 * requested through playSound; deprecation warnings are suppressed because deprecated APIs such as
 * FILL_PARENT are used below.
 */
@SuppressWarnings("deprecation")
public class DaysActivity extends Activity implements OnClickListener, IPlaySound  {

	/**
	 * Log tag, taken from the simple class name.
	 */
	public static final String TAG = DaysActivity.class.getSimpleName();
	/**
	 * Supplies the task manager, the sound setting and the data helper; onResume fetches it again
	 * if it is null.
	 */
	private DITApplication app;

	// ===========================================================
	// UI
	// ===========================================================

	private HorizontalScrollView panel;

	/**
	 * Both adapter fields are replaced wholesale by reloadListView, so the listeners below always
	 * read the field rather than keeping their own reference.
	 */
	private TaskListAdapter mTodayAdapter;
	private TaskListAdapter mTomorrowAdapter;
	private TaskListView mTodayListView;
	private TaskListView mTomorrowListView;
	/**
	 * The single source for both lists; each adapter receives it through setTaskManager, and adds,
	 * reorders and pushes all go through it.
	 */
	protected ILocalTaskManager mTaskManager;
	protected SharedPreferences mPrefs;

	/**
	 * These edit fields live in list header views inflated in onCreate, not in the main layout, so
	 * they are looked up on the header views.
	 */
	protected TaskEditText mTodayEditText;
	protected Button mTodayAddButton;
	private Button mTodayEditButton;
	protected TaskEditText mTomorrowEditText;
	protected Button mTomorrowAddButton;
	private Button mTomorrowEditButton;

	/**
	 * Set by the drag listener and cleared by the drop listener only when the task actually moved.
	 */
	private boolean isTodayDragging = false;
	private boolean isTomorrowDragging = false;
	/**
	 * Shared edit-mode state for both lists, flipped by toggleEdit and passed to reloadListView so
	 * a rebuilt adapter keeps edit mode.
	 */
	private boolean isEditing = false;
	
	/**
	 * Length in milliseconds of the scroll-back countdown in movePanelToLeft; initUI sets it to
	 * twice the panel width so the remaining milliseconds can serve directly as the scroll x
	 * offset.
	 */
	private int maxTime = 640;
	/**
	 * Starts as the device orientation and is forced to portrait in onCreate when there is no
	 * hardware keyboard.
	 */
	private int mOrientation;

	/**
	 * Becomes true on the first typed character so the today button swap runs once per entry;
	 * reset to false after a today task is added.
	 */
	protected boolean mIsTyping = false;
	/**
	 * Reset to false after a tomorrow task is added from the keyboard action or the add button.
	 */
	protected boolean mIsTomorrowTyping = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stores this instance in the static field so the static showPage can reach it.
		DaysActivity.daysactivity = this;

		app = (DITApplication) getApplication();

		// C2DM registration
		registerC2DM();

		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// first launch: create a device id, otherwise count the launch
		Editor editor = mPrefs.edit();
		// An empty stored id marks the first launch: a random UUID, the install time and a use
		// count of 1 are saved; on later launches only the count is incremented, e.g. 4 becomes 5.
		String deviceID = mPrefs.getString("pref_uuid", "");
		if (deviceID.equalsIgnoreCase("")) {
			deviceID = "" + UUID.randomUUID();
			editor.putString("pref_uuid", deviceID);
			editor.putLong("first_installed", DITUtils.getCurrentTime());
			editor.putInt("times_used", 1);
			editor.commit();
		} else {
			int t = mPrefs.getInt("times_used", 0);
			editor.putInt("times_used", t + 1);

			editor.commit();

		}
		// Must run before any playback; it creates the shared SoundManager only when sound is
		// enabled and none exists yet.
		initSound();		
		

		// Screen density, used below to turn padding in dp into pixels.
		float density = this.getResources().getDisplayMetrics().density;
		mOrientation = this.getResources().getConfiguration().orientation;
		mTaskManager = app.getTaskManager();

		// The adapters are created and the delegates registered before any data load, so change
		// callbacks from the manager always find an adapter to notify.
		mTodayAdapter = new TodayListAdapter(this, mTaskManager.todayTasks());
		mTomorrowAdapter = new TomorrowListAdapter(this,
				mTaskManager.tomorrowTasks());
		mTaskManager.setTodayDelegate(mTodayDataChangedListener);
		mTaskManager.setTomorrowDelegate(mTomorrowDataChangedListener);
		mTodayAdapter.setTaskManager(mTaskManager);
		mTomorrowAdapter.setTaskManager(mTaskManager);

		// Each day container is given the full screen width, so the horizontal panel shows exactly
		// one day per screen.
		int width = this.getResources().getDisplayMetrics().widthPixels;
		// Devices without a hardware keyboard are locked to portrait, and mOrientation is
		// overwritten so the padding and animation checks below treat them as portrait.
		if (this.getResources().getConfiguration().keyboard == Configuration.KEYBOARD_NOKEYS) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			mOrientation = Configuration.ORIENTATION_PORTRAIT;
		}
		this.setContentView(R.layout.main);	

		int paddingDp = 40;
		// paddingDp is 25 in portrait and 40 otherwise, and is scaled by density and truncated:
		// 25 dp at density 1.5 gives 37 px.
		if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
			paddingDp = 25;
		}

		int padding = 0;
		// Only the outer edges get padding: today's container on the left and tomorrow's container
		// on the right.
		LinearLayout today_container = (LinearLayout) findViewById(R.id.today_container);
		LinearLayout.LayoutParams tl = (LinearLayout.LayoutParams) today_container
				.getLayoutParams();
		padding = (int) (paddingDp * density);
		today_container.setPadding(padding, today_container.getPaddingTop(),
				today_container.getPaddingRight(),
				today_container.getPaddingBottom());
		tl.width = width;
		tl.height = LinearLayout.LayoutParams.FILL_PARENT;
		today_container.setLayoutParams(tl);

		LinearLayout tomorrow_container = (LinearLayout) findViewById(R.id.tomorrow_container);
		LinearLayout.LayoutParams ttl = (LinearLayout.LayoutParams) tomorrow_container
				.getLayoutParams();
		tomorrow_container.setPadding(tomorrow_container.getPaddingLeft(),
				tomorrow_container.getPaddingTop(), padding,
				tomorrow_container.getPaddingBottom());
		ttl.width = width;
		ttl.height = LinearLayout.LayoutParams.FILL_PARENT;
		tomorrow_container.setLayoutParams(ttl);

		mTodayListView = (TaskListView) findViewById(R.id.today_tasks);
		mTomorrowListView = (TaskListView) findViewById(R.id.tomorrow_tasks);

		// Header views are added here, before initUI calls setAdapter; ListView has long required
		// addHeaderView to come before setAdapter.
		final View header = this.getLayoutInflater().inflate(
				R.layout.add_task_header, null);
		mTodayEditText = (TaskEditText) header.findViewById(R.id.et_task);
		mTodayListView.addHeaderView(header, null, true);

		View header2 = this.getLayoutInflater().inflate(
				R.layout.add_task_header2, null);
		mTomorrowEditText = (TaskEditText) header2.findViewById(R.id.et_task2);
		mTomorrowListView.addHeaderView(header2, null, true);
		// Runs after both edit fields are found, because it attaches listeners to them.
		this.initUI();

		final ImageView cover = (ImageView) this.findViewById(R.id.cover);		
		// Uses the same test as initUI, which has already pre-scrolled the panel to its far end;
		// both calls return the same answer because the timestamp is saved only later, in
		// movePanelToLeft.
		if (mOrientation == Configuration.ORIENTATION_PORTRAIT && isAnimNeeded()) {
			this.findViewById(R.id.cover).setVisibility(View.VISIBLE);

			// The posted delay runs the animation after layout, when getWidth and getHeight return
			// measured sizes, and then the cover is turned from 0 to -90 degrees about its centre.
			cover.postDelayed(new Runnable() {
				@Override
				public void run() {

					final float X = cover.getWidth();
					final float Y = cover.getHeight();

					final Animation flip = new Rotate3dAnimation(0, -90,
							X / 2f, Y / 2f, -X);
					flip.setDuration(700);
					flip.setAnimationListener(new AnimationListener() {
						public void onAnimationStart(Animation animation) {
							if (app.isSoundEnabled() && s_soundManager != null) {
								playSound(0); // play sound soon after start
												// animation
							}
						}
						public void onAnimationRepeat(Animation animation) {
						}
						public void onAnimationEnd(Animation animation) {
							// When the flip ends, the panel scrolls back to today and the show
							// time is saved.
							movePanelToLeft();
						}
					});
					cover.startAnimation(flip);
					cover.setVisibility(View.GONE);
				}

			}, 800);
		} else {
			this.findViewById(R.id.cover).setVisibility(View.GONE);
		}
		// Loading is started only after the delegates and adapters are in place, so its change
		// notifications reach lists that are already attached.
		mTaskManager.loadData();
	}

	/**
	 * Returns true when more than one day has passed since the cover was last shown.
	 */
	private boolean isAnimNeeded() {
		long now = DITUtils.getCurrentTime();
		long t = mPrefs.getLong("cover_last_shows", 0);
		Log.i(TAG, "now:" + now + "saved:" + t);
		
		// The cover animation plays at most once per day. When "cover_last_shows" is missing, t is
		// 0 and the check passes, so the first launch always animates.
		if(now - t > DateUtils.DAY_IN_MILLIS)
			return true;
		else
			return false;		
	}


	@Override
	public void onResume() {
		super.onResume();
		this.initSound();
		// Rebuilds only what is missing; after a normal onCreate none of these fields is null, so
		// only initSound has an effect.
		if (app == null) {
			app = (DITApplication) this.getApplication();
		}
		if (mTaskManager == null) {
			mTaskManager = app.getTaskManager();
		}
		if (mTodayAdapter == null) {
			mTodayAdapter = new TodayListAdapter(DaysActivity.this,
					mTaskManager.todayTasks());
			mTaskManager.setTodayDelegate(mTodayDataChangedListener);
			mTodayAdapter.setTaskManager(mTaskManager);
		}
		if (mTomorrowAdapter == null) {
			mTomorrowAdapter = new TomorrowListAdapter(DaysActivity.this,
					mTaskManager.tomorrowTasks());
			mTaskManager.setTomorrowDelegate(mTomorrowDataChangedListener);
			mTomorrowAdapter.setTaskManager(mTaskManager);
		}

	}



	@Override
	protected void onStart() {
		super.onStart();
		// Refreshed on every start so the date labels follow a change of day while the activity
		// stays alive; index 0 is today and index 1 is tomorrow.
		String[] days = DITUtils.getDaysString(this);

		TextView tv = (TextView) this.findViewById(R.id.today_date);
		tv.setText(days[0]);
		tv = (TextView) this.findViewById(R.id.tomorrow_date);
		tv.setText(days[1]);

		// Opens an analytics session that onStop closes.
		FlurryAgent.onStartSession(this, this.getString(R.string.flurry_key));
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
		// Turns the network indicator off whenever the screen is no longer visible.
		DITApplication.setNetworkIndicator(false);
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		Log.i(TAG, "changes Code:" + resultCode);
		// The result code is a bit mask of the flags declared near the end of the class. For
		// example, result 3 contains accountChange (1) and fontChange (2), so it forces a push and
		// a redraw but no reload.
		if (requestCode == SETTINGS_CODE) {
			// when user back from settings Activity, check changes
			// and handle them
			
			if ((accountChange & resultCode) == accountChange) {
				mTaskManager.forcePush();				
			}
			if ((googleTaskChange & resultCode) == googleTaskChange) {
				mTaskManager.loadData();
			}
			if ((fontChange & resultCode) == fontChange) {
				// redraw lists and edit fields, notify listeners
				this.reloadListView(DITSettings.LIST_VIEW_TODAY, isEditing);
				this.reloadListView(DITSettings.LIST_VIEW_TOMORROW, isEditing);
				mTomorrowEditText.reDrawMe();
				mTodayEditText.reDrawMe();
				DaysActivity.this.sendBroadcast(new Intent(DITSettings.INTENT_TASK_CHANGED));
			}
		}
	}



	/**
	 * Sets the panel's starting scroll position and wires the fields, buttons and list listeners
	 * for both days; onCreate calls it after the header views have been added.
	 */
	private void initUI() {
		panel = (HorizontalScrollView) this.findViewById(R.id.panel);
		panel.setSmoothScrollingEnabled(true);
				
		// When the cover will animate, the panel starts scrolled to twice its width, at the
		// tomorrow end. Posting with zero delay runs this after layout, so getWidth returns a real
		// value; with w = 480, maxTime becomes 960.
		if(mOrientation == Configuration.ORIENTATION_PORTRAIT && isAnimNeeded()){
				panel.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						int w = panel.getWidth();
						maxTime = w*2;
						panel.scrollTo(w * 2, 0);
					}
				}, 0);
		}else {
			// Without the animation, the panel starts at today's list, again after layout.
			panel.postDelayed(new Runnable() {				
				@Override
				public void run() {
					panel.scrollTo(0, 0);
				}
			}, 0);
		}		
		// Add buttons
		mTodayAddButton = (Button) findViewById(R.id.today_add_button);
		mTodayAddButton.setOnClickListener(this);
		mTomorrowAddButton = (Button) findViewById(R.id.tomorrow_add_button);
		mTomorrowAddButton.setOnClickListener(this);

		
		// The first non-empty change swaps the edit button for the add button; mIsTyping prevents
		// repeat swaps until a task is added.
		mTodayEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if (!mIsTyping && s.length() > 0) {
					toggleEditButton();
					mIsTyping = true;
				}
			}
		});

		mTodayEditText.setOnEditorActionListener(new OnEditorActionListener() {

			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Responds to the keyboard Done action or to an Enter key press.
				if (actionId == EditorInfo.IME_ACTION_DONE
						|| (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event
								.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {

					// Blank or whitespace-only input adds nothing: focus is cleared and false is
					// returned, leaving the event to default handling.
					if (!String.valueOf(mTodayEditText.getText()).trim()
							.equals("")) {
						InputMethodManager imm = (InputMethodManager) DaysActivity.this
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

						// Today tasks are stamped with the current time, whereas tomorrow tasks
						// below use getExactTomorrowStartTime; that time is the only difference
						// between the two add paths here.
						mTaskManager.addTask(mTodayEditText.getText()
								.toString().trim(),
								DITUtils.getCurrentTime());
						mTodayEditText.setText("");
						if (app.isSoundEnabled() && s_soundManager != null) {
							playSound(1); // play sound
						}

						mIsTyping = false;
						// Restores the edit button in place of the add button for the next entry.
						mTodayEditButton.setVisibility(View.VISIBLE);
						mTodayAddButton.setVisibility(View.GONE);
						mTodayEditText.setText("");

						return true;
					}
					mTodayEditText.clearFocus();
				}
				return false;
			}
		});

		mTodayListView.setAdapter(mTodayAdapter);
		mTodayListView.setDragListener(onTodayDrag);
		mTodayListView.setDropListener(onTodayDrop);
		// The view with id grabber in each row serves as the drag handle.
		mTodayListView.setDragView(R.id.grabber);
		mTodayListView.setListViewType(DITSettings.LIST_VIEW_TODAY);
		mTodayEditButton = (Button) findViewById(R.id.today_edit_button);
		// Fades the background image out over 500 ms, showing it when the fade starts and hiding
		// it when the fade ends, then toggles edit mode for both lists.
		mTodayEditButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
			
				Animation myFadeOutAnimation = AnimationUtils.loadAnimation(
						DaysActivity.this, android.R.anim.fade_out);
				myFadeOutAnimation.setDuration(500);
				final ImageView iv = (ImageView) findViewById(R.id.background);
				myFadeOutAnimation.setAnimationListener(new AnimationListener() {

					@Override
					public void onAnimationEnd(Animation animation) {
						iv.setVisibility(View.GONE);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationStart(Animation animation) {
						iv.setVisibility(View.VISIBLE);

					}

				});
				iv.startAnimation(myFadeOutAnimation);
				toggleEdit();
			}
		});

		/**
		 * Tomorrow
		 */
		mTomorrowEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// The button swap runs on every change with non-empty text while mIsTomorrowTyping
				// is false.
				if (!mIsTomorrowTyping && s.length() > 0) {
					mTomorrowEditButton.setVisibility(View.GONE);
					mTomorrowAddButton.setVisibility(View.VISIBLE);
				}
			}
		});

		mTomorrowEditText.setOnEditorActionListener(new OnEditorActionListener() {

			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE
						|| (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event
								.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					if (!String.valueOf(mTomorrowEditText.getText()).trim()
							.equals("")) {
						InputMethodManager imm = (InputMethodManager) DaysActivity.this
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

						// Stamped with the start of tomorrow rather than the current time.
						mTaskManager.addTask(mTomorrowEditText.getText()
								.toString().trim(),
								DITUtils.getExactTomorrowStartTime());

						if (app.isSoundEnabled() && s_soundManager != null) {
							playSound(1); // play sound
						}
						mIsTomorrowTyping = false;
						mTomorrowEditButton.setVisibility(View.VISIBLE);
						mTomorrowAddButton.setVisibility(View.GONE);
						mTomorrowEditText.setText("");
						return true;
					}
					mTomorrowEditText.clearFocus();
				}
				return false;
			}
		});

		mTomorrowListView.setAdapter(mTomorrowAdapter);
		mTomorrowListView.setDragListener(onTomorrowDrag);
		mTomorrowListView.setDropListener(onTomorrowDrop);
		mTomorrowListView.setDragView(R.id.grabber);
		mTomorrowListView.setListViewType(DITSettings.LIST_VIEW_TOMORROW);
		mTomorrowEditButton = (Button) findViewById(R.id.tomorrow_edit_button);
		mTomorrowEditButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {			
				Animation myFadeOutAnimation = AnimationUtils.loadAnimation(
						DaysActivity.this, android.R.anim.fade_out);
				myFadeOutAnimation.setDuration(500);
				final ImageView iv = (ImageView) findViewById(R.id.background_tomorrow);
				myFadeOutAnimation.setAnimationListener(new AnimationListener() {

					@Override
					public void onAnimationEnd(Animation animation) {
						iv.setVisibility(View.GONE);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationStart(Animation animation) {
						iv.setVisibility(View.VISIBLE);
					}

				});
				iv.startAnimation(myFadeOutAnimation);
				toggleEdit();
			}
		});
	}

	/**
	 * One flag drives both lists, so either edit button switches both. Leaving edit mode hides the
	 * keyboard and calls pushChanges(false) so edits made in edit mode are handed to the manager.
	 */
	private void toggleEdit() {
		if (!isEditing) {

			mTodayEditButton.setText(getString(R.string.btn_done));
			mTomorrowEditButton.setText(getString(R.string.btn_done));
			mTodayAdapter.setIsEditingMode(true);
			mTomorrowAdapter.setIsEditingMode(true);
			mTomorrowAdapter.notifyDataSetChanged();
			isEditing = true;
		} else {
			mTodayEditButton.setText(getString(R.string.btn_normal));
			mTomorrowEditButton.setText(getString(R.string.btn_normal));
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mTodayEditButton.getWindowToken(), 0);
			mTodayAdapter.setIsEditingMode(false);
			mTomorrowAdapter.setIsEditingMode(false);
			mTaskManager.pushChanges(false);
			isEditing = false;
		}
	}

	/**
	 * After 200 ms, a countdown of maxTime ms with a 2 ms interval scrolls the panel to x equal to
	 * the milliseconds left, about 1 px per ms, e.g. from about 960 down to 0. onFinish snaps to 0
	 * because the last tick rarely lands exactly there.
	 */
	private void movePanelToLeft(){
		panel.postDelayed(new Runnable() {			
			@Override
			public void run() {			

				new CountDownTimer(maxTime, 2) {
					@Override
					public void onTick(long millisUntilFinished) {
						panel.scrollTo((int) millisUntilFinished, 0);
					}

					@Override
					public void onFinish() {
						panel.scrollTo(0, 0);
					}
				}.start();
			}
		}, 200);
		// Saving the time here, while the scroll is still running, makes isAnimNeeded return false
		// for the next 24 hours.
		Editor editor = mPrefs.edit();
		long now = DITUtils.getCurrentTime();
		editor.putLong("cover_last_shows", now);
		editor.commit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.settings, menu);
		return true;
	}

	/**
	 * Settings opens for a result so onActivityResult can apply its changes; About opens without
	 * one.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean handledOptItemSelected = false;
		switch (item.getItemId()) {
		case R.id.menu_item_settings:
			Intent prefs = new Intent(this, SettingsActivity.class);
			startActivityForResult(prefs, SETTINGS_CODE);
			overridePendingTransition(R.anim.slideup, R.anim.hidedays);
			handledOptItemSelected = true;
			break;

		case R.id.menu_item_purchase:
			// send to Buy Activity
			this.showpage(2);
			handledOptItemSelected = true;
			break;
		case R.id.menu_item_about:
			Intent about = new Intent(this, AboutActivity.class);
			startActivity(about);
			overridePendingTransition(R.anim.slideup, R.anim.hidedays);
			handledOptItemSelected = true;
			break;

		}
		return handledOptItemSelected;
	}

	/**
	 * Builds a fresh adapter over the manager's current list for the given day and re-applies edit
	 * mode if requested, so listeners that read the adapter field see the new one.
	 */
	public void reloadListView(int lv, boolean isEditingMode) {
		switch (lv) {
		case DITSettings.LIST_VIEW_TODAY:
			mTodayAdapter = new TodayListAdapter(DaysActivity.this,
					mTaskManager.todayTasks());
			mTodayAdapter.setTaskManager(mTaskManager);
			if (isEditingMode) {
				mTodayAdapter.setIsEditingMode(true);
			}
			mTodayListView.setAdapter(mTodayAdapter);
			this.findViewById(R.id.dummy_focus).setFocusableInTouchMode(true);
			break;
		case DITSettings.LIST_VIEW_TOMORROW:
			// keep the scroll position across the adapter swap
			int idx = mTomorrowListView.getFirstVisiblePosition();
			View vfirst = mTomorrowListView.getChildAt(0);
			int pos = 0;
			if (vfirst != null) 
				pos = vfirst.getTop();
			
				mTomorrowAdapter = new TomorrowListAdapter(
						DaysActivity.this, mTaskManager.tomorrowTasks());
				mTomorrowAdapter.setTaskManager(mTaskManager);
				if (isEditingMode) {
					mTomorrowAdapter.setIsEditingMode(true);
				}
			
			mTomorrowListView.setAdapter(mTomorrowAdapter);
			mTomorrowListView.setSelectionFromTop(idx, pos);
			this.findViewById(R.id.dummy_focus2)
					.setFocusableInTouchMode(true);

			break;
		}
	}

	/**
	 * Called when the activity handles a configuration change itself. An open hardware keyboard
	 * gives landscape with full-width containers and 40 dp padding; otherwise portrait with the
	 * day_container_width dimension and 25 dp padding.
	 */
	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		float density = this.getResources().getDisplayMetrics().density;
		int width = this.getResources().getDisplayMetrics().widthPixels;

		// Landscape while the hardware keyboard is open, portrait otherwise
		if (newConfig.hardKeyboardHidden == Configuration.KEYBOARDHIDDEN_NO) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			((LinearLayout) findViewById(R.id.days_container))
					.setBackgroundResource(R.drawable.bg_nocoffe);

			LinearLayout today_container = (LinearLayout) findViewById(R.id.today_container);
			LinearLayout.LayoutParams tl = (LinearLayout.LayoutParams) today_container
					.getLayoutParams();
			int padding = (int) (40.0f * density);
			today_container.setPadding(padding, today_container.getPaddingTop(),
					today_container.getPaddingRight(),
					today_container.getPaddingBottom());
			tl.width = width;
			tl.height = LinearLayout.LayoutParams.FILL_PARENT;
			today_container.setLayoutParams(tl);

			LinearLayout tomorrow_container = (LinearLayout) findViewById(R.id.tomorrow_container);
			LinearLayout.LayoutParams ttl = (LinearLayout.LayoutParams) tomorrow_container
					.getLayoutParams();
			tomorrow_container.setPadding(tomorrow_container.getPaddingLeft(),
					tomorrow_container.getPaddingTop(), padding,
					tomorrow_container.getPaddingBottom());
			ttl.width = width;
			ttl.height = LinearLayout.LayoutParams.FILL_PARENT;
			tomorrow_container.setLayoutParams(ttl);

		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			((LinearLayout) findViewById(R.id.days_container))
					.setBackgroundResource(R.drawable.bg_nocoffe);

			LinearLayout today_container = (LinearLayout) findViewById(R.id.today_container);
			LinearLayout.LayoutParams tl = (LinearLayout.LayoutParams) today_container
					.getLayoutParams();
			int padding = (int) (25.0f * density);
			today_container.setPadding(padding, today_container.getPaddingTop(),
					today_container.getPaddingRight(),
					today_container.getPaddingBottom());
			int w = getResources().getDimensionPixelOffset(
					R.dimen.day_container_width);
			tl.width = w;
			tl.height = LinearLayout.LayoutParams.FILL_PARENT;
			today_container.setLayoutParams(tl);

			LinearLayout tomorrow_container = (LinearLayout) findViewById(R.id.tomorrow_container);
			tomorrow_container.setPadding(tomorrow_container.getPaddingLeft(),
					tomorrow_container.getPaddingTop(), padding,
					tomorrow_container.getPaddingBottom());
			LinearLayout.LayoutParams ttl = (LinearLayout.LayoutParams) tomorrow_container
					.getLayoutParams();
			ttl.width = w;
			ttl.height = LinearLayout.LayoutParams.FILL_PARENT;
			tomorrow_container.setLayoutParams(ttl);
		}

		// The base class is called only after the layout has been adjusted.
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Marks that a today drag is under way; the drop listener acts only after this has been set.
	 */
	private TaskListView.DragListener onTodayDrag = new TaskListView.DragListener() {
		@Override
		public void drag(int from, int to) {
			if (!isTodayDragging) {
				isTodayDragging = true;
			}
		}
	};

	private TaskListView.DropListener onTodayDrop = new TaskListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			// A drop at the original position changes nothing and leaves the flag set.
			if (isTodayDragging && from != to) {
				Task t = mTodayAdapter.getItem(from);
				mTaskManager.setTaskOrder(t, to);
				isTodayDragging = false;
			}
		}
	};

	private TaskListView.DragListener onTomorrowDrag = new TaskListView.DragListener() {
		@Override
		public void drag(int from, int to) {
			if (!isTomorrowDragging) {

				isTomorrowDragging = true;
			}
		}
	};

	private TaskListView.DropListener onTomorrowDrop = new TaskListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			if (isTomorrowDragging && from != to) {
				Task t = mTomorrowAdapter.getItem(from);
				mTaskManager.setTaskOrder(t, to);
				isTomorrowDragging = false;
			}
		}
	};

	/**
	 * Every callback refreshes the whole today list, whatever the task or index.
	 */
	protected IDataChangedListener mTodayDataChangedListener = new IDataChangedListener() {
		@Override
		public void didUpdate(ILocalTaskManager taskManager) {
			mTodayAdapter.notifyDataSetChanged();
		}

		@Override
		public void didCreateAtIndex(ILocalTaskManager taskManager, Task t,
				int index) {
			mTodayAdapter.notifyDataSetChanged();
		}

		@Override
		public void didInsertAtIndex(ILocalTaskManager taskManager, Task t,
				int index) {
			mTodayAdapter.notifyDataSetChanged();
		}

		@Override
		public void didRemoveAtIndex(ILocalTaskManager taskManager, Task t,
				int index) {
			mTodayAdapter.notifyDataSetChanged();
		}
	};

	/**
	 * Every callback refreshes the whole tomorrow list, whatever the task or index.
	 */
	protected IDataChangedListener mTomorrowDataChangedListener = new IDataChangedListener() {
		@Override
		public void didUpdate(ILocalTaskManager taskManager) {
			mTomorrowAdapter.notifyDataSetChanged();
		}

		@Override
		public void didCreateAtIndex(ILocalTaskManager taskManager, Task t,
				int index) {
			mTomorrowAdapter.notifyDataSetChanged();
		}

		@Override
		public void didInsertAtIndex(ILocalTaskManager taskManager, Task t,
				int index) {
			mTomorrowAdapter.notifyDataSetChanged();
		}

		@Override
		public void didRemoveAtIndex(ILocalTaskManager taskManager, Task t,
				int index) {
			mTomorrowAdapter.notifyDataSetChanged();
		}
	};

	private void toggleEditButton() {
		mTodayEditButton.setVisibility(View.GONE);
		mTodayAddButton.setVisibility(View.VISIBLE);
	}

	/**
	 * Holds the most recently created instance, assigned in onCreate and used by the static
	 * showPage.
	 */
	protected static DaysActivity daysactivity;

	/**
	 * Unlike the keyboard action, pressing an add button always clears the field, clears focus and
	 * restores the edit button, even when the text was blank.
	 */
	@Override
	public void onClick(View view) {
		InputMethodManager imm;
		switch (view.getId()) {
		case R.id.today_add_button:
			imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mTodayEditText.getWindowToken(), 0);
			if (!String.valueOf(mTodayEditText.getText()).trim().equals("")) {
				mTaskManager.addTask(mTodayEditText.getText().toString()
						.trim(), DITUtils.getCurrentTime());
				if (app.isSoundEnabled() && s_soundManager != null) {
					playSound(1);// play sound
				}
			}
			mTodayEditText.setText("");
			mTodayEditText.clearFocus();
			mTodayAddButton.setVisibility(View.GONE);
			mTodayEditButton.setVisibility(View.VISIBLE);
			mIsTyping = false;
			break;
		case R.id.tomorrow_add_button:
			imm = (InputMethodManager) this
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mTomorrowEditText.getWindowToken(), 0);
			if (!String.valueOf(mTomorrowEditText.getText()).trim().equals("")) {
				mTaskManager.addTask(mTomorrowEditText.getText().toString()
						.trim(), DITUtils.getExactTomorrowStartTime());
				if (app.isSoundEnabled() && s_soundManager != null) {
					playSound(1);// play sound
				}
			}
			mTomorrowEditText.setText("");
			mTomorrowEditText.clearFocus();
			mTomorrowAddButton.setVisibility(View.GONE);
			mTomorrowEditButton.setVisibility(View.VISIBLE);
			mIsTomorrowTyping = false;
			break;
		}
	}

	

	/**
	 * Only when the data helper reports at least one purchased item, this asks the platform's
	 * cloud-to-device messaging service to register, passing a PendingIntent that identifies the
	 * app and a sender account.
	 */
	private void registerC2DM() {

		if (app.getDataHelper().queryAllPurchasedItems().size() > 0) {
			Log.e("register", "c2dm");
			Intent intentc2dm = new Intent("com.google.android.c2dm.intent.REGISTER");
			intentc2dm.setPackage("com.google.android.gsf");
			intentc2dm.putExtra("app", PendingIntent.getBroadcast(this, 0, new Intent(), 0));
			intentc2dm.putExtra("sender", "push.sender@mail.example");
			startService(intentc2dm);
		}
		
	}

	
	/**
	 * Forwards to the instance stored by onCreate, so it depends on onCreate having already run.
	 */
	public static void showPage(int pn) {
		daysactivity.showpage(pn);
	}
	
	/**
	 * Page 1 opens Settings and page 2 the buy screen, both started without a result, so
	 * onActivityResult does not see changes made through this path.
	 */
	private void showpage(int page) {
		Intent i = null;
		switch (page) {
		case 1:
			i = new Intent(DaysActivity.this, SettingsActivity.class);
			break;
		case 2:
			i = new Intent(DaysActivity.this, BuyActivity.class);
			break;
		}
		i.putExtra("come_from", "notice");
		DaysActivity.this.startActivity(i);
		DaysActivity.this.overridePendingTransition(R.anim.slideup,
				R.anim.hidedays);
	}
	
	/* Settings Codes */
	protected int accountChange = 1;
	/**
	 * Flag values combined into the settings result code; each is tested with a bitwise AND in
	 * onActivityResult.
	 */
	protected int fontChange = 2;
	protected int googleTaskChange = 8;
	/**
	 * Request code that onActivityResult matches for the Settings screen.
	 */
	protected int SETTINGS_CODE = 10;
	/**
	 * Static so the sounds are loaded once and reused when the activity is recreated; it keeps the
	 * Context it was first created with.
	 */
	protected static SoundManager s_soundManager;

	/**
	 * Creates the manager lazily, and only when sound is enabled. Id 0 is played when the cover
	 * flip starts and id 1 when a task is added; id 2 is not played in this class but is available
	 * through playSound.
	 */
	protected void initSound() {
		if (app.isSoundEnabled() && s_soundManager == null) {
			s_soundManager = new SoundManager();
			s_soundManager.initSounds(this);
			s_soundManager.addSound(0, R.raw.open);
			s_soundManager.addSound(1, R.raw.write);
			s_soundManager.addSound(2, R.raw.strike);
		}
	}

	@Override
	public void playSound(int sound_id) {
		// Checks the sound setting again on every call, so turning sound off takes effect at once
		// even though the manager stays alive.
		if (app.isSoundEnabled() && s_soundManager != null) {
			s_soundManager.playSound(sound_id);
		}
	}
	
	/**
	 * Wraps a SoundPool and maps the caller's small indexes to the sound ids that SoundPool
	 * returns.
	 */
	protected class SoundManager {

		private SoundPool mSoundPool;
		private AudioManager mAudioManager;
		private Context mContext;
		private HashMap<Integer, Integer> mSoundPoolMap;

		public SoundManager() {
		}

		public void initSounds(Context theContext) {
			mContext = theContext;
			// Allows up to three sounds to play at once on the music stream.
			mSoundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
			mSoundPoolMap = new HashMap<Integer, Integer>();
			mAudioManager = (AudioManager) mContext
					.getSystemService(Context.AUDIO_SERVICE);
		}

		public void addSound(int index, int soundResId) {
			// SoundPool.load returns an id at once while decoding continues in the background.
			mSoundPoolMap.put(index,
					mSoundPool.load(mContext, soundResId, 1 /* priority */));
		}

		public void playSound(int index) {
			// The volume is the ring stream's level as a fraction of its maximum, computed in
			// float, e.g. 5 of 7 gives about 0.71 for both channels, even though playback uses the
			// music stream.
			float streamVolume = mAudioManager
					.getStreamVolume(AudioManager.STREAM_RING);

			streamVolume = streamVolume
					/ mAudioManager.getStreamMaxVolume(AudioManager.STREAM_RING);

			// Plays at priority 1, with no looping and at normal rate.
			mSoundPool.play(mSoundPoolMap.get(index), streamVolume,
					streamVolume, 1, 0, 1f);
		}

	}

}
