/*
 * Manages the local task lists for today and tomorrow, including a separate count and list for the
 * widget. It loads and pushes data through an ISyncManager and notifies separate today and
 * tomorrow listeners. It also adds, renames, deletes, reorders and completes tasks and moves them
 * between the two days.
 */
package com.tormevan.android.DoItTomorrow.interfaces;

import com.tormevan.android.DoItTomorrow.entity.Task;

import java.util.List;

public interface ILocalTaskManager {
  /**
   * Each constant is a distinct single bit, so they can be combined with | and tested with &; for
   * example changeContent | reorder gives 0x000C.
   */
  static final int noChange = 0x0000;
  static final int newTask = 0x0001;
  static final int deleteTask = 0x0002;
  static final int changeContent = 0x0004;
  static final int reorder = 0x0008;
  static final int setDone = 0x0010;
  static final int changeDate = 0x0020;


  void loadData();

  void forcePush();

  void pushChanges(boolean synchronise);

  void setSyncAgent(ISyncManager syncAgent);

  void setTodayDelegate(IDataChangedListener todayDelegate);

  void setTomorrowDelegate(IDataChangedListener tomorrowDelegate);

  void addTask(String name, long delay);

  List<Task> todayTasks();

  List<Task> todayTasksForWidget();

  List<Task> tomorrowTasks();

  void deleteTask(Task task);

  void updateTask(Task task, String newName);

  void setTaskDone(Task task, boolean done);

  int getTodayTaskCountForWidget();

  void setTaskOrder(Task task, int order);

  int getVisibleTaskCount();

  void lock();

  void unlock();

  void pushTaskToTomorrow(Task task);

  void pullTaskToToday(Task task);
}
