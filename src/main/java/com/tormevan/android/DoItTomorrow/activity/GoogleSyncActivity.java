package com.tormevan.android.DoItTomorrow.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.tormevan.android.DoItTomorrow.DITSettings;
import com.tormevan.android.DoItTomorrow.R;
import com.tormevan.android.DoItTomorrow.utils.DITUtils;

/**
 * Google Sync activity, which makes use of a webview for the interactive
 * authentication process
 * 
 */
public class GoogleSyncActivity extends Activity {
	private static final String TAG = "GoogleSyncActivity";
	private WebView mWebView;
	private WebSettings mWebSettings;
	private ProgressBar progressBar;
	protected final int googleSyncChange = 8;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.google);
		this.getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);

		mWebView = (WebView) findViewById(R.id.google_auth_webview);
		progressBar = (ProgressBar) findViewById(R.id.google_auth_progressbar);
		mWebSettings = mWebView.getSettings();
		// The auth page needs JavaScript. Alerts it raises are logged and confirmed by
		// GWebChromeClient.
		mWebSettings.setJavaScriptEnabled(true);
		mWebSettings.setUserAgent(1);

		mWebSettings.setBuiltInZoomControls(true);
		mWebSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		mWebView.setBackgroundColor(Color.WHITE);
		mWebView.setWebChromeClient(new GWebChromeClient());
		mWebView.setWebViewClient(new GWebViewClient());
		// Page scripts can reach GJavascriptInterface under the name "google_sync" only from 4.4
		// on, where the bridge no longer lets them reach other classes through reflection.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			mWebView.addJavascriptInterface(new GJavascriptInterface(),
					"google_sync");
		}
		mWebView.loadUrl(DITUtils.getGoogleAuthUrl());
		
	}

	/**
	 * Method called when authentication completed, returns the authorization code
	 * 
	 * @param code the authorization code
	 */
	public void onAuthCompleted(String code) {
		Intent intent = new Intent();
		intent.putExtra("code", code);
		// Result code 8 carries the "code" extra, while onAuthError returns 3 with an "error"
		// extra.
		setResult(googleSyncChange, intent);
		mWebView.clearCache(true);
		finish();
	}

	/**
	 * Method called when authentication failed for some reason
	 */
	public void onAuthError(String error) {
		Intent intent = new Intent();
		intent.putExtra("error", error);
		setResult(3, intent);
		finish();
	}

	/**
	 * Javascript interface on Google Auth page
	 * 
	 */
	public class GJavascriptInterface {
		@JavascriptInterface
		public void clickOnAndroid() {
		}
	}

	/**
	 * Chrome client which logs and confirms JavaScript alerts
	 * 
	 */
	class GWebChromeClient extends WebChromeClient {

		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				JsResult result) {
			Log.i(TAG, message);
			result.confirm();
			return true;
		}

	}

	/**
	 * Webview controller for Google Auth page
	 * 
	 */
	protected class GWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.i(TAG, "url override:" + url);
			// A URL on the redirect URI that DITUtils.getGoogleAuthUrl sends is parsed and never
			// displayed. For example
			// "...?code=abc&scope=x" splits into ["code", "abc"]. Only the first query parameter is
			// read, and a value is cut at any further "=". Errors other than "access_denied" are
			// shown HTML-escaped in the view; a denial closes the page without a result.
			if (url.startsWith(DITSettings.SYNC_SERVER_URL + "oauth2callback")) {

				//do not  load this url, get code information
				String[] result = url.split("\\?")[1].split("&")[0].split("=");

				if (result[0].equals("code")) {
					String code = result[1];
					onAuthCompleted(code);
				} else if (result[0].equals("error")) {
					String error_message = result[1];
					if (!error_message.equals("access_denied")) {
						view.loadData(TextUtils.htmlEncode(error_message), "text/html", null);
					} else {
						finish();
					}

				}
			} else {
				// Any other URL loads in this same WebView.
				view.loadUrl(url);
			}
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// The spinner is hidden after the first finished page, and nothing here shows it
			// again.
			progressBar.setVisibility(View.GONE);
		}
	}
}
