/*
 * Keeps the app's tasks in memory as one cache, which holds deleted and old done tasks too.
 * pullData splits that cache into today, tomorrow and widget lists and notifies the two delegates
 * and the widget. Each user action changes the visible lists and the task object, notifies the
 * delegates, and queues a reduced delta Task with operation flags on the sync agent. It then calls
 * pushChanges, which restarts a delayed push message and saves a cloned snapshot of the cache to a
 * file on a background task. Sync results replace the cache, and lock/unlock postpones list
 * rebuilding. setSyncAgent must be called before any method that reaches syncAgent.
 */
package com.tormevan.android.DoItTomorrow.sync;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.tormevan.android.DoItTomorrow.DITApplication;
import com.tormevan.android.DoItTomorrow.DITSettings;
import com.tormevan.android.DoItTomorrow.entity.Task;
import com.tormevan.android.DoItTomorrow.interfaces.IDataChangedListener;
import com.tormevan.android.DoItTomorrow.interfaces.ILocalTaskManager;
import com.tormevan.android.DoItTomorrow.interfaces.INoticeCallback;
import com.tormevan.android.DoItTomorrow.interfaces.ISyncCallback;
import com.tormevan.android.DoItTomorrow.interfaces.ISyncManager;
import com.tormevan.android.DoItTomorrow.utils.DITUtils;
import com.tormevan.android.DoItTomorrow.utils.Flurry;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpStatus;

public class LocalTaskManager implements ILocalTaskManager, ISyncCallback, INoticeCallback {
	
	public static final String TAG = LocalTaskManager.class.getSimpleName();
	protected static final String TASK_FILE_NAME = "tasks.data";
	/**
	 * Position in the today or tomorrow list where addTask inserts a new task; 0 puts it at the
	 * top.
	 */
	protected static int INSERT_INDEX = 0;
	/**
	 * Delay in milliseconds before a queued push runs; each pushChanges call restarts it, so
	 * several edits within 2 seconds lead to one push.
	 */
	protected static int SYNC_WAIT_DELAY = 2000;
	/**
	 * These select which fields commitModification copies into the delta; they are separate from
	 * the ILocalTaskManager operation flags that are sent with it.
	 */
	private static final int kChangeDate=0;
	private static final int kChangeOrder=1;
	private static final int kChangeContent=2;
	private static final int kChangeDone=3;
	protected ISyncManager syncAgent;
	protected IDataChangedListener todayDelegate;
	protected IDataChangedListener tomorrowDelegate;
	protected NoticeManager mNotice;
	/**
	 * Only ever set to true, by pullData when it sees an undone notice task; LoadTasksFromFile
	 * then skips pulling notices.
	 */
	protected boolean mHasNotice=false;
	/**
	 * While true, pullData does not rebuild the lists and sets _hasBlockedUpdates instead, so
	 * unlock can replay it.
	 */
	protected boolean _locked=false;
	protected final int SYNC_MESSAGE_WHAT = 1;
	protected Handler mHandler;
	protected Context mContext;
	protected List<Task> _todayTasks;
	protected List<Task> _todayTasksForWidget;
	protected List<Task> _tomorrowTasks;
	/**
	 * Every known task, including deleted shadows; pullData derives the visible lists from it, and
	 * the commit methods write changed objects back into it by equality.
	 */
	protected final List<Task> _taskCache;
	protected DITApplication mApplication;
	protected SaveTasksToFile mSaveTask;
	protected boolean _hasBlockedUpdates = false;
	
