package com.tormevan.android.DoItTomorrow.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.tormevan.android.DoItTomorrow.DITSettings;
import com.tormevan.android.DoItTomorrow.R;
import com.tormevan.android.DoItTomorrow.activity.DaysActivity;
import com.tormevan.android.DoItTomorrow.entity.Task;
import com.tormevan.android.DoItTomorrow.interfaces.IPlaySound;
import com.tormevan.android.DoItTomorrow.sync.IconManager;
import com.tormevan.android.DoItTomorrow.widget.TaskView;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.List;

public class TodayListAdapter extends TaskListAdapter {
	protected static final String TAG = TodayListAdapter.class.getSimpleName();

	
	//constants for different view types
	protected static final int ITEM_VIEW_TYPE_NORMAL = 0;
	protected static final int ITEM_VIEW_TYPE_NORMAL_EDITING_UNDONE = 1;
	protected static final int ITEM_VIEW_TYPE_NORMAL_EDITING_DONE = 2;
	
	protected static final int ITEM_VIEW_TYPE_NOTICE_EDITING_UNDONE = 3;
	protected static final int ITEM_VIEW_TYPE_NOTICE_EDITING_DONE = 4;
	protected static final int ITEM_VIEW_TYPE_NOTICE = 5;
	/**
	 * Must stay one above the highest type constant, because getItemViewType returns 0 to 5 and
	 * the list recycles rows per type.
	 */
	protected static final int MAX_VIEW_TYPE_COUNT = 6;
	/**
	 * Shared by every row. While any push animation runs, all push clicks are ignored, so only one
	 * task is pushed at a time.
	 */
	private boolean animPushDone = true;
	
	public IconManager mIconManager;

	public TodayListAdapter(Context c, List<Task> tasks){
		super(c, R.layout.today, tasks);
		
		mIconManager = new IconManager(c);

	}
	/**
	 * override getItemViewType to return right view type
	 * (normal/undone/done) 
	 * 
	 * @param position - int
	 * @return  view type
	 */
	@Override
	public int getItemViewType(int position){
		// A null status counts as 0. Statuses other than 0 and 2 also fall back to
		// ITEM_VIEW_TYPE_NORMAL.
		int status = (getItem(position).getStatus() == null) ? DITSettings.TASK_STATUS_ALIVE : getItem(position).getStatus();
		int ivt = ITEM_VIEW_TYPE_NORMAL;
		
		// Done affects the type only in editing mode, so toggling done outside it keeps the row's
		// type and layout.
		switch(status){
		case DITSettings.TASK_STATUS_ALIVE: // normal task
			if(mIsEditingMode){
				if(getItem(position).getDone() == true)
					ivt = ITEM_VIEW_TYPE_NORMAL_EDITING_DONE;
				else
					ivt = ITEM_VIEW_TYPE_NORMAL_EDITING_UNDONE;
			}
			else{
				ivt = ITEM_VIEW_TYPE_NORMAL;
			}
			break;
		case DITSettings.TASK_STATUS_NOTICE: // notice task
			if(mIsEditingMode){
				if(getItem(position).getDone() == true)
					ivt = ITEM_VIEW_TYPE_NOTICE_EDITING_DONE;
				else
					ivt = ITEM_VIEW_TYPE_NOTICE_EDITING_UNDONE;
			}
			else{
				ivt = ITEM_VIEW_TYPE_NOTICE;
			}
			break;
		}

		return ivt;
	}

