package com.tormevan.android.DoItTomorrow.sync;

import android.util.Log;

import com.tormevan.android.DoItTomorrow.entity.Task;
import com.tormevan.android.DoItTomorrow.utils.DITUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Pending task changes keyed by sync id, with a parallel map of operation bit flags per id; both
 * maps must hold the same keys.
 */
public class ChangesQueue implements IChangesQueue,Serializable
{
	private static final long serialVersionUID = 10L;

	protected static final String TAG = ChangesQueue.class.getSimpleName();

    /*Defines possible changes operations tracked*/
    int noChange = 0; //no change
    /**
     * Flags are distinct powers of two so they combine with OR, e.g. newTask|changeContent = 5.
     */
    int newTask = 1; //add task
    int deleteTask = 2; //delete
    int changeContent = 4 ; //change task content
    int reorder = 8 ; //task reordering
    int setDone = 16; //change the done status of the task
    int changeDate = 32; //change date of the task

    protected Map<String,Task> mChanges;
    protected Map<String,Integer> mOperations;
    
    public ChangesQueue()
    {
    	mChanges = new HashMap<String,Task>();
    	mOperations = new HashMap<String,Integer>();
    }
    
    /**
     * Keeps the given maps themselves, so later changes made through either reference are seen by
     * both.
     */
    public ChangesQueue(Map<String,Task> changes,Map<String,Integer> operations)
    {
    	this.mChanges = changes;
    	this.mOperations = operations;
    }
    
  
    /**
     * Records the given operations for the task, merging them with the operations already queued for it.
     * Setting the done status twice cancels the queued done change (and drops the task from the queue
     * when nothing else is queued for it), and deleting a task that is queued as new drops it from the queue.
     *
     * @param newTask
     *      The task carrying the changed values.
     * @param operations Bit flags of the operations applied to the task.
     */
    public void addChangeOperationForTask(Task newTask,int operations)
    {
    	boolean needsUpdateTimeStamp = false;
    	String taskSyncId = 
    			newTask.getSyncId();
    	Task changedTask;
    	// The first time an id is seen, the passed task object itself is stored, so the setters
    	// below then write back onto it.
    	if(!mChanges.containsKey(newTask.getSyncId()))
		{
    		mChanges.put(newTask.getSyncId(), newTask);
    		changedTask = mChanges.get(taskSyncId);
		}
    	else
    	{
    		changedTask = mChanges.get(taskSyncId);
    	}
    	 long currentTime = DITUtils.getCurrentTime();
         int op = getOperationForTask(taskSyncId);
         // The same task may carry several flags in one call; each block tests and merges its own
         // bit into op.
         if((this.newTask&operations) == this.newTask)
         {
         	op |= this.newTask;
         	needsUpdateTimeStamp=true;
         	
         }
         if((changeContent&operations) == changeContent)
         {
         	op |= changeContent;
         	needsUpdateTimeStamp=true;
         	changedTask.setName(newTask.getName());
         }
         // Reordering alone does not mark the timestamp for update.
         if((reorder&operations) == reorder)
         {
         	op |= reorder;
         	Integer order = newTask.getOrder();//used to calculate its position
         	// A missing order is stored as 0.
         	if(order==null)
         		order = 0;
         	long orderDate = newTask.getOrderLastModified();
         	changedTask.setOrder(order);
         	changedTask.setOrderLastModified(orderDate);
         }
         if((setDone&operations) == setDone)
         {
         	/*if was undone we just remove the undo flag*/
         	if((setDone & op)==setDone)
         	{
         		//we need to see if consolidating the values of the element now it returns to the same values
         		op = op & (~setDone);
         		changedTask.setDone(newTask.getDone());
         		if(op == noChange)
         		{
         			mChanges.remove(taskSyncId);
         			mOperations.remove(taskSyncId);
         			return; //an undo operations is complete now
         		}
         	}
         	else
         	{
         		// if not scheduled for setDone an undo operation then add it
         		op |= setDone;
         		changedTask.setDone(newTask.getDone());
         		needsUpdateTimeStamp=true;
         	}
         }
         if((changeDate&operations) == changeDate)
         {
         	op |= changeDate;
         	needsUpdateTimeStamp=true;
         	changedTask.setOrder(newTask.getOrder());
         	// Delay is kept only while it lies in the future, as a negative offset from now: now
         	// 1000, delay 1500 gives -500; a delay at or before now gives 0.
         	long diff = currentTime - newTask.getDelay();
         	if(diff >=0)
         		changedTask.setDelay(0L);
         	else
         		changedTask.setDelay(diff);
         }
         if((deleteTask&operations) == deleteTask)
         {
             // Deleting a task that was never synced cancels it outright: nothing about it is
             // sent.
             if(( this.newTask & op )==this.newTask)
             {
            	 //we need to see if consolidating the values of the element now it returns to the same values
             	mChanges.remove(taskSyncId);
                mOperations.remove(taskSyncId);
             	return; //an undo operations is complete now and we delete the flag
             }
             else
             {
             	op |= deleteTask;
             	needsUpdateTimeStamp=true;
             	changedTask.setDeleted(true);
             }
         }
         if(needsUpdateTimeStamp)
         	changedTask.setUpdatedAt(changedTask.getUpdatedAt());
       //after operations are calculated
         mChanges.put(changedTask.getSyncId(), changedTask);        
         // The flags are written back even when unchanged, so the id always has an entry after
         // this point.
         mOperations.put(changedTask.getSyncId(),op);//always update ops
         Log.i(TAG,"changes list from CQ"+mChanges);
    }
    
