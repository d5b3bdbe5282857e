/*
 * Sign-in and sign-up screen: it reads an email and password, checks them on the device, then
 * sends one HTTP request on a background task. The status code of that request decides between
 * showing an error and saving the credentials. The intent extra "type" picks the mode once in
 * onCreate through initUI. The keyboard Done action, mButton and btn_go all lead to
 * login_or_register, which starts a DITUserTask; its onPostExecute calls onSuccess on status 200
 * and onError otherwise. A separate ResetPasswordTask is started from the forgot-password link and
 * only switches the app's network indicator on and off.
 */
package com.tormevan.android.DoItTomorrow.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.tormevan.android.DoItTomorrow.DITApplication;
import com.tormevan.android.DoItTomorrow.DITSettings;
import com.tormevan.android.DoItTomorrow.R;
import com.tormevan.android.DoItTomorrow.utils.DITUtils;

import java.net.HttpURLConnection;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class LoginActivity extends Activity implements OnClickListener {

	public static final String TAG = LoginActivity.class.getSimpleName();
	
	protected EditText mEmail;
	protected EditText mPassword;
	protected Button mButton;
	protected TextView mMessage;
	private TextView mForgetPassword;
	private TextView mCheckMail;
	private ProgressDialog progressDialog;
	/**
	 * Raw mode from the intent, read later by onError; an unexpected value stays here while
	 * mSubmitType keeps its default of 1, so the request is a login.
	 */
	private int mType;
	// 1 = login, 2 = register
	protected int mSubmitType = 1;
	protected SharedPreferences mPrefs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.login);
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.loading));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		
		mEmail = (EditText) findViewById(R.id.email);
		mPassword = (EditText) findViewById(R.id.password);
		mPassword.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean handled = false;
				// Reacts to the Done action or to an Enter key press; only ACTION_DOWN counts, so
				// one Enter press submits once, not once for its down and once for its up event.
				if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() ==  KeyEvent.KEYCODE_ENTER)) {
					// If either field is blank after trimming, handled stays false and the
					// editor's default handling runs instead of a submit.
					if (!String.valueOf(mEmail.getText()).trim().equals("")&&!mPassword.getText().toString().trim().equals("")) {
							InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
							login_or_register();
							handled = true;
						} 
				} 		
				return handled;
			}
		});
		mForgetPassword = (TextView) findViewById(R.id.forget_password);
		mForgetPassword.setOnClickListener(this);
		mCheckMail = (TextView) findViewById(R.id.check_email);
		mMessage = (TextView) findViewById(R.id.login_message);
		mButton = (Button) findViewById(R.id.btn);
		mButton.setOnClickListener(this);
		mType = getIntent().getIntExtra("type", 1);
		initUI(mType);
	}

	private void initUI(final int type) {
		
		// btn_go gets its click listener only from the watchers below, so it does nothing until
		// both fields hold text.
		final ImageView btn_go = (ImageView)findViewById(R.id.btn_go);
		
		mEmail.addTextChangedListener(new TextWatcher() {		
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Both watchers apply the same test from their own side, so an edit in either
				// field re-checks the pair; enabling also hides any earlier error message.
				if(s.length()>0 && mPassword.getText().length()>0)
				{
					btn_go.setEnabled(true);
					btn_go.setImageResource(R.drawable.color_go);
					btn_go.setOnClickListener(LoginActivity.this);
					mMessage.setVisibility(View.GONE);
				}
				else
				{
					btn_go.setEnabled(false);
					btn_go.setImageResource(R.drawable.go);
					btn_go.setOnClickListener(null);
				}
				
			}
		});
		mPassword.addTextChangedListener(new TextWatcher() {		
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				if(s.length()>0 && mEmail.getText().length()>0)
				{
					btn_go.setEnabled(true);
					btn_go.setImageResource(R.drawable.color_go);
					btn_go.setOnClickListener(LoginActivity.this);
					mMessage.setVisibility(View.GONE);
				}
				else
				{
					btn_go.setEnabled(false);
					btn_go.setImageResource(R.drawable.go);
					btn_go.setOnClickListener(null);
				}			
			}
		});
		
		 Typeface myFont1 = Typeface.createFromAsset(getAssets(),
		 "fonts/vavont-bolder.ttf");
		
		 Typeface boldTypeface = Typeface.create(myFont1, Typeface.BOLD);
		 mButton.setTypeface(boldTypeface);
		 
		// Any type other than 1 or 2 keeps the layout's button text and leaves mSubmitType at 1.
		switch (type) {
		case 1:
			mButton.setText(getString(R.string.login));
			break;
		case 2:
			mButton.setText(getString(R.string.register));
			mSubmitType = 2;
			break;
		}
	}

	private void login_or_register() {
					Animation shake = AnimationUtils.loadAnimation(this,
							R.anim.shake);
					// Each blank or whitespace-only field shakes on its own, and nothing is sent
					// while either one is blank.
					if (DITUtils.isEmptyOrWhitespace(mEmail.getText().toString()) || DITUtils
							.isEmptyOrWhitespace(mPassword.getText().toString())) {
						if (DITUtils.isEmptyOrWhitespace(mEmail.getText().toString()))
							mEmail.startAnimation(shake);
						if (DITUtils.isEmptyOrWhitespace(mPassword.getText().toString()))
							mPassword.startAnimation(shake);
					} else {
						if (mSubmitType == 1) {
							// Hides the forgot-password and check-mail hints left over from an
							// earlier failed attempt.
							mForgetPassword.setVisibility(View.GONE);
							mCheckMail.setVisibility(View.GONE);
							login(mEmail.getText().toString(), mPassword
									.getText().toString());
						} else {
							// Only registration checks the email format; a login sends whatever
							// text was typed.
							if (!DITUtils.isEmailAddress(mEmail.getText().toString())) {
								mMessage.setText(getString(R.string.settings_error_message_email));
								mMessage.setVisibility(View.VISIBLE);
								mEmail.startAnimation(shake);
							} else {
								register(mEmail.getText().toString(), mPassword.getText().toString());
							}
							
						}
					}
	}

	@Override
	public void onClick(final View view) {
		switch (view.getId()) {
			case R.id.btn_go:
			case R.id.btn:
				login_or_register();
				break;
			case R.id.forget_password:
				final Animation flicker = AnimationUtils.loadAnimation(this,R.anim.flicker);
				mForgetPassword.setVisibility(View.GONE);
				mCheckMail.setVisibility(View.VISIBLE);
				String mail=mEmail.getText().toString();
				// The reset request is sent only for a valid-looking address, but the check-mail
				// hint is shown and flickers 300 ms later either way.
				if(DITUtils.isEmailAddress(mail))new ResetPasswordTask().execute(new String[]{mEmail.getText().toString()});
				mCheckMail.postDelayed(new Runnable() {
						@Override
						public void run() {
							mCheckMail.startAnimation(flicker);
						}
					}, 300);
				break;
		}
	}
				
	protected void login(String email, String password) {
		// Array order email, password matches user[0] and user[1] in doInBackground.
		new DITUserTask(1).execute(new String[] { email, password });
	}
	
	protected void register(String email, String password) {
		new DITUserTask(2).execute(new String[] { email, password });
	}

	
	protected void onError(Integer error) {
		Log.i(TAG, "error code" + error);
		String errorMessage = null;
		// A result of 0, meaning no response was read, falls through to the default message.
		switch (error) {
		case HttpURLConnection.HTTP_UNAUTHORIZED:
			errorMessage = getString(R.string.settings_error_message_401);
			break;
		case HttpURLConnection.HTTP_FORBIDDEN:
			// During login a 403 shows the same text as a 401. In either mode a 403 also clears
			// the password field.
			if (mType == 1) {
				errorMessage = getString(R.string.settings_error_message_401);
			} else {
				errorMessage = getString(R.string.settings_error_message_403);
			}
			mPassword.setText("");
			break;
		case HttpURLConnection.HTTP_NOT_FOUND:
			errorMessage = getString(R.string.settings_error_message_404);
			break;
		case HttpURLConnection.HTTP_INTERNAL_ERROR:
			errorMessage = getString(R.string.settings_error_message_500);
			break;
		default:
			errorMessage = getString(R.string.settings_error_message_default);
			break;
		}
		mMessage.setText(errorMessage);
		mMessage.setVisibility(View.VISIBLE);
		// After any login failure the forgot-password link comes back if the email is well formed;
		// during registration it comes back only on 403.
		if(mType == 1 && DITUtils.isEmailAddress(mEmail.getText().toString())) mForgetPassword.setVisibility(View.VISIBLE);
		if(mType == 2 && DITUtils.isEmailAddress(mEmail.getText().toString()) && error == HttpURLConnection.HTTP_FORBIDDEN) mForgetPassword.setVisibility(View.VISIBLE);
		
	}

	protected void onSuccess(String email, String password) {
		SharedPreferences.Editor e = mPrefs.edit();
		e.putString("email_address", email);
		e.putString("password", password);
		// commit writes the preferences synchronously, so they are stored before finish;
		// RESULT_FIRST_USER is what the calling activity receives.
		e.commit();
		setResult(RESULT_FIRST_USER);
		finish();
	}

	class DITUserTask extends AsyncTask<String, Void, Integer> {
		protected String mEmail;
		protected String mPassword;
		/**
		 * This field hides the activity's mType inside the task; it is set from the constructor
		 * argument, 1 for login and 2 for register.
		 */
		protected int mType = 2;

		public DITUserTask(int type) {
			this.mType = type;
		}

		@Override
		protected void onPreExecute() {
			// Holds the current orientation while the request runs; onPostExecute turns sensor
			// rotation back on.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
			if (!progressDialog.isShowing())
				progressDialog.show();
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (progressDialog.isShowing())
				progressDialog.dismiss();
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			// Any status but 200, including 0, counts as failure.
			if (result != HttpURLConnection.HTTP_OK) {
				onError(result);
			} else {
				onSuccess(mEmail, mPassword);
			}
		}

		@Override
		public Integer doInBackground(String... user) {
			String email = user[0];
			String password = user[1];
			// Kept in fields so onPostExecute can pass the submitted values to onSuccess.
			mEmail = email;
			mPassword = password;
			int error = 0;

			try {
				String s = email.toLowerCase() + ":" + password;
				String auth = "Basic "
						+ Base64.encodeToString(s.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);

				HttpClient http = new DefaultHttpClient();
				HttpUriRequest r = null;

				StringEntity body = new StringEntity("[]", "UTF-8");

				// Register posts an empty JSON array to the tasks endpoint; login only reads it
				// with GET. Only the returned status is used.
				if (mType == 2) {

					r = new HttpPost(
							DITSettings.SYNC_SERVER_URL + "tasks");
					((HttpPost) r).setEntity(body);

				} else if (mType == 1) {

					r = new HttpGet(
							DITSettings.SYNC_SERVER_URL + "tasks");

				}
				if (r != null) {
					r.addHeader("Content-Type",
							"application/json;charset=UTF-8");
					r.addHeader("Accept", "application/json");
					r.addHeader("User-Agent",
							DITUtils.getUserAgent(LoginActivity.this));
					r.addHeader("Authorization", auth);

				}
				HttpResponse response = http.execute(r);
				error = response.getStatusLine().getStatusCode();
				http.getConnectionManager().shutdown();
			} catch (Exception ex) {
			}
			// Any exception skips the status assignment, so 0 is returned and onError shows the
			// default message.
			return error;
		}

	}
	
	class ResetPasswordTask extends AsyncTask<String, Void, Integer> {

		@Override
		protected void onPreExecute() {
			// The indicator is switched off in onPostExecute whatever the result; the status code
			// is not shown to the user.
			DITApplication.setNetworkIndicator(true, getString(R.string.notification_resetpassword));
		}

		@Override
		protected void onPostExecute(Integer result) {
			DITApplication.setNetworkIndicator(false);
		}

		@Override
		public Integer doInBackground(String... userData) {
			String email = userData[0];
			int error = 0;

			try {				
				HttpClient http = new DefaultHttpClient();
				HttpUriRequest r = null;
		
					// The email is URL-encoded and appended directly to the reset URL.
					r = new HttpGet(
							DITSettings.RESET_PASSWORD_URL + URLEncoder.encode(email, "UTF-8"));	
				
				r.addHeader("Content-Type",
							"application/json;charset=UTF-8");
					r.addHeader("Accept", "application/json");
					r.addHeader("User-Agent",
							DITUtils.getUserAgent(LoginActivity.this));
					
				HttpResponse response = http.execute(r);
				error = response.getStatusLine().getStatusCode();
			} catch (Exception ex) {
			}
			return error;
		}

	}

}
