package com.tormevan.android.DoItTomorrow.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ArrayAdapter;

import com.tormevan.android.DoItTomorrow.DITApplication;
import com.tormevan.android.DoItTomorrow.activity.DaysActivity;
import com.tormevan.android.DoItTomorrow.entity.Task;
import com.tormevan.android.DoItTomorrow.interfaces.ILocalTaskManager;

import java.util.List;

public class TaskListAdapter extends ArrayAdapter<Task> {
	public static final String TAG = TaskListAdapter.class.getSimpleName();
	
	
	protected boolean mIsEditingMode = false;
	protected DITApplication mApplication;
	protected LayoutInflater mInflater;
	protected ILocalTaskManager mTaskManager;
	protected List<Task> mTasks;
	protected Context mContext;

	/**
	 * 
	 * @param c - current context
	 * @param layout - layout for adapter's items
	 * @param tasks - set of task for adapter
	 */
	public TaskListAdapter(Context c, int layout, List<Task> tasks){
		super(c, layout, tasks);

		mInflater = (LayoutInflater) c.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		mTasks = tasks;
		mContext = c;
		// The context must be a DaysActivity, or this cast throws. Its application must also be a
		// DITApplication.
		mApplication = (DITApplication)((DaysActivity)mContext).getApplication();
	}

	/**
	 * mutator to switch TaskListAdapter in editing or normal mode
	 * @param isEditingMode
	 */
	public void setIsEditingMode(boolean isEditingMode) {
		mIsEditingMode = isEditingMode;
		// Refreshes the list so every row is rebuilt with the view type for the new mode.
		notifyDataSetChanged();
	}

	public void setTaskManager(ILocalTaskManager taskManager){
		mTaskManager = taskManager;
	}
	/**
	 * accessor is checking if current mode is editing or normal
	 * @return
	 */
	public boolean getIsEditingMode() {
		return mIsEditingMode;
	}
	@Override
	public boolean areAllItemsEnabled(){
		return true;
	}
	@Override
	public boolean isEnabled(int position) {
		// No row is selectable as a list item. Taps reach only the listeners set on the row's
		// child views.
		return false;
	}


}
