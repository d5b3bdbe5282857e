/*
 * Sends HTTP requests off the UI thread and hands each result to an HTTPListener. init builds one
 * shared client and loads the default shared preferences, and it must run before any request
 * because each request uses both. httpGet and the two httpPost methods each start a GetTask, whose
 * constructor data picks the method: no body gives a GET with a usage-profile header, a string
 * body gives a JSON POST, and form pairs give a form POST. An ETag from any response is stored in
 * preferences and sent back on the next GET.
 */
package com.tormevan.android.DoItTomorrow.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.tormevan.android.DoItTomorrow.DITApplication;
import com.tormevan.android.DoItTomorrow.utils.DITUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONObject;

public class HTTPLoader {

	/**
	 * Collects form fields in insertion order; a POST sends them URL-encoded as UTF-8.
	 */
	static class PostData {

		public List<NameValuePair> nameValuePairs;

		public PostData() {
			nameValuePairs = new ArrayList<NameValuePair>();
		}

		public void add(String key, String value) {
			nameValuePairs.add(new BasicNameValuePair(key, value));
		}
	}

	/**
	 * Handles one request per instance: the AsyncTask runs executeHttpGet in the background,
	 * records the status code and reports on the UI thread in onPostExecute.
	 */
	private static class GetTask extends AsyncTask<String, Void, String> {
		private HTTPListener listener;
		private int statusCode;
		private PostData data = null;
		private String content =  null;

		public GetTask(HTTPListener httpListener) {
			listener = httpListener;
		}

		public GetTask(PostData data, HTTPListener httpListener) {
			listener = httpListener;
			this.data = data;
		}

		public GetTask(String content, HTTPListener httpListener) {
			listener = httpListener;
			this.content = content;
		}

		@Override
		protected String doInBackground(String... uri) {
			// Only the first URI is used; any further arguments are ignored.
			return executeHttpGet(uri[0]);
		}

		@Override
		protected void onPostExecute(String content) {

			// A status from 200 to 299 counts as success; anything else, including the -1 set
			// after an exception, goes to onFailure, and onFinish follows in both cases. Without a
			// listener the result is dropped.
			if (listener != null) {
				if (statusCode >= 200 && statusCode < 300)
					listener.onSuccess(content, statusCode);
				else
					listener.onFailure(statusCode);
				listener.onFinish();
			}
		}

		/**
		 * Sends a GET or a POST, depending on which fields the constructor set, and returns the
		 * response body as text.
		 */
		public String executeHttpGet(String uri) {
			BufferedReader reader = null;
			StringBuffer sb = new StringBuffer("");
			Log.v(TAG, "Started");

			try {
				// without post data a GET carrying the usage profile is sent, otherwise a POST
				HttpUriRequest requestMethod;
				if (data == null && content == null) {
					requestMethod = new HttpGet();
					((HttpRequestBase) requestMethod).setURI(new URI(uri));
					// The profile header has the shape
					// {"count":{"times_used":..,"tasks_visible":..,"tasks_completed":..,"widgets_purchased":..}},
					// and preference counts that were never stored default to 0.
					JSONObject countInfo = new JSONObject();
					countInfo.put("times_used", settings.getInt("times_used", 0));
					countInfo.put("tasks_visible", ((DITApplication) DITApplication.context).getTaskManager().getVisibleTaskCount());
					countInfo.put("tasks_completed", settings.getInt("task_complete_count", 0));
					countInfo.put("widgets_purchased", ((DITApplication) DITApplication.context).getDataHelper().queryAllPurchasedItems().size());

					JSONObject profile = new JSONObject();
					profile.put("count", countInfo);
					requestMethod.setHeader("X-User-Profile", profile.toString());
					// Sends back the last stored ETag, or an empty value before any was received.
					requestMethod.setHeader("If-Non-Math",
							settings.getString("notice-e-tag", ""));
				} else {
					requestMethod = new HttpPost(uri);
					// String content takes precedence over form data when both are present. Only it
					// is declared as JSON; form data keeps the type of its entity.
					if (content != null) {
						requestMethod.setHeader("Content-Type", "application/json");
						((HttpPost) requestMethod).setEntity(new StringEntity(content, "UTF-8"));
					} else
						((HttpPost) requestMethod).setEntity(new UrlEncodedFormEntity(data.nameValuePairs, "UTF-8"));
				}

				HttpResponse response = client.execute(requestMethod);
				statusCode = response.getStatusLine().getStatusCode();
				HttpEntity entity = response.getEntity();
				// The stored ETag is replaced whenever a response carries one, whatever its
				// status.
				if (response.getLastHeader("Etag") != null) {
					SharedPreferences.Editor editor = settings.edit();
					editor.putString("notice-e-tag", response
							.getLastHeader("Etag").getValue());
					editor.commit();
				}
				if (entity != null) {

					InputStream instream = entity.getContent();
					InputStreamReader isr = new InputStreamReader(instream);
					reader = new BufferedReader(isr);
					String line = null;
					// Each line gets the platform line separator appended, so a non-empty body
					// always ends with one.
					String NL = System.getProperty("line.separator");
					while ((line = reader.readLine()) != null) {
						sb.append(line + NL);
					}
					reader.close();
				}

			} catch (Exception e) {
				e.printStackTrace();
				// -1 marks a request that threw, so onPostExecute reports it through onFailure;
				// any part of the body read before the exception is still returned.
				statusCode = -1;
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			Log.v(TAG, "response " + sb.toString());
			return sb.toString();
		}

	}

	private static String TAG = "HTTPLoader";
	/**
	 * Shared by all requests and null until init runs.
	 */
	private static DefaultHttpClient client;
	private static SharedPreferences settings;
	public static final String PREFS_NAME = "prefFileTime";

	/**
	 * Only the first call does anything; later calls keep the existing client and preferences,
	 * even when given another Context. Plain http uses port 80 and https uses port 443 through a
	 * thread-safe connection manager, so concurrent tasks can share the client.
	 */
	public static void init(Context context) {
		if (client == null) {
			settings = PreferenceManager
					.getDefaultSharedPreferences(context);
			HttpParams params = new BasicHttpParams();

			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			SSLSocketFactory sslSocketFactory = SSLSocketFactory
					.getSocketFactory();

			schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));

			ClientConnectionManager manager = new ThreadSafeClientConnManager(
					params, schemeRegistry);

			client = new DefaultHttpClient(manager, params);

			String userAgentString = DITUtils.getUserAgent(context);
			HttpProtocolParams.setUserAgent(client.getParams(),
					userAgentString);
		}
	}

	/**
	 * Both httpPost overloads and httpGet return at once and call the listener later on the UI
	 * thread; AsyncTask.execute requires them to be called from the UI thread.
	 */
	public static void httpPost(String uri, PostData postData,
			HTTPListener listener) {
		GetTask task = new GetTask(postData, listener);
		task.execute(uri);
	}

	public static void httpPost(String uri, String content,
			HTTPListener listener) {
		GetTask task = new GetTask(content, listener);
		task.execute(uri);
	}
	public static void httpGet(String uri, HTTPListener listener) {
		GetTask task = new GetTask(listener);
		task.execute(uri);
	}

}
