/*
 * Queues task changes tagged with a change type, reports whether any are pending, and pushes them
 * through an ISyncCallback.
 */
package com.tormevan.android.DoItTomorrow.interfaces;

import com.tormevan.android.DoItTomorrow.entity.Task;

public interface ISyncManager {
  void removeAllChanges();

  void addChange(Task task, int changeType);

  void pushChanges(ISyncCallback callback, boolean sync);

  boolean hasChanges();

  boolean isSyncEnabled();
}
