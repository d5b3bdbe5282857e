/*
 * Supplies the list rows for a day's tasks, choosing one of six row layouts from each task's
 * status, its done flag and whether the adapter is in editing mode. getItemViewType maps a task to
 * a type, and getView inflates the matching layout when no recycled row is offered, keeps a
 * ViewHolder in the row's tag, then rebinds views and click handlers for the current task on every
 * call. Taps flip the done flag, run a pull animation that moves the task to today, open a
 * notice's destination, or show dialogs to rename or delete. Each of these reaches the inherited
 * task manager only when it is non-null. The animPullDone flag is shared by all rows and blocks a
 * new pull while an animation is running.
 */
package com.tormevan.android.DoItTomorrow.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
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
import java.util.Map;

/**
 * The inflater, context, application, editing flag and task manager used below are not declared
 * here and come from TaskListAdapter.
 */
public class TomorrowListAdapter extends TaskListAdapter {
	protected static final String TAG = TomorrowListAdapter.class.getSimpleName();
	/**
	 * The type ids run from 0 to 5 with no gaps, as ListView recycling needs, and
	 * MAX_VIEW_TYPE_COUNT is the number of ids.
	 */
	protected static final int ITEM_VIEW_TYPE_NORMAL = 0;
	protected static final int ITEM_VIEW_TYPE_NORMAL_EDITING_DONE = 1;
	protected static final int ITEM_VIEW_TYPE_NORMAL_EDITING_UNDONE = 2;
	protected static final int ITEM_VIEW_TYPE_NOTICE_EDITING_UNDONE = 3;
	protected static final int ITEM_VIEW_TYPE_NOTICE_EDITING_DONE = 4;
	protected static final int ITEM_VIEW_TYPE_NOTICE = 5;
	protected static final int MAX_VIEW_TYPE_COUNT = 6;

	/**
	 * True while no pull animation is running; a single field for the whole adapter, not one per
	 * row.
	 */
	private boolean animPullDone = true;
	public IconManager mIconManager;

	public TomorrowListAdapter(Context context, List<Task> objects) {
		// R.layout.tomorrow is handed to the parent as the default row resource; getView still
		// inflates its own layout for each type.
		super(context, R.layout.tomorrow, objects);
		
		this.mIconManager = new IconManager(context);
	}

	/**
	 * Example: an alive task that is done, seen while editing mode is on, gives 1
	 * (NORMAL_EDITING_DONE); with editing mode off it gives 0 whatever its done flag.
	 */
	public int getItemViewType(int position) {
		int status = getItem(position).getStatus();
		switch (status) {
		case DITSettings.TASK_STATUS_ALIVE:
			return mIsEditingMode 
					? (getItem(position).getDone() ? ITEM_VIEW_TYPE_NORMAL_EDITING_DONE
							: ITEM_VIEW_TYPE_NORMAL_EDITING_UNDONE) 
					: ITEM_VIEW_TYPE_NORMAL;
		case DITSettings.TASK_STATUS_NOTICE:			
			return mIsEditingMode 
					? (getItem(position).getDone() ? ITEM_VIEW_TYPE_NOTICE_EDITING_DONE	: ITEM_VIEW_TYPE_NOTICE_EDITING_UNDONE) 
					: ITEM_VIEW_TYPE_NOTICE;
		}
		// A status that is neither alive nor notice falls back to the normal row.
		return ITEM_VIEW_TYPE_NORMAL;
	}

