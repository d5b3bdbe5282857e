/*
 * Keeps a queue of pending task changes, saves it to app-private files with Java serialization,
 * and syncs it with the server over HTTP. Construction starts an async load of the saved queues,
 * and its onPostExecute merges them into the live queue; only after that does addChange write the
 * file. pushChanges starts a PushTask. The task moves the pending changes into a sent batch and
 * POSTs them, or sends a GET when there is nothing to send. On failure it merges the batch back
 * for a retry, and it hands the parsed task list and a SyncError to the callback.
 */
package com.tormevan.android.DoItTomorrow.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import com.tormevan.android.DoItTomorrow.DITApplication;
import com.tormevan.android.DoItTomorrow.DITSettings;
import com.tormevan.android.DoItTomorrow.entity.Task;
import com.tormevan.android.DoItTomorrow.interfaces.ISyncCallback;
import com.tormevan.android.DoItTomorrow.interfaces.ISyncManager;
import com.tormevan.android.DoItTomorrow.utils.DITUtils;
import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class SyncManager implements ISyncManager {

	protected static final String TAG    = SyncManager.class.getSimpleName();
	protected boolean _showSyncError     = true;
	protected ChangesQueue _changes;
	/**
	 * Holds the batch currently being sent; doInBackground replaces it on each pass, and it is set
	 * to null after loading if leftover sent changes were merged back.
	 */
	protected ChangesQueue _sentChanges;
	/**
	 * True from PushTask.onPreExecute until its onPostExecute; pushChanges starts nothing while it
	 * is set.
	 */
	protected boolean    _locked;
	protected boolean    _loaded; // set once the saved queues are read; the file is not written before
	
	protected Context mContext;
	protected DefaultHttpClient mClient;
	
	protected SharedPreferences mPrefs;
	protected Gson mGson;
	protected DITApplication mApplication;
	/**
	 * The same endpoint serves both the POST of changes and the GET of all tasks.
	 */
	protected String SYNC_SERVER_URL = DITSettings.SYNC_SERVER_URL + "tasks";

	protected static final String CHANGES_QUEUE_ID = "_changes_queue";
	protected static final String SENT_QUEUE_ID    = "_sent_queue";

	
	public SyncManager(Context c){
		mContext = c;
		mClient  = new DefaultHttpClient();

		mApplication = (DITApplication)mContext.getApplicationContext();
		mPrefs       = PreferenceManager.getDefaultSharedPreferences(mContext);
		// With a version set, Gson skips fields annotated @Since with a higher version when
		// writing and reading.
		mGson		 = new GsonBuilder().setVersion(1.0).create();

		_changes = new ChangesQueue();
		_sentChanges  = new ChangesQueue();
		// The load runs asynchronously, so changes added before it finishes stay in memory only
		// until onPostExecute persists the merged queue.
		loadQueues();
	}
	
	@Override
	public void pushChanges(ISyncCallback callback, boolean runGET) {
		if(!_locked) {
			// AsyncTask requires execute to be called on the UI thread, which is also where
			// _locked is set and cleared.
			PushTask pushTask = new PushTask(callback);
			pushTask.execute();
		}
	}
	
	@Override
	public boolean hasChanges() {
		return _changes.count() > 0;
	}
	
	@Override
	public void addChange(Task t, int changeType) {
		// Locked because PushTask copies and clears this queue on a background thread; persisting
		// inside the lock writes a state that matches what the push will see.
		synchronized (_changes) {
			_changes.addChangeOperationForTask(t, changeType);
			// Writing before the load would replace the saved file with only the new changes and
			// lose the saved ones.
			if (_loaded) persistQueueWithId(_changes, CHANGES_QUEUE_ID);
        }
	}
	
	@Override
	public boolean isSyncEnabled() {
		return DITUtils.isSyncEnabled(mContext);
	}
	
	// Change queue stuff
	private void loadQueues() {
		new LoadQueueTask().execute(CHANGES_QUEUE_ID, SENT_QUEUE_ID);
	}
	/**
	 * Serializes the queue into a file named by queueId in the files directory, replacing earlier
	 * content; IO errors are swallowed, so a failed write goes unreported.
	 */
	private synchronized void persistQueueWithId(ChangesQueue queue, String queueId) {
		String filePath = mContext.getFilesDir().getAbsolutePath() + "/" + queueId;
		try{
		  OutputStream file = new FileOutputStream(filePath);
		  OutputStream buffer = new BufferedOutputStream(file);
		  ObjectOutput output = new ObjectOutputStream(buffer);
		  try{
		    output.writeObject(queue);
		  }
		  finally{
		    output.close();
		  }
		}  
		catch(IOException ex){
		}
	}
	/**
	 * The result of delete is ignored, so a missing file is not an error.
	 */
	protected void deleteQueueWithId(String queueId) {
		String filePath = mContext.getFilesDir().getAbsolutePath() + "/" + queueId;
		File file = new File(filePath);
		file.delete();
	}
	
	// Load user purchased profile
	private List<String> getUserProfile() {
		return mApplication.getDataHelper().queryAllPurchasedItems();
    }
	
	@Override
	public void removeAllChanges() {
		// Clears only the in-memory queues; saved files stay until the next write or a successful
		// sync.
		_changes.removeAllChanges();
		// the sent queue is cleared to null after loading leftover sent changes
		if (_sentChanges != null) {
			_sentChanges.removeAllChanges();
		}
	}
	
	/********************************************************************************
     * AsyncTask which loads persisted change sets off the UI thread
     */
    private class LoadQueueTask extends AsyncTask<String, Void, ChangesQueue[]> {
    	
        /**
         * Ends with a slash so that a queue id can be appended directly.
         */
        protected String filePath;
        
    	@Override
    	protected void onPreExecute() {
    		filePath = mContext.getFilesDir().getAbsolutePath() + "/";
        }
    	
        @Override
        public ChangesQueue[] doInBackground(String... queueIds) {    			
    		// Starting from empty queues means a missing or unreadable file yields an empty queue,
    		// never null, which onPostExecute relies on when it calls count.
    		ChangesQueue changes = new ChangesQueue();
    		ChangesQueue sent    = new ChangesQueue();
    		
    	    // Load for changes
    		{
    			// queueIds[0] is the changes queue and queueIds[1] the sent queue, matching the
    			// argument order in loadQueues.
    			String filenameChanges = filePath + queueIds[0];
    		    try {
  		            // A missing file throws FileNotFoundException, an IOException caught below, so
  		            // the empty queue is kept.
  		            InputStream file = new FileInputStream(filenameChanges);
  		            InputStream buffer = new BufferedInputStream(file);
  		            ObjectInput input = new ObjectInputStream(buffer);
  		            try {
  		                Object items = null;
  		                try {
  		                	items = input.readObject();
  		                } 
  		                catch (ClassNotFoundException e) {
  		                	e.printStackTrace();
  		                }
  		                if (items != null) {
    		            	changes = (ChangesQueue)items;
    		            }
  		            }
  		            finally {
  		                input.close();
  		            }
  		        }
  		        catch(IOException ex) {
  		        }
    		}
    		
    		// Load for sent
    		{
    			String filenameSent = filePath + queueIds[1];
    		    try {
  		            InputStream file = new FileInputStream(filenameSent);
  		            InputStream buffer = new BufferedInputStream(file);
  		            ObjectInput input = new ObjectInputStream(buffer);
  		            try {
  		                Object items = null;
  		                try {
  		                	items = input.readObject();
  		                } 
  		                catch (ClassNotFoundException e) {
  		                	e.printStackTrace();
  		            	}
  		                if (items != null) {
    		            	sent = (ChangesQueue)items;
    		            }
  		            }
  		            finally {
  		                input.close();
  		            }
  		        }
  		        catch(IOException ex) {
  		        }
    		}
    		
    		return new ChangesQueue[] { changes, sent };
        }
        
        @Override
        protected void onPostExecute(ChangesQueue[] queues) {
        	// changes added while loading stay and win over the saved ones
        	_changes.mergeWithChangeQueue(queues[0]);
        	_loaded = true;
        	// This is the first write after loading, so the file now holds both the saved and the
        	// newly added changes.
        	persistQueueWithId(_changes, CHANGES_QUEUE_ID);
        	_sentChanges = queues[1];
        	
        	// Sent changes found on disk are put back into the pending queue so they are sent
        	// again; the sent queue is then emptied and dropped, which is why removeAllChanges
        	// checks it for null.
        	if (_sentChanges.count() > 0) {
        		_changes.mergeWithChangeQueue(_sentChanges);
        		_sentChanges.removeAllChanges();
        		_sentChanges = null;
        		_locked = false;
        		_showSyncError = true;
        	}
        }
    }

    /********************************************************************************
     * The private AsyncTask which will push changes up via POST then pull down all data to get others changes
     */
    private class PushTask extends AsyncTask<Void, Void, List<Task>> {
    	
    	protected String filePath;
    	protected ISyncCallback mCallback;
    	/**
    	 * One per push; each response sets its code, 4xx error bodies set its message, and
    	 * onPostExecute passes it to the callback.
    	 */
    	protected SyncError mError;
    	
    	public PushTask(ISyncCallback callback) {
    		mCallback = callback;
    		mError = new SyncError();
    	}
    	
    	@Override
    	protected void onCancelled() {
    		DITApplication.setNetworkIndicator(false);
    	}
    	
    	@Override
    	protected void onPreExecute() {
    		// Set on the UI thread before doInBackground starts, so pushChanges calls made during
    		// the run do nothing.
    		synchronized (SyncManager.this) {
    			_locked = true;
    		}
    		mApplication.isSyncRunning = true;
    		
    		// Used by persistChanges, which runs on the background thread.
    		filePath = mContext.getFilesDir().getAbsolutePath() + "/";
    		
    		DITApplication.setNetworkIndicator(true);
    	}

    	@Override
    	protected void onPostExecute(List<Task> list) {
    		synchronized (SyncManager.this) {
    			_locked = false;
    		}
    		DITApplication.setNetworkIndicator(false);
    		mApplication.isSyncRunning = false;

    		if(mCallback != null) {
    			// list is null when no request in this run succeeded; otherwise it holds the tasks
    			// from the last successful response.
    			mCallback.onSyncComplete(list, mError);
    		}
    	}
    	
    	/**
    	 * Sets appears_on_day on every object in the outgoing array that has a non-null delay: ""
    	 * when delay is 0, otherwise DITUtils.getApearsOnDay(). Objects without a delay stay as
    	 * they are, and any JSON error returns the input unchanged. Example: [{"delay":0}] becomes
    	 * [{"delay":0,"appears_on_day":""}].
    	 */
    	private String addApearsOnDayMaybe(String json) {
    		String finalStr = json;
    		try {
    			JSONArray jsonArray = new JSONArray(json);
        		if (jsonArray.length() > 0) {
            		for (int i = 0; i < jsonArray.length(); i++) {
            			// check delay
                    	JSONObject obj = jsonArray.getJSONObject(i);
                    	if (!obj.isNull("delay")) {
                    		long delay = obj.getLong("delay");
                    		if (delay == 0) {
                    			obj.put("appears_on_day", "");
                    		}
                    		else {
                    			obj.put("appears_on_day", DITUtils.getApearsOnDay());
                    		}
                    		jsonArray.put(i, obj);
                    	}
            		}
        		}
        		finalStr = jsonArray.toString();
    		}
    		catch (Exception e) {
    		}    		
    		
    		return finalStr;
    	}
    	
		@Override
        public List<Task> doInBackground(Void... params) {            
           List<Task> currentTasks = null;            
           boolean shouldRestart = true;
           
           while (shouldRestart) {
        	   shouldRestart = false;
        	   
        	   // copy sending queue
        	   _sentChanges = null;
        	   // Clone and clear happen under one lock so no change added by addChange can fall
        	   // between them; new changes go into the emptied queue.
        	   synchronized (_changes) {
        		   _sentChanges = _changes.cloneQueue();
        		   _changes.removeAllChanges();
        	   }
        	   
        	   String postData;
        	   synchronized (_sentChanges) {
        		   // changeListToWireTime rewrites timestamps on the same Task objects held by the
        		   // batch, so _sentChanges now carries wire-time values that convertTimeToLocal
        		   // reverses on a requeue.
        		   postData = mGson.toJson(changeListToWireTime(_sentChanges.allChanges()));
        	   }
        	   
        	   postData = addApearsOnDayMaybe(postData);

        	   Log.i(TAG, "json push" + postData);
        	   int tmpStatusCode = 0; // status code of the last response; 0 if none arrived
        	   try {
        		   String email    = mPrefs.getString("email_address", "").trim();
        		   String password = mPrefs.getString("password", "").trim();
        		   // The email is lowercased and joined to the password as email:password; the
        		   // Basic header then encodes it with URL-safe Base64 and no line breaks.
        		   String source   = email.toLowerCase() + ":" + password;

        		   // basic auth
        		   String auth = "Basic " + Base64.encodeToString(source.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
        		   StringEntity entity = new StringEntity(postData, "UTF-8");
        		   HttpUriRequest request = null;

        		   // PUSH
        		   if (_sentChanges.count() > 0) {
        			   // POST when the batch is non-empty. The C2DM id header is added only when
        			   // one is stored, and the profile header, such as {"has":["a","b"]}, only
        			   // when there are purchases.
        			   request = new HttpPost(SYNC_SERVER_URL);
        			   ((HttpPost)request).setEntity(entity);
        			   request.addHeader("Content-Type", "application/json;charset=UTF-8");
        			   request.addHeader("Accept",       "application/json");
        			   String c2dmid = mPrefs.getString("c2dm_id", null);
        			   Log.d("C2DM", "sync manager:c2dmid =  = " + c2dmid);
        			   if (c2dmid != null) {
        				   request.addHeader("X-Google-C2DM", c2dmid); 
        			   }
        			   List<String> purchasedItems = getUserProfile();
        			   if (purchasedItems.size() > 0) {
        				   JSONArray array = new JSONArray();
        				   for (int i = 0; i < purchasedItems.size(); i++) {
        					   array.put(purchasedItems.get(i));
        				   }
        				   JSONObject profile = new JSONObject();
        				   profile.put("has", array);
        				   request.addHeader("X-User-Profile", profile.toString());
        			   }
        			   request.addHeader("User-Agent",    DITUtils.getUserAgent(mContext));
        			   request.addHeader("Authorization", auth);
        		   }
        		   // PULL only server
        		   else if ((_sentChanges == null) || (_sentChanges.count() == 0)) {
        			   // With nothing to send, this is a conditional GET: the stored etag in
        			   // If-None-Match lets the server answer 304 when nothing changed.
        			   request = new HttpGet(SYNC_SERVER_URL);
        			   String etag = mPrefs.getString("sync_etag", "").trim();
        			   if (!etag.equals("")) {
        				   request.addHeader("If-None-Match", etag);
        			   }
        			   request.addHeader("Content-Type", "application/json;charset=UTF-8");
        			   request.addHeader("Accept",			"application/json");
        			   request.addHeader("Accept-Encoding", "UTF-8");
        			   request.addHeader("User-Agent",      DITUtils.getUserAgent(mContext));
        			   request.addHeader("Authorization",   auth);
        		   }

        		   HttpResponse response = mClient.execute(request);
        		   int statusCode = response.getStatusLine().getStatusCode();
        		   
        		   tmpStatusCode = statusCode;
        		   
        		   mError.setCode(statusCode);
        		   // Any status above 300 is a failure, while 300 itself takes the success path.
        		   // Example: 500 requeues the batch, 400 drops it, and 304 requeues it without
        		   // reading a body.
        		   if (statusCode > 300) {
        			   if (statusCode != HttpStatus.SC_BAD_REQUEST) {
        				   // Retry change actions later, unless the server refused them as bad (400)
        				   requeueSentChanges();
        			   }
        			   deleteQueueWithId(SENT_QUEUE_ID);
        			   
        			   // Read the server's error message for client errors
        			   if ((statusCode < 500) && (statusCode != HttpStatus.SC_NOT_MODIFIED)) {
        				   // display error message
        				   InputStream data = response.getEntity().getContent();
        				   // The error body is read as a JSON object whose "error" field becomes
        				   // the message.
        				   JsonReader reader = new JsonReader(new InputStreamReader(data, "UTF-8"));
        				   
        				   ServerError error = mGson.fromJson(reader, ServerError.class);
        				   mError.setMessage(error == null ? null : error.getError()); // an empty body reads as null
        			   }
        			   // Release the connection, or the client refuses the next request
        			   if (response.getEntity() != null) response.getEntity().consumeContent();
        		   }
        		   // Success
        		   else {
        			   // Delete cached requests on success
        			   deleteQueueWithId(SENT_QUEUE_ID);
        			   // Both files are removed because the batch reached the server.
        			   deleteQueueWithId(CHANGES_QUEUE_ID);
        			   
        			   // return new tasks
        			   new TypeToken<List<Task>>(){}.getType();
        			   String responseString = DITUtils.convertStreamToString(response.getEntity().getContent());
        			   // Tasks parsed from this response replace those of any earlier pass.
        			   currentTasks = getTaskListFromJSON(responseString);
        			   
        			   // Check if there are more changes awaiting from the queue
        			   if (_changes.count() > 0) {
        				   shouldRestart = true;
        			   }
        			   
        			   // Update etag
        			   String etag = response.getLastHeader("Etag").getValue();
        			   // The saved etag is sent as If-None-Match on the next GET.
        			   SharedPreferences.Editor editor = mPrefs.edit();
        			   editor.putString("sync_etag", etag);
        			   editor.commit();
        		   }
        	   }
        	   catch (Exception e) {
        		   e.printStackTrace();
        		   
        		   // A nonzero code means a response arrived before the exception, so the request
        		   // body and code are reported to Flurry; network failures before any response
        		   // are not reported.
        		   if (tmpStatusCode != 0) {
        			   HashMap<String, String> map = new HashMap<String, String>();
        			   map.put("post_data", postData);
        			   map.put("status_code", tmpStatusCode+"");
        			   FlurryAgent.onEvent("sync_exception", map);
        		   }
        		   
        		   // Keep the sent changes for a retry; after an error answer the branch above has
        		   // already kept them (or dropped them for a 400)
        		   if (tmpStatusCode <= 300) {
        			   // Covers both no response (0) and failures after a success status, such as
        			   // parse errors; both put the batch back for the next sync.
        			   requeueSentChanges();
        		   }

        		   DITApplication.setNetworkIndicator(false);
        	   }
           }
           
           return currentTasks;
        }
		
        private class ServerError {
        	private String error;

        	public String getError() {
        		return error;
        	}

        	public void setError(String error) {
        		this.error = error;
        	}        	
        }
        
		/**
		 * Builds Tasks from a JSON array and skips objects without an id. A JSON error stops
		 * parsing and returns the tasks built so far. An empty appears_on_day falls back to delay
		 * or 0. A day equal to tomorrow's start sets the delay to the current time minus that day,
		 * an earlier day gives 0, and a later day drops the task.
		 */
		private List<Task> getTaskListFromJSON(String json) {
			List<Task> listToReturn = new ArrayList<Task>();
			
			if (json == null || json.length() == 0) {
				return listToReturn;
			}
			
			try {
				JSONArray jsonArray = new JSONArray(json);
				if (jsonArray.length() > 0) {
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject obj = jsonArray.getJSONObject(i);
						Task task = new Task();
						boolean isValid = true;
						if (!obj.isNull("id")) {
							task.setSyncId(obj.getString("id"));
							if (!obj.isNull("content")) {
								task.setName(obj.getString("content"));
							}
							if(!obj.isNull("last_modified")) {
								task.setUpdatedAt(obj.getLong("last_modified"));
							}
							if(!obj.isNull("done")) {
								task.setDone(obj.getBoolean("done"));
							}
							if(!obj.isNull("order")) {
								task.setOrder(obj.getInt("order"));
							}
							if (!obj.isNull("created_at")) {
								task.setDate(obj.getLong("created_at"));
							}
							if (!obj.isNull("order_last_modified")) {
								task.setOrderLastModified(obj.getLong("order_last_modified"));
							}
							// DELAY/APPEARS_ON_DAY CONVERSION
							if (!obj.isNull("appears_on_day")) {
								String aod = obj.getString("appears_on_day");
								if (aod.equals("")) {
									if (!obj.isNull("delay")) {
										task.setDelay(obj.getLong("delay"));
									}
									else {
										task.setDelay((long)0);
									}
								}
								else {
									Log.i(TAG, "aod:" + aod);
									if (DITUtils.getExactTomorrowStartTime() == DITUtils.parseAppearsOnDay(aod)) {
										task.setDelay(DITUtils.getCurrentTime() - DITUtils.parseAppearsOnDay(aod));
									}
									// before tomorrow
									else if (DITUtils.parseAppearsOnDay(aod) < DITUtils.getExactTomorrowStartTime()) {
										task.setDelay((long)0);
									}
									else if (DITUtils.parseAppearsOnDay(aod) > DITUtils.getExactTomorrowStartTime()) {
										isValid = false;
									}
								}
							}
							else if (!obj.isNull("delay")) {
								task.setDelay(obj.getLong("delay"));
							}
							else {
								task.setDelay((long)0);
							}
							if (!obj.isNull("destination")) {
								task.setDestination(obj.getString("destination"));
							}
							if (!obj.isNull("destination_icon")) {
								task.setDestinationIcon(obj.getString("destination_icon"));
							}
							if (isValid == true) {
								listToReturn.add(task);
							}
						}
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			return listToReturn;
		}
		
		// Put the sent changes back into the queue and save it, so the next sync sends them again
		private void requeueSentChanges() {
			convertTimeToLocal(_sentChanges);
			synchronized (_changes) {
				_changes.mergeWithChangeQueue(_sentChanges); // They'll try resyncing in a bit
				deleteQueueWithId(SENT_QUEUE_ID);
				persistChanges(_changes);
			}
		}
		
		// Convert wire time offsets back to local timestamps; queued delays are sent as they are
		private void convertTimeToLocal(ChangesQueue queue) {
			// Reverses changeListToWireTime: each offset becomes now minus offset. Example: an
			// updatedAt of 1000 becomes 1000 ms before now. Tasks without a status are marked
			// alive.
			long now = DITUtils.getCurrentTime();
			
			if ((queue == null) || (queue.allChanges().size() == 0)) {
				return;
			}
			
			for (Task t : queue.allChanges()) {
				if (t.getStatus() == null) {
					t.setStatus(DITSettings.TASK_STATUS_ALIVE);
				}
				
				if (t.getDate() != null) {
					t.setDate(now - t.getDate());
				}
				
				if (t.getUpdatedAt() != null) {
					t.setUpdatedAt(now - t.getUpdatedAt());
				}
				
				if (t.getOrderLastModified() != null) {
					t.setOrderLastModified(now - t.getOrderLastModified());
				}
			}
		}
		
		// just persist from bg thread
		private void persistChanges(ChangesQueue queue) {
			try{
				OutputStream file = new FileOutputStream((filePath + CHANGES_QUEUE_ID));
		        OutputStream buffer = new BufferedOutputStream(file);
		        ObjectOutput output = new ObjectOutputStream(buffer);
		        try{
		          output.writeObject(queue);
		        }
		        finally{
		          output.close();
		        }
			}
			catch(IOException ex){
			}
		}
    	
    	// HELPER METHODS
    	private List<Task> changeListToWireTime(List<Task> list) {
    		List<Task> listToSend = new ArrayList<Task>();
    		
    		for (Task task : list) {
    			if (task.getUpdatedAt() != null && task.getUpdatedAt() > 0) {
        			task.setUpdatedAt(timeDifferenceFromNow(task.getUpdatedAt()));
        		}
    			
    			if (task.getOrderLastModified() != null && task.getOrderLastModified() > 0) {
    				task.setOrderLastModified(timeDifferenceFromNow(task.getOrderLastModified()));
    			}
        		
        		if (task.getDate() != null && task.getDate() > 0) {
        			task.setDate(timeDifferenceFromNow(task.getDate()));
        		}
        		
        		// Only convert delays later than the cutoff before today
        		long compareTime = DITUtils.getTodayStartTime() - 2592000000L; // 30 days
        		// A delay is converted only if it is later than today's start minus 30 days;
        		// smaller values pass through unchanged.
        		if (task.getDelay() != null && task.getDelay() > compareTime) {
            		task.setDelay(timeDifferenceFromNow(task.getDelay()));
            	}
        		
        		listToSend.add(task);
    		}

    		return listToSend;
    	}
    	
    	/**
    	 * Returns now minus date. When that exceeds 3650 days, date is taken to be an offset
    	 * already and returned unchanged, since now − (now − date) = date. Example: date 5000
    	 * gives a difference of nearly now, which is over the limit, so the result is 5000.
    	 */
    	private long timeDifferenceFromNow(long date) {
    		long startTime = DITUtils.getCurrentTime();
    		long difference = startTime - date;
    		if (difference > ((long)3650 * 24 * 3600 * 1000)) {
    			difference = startTime - difference;
    		}
    		return difference;
    	}
    }
}
