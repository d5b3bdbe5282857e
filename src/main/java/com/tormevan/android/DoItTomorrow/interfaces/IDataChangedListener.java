/*
 * Callbacks a task manager sends to a list when a task is inserted, created or removed at an
 * index, or when the data changes as a whole.
 */
package com.tormevan.android.DoItTomorrow.interfaces;

import com.tormevan.android.DoItTomorrow.entity.Task;

public interface IDataChangedListener {
  void didInsertAtIndex(ILocalTaskManager manager, Task task, int index);
  void didCreateAtIndex(ILocalTaskManager manager, Task task, int index);
  void didRemoveAtIndex(ILocalTaskManager manager, Task task, int index);
  void didUpdate(ILocalTaskManager manager);
}