	/**
	 * Must cover every value getItemViewType can return, so a recycled convertView always has the
	 * layout its type expects.
	 */
	public int getViewTypeCount() {
		return MAX_VIEW_TYPE_COUNT;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final int type = getItemViewType(position);
		final Task task = getItem(position);

		final ViewHolder holder;
		// The recycler offers only a view of the same type, so the holder read from its tag
		// belongs to the matching layout.
		if (convertView == null) {
			holder = new ViewHolder();

			switch (type) {
			case ITEM_VIEW_TYPE_NORMAL:
				convertView = mInflater.inflate(R.layout.tomorrow, null);

				break;

			case ITEM_VIEW_TYPE_NORMAL_EDITING_DONE:
			case ITEM_VIEW_TYPE_NORMAL_EDITING_UNDONE:
			case ITEM_VIEW_TYPE_NOTICE_EDITING_UNDONE:
			case ITEM_VIEW_TYPE_NOTICE_EDITING_DONE:
				convertView = mInflater.inflate(R.layout.tomorrow_editing, null);
				break;
			case ITEM_VIEW_TYPE_NOTICE:
				convertView = mInflater.inflate(R.layout.notice_task, null);
				break;
			default:
				break;
			}
			if(convertView!=null)
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Normal and notice rows both use the task_name view, and tapping it toggles done.
		if (type == ITEM_VIEW_TYPE_NORMAL || type == ITEM_VIEW_TYPE_NOTICE) {
			Log.i(TAG, "task: " + task.toString());
			if(convertView!=null)			
			holder.tvName = (TaskView) convertView.findViewById(R.id.task_name);
			holder.tvName.setTask(task);
			
			holder.tvName.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					

					/* process DONE state */

					task.setDone(task.getDone()? false: true);
					
					// The sibling views are found through the clicked view's RelativeLayout
					// parent. Normal rows hide the pull arrow once done; notice rows hide the icon
					// once done and load it again when undone.
					if(type==ITEM_VIEW_TYPE_NORMAL) {
						if(task.getDone()) {
							((RelativeLayout)view.getParent()).findViewById(R.id.pull).setVisibility(View.GONE);
						}
						else {
							((RelativeLayout)view.getParent()).findViewById(R.id.pull).setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(task.getDone()) {
							((RelativeLayout)view.getParent()).findViewById(R.id.icon).setVisibility(View.GONE);
						}
						else {
							ImageView icon = (ImageView)((RelativeLayout)view.getParent()).findViewById(R.id.icon);
							icon.setVisibility(View.VISIBLE);
							String iconUrl = task.getDestinationIcon();
							mIconManager.displayImage(iconUrl, icon);
						}
					}
					
					// Play a sound when updating an Item
					if (mApplication.isSoundEnabled()) {
						((IPlaySound) mContext)
								.playSound(2);
					}

					/* modify UI manually */

					((TaskView) view).toggleDone(task);

					// Runs after toggleDone, so the manager gets the same new state the row now
					// shows.
					if (mTaskManager != null)
						mTaskManager.setTaskDone(task,
								task.getDone());
				}
			});
			
		}