    /**
     * Folds another queue into this one by sync id.
     */
    public void mergeWithChangeQueue(ChangesQueue changes)
    {
    	
        for(Task task:changes.allChanges())
        {
        	
        		String taskSyncId = task.getSyncId();
        		int operations = changes.getOperationForTask(taskSyncId);
        		
            Task new_task = mChanges.get(taskSyncId);
        	// For an id already queued here, the other queue's changes fill in only the operations
        	// not queued here, and their flags are added to this queue's.
        	if(new_task!=null)
        	{
        		int diff=changes.getOperationForTask(taskSyncId);
        		diff = diff & ~getOperationForTask(taskSyncId);//operations not queued here
        		if((diff&changeContent)==changeContent)
        		{
        			String changed_name = task.getName();
        			new_task.setName(changed_name);
        		}
        		if( (diff&setDone)==setDone)
                {
        			Boolean changed_status = task.getDone();
                    new_task.setDone(changed_status);
                }
        		if( ( diff & changeDate)==changeDate)
                {
        			long changed_date = task.getDelay();
                    new_task.setDelay(changed_date);
                    if(new_task.getOrder()==null) // an order queued here is the newer one
                    	new_task.setOrder(task.getOrder());
                }
        		if( ( diff & reorder)==reorder)
                {
        			int changed_order = task.getOrder();
        			long order_date = task.getOrderLastModified();
        			new_task.setOrder(changed_order);
        			new_task.setOrderLastModified(order_date);
                }
                if( (diff&deleteTask)==deleteTask)
                {
                    new_task.setDeleted(true);
                }
                if( (diff&newTask)==newTask &&( (changes.getOperationForTask(taskSyncId)&deleteTask)==deleteTask))
                {
                	mChanges.remove(taskSyncId);
                    mOperations.remove(taskSyncId);
                }
               	mChanges.put(taskSyncId, new_task);
               	mOperations.put(taskSyncId, getOperationForTask(taskSyncId) | diff);
        	}
        	else
        	{
        		// An id unknown here is taken over as is, with its task object and its flags.
        		mChanges.put(taskSyncId, task);
        		mOperations.put(taskSyncId, operations);//add operations that handle creation and deletion for the tasks
        	}
        }
    }



    /**
     *
     * @param taskId
     *      The internal identifier of the task.
     * @return performed operations
     */
    public int getOperationForTask(String taskId)
    {
        // An id that has no entry gives noChange (0).
        Integer operations = mOperations.get(taskId);
        if(operations==null)
            return noChange;
        else
            return operations;
    }

    public List<Task> allChanges()
    {
    	// A new list, so callers may iterate it while the queue changes; its order follows the
    	// hash map and is not fixed.
    	return new ArrayList<Task>(mChanges.values());
    }

    public int count()
    {
        // Counts tasks, not individual flags.
        return mChanges.values().size();
    }

    /**
     * Both maps are cleared together to keep their keys in step.
     */
    public void removeAllChanges()
    {
    	mChanges.clear();
    	mOperations.clear();
    }
    
    public void addAllChanges(List<Task> tasks)
    {
    	for(Task task:tasks)
    		mChanges.put(task.getSyncId(), task);
    }
    /**
     * Merges into the current map rather than replacing it; existing ids are overwritten.
     */
    public void setChanges(Map<String,Task> changes)
    {
    	this.mChanges.putAll(changes);
    }
    public void setOperations(Map<String,Integer> operations)
    {
    	this.mOperations.putAll(operations);
    }

    /**
     * The clone gets its own maps, so put or remove on one queue does not affect the other, but
     * both share the same Task objects.
     */
    public ChangesQueue cloneQueue()
    {
    	ChangesQueue queue = new ChangesQueue();
    	queue.setChanges(this.mChanges);
    	queue.setOperations(this.mOperations);
    	return queue;
    }
}