	@SuppressWarnings("unchecked")
	public LocalTaskManager(Context context) {
		
		// The no-argument Handler binds to the looper of the thread running the constructor, so
		// the push runs on that thread after the delay.
		mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if(msg.what==SYNC_MESSAGE_WHAT){ // push + pull
					// arg1 carries the runGET flag from pushChanges: 1 asks the sync agent to
					// fetch as well as push.
					if(msg.arg1 == 1){
						syncAgent.pushChanges(LocalTaskManager.this, true);
					}
					else{
						syncAgent.pushChanges(LocalTaskManager.this, false);
					}
				}
			}
		};
		
		mContext = context;
		// The context must be the DITApplication instance, or this cast throws ClassCastException.
		mApplication = (DITApplication)mContext;
		mNotice = new NoticeManager(context, this);
		_todayTasks = new ArrayList<Task>();
		_todayTasksForWidget = new ArrayList<Task>();
		_tomorrowTasks = new ArrayList<Task>();
		_taskCache = new ArrayList<Task>();
		mSaveTask = new SaveTasksToFile();
		_hasBlockedUpdates = false;
	}

	@Override
	public void setSyncAgent(ISyncManager syncManager){
		syncAgent = syncManager;
	}
	
	public ISyncManager getSyncAgent() {
		return syncAgent;
	}

	/**
	 * Rebuilds the visible lists from cloned cache entries, then refreshes the delegates and the
	 * widget.
	 */
	protected void pullData(){
		
		if(_locked == false){
			
			// 1. Create temp lists
			List<Task> tempTomorrowTasks = new ArrayList<Task>();
			List<Task> tempTodayTasks = new ArrayList<Task>();
			List<Task> tempTodayTasksForWidget = new ArrayList<Task>();
			List<Task> taskCacheCopy = new ArrayList<Task>();
			List<Task> taskToRemove = new ArrayList<Task>();
			
			// 2. Create a copy of the cache to be used
			synchronized(_taskCache){
				for(Task tt : _taskCache){
					// Clones let the classification and purge below run on copies without holding
					// the cache lock.
					taskCacheCopy.add((Task)tt.clone());
				}
			}
			
			// 3. Loop trough cache
			for(Task t : taskCacheCopy){
				
				// 3.1 If notice 
				if(t.getStatus() != null && t.getStatus().intValue() == DITSettings.TASK_STATUS_NOTICE && t.getDone() != true){
					// Done notices do not count, so a new notice can still be pulled once the
					// current one is done.
					mHasNotice = true;
				}
				
				// 3.2 If not shadow
				if(t.getStatus() != null && t.getStatus().intValue() != DITSettings.TASK_STATUS_DELETED){
					// A delay that is later than now places the task in tomorrow's list before any
					// other check runs, so a delay later today also counts here.
					if(isDateTomorrow(t.getDelay())){
						tempTomorrowTasks.add(t);
					}
					else if(isDateToday(t.getUpdatedAt())){
						tempTodayTasks.add(t);
						// only tasks that are not done or not notice
						if(t.getDone() != true && t.getStatus().intValue() != DITSettings.TASK_STATUS_NOTICE){ 
							tempTodayTasksForWidget.add(t);
						}
					}
					else if(this.isDateBeforToday(t.getDate()) && t.getDone() != true){
						// add old tasks to today group
						tempTodayTasks.add(t);
						tempTodayTasksForWidget.add(t);
					}
				}
				
				// 15 days is 15*24*3600*1000 = 1,296,000,000 ms; only tasks that are done or
				// deleted and older than this are dropped.
				if(this.isDateOld(t.getDate())){
					// task is done after existing for 15 days OR
					// task is shadow after existing for 15 days
					// -> remove task
					if((t.getDone()!=null && t.getDone() == true) || (t.getStatus()!=null && t.getStatus().intValue() == DITSettings.TASK_STATUS_DELETED)){
						taskToRemove.add(t);
					}
				}
			}
			// Purged tasks are removed from the copy only, so they do not reach the replacement
			// loop below.
			taskCacheCopy.removeAll(taskToRemove);
			
			// Only cache entries that compare equal to a surviving copy are replaced with it; this
			// loop neither adds nor removes cache entries.
			synchronized(_taskCache){
				for(Task tmp : taskCacheCopy){
					if(_taskCache.contains(tmp)){
						_taskCache.set(_taskCache.indexOf(tmp), tmp);
					}
				}
			}
			
			// 4. Order all arrays using the order member property
			DITUtils.orderTasks(tempTodayTasks);
			DITUtils.orderTasks(tempTomorrowTasks);
			DITUtils.orderTasks(tempTodayTasksForWidget);
			
			// 5. Swap current and new lists
			synchronized(this){
				_todayTasks.clear();
				_todayTasks.addAll(tempTodayTasks);
				
				_todayTasksForWidget.clear();
				_todayTasksForWidget.addAll(tempTodayTasksForWidget);
				
				// 6. Update delegate
				if(todayDelegate != null)
					todayDelegate.didUpdate(this);
			}
			synchronized(this){
				_tomorrowTasks.clear();
				_tomorrowTasks.addAll(tempTomorrowTasks);
				if(tomorrowDelegate != null)
					tomorrowDelegate.didUpdate(this);
			}
			
			// update task widget
			Intent intent = new Intent("com.tormevan.android.DoItTomorrow.TASK_CHANGED");
			mContext.sendBroadcast(intent);
			
			_hasBlockedUpdates = false;
		}
		else{
			// The rebuild is skipped while locked; unlock calls pullData again when this is set.
			_hasBlockedUpdates = true;
		}
	}
	
	/**
	 * Inserts the task into the cache at its order index and
	 * queues it as a pending change.
	 * @param taskToInsert
	 */
	protected void commitInsert(Task taskToInsert){
		
		// The task's order is used as the cache index. For example, order 0 inserts at the front,
		// and order 5 with three cached tasks appends at the end.
		int index = taskToInsert.getOrder();
		if(index < _taskCache.size()){
			_taskCache.add(index, taskToInsert);
		}
		else{
			_taskCache.add(taskToInsert);
		}

		// A separate Task is built from the inserted one and queued, instead of the cached object
		// itself.
		Task tmp = new Task(taskToInsert);
		
		// Flags are combined with bitwise OR, so one queued change marks the task as new, with
		// content and date.
		syncAgent.addChange(tmp, ILocalTaskManager.newTask | ILocalTaskManager.changeContent
				| ILocalTaskManager.changeDate);
	}
	
	/**
	 * Modification to a task is always performed on the ref object
	 * which is read first from the task cache.
	 * @param taskToModify
	 * @param changeType
	 */
	protected void commitModification(Task taskToModify, int changeType){
		// The lookup goes by Task equality; if the task is not cached, nothing is stored or
		// queued.
		int taskToModifyIndex = _taskCache.indexOf(taskToModify);
		
		if(taskToModifyIndex != -1){
			_taskCache.set(taskToModifyIndex, taskToModify);
			
			int operation=0;
			Task tmp = new Task();
			
			// The delta starts with only status and syncId and null date fields; each branch adds
			// just the fields its change needs.
			tmp.setDate(null);
			tmp.setOrderLastModified(null);
			tmp.setStatus(taskToModify.getStatus());
			tmp.setSyncId(taskToModify.getSyncId());
			
			// A change type that matches no branch queues the delta with operation 0.
			if(changeType==kChangeOrder){
				operation = ILocalTaskManager.reorder;
				tmp.setOrder(taskToModify.getOrder());
				tmp.setUpdatedAt(taskToModify.getUpdatedAt());
				tmp.setOrderLastModified(taskToModify.getOrderLastModified());
			}
			else if(changeType==kChangeContent){
				tmp.setUpdatedAt(taskToModify.getUpdatedAt());
				tmp.setName(taskToModify.getName());
				operation = ILocalTaskManager.changeContent;
			}
			else if(changeType==kChangeDone){
				operation = ILocalTaskManager.setDone;
				tmp.setUpdatedAt(taskToModify.getUpdatedAt());
				tmp.setDone(taskToModify.getDone());
			}
			else if(changeType==kChangeDate){
				tmp.setOrderLastModified(taskToModify.getOrderLastModified());
				tmp.setOrder(taskToModify.getOrder());
				tmp.setDelay(taskToModify.getDelay());
				tmp.setUpdatedAt(taskToModify.getUpdatedAt());
				operation = ILocalTaskManager.changeDate;
			}
			
			syncAgent.addChange(tmp, operation);
		}
	}
	
	/**
	 * Queues a delete request for a task that is in the cache.
	 * @param taskToDelete
	 */
	protected void commitDelete(Task taskToDelete){
		
		// A task missing from the cache queues no delete request.
		int taskToDeleteIndex = _taskCache.indexOf(taskToDelete);
		
		if(taskToDeleteIndex != -1){
			
			// update cached reference
			_taskCache.set(taskToDeleteIndex, taskToDelete);
			
			// delete request
			Task tmp = new Task();
			tmp.setSyncId(taskToDelete.getSyncId());
			tmp.setStatus(taskToDelete.getStatus());
			tmp.setUpdatedAt(taskToDelete.getUpdatedAt());
			tmp.setDeleted(true);
			
			// insert into pending changes
			syncAgent.addChange(tmp, ILocalTaskManager.deleteTask);
		}
	}
	
	/**
	 * Renumbers the orders of the tasks following the given index
	 * and queues the changed ones.
	 * @param list
	 * @param index
	 */
	protected void reorderListFromIndex(List<Task> list, int index){
		if(list == _todayTasks){
		}
		// Out of range indices, including any index into an empty list, change nothing.
		if(index < 0 || index >= list.size()){
			return;
		}
		Task pivotTask = list.get(index);
		// Following tasks get consecutive orders after the pivot. For example, a pivot with order
		// 4 at index 2 gives the tasks at indexes 3 and 4 orders 5 and 6.
		int pivotOrder = pivotTask.getOrder() + 1;
		for(int i = index + 1; i < list.size(); i++, pivotOrder++){
			Task currentTask = list.get(i);
			int oldOrder = currentTask.getOrder();
			currentTask.setOrder(pivotOrder);
			// The modification time is refreshed for each following task, even when its order
			// stays the same.
			currentTask.setOrderLastModified(DITUtils.getCurrentTime());
			// Tasks whose order did not change are not written to the cache and queue no delta.
			if(oldOrder == pivotOrder) continue;
			
			int idx = _taskCache.indexOf(currentTask);
			
			if(idx != -1){
				_taskCache.set(idx, currentTask);
				
				Task tmp = new Task();
				tmp.setSyncId(currentTask.getSyncId());
				// The reorder delta always carries the alive status, whatever the task's own
				// status is.
				tmp.setStatus(DITSettings.TASK_STATUS_ALIVE);
				tmp.setOrder(currentTask.getOrder());
				tmp.setOrderLastModified(currentTask.getOrderLastModified());
				
				syncAgent.addChange(tmp, ILocalTaskManager.reorder);
			}
		}
	}
	/**
	 * The first task keeps its order, and the rest are numbered after it.
	 */
	protected void reorderList(List<Task> list){
		reorderListFromIndex(list, 0);
	}

	@Override
	public void onNoticeReceived(Task task, SyncError error){
		
		// is in the cache
		for(Task t : _taskCache){
			// A notice whose syncId is already cached is ignored, even when the cached copy is a
			// deleted shadow.
			if(t.getSyncId().equals(task.getSyncId())){
				return; // skip adding if has same id
			}
		}
		
		// Every timestamp is set to the start of tomorrow, so pullData places the notice in
		// tomorrow's list, at order 0.
		long now = DITUtils.getExactTomorrowStartTime();
		
		task.setDate(now);
		task.setUpdatedAt(now);
		task.setStatus(DITSettings.TASK_STATUS_NOTICE);
		task.setOrder(0);
		task.setDelay(now);
		task.setOrderLastModified(now);
		task.setDone(false);
		
		Flurry.event("received_notice", "when", "tomorrow");
		
		commitInsert(task);
		pushChanges(false);
	}
	
	/**
	 * Turns each time field into an absolute time by subtracting it from now, and sets the status
	 * from the destination.
	 */
	private void convertTimeToLocal(List<Task> list){
		long now = DITUtils.getCurrentTime();
		for(Task t : list){
			String dest = t.getDestination();
			if(TextUtils.isEmpty(dest) == false && dest.length() > 0){
				// A task with a non-empty destination becomes a notice; every other task becomes
				// alive, so deleted shadows are not kept through a sync.
				t.setStatus(DITSettings.TASK_STATUS_NOTICE);
			}
			else{
				t.setStatus(DITSettings.TASK_STATUS_ALIVE);
			}
			if(t.getDate() != null){
				// A date of 60000 becomes one minute before now; a null date becomes now.
				t.setDate(now - t.getDate());
			}else{
				t.setDate(now);
			}
			if(t.getUpdatedAt() != null){
				t.setUpdatedAt(now - t.getUpdatedAt());
			}else{
				t.setUpdatedAt(now);
			}
			if(t.getDelay() != null){
				t.setDelay(now - t.getDelay());
			}else{
				t.setDelay(now);
			}
			if(t.getOrderLastModified() != null){
				t.setOrderLastModified(now - t.getOrderLastModified());
			}else{
				t.setOrderLastModified(now);
			}
		}
	}
	
	@Override
	public void onSyncComplete(List<Task> list,SyncError error){
		
		// Only a 200 response with a list replaces the cache; any other result leaves the cache
		// and the lists as they are.
		if(error.getCode()==HttpStatus.SC_OK && list != null){
			
			convertTimeToLocal(list);
			
			_taskCache.clear();
			_taskCache.addAll(list);
			
			// The new cache is saved before the lists are rebuilt.
			saveToFile(_taskCache);
			
			pullData();
		}
		else{
			// Codes above 400 are reported; 400 itself is not.
			if(error.getCode()>400){
				Flurry.event("sync_error", "" + error.getCode(), error.getMessage());
			}
			// A 403 removes the stored credentials and sync preferences.
			if(error.getCode()==HttpStatus.SC_FORBIDDEN){
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
				SharedPreferences.Editor editor = prefs.edit();
				editor.remove("email_address");
				editor.remove("password");
				editor.remove("gtasks");
				editor.remove("gtasks_sync");
				editor.commit();
			}
		}
	}
	
	protected void saveToFile(List<Task> tasks){
		List<Task> list = new ArrayList<Task>();
		// Cloning happens under the manager's lock, and the clones are then written off the
		// calling thread.
		synchronized(this){
			for (Task tmp : tasks) {
				list.add((Task)tmp.clone());
			}
		}
		// Each save uses a new AsyncTask, because an AsyncTask instance can be executed only once.
		SaveTasksToFile fileSaveOperation = new SaveTasksToFile();
		fileSaveOperation.execute(list);
	}

	@Override
	public void lock(){
		
		_locked = true;
	}
	
	@Override
	public void unlock(){
		
		_locked = false;
		
		// Runs the rebuild that was skipped while locked.
		if(_hasBlockedUpdates){
			pullData();
		}
	}

	@Override
	public void pushChanges(boolean runGET){
		
		// Removing any pending push message means only the latest call's runGET value is used when
		// the delay ends.
		mHandler.removeMessages(SYNC_MESSAGE_WHAT);
		
		if(syncAgent.isSyncEnabled()){
			Message msg = new Message();
			msg.what = SYNC_MESSAGE_WHAT;
			msg.arg1 = runGET ? 1 : 0;
			mHandler.sendMessageDelayed(msg, SYNC_WAIT_DELAY);
		}
		
		// The cache is saved even when sync is disabled and no push is scheduled.
		saveToFile(_taskCache);
	}
	
	@Override
	public void loadData(){
		
		// migrate completely from v0
		List<Task> list = mApplication.getDataHelper().getTasksForMigration();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		boolean isMigrated = prefs.getBoolean("migrated_v0", false);
		if(list.size()>0 && isMigrated == false){
			
			mApplication.isFirstTimeV1 = true;
			SharedPreferences.Editor editor = prefs.edit();
			
			// populate task cache
			List<Task> tempTaskCache = new ArrayList<Task>(list);
			synchronized(_taskCache){
				_taskCache.clear();
				_taskCache.addAll(tempTaskCache);
			}
			tempTaskCache.clear();
			
			saveToFile(_taskCache);
			
			editor.putBoolean("migrated_v0", true);
			editor.commit();
			
			// With sync disabled, the tasks are queued as new only if an email and a password are
			// stored, and no push is scheduled here; with sync enabled, forcePush queues and
			// pushes everything.
			if(syncAgent.isSyncEnabled() == false){
				if(prefs.getString("email_address", "").equals("") || prefs.getString("password", "").equals("")){
					// do nothing gtasks access not setup yet
				}
				else{
					for(Task t : list){
						syncAgent.addChange(t, ILocalTaskManager.newTask); // add as tasks for insertion
					}
				}
			}
			else{
				forcePush();
			}
		}
		else{
			
			// Without migration, the cache is filled from the saved file on a background task.
			LoadTasksFromFile loadOperation = new LoadTasksFromFile();
			loadOperation.execute();
		}
	}

	@Override
	public void forcePush(){

		List<Task> cacheCopy = new ArrayList<Task>();
		synchronized(_taskCache){
			for (Task t : _taskCache) {
				// Only alive tasks are re-queued; notices and deleted shadows are left out.
				if(t.getStatus().intValue() == DITSettings.TASK_STATUS_ALIVE){
					cacheCopy.add((Task)t.clone());
				}
			}
		}
		
		// Pending changes are replaced by one change per alive task with every operation flag set,
		// so the whole list is sent again.
		syncAgent.removeAllChanges();

		for (Task t : cacheCopy) {
			if(t != null)
				syncAgent.addChange(t, ILocalTaskManager.newTask | ILocalTaskManager.changeContent | ILocalTaskManager.reorder
						| ILocalTaskManager.setDone | ILocalTaskManager.changeDate);
		}
		
		pushChanges(false);
	}
	
	@Override
	public void addTask(String description, long date){
		
		Task task = new Task();
		
		long now = DITUtils.getCurrentTime();
		
		// Every new task starts undone and alive with order 0, and its creation time is used for
		// date, updatedAt and orderLastModified.
		task.setName(description.trim());
		task.setDone(false);
		task.setUpdatedAt(now);
		task.setSyncId(DITUtils.createSyncId());
		task.setStatus(DITSettings.TASK_STATUS_ALIVE);
		task.setOrder(0);
		task.setOrderLastModified(now);
		task.setDate(now);
		
		// A date that is neither today nor in the future puts the task in no visible list, but it
		// is still cached and queued.
		if(isDateToday(date)){
			task.setDelay(now);
			synchronized(this){
				_todayTasks.add(INSERT_INDEX, task);
			}
			Flurry.event("add_task", "when", "today");
			if(todayDelegate != null)
				todayDelegate.didCreateAtIndex(this, task, INSERT_INDEX);
			
			// refresh widget tasks
			refreshWidgetTasks();
		}
		else if(isDateTomorrow(date)){
			task.setDelay(DITUtils.getExactTomorrowStartTime());
			synchronized(this){
				_tomorrowTasks.add(INSERT_INDEX, task);
			}
			Flurry.event("add_task", "when", "tomorrow");
			tomorrowDelegate.didCreateAtIndex(this, task, INSERT_INDEX);
		}
		
		// With order 0, commitInsert places the task at the front of the cache.
		commitInsert(task);
		pushChanges(false);
	}

	@Override
	public void updateTask(Task task, String newText){
		
		task.setUpdatedAt(DITUtils.getCurrentTime());
		
		// update in the visible lists
		if(_todayTasks.contains(task)){
			int index = _todayTasks.indexOf(task);
			_todayTasks.get(index).setName(newText);
		}
		else if(_tomorrowTasks.contains(task)){
			int index = _tomorrowTasks.indexOf(task);
			_tomorrowTasks.get(index).setName(newText);
		}
		
		if(_todayTasksForWidget.contains(task)){
			synchronized(this){
				task.setName(newText); // make sure that the object that is used is the one in the cache and not a copy
				_todayTasksForWidget.set(_todayTasksForWidget.indexOf(task), task);
			}
			Intent intent = new Intent("com.tormevan.android.DoItTomorrow.TASK_CHANGED");
			mContext.sendBroadcast(intent);
		}
		
		// The updatedAt set above is copied into the queued content delta.
		commitModification(task, kChangeContent);
		pushChanges(false);
	}

	@Override
	public void deleteTask(Task task){
		
		if(_todayTasks.contains(task)){
			synchronized(this){
				int index = _todayTasks.indexOf(task);
				if(index != -1){
					_todayTasks.remove(index);
					_todayTasksForWidget.remove(task);
					if(todayDelegate != null)
						todayDelegate.didRemoveAtIndex(this, task, index);
					
					// update task widget
					Intent intent = new Intent("com.tormevan.android.DoItTomorrow.TASK_CHANGED");
					mContext.sendBroadcast(intent);
				}
			}
		}
		else if(_tomorrowTasks.contains(task)){
			synchronized(this){
				int index = _tomorrowTasks.indexOf(task);
				if(index != -1){
					_tomorrowTasks.remove(index);
					tomorrowDelegate.didRemoveAtIndex(this, task, index);
				}
			}
		}
		
		// The delete is queued before the status changes, so the delta carries the previous
		// status. Afterwards the task becomes a shadow, which pullData hides and later purges,
		// and only then is the cache saved.
		commitDelete(task);
		
		// For a non-notice task, updatedAt is refreshed only after the delete was queued, so the
		// queued delta keeps the earlier time.
		if(task.getStatus()==DITSettings.TASK_STATUS_NOTICE){
			task.setStatus(DITSettings.TASK_STATUS_DELETED);
			Flurry.event("Removes notice task", "id", task.getSyncId());
		}
		else{
			task.setUpdatedAt(DITUtils.getCurrentTime());
			task.setStatus(DITSettings.TASK_STATUS_DELETED);
			Flurry.event("Task removed (deleted)", "", "");
		}
		pushChanges(false);
	}

	@Override
	public void setTaskDone(Task task, boolean done){
		
		task.setDone(done);
		task.setUpdatedAt(DITUtils.getCurrentTime());
		
		// Only today's tasks feed the widget, so only they trigger a widget rebuild.
		if(_todayTasks.contains(task)){
			refreshWidgetTasks();
		}
		
		// The delta is queued before the reporting below, using the done flag and time set above.
		commitModification(task, kChangeDone);
		pushChanges(false);
		
		if(done){
			if(task.getStatus() == DITSettings.TASK_STATUS_NOTICE){
				// notice task
				Flurry.event("done_notice_task", "id", task.getSyncId());
				mApplication.updatePrefs(2);
			}
			else{
				mApplication.updatePrefs(1);
				Flurry.event("done_task", "id", task.getSyncId());
			}
		}
		else{
			if(task.getStatus() == DITSettings.TASK_STATUS_NOTICE){
				// notice task
				Flurry.event("Marks as undone notice", "notice_id", task.getSyncId());
			}
			else{
				Flurry.event("undone_task", "id", task.getSyncId());
			}
		}
	}

	@Override
	public void setTaskOrder(Task task, int order){
		
		long now = DITUtils.getCurrentTime();
		task.setOrderLastModified(now); 
		
		// The task is moved inside today's list, and then its order is set to one more than the
		// order of the task before the target position.
		if(_todayTasks.contains(task)){
			
			int index = _todayTasks.indexOf(task);
			_todayTasks.remove(index);
			_todayTasks.add(order, task);
			
			task.setOrder(_tomorrowTasks.size() + order);
			
			if(_todayTasks.size() > 0){
				int previousOrder = 0;
				// Target 3 reads the task at index 2. Targets 0 and 1 both read index 0, and for
				// target 0 that is the moved task itself, so its order becomes its provisional
				// order plus one.
				if(order - 1 > 0){
					previousOrder = order - 1;
				}
				Task t = _todayTasks.get(previousOrder);
				int newOrder = t.getOrder() + 1;
				task.setOrder(newOrder);
				
				// Tasks after the moved one are numbered from its new order plus one, and each
				// changed one queues its own reorder delta.
				reorderListFromIndex(_todayTasks, order);
			}
			else{
				task.setOrder(order);
			}
			
			if(todayDelegate != null)
				todayDelegate.didUpdate(this);
			
			// The moved task's order delta is queued after the deltas for the tasks that follow
			// it.
			commitModification(task, kChangeOrder);
			pushChanges(false);
			
			Flurry.event("reorder list", "which_list", "today");
		}
		else if(_tomorrowTasks.contains(task)){
			
			int index = _tomorrowTasks.indexOf(task);
			
			// The task that is at the target index before the move sets the new order; the target
			// must be an existing index, or get throws.
			Task t = _tomorrowTasks.get(order);
			int newOrder = t.getOrder() + 1;
			
			_tomorrowTasks.remove(index);
			_tomorrowTasks.add(order, task);
			
			if(_tomorrowTasks.size() > 0){
				task.setOrder(newOrder);
				
				reorderListFromIndex(_tomorrowTasks, order);
			}
			else{
				task.setOrder(order); // only if there are no other tasks
			}
			
			if(tomorrowDelegate != null)
				tomorrowDelegate.didUpdate(this);
			
			commitModification(task, kChangeOrder);
			pushChanges(false);
			
			Flurry.event("reorder list", "which_list", "tomorrow");
		}
	}

	@Override
	public void pushTaskToTomorrow(Task task){

		if(_todayTasks.contains(task)){
			
			long now = DITUtils.getCurrentTime();
			task.setDelay(DITUtils.getExactTomorrowStartTime());
			// The task goes after the last tomorrow task. For example, a last order of 7 gives 8,
			// and an empty list gives order 0.
			int order = _tomorrowTasks.size();
			
			if(_tomorrowTasks.size() > 0){
				Task t = _tomorrowTasks.get(_tomorrowTasks.size() - 1);
				order = t.getOrder() + 1;
			}
			
			task.setUpdatedAt(now);
			task.setOrder(order);
			task.setOrderLastModified(now);
			
			int index = _todayTasks.indexOf(task);
			
			synchronized(this){
				_todayTasks.remove(index);
				// The task is appended, so it ends up last in tomorrow's list whatever order was
				// computed.
				_tomorrowTasks.add(task);
				_todayTasksForWidget.remove(task);
			}
			
			// refresh widget tasks
			refreshWidgetTasks();
			
			// The delegates are told about the insertion at the last index and about the removal
			// at the task's old today index.
			tomorrowDelegate.didInsertAtIndex(this, task, _tomorrowTasks.size() - 1);
			todayDelegate.didRemoveAtIndex(this, task, index);
			
			// Two deltas are queued from the same object: first the date, then the order.
			commitModification(task, kChangeDate);
			commitModification(task, kChangeOrder);
			pushChanges(false);
			
			Flurry.event("move", "action", "push");
		}
	}

	@Override
	public void pullTaskToToday(Task task){
		
		if(_tomorrowTasks.contains(task)){
			
			long now = DITUtils.getCurrentTime();
			task.setDelay(now);
			// Computed before removal, so with 2 tomorrow tasks and an empty today list the order
			// is 2.
			int order = _tomorrowTasks.size() + _todayTasks.size();
			task.setOrderLastModified(now);
			task.setUpdatedAt(now);
			
			if(_todayTasks.size() > 0){
				Task t = _todayTasks.get(_todayTasks.size() - 1);
				order = t.getOrder() + 1;
			}
			
			task.setOrder(order);
			
			int index = _tomorrowTasks.indexOf(task);
			
			synchronized(this){
				_tomorrowTasks.remove(index);
				_todayTasks.add(task);
			}
			
			// refresh widget tasks
			refreshWidgetTasks();
			
			todayDelegate.didInsertAtIndex(this, task, _todayTasks.size() - 1);
			tomorrowDelegate.didRemoveAtIndex(this, task, index);
			
			commitModification(task, kChangeDate);
			commitModification(task, kChangeOrder);
			pushChanges(false);
			
			Flurry.event("move", "action", "pull");
		}
	}
	
	/**
	 * Any time after the current moment counts, not only times within tomorrow.
	 */
	private boolean isDateTomorrow(Long date){
		long now = DITUtils.getCurrentTime();
		return date != null && date > now;
	}
	
	private boolean isDateBeforToday(Long date){
		long todayTime = DITUtils.getTodayStartTime();
		
		return date != null && (date < todayTime);
	}
	
	/**
	 * True for times from the start of today up to, but not including, the start of tomorrow.
	 */
	private boolean isDateToday(Long date){
		long todayTime = DITUtils.getTodayStartTime();
		long tomorrowTime = DITUtils.getExactTomorrowStartTime();
		return date != null && date >= todayTime && date < tomorrowTime;
	}
	
	private boolean isDateOld(Long date){
		return date != null && date < DITUtils.getCurrentTime() - (15l*24l*3600l*1000l);
	}
	
	protected void refreshWidgetTasks(){
		synchronized(this){
			_todayTasksForWidget.clear();
			for(Task t : _todayTasks){
				// Unlike pullData, this keeps undone notices in the widget list.
				if(!t.getDone()){
					_todayTasksForWidget.add(t);
				}
			}
		}
		// update task widget
		Intent intent = new Intent("com.tormevan.android.DoItTomorrow.TASK_CHANGED");
		mContext.sendBroadcast(intent);
	}
	
	@Override
	public String toString(){
		return TAG + "toString();";
	}
	
	public void setTodayDelegate(IDataChangedListener today) {
		this.todayDelegate = today;
	}

	public void setTomorrowDelegate(IDataChangedListener tomorrow) {
		this.tomorrowDelegate = tomorrow;
	}
	/**
	 * These accessors return the internal lists themselves, so callers see every later change.
	 */
	public List<Task> todayTasks() {
		return _todayTasks;
	}
	public List<Task> todayTasksForWidget() {
		return _todayTasksForWidget;
	}
	public List<Task> tomorrowTasks() {
		return _tomorrowTasks;
	}
	public int getTodayTaskCountForWidget(){
		return _todayTasksForWidget.size();
	}
	public int getVisibleTaskCount(){
		return _todayTasks.size() + _tomorrowTasks.size();
	}
	
	public boolean hasChanges(){
		return syncAgent.hasChanges();
	}
	
	protected class LoadTasksFromFile extends AsyncTask<Void, Void, List<Task>>{
		
		@Override
		protected void onPreExecute(){
			
		}
		
		@Override
		protected void onPostExecute(List<Task> list){
			// The count is stored before the loaded tasks are applied, so it reflects the lists as
			// they were when the load finished.
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("task_visible_count", getVisibleTaskCount());
			editor.commit();
			
			// A missing, unreadable or empty file leaves the cache as it is and skips the rebuild.
			if(list != null && list.size() > 0){
				// Inside this inner class, this is the AsyncTask instance, not the manager.
				synchronized(this){
					_taskCache.clear();
					_taskCache.addAll(list);
				}
				pullData();
			}
			
			// Pulling notices only if there isn't one already
			if(DITUtils.isNetworkAvailable(mContext)
					&& mHasNotice == false
					&& syncAgent.isSyncEnabled() == false){
				mNotice.pullNotices();
			}
			
			if(DITUtils.isNetworkAvailable(mContext)
					&& syncAgent.isSyncEnabled() == true){
				pushChanges(false);
			}
		}
		
		@Override
		public List<Task> doInBackground(Void ... unused){
			
			String filename = mContext.getFilesDir()
					.getAbsolutePath() + "/" + TASK_FILE_NAME;
			
			List<Task> list = new ArrayList<Task>();
			// Any IOException, including a missing file, returns the empty list; an unknown class
			// prints its stack trace and returns the empty list too.
			try {
				  InputStream file = new FileInputStream(filename);
				  InputStream buffer = new BufferedInputStream(file);
				  ObjectInput input = new ObjectInputStream (buffer);
				  
				  Object items = null;
				  try{
					items = input.readObject();
					
					// The cast is unchecked, so a file holding some other list type fails only
					// when its elements are used.
					if(items != null)
						list = (List<Task>)items;
				  }
				  catch(ClassNotFoundException cnfe){
					  cnfe.printStackTrace();
				  }
				  finally{
				    input.close();
				  }
				}
				catch(IOException ex){
				}
			
			return list;
		}
	}
	
	private class SaveTasksToFile extends AsyncTask<List<Task>, Void, Void>{
		
		protected String filename;
		
		@Override
		protected void onPreExecute(){
			// The path is built before the background work starts, so doInBackground reads only
			// this field.
			this.filename = mContext.getFilesDir()
					.getAbsolutePath() + "/" + LocalTaskManager.TASK_FILE_NAME;
		}
		
		@Override
		protected void onPostExecute(Void unused){
			// After a write with sync disabled, the lists are rebuilt from the cache.
			if(syncAgent.isSyncEnabled() == false){
				 pullData();
			}
		}
		
		@Override
		public Void doInBackground(List<Task> ... tasks){
			// The write uses its own copy of the list it was passed.
			List<Task> list = new ArrayList<Task>(tasks[0]);
			boolean cancelled = isCancelled();
			try{
			    if(!cancelled){
					OutputStream file = new FileOutputStream(this.filename);
					OutputStream buffer = new BufferedOutputStream(file);
					ObjectOutput output = new ObjectOutputStream (buffer);
					
					try{
						output.writeObject(list);
					}
					finally{
						output.close();
					}
			    }
			}
			catch(IOException ioe){
			}
			return null;
		}
	}
}