		/* Pull */
		if (type == ITEM_VIEW_TYPE_NORMAL ) {
			if(convertView!=null)
			holder.ivPull = (ImageView) convertView.findViewById(R.id.pull);
			
			
			// A new animation is made on each bind, so its end handler pulls the task bound in
			// this call.
			final Animation pull_anim = AnimationUtils.loadAnimation(mContext,
					R.anim.pull_from);

		   
			pull_anim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationEnd(Animation animation) {
					// Cleared before the pull so that a later tap can start another animation.
					animPullDone = true;

					// move the task to today once the animation has finished
					if (mTaskManager != null && task!=null) {
						mTaskManager.pullTaskToToday(task);
					}
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationStart(Animation animation) {
					animPullDone = false;					
					
					// Play a sound when pulling a task down.
					if (mApplication.isSoundEnabled()) {
						((IPlaySound) mContext)
								.playSound(2);
					}
				}
			});
			// The row view is stored on the arrow, so a tap animates the whole row rather than
			// only the arrow.
			holder.ivPull.setTag(convertView);
			holder.ivPull.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// Taps are ignored while any row's pull animation is running.
					if (animPullDone) {
						((View) v.getTag()).startAnimation(pull_anim);
						Map<String, String> action_params = new HashMap<String, String>();
						action_params.put("action", "pull");
						FlurryAgent.onEvent("move", action_params);
					}
				}

			});

            // getDone can return null, which counts as undone. Visibility is set on every bind
            // because a recycled row keeps the value it last had.
            if (task.getDone() != null && task.getDone()) {
                holder.ivPull.setVisibility(View.GONE);
            } else {
                holder.ivPull.setVisibility(View.VISIBLE);
            }
		}

		
		/* Notice Icon*/
		
		if(type == ITEM_VIEW_TYPE_NOTICE){
			if(convertView!=null)
			holder.nIcon = (ImageView)convertView.findViewById(R.id.icon);
		
			// The destination is the tap target; the icon image comes from a separate
			// destination-icon URL.
			final String url = task.getDestination();
			String iconUrl = task.getDestinationIcon(); 
			mIconManager.displayImage(iconUrl, holder.nIcon);
			Log.i(TAG, "url:" + url);
			// The click handler is attached only when the destination is longer than 3 characters.
			// Shorter or null destinations leave the icon without a handler, also in a recycled row.
			if (url != null && url.length() > 3)
				holder.nIcon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (mTaskManager != null) {
							// Tapping a notice marks it done before any navigation.
							mTaskManager.setTaskDone(task,
									true);
						}
						// Open the URL with browser
						Uri uri = Uri.parse(url);
						FlurryAgent.onEvent("notice_clicked", null);
						if(url.equalsIgnoreCase("dit://show-purchase")) {
							DaysActivity.showPage(2);
						}
						else if(url.equalsIgnoreCase("dit://show-settings")) {
							DaysActivity.showPage(1);
							
						}
						else {
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							
							mContext.startActivity(intent);
						}
					}
				});
			else
				holder.nIcon.setOnClickListener(null);
			
            // As with the pull arrow, visibility is reset on each bind because of recycling.
            if (task.getDone() != null && task.getDone()) {
                holder.nIcon.setVisibility(View.GONE);
            } else {
                holder.nIcon.setVisibility(View.VISIBLE);
            }
		}

		/* edit */

		if (type == ITEM_VIEW_TYPE_NORMAL_EDITING_UNDONE
				|| type == ITEM_VIEW_TYPE_NORMAL_EDITING_DONE
				|| type == ITEM_VIEW_TYPE_NOTICE_EDITING_DONE
				|| type == ITEM_VIEW_TYPE_NOTICE_EDITING_UNDONE) {
			// Delete and grabber views exist only in the editing layout that every editing type
			// inflates.
			if (convertView != null) {
				holder.btnDelete = (Button) convertView.findViewById(R.id.delete);
				holder.ivGrabber = (ImageView) convertView.findViewById(R.id.grabber);
			}
			holder.btnDelete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					AlertDialog dialog = new AlertDialog.Builder(mContext).create();
					dialog.setTitle(mContext.getString(R.string.delete_task_title));
					dialog.setIcon(0);
					dialog.setButton(
							DialogInterface.BUTTON_POSITIVE,
							mContext.getString(R.string.delete_task_button_confirm),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// The row leaves the adapter's list at once. The manager gets
									// a new Task carrying only the sync id and status, which is
									// what the shown deletes send.
									remove(task);
									notifyDataSetChanged();
									if (mTaskManager != null) {
										Task tmp = new Task();
										tmp.setSyncId(task.getSyncId());
										tmp.setStatus(task.getStatus());
										mTaskManager
												.deleteTask(tmp);
									}
								}
							});
					dialog.setButton(DialogInterface.BUTTON_NEGATIVE, mContext
							.getString(R.string.dialog_cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							});
					dialog.show();
				}
			});

			if(type==ITEM_VIEW_TYPE_NORMAL_EDITING_UNDONE || type==ITEM_VIEW_TYPE_NOTICE_EDITING_UNDONE) {
				if (convertView != null) {
					holder.teName = (TaskView) convertView
							.findViewById(R.id.te_task_name);
				}
				holder.teName.setTask(task);
				holder.teName.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						final AlertDialog dialogEdit = new AlertDialog.Builder(
								mContext).create();

						// Set an EditText view to get user input
						final EditText input = new EditText(mContext);
						input.setText(task.getName());
						// Puts the cursor after the last character of the current name.
						input.setSelection(task.getName().length());
						input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
							@Override
							public void onFocusChange(View v, boolean hasFocus) {
								// Asks for the soft keyboard when the field takes focus, so it
								// shows as soon as the dialog opens.
								if (hasFocus) {
									// enable keyboard to appear when enter edit
									// mode
									dialogEdit
											.getWindow()
											.setSoftInputMode(
													WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
								}
							}
						});

						dialogEdit.setView(input);

						// DONE
						dialogEdit.setButton(
								DialogInterface.BUTTON_POSITIVE,
								mContext.getString(R.string.done),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										String oldText = task.getName()
												.trim();
										String newText = input.getText()
												.toString().trim();

										// Names are compared after trimming: "Buy milk " against
										// "Buy milk" counts as unchanged and nothing happens. An
										// empty name goes to the delete branch below.
										if (!"".equals(newText)
												&& !oldText.equals(newText)) {
											// Sets the name both on the list item at this position
											// and on the captured task before the manager is told.
											getItem(position)
													.setName(newText);
											notifyDataSetChanged();

											task.setName(newText);
											if (mTaskManager != null) {
												mTaskManager
														.updateTask(
																task,
																newText);
											}
										}

										// delete empty task
										else if ("".equals(newText)) {
											// An emptied name deletes through the manager with
											// sync id and status only; the adapter list is not
											// changed here.
											if (mTaskManager != null) {
												Task tmp = new Task();
												tmp.setSyncId(task.getSyncId());
												tmp.setStatus(task
														.getStatus());
												mTaskManager
														.deleteTask(tmp);
											}
										}

										// nothing to do if the name is unchanged

									}
								});
						dialogEdit.setButton(
								DialogInterface.BUTTON_NEGATIVE,
								mContext.getString(R.string.dialog_cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
									}
								});

						dialogEdit.show();
					}
				});
			}
			// Done tasks in editing mode show their name without a rename handler.
			if(type==ITEM_VIEW_TYPE_NORMAL_EDITING_DONE || type == ITEM_VIEW_TYPE_NOTICE_EDITING_DONE) {
				if(convertView!=null)
					holder.teName = (TaskView)convertView.findViewById(R.id.te_task_name);
				holder.teName.setTask(task);
			}
		}
		
		return convertView;
	}

	/**
	 * Holds the views found in a row so later binds can reuse them. Which fields are filled
	 * depends on the row's type.
	 */
	private static class ViewHolder {

		/* Normal View */

		TaskView tvName;
		ImageView ivPull;
		
		/* Notice View*/
		
		ImageView nIcon;

		/* Edit View */

		TaskView teName;
		Button btnDelete;
		ImageView ivGrabber;

	}

}
