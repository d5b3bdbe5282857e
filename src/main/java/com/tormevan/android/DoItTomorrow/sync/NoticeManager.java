/*
 * Fetches a single notice from the notice server, turns it into a Task and, once the server
 * confirms it as seen, passes it to the INoticeCallback. pullNotices schedules a GET one second
 * later, and the response arrives in onSuccess, which parses it, stores the result in mNotice and
 * posts a "seen" message. seenListener then delivers mNotice on a 201 reply. Because both
 * listeners share mNotice, a later pull that succeeds first replaces what an unfinished seen
 * request will deliver.
 */
package com.tormevan.android.DoItTomorrow.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.tormevan.android.DoItTomorrow.DITSettings;
import com.tormevan.android.DoItTomorrow.entity.Task;
import com.tormevan.android.DoItTomorrow.interfaces.INoticeCallback;
import com.tormevan.android.DoItTomorrow.interfaces.INoticeManager;

import java.util.UUID;

import org.apache.http.HttpStatus;
import org.json.JSONObject;

public class NoticeManager implements INoticeManager, HTTPListener {
    protected Context mContext;
    INoticeCallback mCallback;
    SharedPreferences mPrefs;
    protected Task mNotice;
    public static final String TAG = NoticeManager.class.getSimpleName();
    protected String NOTICE_URL = DITSettings.NOTICE_SERVER_URL;
    public NoticeManager(Context context, INoticeCallback callback) {
        mContext = context;
        mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // The loader's client must exist before the first request; init does nothing when it
        // already exists.
        HTTPLoader.init(context);
        mCallback = callback;
    }

    @Override
    public void pullNotices() {
        String uuid = mPrefs.getString("pref_uuid", "");
        // Notices are requested only once a stored id longer than ten characters exists; without
        // one, nothing is sent.
        if (uuid.length() > 10) {
            // The Handler binds to the calling thread's Looper, so pullNotices must run on a
            // thread that has one. The request starts after 1000 ms and rereads the id at that
            // time.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    HTTPLoader.httpGet(NOTICE_URL
                                    + mPrefs.getString("pref_uuid", ""),
                            NoticeManager.this);
                }
            }, 1000);
        }
    }

    /**
     * Fields are copied only when present and non-null in the JSON; a null, empty or malformed
     * message yields a Task with only some of them set, or none.
     */
    private Task convertJsonToTask(String message) {
        Task task = new Task();
        if (message != null) {
            try {
                if (message.length() > 0) {
                    JSONObject json = new JSONObject(message);
                    if (!json.isNull("content"))
                        task.setName(json.getString("content"));
                    if (!json.isNull("destination")) {
                        Log.i(TAG, "destination:" + json.getString("destination"));
                        task.setDestination(json.getString("destination"));
                    }

                    if (!json.isNull("destination_icon"))
                        task.setDestinationIcon(json.getString("destination_icon"));
                    if (!json.isNull("id"))
                        task.setSyncId(json.getString("id"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return task;
    }

    @Override
    public void onSuccess(String message, int statusCode) {

        // 204 means there is no notice; failures go to onFailure, which ignores them.
        if (statusCode != HttpStatus.SC_NO_CONTENT) {

            try {
                mNotice = convertJsonToTask(message);
                // A notice is acknowledged only when id, content, destination and icon were all
                // present.
                if (mNotice.getSyncId() != null && mNotice.getName() != null
                        && mNotice.getDestination() != null
                        && mNotice.getDestinationIcon() != null) {

                    //notify the server via a post request that the notice was seen
                    JSONObject json = new JSONObject();
                    json.put("seen", mNotice.getSyncId());
                    String uuid = mPrefs.getString("pref_uuid", "");
                    // Creates and stores a random id when none is stored yet.
                    if (uuid.equals("")) {
                        SharedPreferences.Editor editor = mPrefs.edit();
                        uuid = UUID.randomUUID().toString();
                        editor.putString("pref_uuid", uuid);
                        editor.commit();
                    }
                    HTTPLoader.httpPost(NOTICE_URL + uuid, json.toString(),
                            seenListener);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onFailure(int statusCode) {

    }

    @Override
    public void onFinish() {

    }

    final HTTPListener seenListener = new HTTPListener() {

        @Override
        public void onFinish() {

        }

        @Override
        public void onFailure(int code) {

        }

        @Override
        public void onSuccess(String response, int statusCode) {
            Log.i(TAG, "notice to show: " + mNotice.toString());
            // Only 201 Created delivers the notice; other success codes and all failures drop it.
            if(statusCode == HttpStatus.SC_CREATED)
            {
                mCallback.onNoticeReceived(mNotice, null);
            }
        }

    };
}
