/*
 * An IntentService that reloads local task data from the application's task manager on its worker
 * thread each time it is started; it offers no binding.
 */
package com.tormevan.android.DoItTomorrow.sync;

import android.app.IntentService;
import android.content.Intent;
import android.os.IBinder;

import com.tormevan.android.DoItTomorrow.DITApplication;
import com.tormevan.android.DoItTomorrow.interfaces.ILocalTaskManager;

public class SyncService extends IntentService {

    public static final String TAG               = SyncService.class.getSimpleName();
    
    protected ILocalTaskManager mTaskManager;
    DITApplication app;
    
    public SyncService() {
        super("DITSyncService");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
    	super.onCreate();
    	
    	app = (DITApplication)getApplication();
    	
    	// Fetched once in onCreate, which runs before any intent is handled.
    	mTaskManager = app.getTaskManager();
    }

    @Override
    public void onHandleIntent(Intent intent) {
    	// IntentService handles intents one at a time on a worker thread and stops itself once
    	// none are left.
    	mTaskManager.loadData();
    }
}
