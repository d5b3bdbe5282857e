/*
 * Contract that ChangesQueue implements: record per-task operation flags, merge another queue, and
 * read, count or clear the queued tasks.
 */
package com.tormevan.android.DoItTomorrow.sync;

import com.tormevan.android.DoItTomorrow.entity.Task;

import java.util.List;

interface IChangesQueue
{

    void addChangeOperationForTask(Task changedTask,int operations);
    void mergeWithChangeQueue(ChangesQueue changes);
    int getOperationForTask(String taskId);
    List<Task> allChanges();
    int count();
    void removeAllChanges();
    
}
