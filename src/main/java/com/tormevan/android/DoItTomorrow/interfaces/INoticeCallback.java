/*
 * Receives a task delivered as a notice, together with a SyncError.
 */
package com.tormevan.android.DoItTomorrow.interfaces;

import com.tormevan.android.DoItTomorrow.entity.Task;
import com.tormevan.android.DoItTomorrow.sync.SyncError;

public interface INoticeCallback {
    void onNoticeReceived(Task task, SyncError error);
}