	@Override
	public int getViewTypeCount(){
		return MAX_VIEW_TYPE_COUNT;
	}
	/**
	 * override getView method
	 * @param position - position of current view
	 * @param convertView
	 * @param parent - parent view
	 * @return convertView
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent){

		final int type = getItemViewType(position);

		final Task t = getItem(position);


		//create holder for UITaskView elements
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();

			switch(type){
			case ITEM_VIEW_TYPE_NORMAL:	
				// Inflated without a parent. The list attaches the returned row itself.
				convertView = mInflater.inflate(R.layout.today, null);
				break;
			case ITEM_VIEW_TYPE_NORMAL_EDITING_UNDONE:
			case ITEM_VIEW_TYPE_NORMAL_EDITING_DONE: 
			case ITEM_VIEW_TYPE_NOTICE_EDITING_UNDONE:
			case ITEM_VIEW_TYPE_NOTICE_EDITING_DONE:
				convertView = mInflater.inflate(R.layout.today_editing, null);
				break;
			case ITEM_VIEW_TYPE_NOTICE:	
				convertView = mInflater.inflate(R.layout.notice_task, null);
				break;
			}	
			if(convertView != null)
				convertView.setTag(holder);
		} else {
			// The list hands back a recycled view only for the same view type, so its holder
			// matches this layout.
			holder = (ViewHolder) convertView.getTag();
		}

		//if normal mode or notice	
		if(type == ITEM_VIEW_TYPE_NORMAL || type==ITEM_VIEW_TYPE_NOTICE){

			//TaskView for a name of current task 
			if(convertView!=null)
				holder.tvName = (TaskView)convertView.findViewById(R.id.task_name);	   
			
			// Holder fields are looked up again on every bind, so they always point into the
			// current convertView.
			holder.tvName.setTask(t);			
			
			//on click listener changes done/undone mode of task with toggleDone
			holder.tvName.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					//if task is Done -> change it exactly to UnDone status, otherwise to Done
					final boolean newDone = t.getDone() ? false : true;

					//changes current task done status
					t.setDone(newDone);
					//and its source
					getItem(position).setDone(newDone);

					// The type was fixed at bind time. The row is updated in place rather than
					// rebuilt.
					if(type == ITEM_VIEW_TYPE_NORMAL){
						//hide push button for done task, show it otherwise
						if(t.getDone() != null && t.getDone()){
							((RelativeLayout)view.getParent()).findViewById(R.id.push).setVisibility(View.GONE);
						}
						else{
							((RelativeLayout)view.getParent()).findViewById(R.id.push).setVisibility(View.VISIBLE);
						}
					}else{
						if(t.getDone() != null && t.getDone()){
							((RelativeLayout)view.getParent()).findViewById(R.id.icon).setVisibility(View.GONE);
						}
						else{
							ImageView icon = (ImageView) ((RelativeLayout)view.getParent()).findViewById(R.id.icon);
							icon.setVisibility(View.VISIBLE);
							String iconUrl = t.getDestinationIcon();
							mIconManager.displayImage(iconUrl, icon);
						}
					}
					
					// Playing sound requires the context to implement IPlaySound.
					if(mApplication.isSoundEnabled()) ((IPlaySound)mContext).playSound(2);

					//change view's done/undone state
					((TaskView)view).toggleDone(t);

					if(mTaskManager != null){
						//inform databaseManager about task mutation
						mTaskManager.setTaskDone(t, t.getDone());
					}//end if db!=null
				}
			});
			//button for pushing tasks (normal mode)
			if(type == ITEM_VIEW_TYPE_NORMAL){
				//ImageView for pushing task to next screen
				if(convertView != null)
					holder.ivPush = (ImageView)convertView.findViewById(R.id.push);
				// A fresh animation is made on each bind, so its listener pushes the task bound by
				// this call.
				final Animation push_anim = AnimationUtils.loadAnimation(mContext,R.anim.push_to);
				push_anim.setAnimationListener(new Animation.AnimationListener() {
					
					public void onAnimationStart(Animation animation) {
						animPushDone = false;
						if(mApplication.isSoundEnabled()) ((IPlaySound)mContext).playSound(2);
					}
					
					public void onAnimationRepeat(Animation animation) {
					}
					
					public void onAnimationEnd(Animation animation) {
						// The task moves to tomorrow only once the animation finishes, not on the
						// click itself.
						animPushDone = true;
						//move task to tomorrow in database
						if(mTaskManager != null && t != null){
							mTaskManager.pushTaskToTomorrow(t);
						}
					}
				});
				// The tag holds the whole row, so the row plays the animation rather than the
				// button alone.
				holder.ivPush.setTag(convertView);
				holder.ivPush.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if(animPushDone){
							((View) view.getTag()).startAnimation(push_anim);
							HashMap<String,String> m = new HashMap<String,String>();
							m.put("action", "push");
							FlurryAgent.onEvent("move",m);
						}
					}});



				//hide push button under done task
				if(t.getDone() != null && t.getDone()){
					holder.ivPush.setVisibility(View.GONE);
				}else{
					holder.ivPush.setVisibility(View.VISIBLE);
				}
			}

			if(type == ITEM_VIEW_TYPE_NOTICE){
				//notice-icon
				if(convertView != null)
					holder.nIcon = (ImageView)convertView.findViewById(R.id.icon);

				final String url = t.getDestination();
				String iconUrl = t.getDestinationIcon();
				
				mIconManager.displayImage(iconUrl, holder.nIcon);
				
				// Only destinations longer than 3 characters get a click handler; a recycled row loses
				// the one of its earlier task.
				if(url!=null && url.length()>3){
					holder.nIcon.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if(mTaskManager != null){
								// Tapping the notice marks it done before any navigation.
								mTaskManager.setTaskDone(t, true);
							}
							Uri uri = Uri.parse(url);
							FlurryAgent.onEvent("notice_clicked", null);
							if(url.equalsIgnoreCase("dit://show-purchase")){
								DaysActivity.showPage(2);
						    }else if(url.equalsIgnoreCase("dit://show-settings")){
						    	DaysActivity.showPage(1);
						    }else{
						    	//startActivity
						    	Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						    	// Starts the viewer activity in a new task.
						    	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						    	mContext.startActivity(intent);
						    }							
						}
					});
				}else{
					holder.nIcon.setOnClickListener(null);
				}
				if(t.getDone()!=null && t.getDone())
					holder.nIcon.setVisibility(View.GONE);
				else
					holder.nIcon.setVisibility(View.VISIBLE);
			}

		}
		//if editing mode 
		if ((type == ITEM_VIEW_TYPE_NORMAL_EDITING_UNDONE) || (type == ITEM_VIEW_TYPE_NORMAL_EDITING_DONE)
				|| (type == ITEM_VIEW_TYPE_NOTICE_EDITING_UNDONE) || (type == ITEM_VIEW_TYPE_NOTICE_EDITING_DONE)){
			// Button of removing entities.
			
			if(convertView != null)
				holder.btnDelete = (Button)convertView.findViewById(R.id.delete);
			
			if(convertView != null)
				holder.ivGrabber = (ImageView)convertView.findViewById(R.id.grabber);
			
			holder.btnDelete.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					AlertDialog dialog = new AlertDialog.Builder(mContext).create();
					dialog.setTitle(mContext.getString(R.string.delete_task_title));
					dialog.setIcon(0);	
					dialog.setButton(DialogInterface.BUTTON_POSITIVE, mContext.getString(R.string.delete_task_button_confirm),new DialogInterface.OnClickListener() {             
						public void onClick(DialogInterface dialog, int which) {
							if(mTaskManager != null){
								//create tmp task with syncId necessary for deletion
								Task tmp = new Task();
								// Deletion needs only the sync id and status, so a bare task
								// carrying just those two is passed.
								tmp.setSyncId(t.getSyncId());
								tmp.setStatus(t.getStatus());
								
								mTaskManager.deleteTask(tmp);
							 }// endif db !=null
						}
					});    
					dialog.setButton(DialogInterface.BUTTON_NEGATIVE, mContext.getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							//Do nothing.
						}
					}); 
					dialog.show();
				}
			});

			// Only undone rows open the rename dialog. Done rows further down only show the name.
			if(type == ITEM_VIEW_TYPE_NORMAL_EDITING_UNDONE || type == ITEM_VIEW_TYPE_NOTICE_EDITING_UNDONE){
				//TaskView for taskName
				if(convertView != null)
					holder.teName = (TaskView)convertView.findViewById(R.id.te_task_name);

				holder.teName.setTask(t);

				//on click change task name (through dialog)
				holder.teName.setOnClickListener(new View.OnClickListener() {


					public void onClick(View v) {
						//create dialogEdit for changing task name
						final AlertDialog dialogEdit = new AlertDialog.Builder(mContext).create();
						final EditText input = new EditText(mContext);
						input.setText(t.getName());
						//put cursor in the end
						input.setSelection(t.getName().length());
						//show soft keyboard
						input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
							public void onFocusChange(View v, boolean hasFocus) {
								if( hasFocus ){
									// Forces the soft keyboard open once the field gains focus
									// inside the dialog.
									dialogEdit.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE) ;
								}
							}});

						dialogEdit.setView(input);
						dialogEdit.setButton(DialogInterface.BUTTON_POSITIVE, mContext.getString(R.string.done), new DialogInterface.OnClickListener() {             
							public void onClick(DialogInterface dialog, int which) {
								// The task manager stays locked across the whole rename or delete
								// and is released after either branch.
								mTaskManager.lock();
								String oldText = t.getName().trim();
								// Input made only of spaces trims to empty and deletes the task
								// instead of renaming it.
								String newText = input.getText().toString().trim();
								// Both names are trimmed, so an edit that only adds or removes
								// outer spaces counts as unchanged and nothing is saved.
								boolean equal = oldText.equals(newText);

								// if task name field in dialog is empty the task is deleted
								if(!"".equals(newText) && !equal){
									//update name of current task
									getItem(position).setName(newText);
									//update list
									notifyDataSetChanged();
									//update name of copy of task, which is necessary to work with local database
									t.setName(newText);
									//inform current task database manager about last database mutation
									mTaskManager.updateTask(t, newText);

								} 
								else if("".equals(newText)){
									//inform databaseManager about task deleting
									//create tmp task with syncId necessary to simplify search of current task in local database
									Task tmp = new Task();
									tmp.setSyncId(t.getSyncId());
									tmp.setStatus(t.getStatus());
									mTaskManager.deleteTask(tmp);
								}
								mTaskManager.unlock();
							}
						});    
						dialogEdit.setButton(DialogInterface.BUTTON_NEGATIVE, mContext.getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								//Do nothing.
							}
						}); // End Dialog.       
						dialogEdit.show();
					}//end onClick
				});
			}
			if(type == ITEM_VIEW_TYPE_NORMAL_EDITING_DONE || type == ITEM_VIEW_TYPE_NOTICE_EDITING_DONE){
				//TaskView for taskName
				if(convertView != null)
					holder.teName = (TaskView)convertView.findViewById(R.id.te_task_name);

				holder.teName.setTask(t);
			}
		}
		return convertView;
	}

	/**
	 * Caches child views for a recycled row. Which fields get set depends on the row's view type.
	 */
	private static class ViewHolder {
		//editing mode
		TaskView teName;
		//undone elements in EditingMode
		Button btnDelete;
		ImageView ivGrabber;
		//normal mode
		TaskView tvName;
		ImageView ivPush;
		ImageView nIcon;

	}
}
