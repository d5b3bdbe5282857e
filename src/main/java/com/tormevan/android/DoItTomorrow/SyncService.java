/*
 * An IntentService that downloads tasks from TaskRepository on its worker thread and merges them
 * into the application's task store. It then always broadcasts TASK_DOWNLOADED, adding the
 * new-task extra as true only when the merge reports new tasks.
 */
package com.tormevan.android.DoItTomorrow;

import android.app.IntentService;
import android.content.Intent;
import android.os.IBinder;

import java.util.List;

public class SyncService extends IntentService {
	private TaskRepository taskRepository;
	private DITApplication app;

	public SyncService() {
		super("DITSyncService");
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The service is only started, never bound, so no binder is returned.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		taskRepository = TaskRepository.getInstance(this);
		app = (DITApplication) getApplication();
	}

	@Override
	public void onHandleIntent(Intent intent) {
		List<Task> tasks = taskRepository.fetchTasks();
		boolean newTaskDownloaded = app.getTaskStore().mergeTasks(tasks);
		
		Intent taskDownloadedReceiverIntent = new Intent(
				"com.tormevan.android.DoItTomorrow.TASK_DOWNLOADED");
		if (newTaskDownloaded) {
			taskDownloadedReceiverIntent.putExtra("com.tormevan.android.DoItTomorrow.NEw_TASK_DOWNLOADED", true);
		}
		sendBroadcast(taskDownloadedReceiverIntent);
	}
}
