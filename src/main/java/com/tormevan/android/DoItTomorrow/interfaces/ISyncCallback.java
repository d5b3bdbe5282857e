/*
 * Reports a finished sync with the tasks in global order and a SyncError.
 */
package com.tormevan.android.DoItTomorrow.interfaces;

import com.tormevan.android.DoItTomorrow.entity.Task;
import com.tormevan.android.DoItTomorrow.sync.SyncError;

import java.util.List;

public interface ISyncCallback {
  void onSyncComplete(List<Task> globalOrderTasks, SyncError error);
}
