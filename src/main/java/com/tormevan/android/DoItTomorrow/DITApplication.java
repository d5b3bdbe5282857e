/*
 * Application object that builds the database helper, sync manager and local task manager when the
 * process starts, and gives the sync manager to the task manager. Static fields let any code post
 * or cancel an ongoing sync notification. It also reads the sound preference and counts completed
 * tasks and notices.
 */
package com.tormevan.android.DoItTomorrow;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.tormevan.android.DoItTomorrow.interfaces.ILocalTaskManager;
import com.tormevan.android.DoItTomorrow.interfaces.ISyncManager;
import com.tormevan.android.DoItTomorrow.provider.DatabaseHelper;
import com.tormevan.android.DoItTomorrow.sync.LocalTaskManager;
import com.tormevan.android.DoItTomorrow.sync.SyncManager;

public class DITApplication extends Application {
	
	private DatabaseHelper mDataHelper;
	protected ILocalTaskManager mTaskManager;
	
	protected ISyncManager mSyncAgent;
	
	public boolean isFirstTimeV1=false;
	public boolean isSyncRunning = false; // use to track whether there is sync running or not
	
	private static NotificationManager nm; //telling user backend is doing updates
	/**
	 * Set in onCreate. The static notification methods use it and nm, so they work only after
	 * onCreate has run.
	 */
	public static Context context;
	@Override
	public void onCreate() {
		super.onCreate();
		context = this;
		nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		mDataHelper = new DatabaseHelper(this);
		mSyncAgent = new SyncManager(this);
		
		mTaskManager = new LocalTaskManager(this);
		mTaskManager.setSyncAgent(mSyncAgent);
	}
	
	@Override
	public void onTerminate() {
		setNetworkIndicator(false);
	}
	public static void setNetworkIndicator(boolean state, String message)
	{
		// A fixed ID makes each notify replace the previous indicator instead of stacking, and
		// lets cancel remove it.
		int NETWORK_ACTIVITY_ID = 3721;
		if ( state == false ) 
		{
			nm.cancel(NETWORK_ACTIVITY_ID );
		} else {
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT );
			Notification n = new Notification(android.R.drawable.stat_notify_sync, null, System.currentTimeMillis());
			n.setLatestEventInfo(context, context.getString(R.string.app_name), message, contentIntent);
			// Ongoing plus no-clear means the user cannot dismiss it; only a call with state false
			// removes it.
			n.flags |= Notification.FLAG_ONGOING_EVENT;
			n.flags |= Notification.FLAG_NO_CLEAR;

			nm.notify(NETWORK_ACTIVITY_ID , n);
		}
	}
	
	public static void setNetworkIndicator(boolean state)
	{
		// Uses the sync_indicate string as the message.
		setNetworkIndicator(state, context.getString(R.string.sync_indicate));
	}
	
	public DatabaseHelper getDataHelper() {
		return mDataHelper;
	}
	
	public boolean isSoundEnabled() {
		// Returns true when the preference has never been set.
		return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
				"enabled_sound", true);
	}

	//the same task manager instance is reused
	public ILocalTaskManager getTaskManager() {
		// Rebuilds only when null, and reuses an existing sync agent so a second SyncManager is
		// not made.
		if (mTaskManager==null) {
			mTaskManager =new LocalTaskManager(this);
			if (mSyncAgent ==null) mSyncAgent = new SyncManager(this);
			mTaskManager.setSyncAgent(mSyncAgent);
		}
		return mTaskManager;
	}
	
	//for statistics
	public void updatePrefs(int type){
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = settings.edit();
		// Type 1 raises task_complete_count and type 2 raises notice_complete_count, e.g. 4
		// becomes 5; any other type commits without changes.
		switch (type) {

		case 1:
			editor.putInt("task_complete_count",
					settings.getInt("task_complete_count", 0) + 1);
			break;
		case 2:
			editor.putInt("notice_complete_count",
					settings.getInt("notice_complete_count", 0) + 1);

			break;
		}
		
		editor.commit();
		
	}

}
