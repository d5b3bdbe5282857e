package com.tormevan.android.DoItTomorrow.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.tormevan.android.DoItTomorrow.DITSettings;
import com.tormevan.android.DoItTomorrow.R;
import com.tormevan.android.DoItTomorrow.entity.Task;
import com.tormevan.android.DoItTomorrow.interfaces.IPurchase;
import com.tormevan.android.DoItTomorrow.purchase.Google;
import com.tormevan.android.DoItTomorrow.purchase.Samsung;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

public class DITUtils {
	protected static String TAG = "DITUtils";

	public static final Pattern EMAIL_ADDRESS_PATTERN = Pattern
			.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}"
					+ "(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");

	/**
	 * Converts a date to milliseconds
	 * 
	 * @param date
	 *            The date to convert in string
	 * @return Returns the date in milliseconds or 0 if there is a problem or it
	 *         was not matched
	 */
	public static long convertDateToMillis(String date) {
		// Any parse failure, including a null or mismatched string, leaves this at 0, so callers
		// cannot tell it apart from a parsed value of 0.
		long millis = 0;
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
			millis = sdf.parse(date).getTime();
		} catch (Exception e) {
			// do nothing.
		}
		return millis;
	}

	/**
	 * Get current time.
	 * 
	 * @return current time.
	 */
	public static long getCurrentTime() {
		return System.currentTimeMillis();
	}

	/**
	 * Returns tomorrow's date as an "appears on" day string.
	 * 
	 * @return tomorrow's date followed by T00:00:00.000Z
	 */
	public static String getApearsOnDay() {
		// let's do tomorrow
		Calendar cNow = Calendar.getInstance();
		cNow.add(Calendar.HOUR, 24);

		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		String tomorrowString = dateFormat.format(cNow.getTime());

		// The "Z" suffix is appended as text, while the date itself comes from the local calendar.
		return tomorrowString + "T00:00:00.000Z";
	}

	/**
	 * Parse the date from yyyy-MM-dd'T'HH:mm:ss'.000Z' to millisecond
	 * 
	 * @param appearsOnDay
	 *            the date that need to be parsed.
	 * @return the time in milliseconds, or 0 if it could not be parsed.
	 */
	public static Long parseAppearsOnDay(String appearsOnDay) {
		long ms = 0;
		try {
			// The 'T' and '.000Z' parts are matched as literal text, so the time is read in the
			// device's default time zone, not UTC.
			SimpleDateFormat dateTimeFormat = new SimpleDateFormat(
					"yyyy-MM-dd'T'HH:mm:ss'.000Z'");
			ms = dateTimeFormat.parse(appearsOnDay).getTime();
		} catch (Exception ignored) {
			ignored.printStackTrace();
		}
		Log.i(TAG, "parsed MS" + ms);
		return ms;
	}

	/**
	 * Gets today time at 00:00:00
	 * 
	 * @return A long time value for today start time
	 */
	public static long getTodayStartTime() {
		Calendar cToday = Calendar.getInstance();

		// Digits are not pattern letters, so "00:00:00" is copied literally; parsing the result
		// back gives local midnight of today.
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"MM/dd/yyyy 00:00:00");
		String strTodayStart = dateFormat.format(cToday.getTime());

		return DITUtils.convertDateToMillis(strTodayStart);
	}

	/**
	 * Gets the tomorrow's time exactly to next day at 00:00:00.
	 * 
	 * @return The time stamp of the start of tomorrow
	 */
	public static long getExactTomorrowStartTime() {
		// One calendar day after today's local midnight, so a day of 23 or 25 hours (daylight
		// saving time) still ends at midnight.
		Calendar cTomorrow = Calendar.getInstance();
		cTomorrow.setTimeInMillis(getTodayStartTime());
		// add one day to today's start
		cTomorrow.add(Calendar.DAY_OF_YEAR, 1);
		return cTomorrow.getTimeInMillis();
	}

	private static String bytes2String(byte[] bytes) {
		StringBuilder string = new StringBuilder();
		for (byte b : bytes) {
			String hexString = Integer.toHexString(0x00FF & b);
			string.append(hexString.length() == 1 ? "0" + hexString : hexString);
		}
		return string.toString();
	}

	/**
	 * Create a sync id.
	 * 
	 * @return the sync id.
	 */
	public static String createSyncId() {
		return UUID.randomUUID().toString();
	}

	/**
	 * Checks if internet connection.
	 * 
	 * @param c
	 *            The context that is requesting internet connection
	 * @return Returns whether internet is available for the current device
	 */
	public static boolean isNetworkAvailable(Context c) {
		boolean HaveConnectedWifi = false;
		boolean HaveConnectedMobile = false;

		ConnectivityManager cm = (ConnectivityManager) c
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] netInfo = cm.getAllNetworkInfo();

		// Only networks typed WIFI or MOBILE count; any other connected type is ignored.
		for (NetworkInfo ni : netInfo) {
			if (ni.getTypeName().equalsIgnoreCase("WIFI"))
				if (ni.isConnected())
					HaveConnectedWifi = true;
			if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
				if (ni.isConnected())
					HaveConnectedMobile = true;
		}
		return HaveConnectedWifi || HaveConnectedMobile;
	}

	/**
	 * Checks whether the user has enabled syncing
	 * 
	 * @param c
	 *            The context that is requesting sync
	 * @return Returns whether sync is enabled for the current user
	 */
	public static boolean isSyncEnabled(Context c) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(c);
		// get the email and password from settings
		String email = prefs.getString("email_address", "").trim();
		String password = prefs.getString("password", "").trim();

		return !TextUtils.isEmpty(email) && !TextUtils.isEmpty(password);
	}

	public static String[] getDaysString(Context c) {
		String sToday = null;
		// create a calendar object and get today's date
		Calendar cToday = Calendar.getInstance();
		Locale locale = Locale.getDefault();
		final String df = c.getString(R.string.day_format);

		// set local, and format
		SimpleDateFormat dateFormat = new SimpleDateFormat(df, locale);

		try {
			// try to format date
			sToday = dateFormat.format(cToday.getTime());
		} catch (Exception e) {
			// if not possible leave it null
		}

		String sTomorrow = null;
		// Cloned so that advancing tomorrow leaves today's calendar unchanged.
		Calendar cTomorrow = (Calendar) cToday.clone();
		// get tomorrow from today
		cTomorrow.add(Calendar.DAY_OF_YEAR, 1);

		try {
			// try to format date
			sTomorrow = dateFormat.format(cTomorrow.getTime());
		} catch (Exception e) {
			// if not possible leave it null
		}

		// Either entry is null if formatting with the resource pattern failed.
		return new String[] { sToday, sTomorrow };
	}

	/**
	 * Gets widget price for the specific device/country
	 * 
	 * @param isoCode
	 *            The ISO code for the country
	 * @param isPack
	 *            whether the pack price is requested
	 * @return Returns the price (including currency symbol) based on the ISO
	 *         code given as parameter
	 */
	public static String getWidgetPrice(String isoCode, boolean isPack) {
		// get the priced list
		String iso = isoCode.toUpperCase();
		HashMap<String, String> prices = new HashMap<String, String>();
		// prices per country
		prices.put("US", "$0.99");
		prices.put("AU", "$0.99");
		prices.put("CA", "$0.99");
		prices.put("FR", "0.99€");
		prices.put("DE", "0.99€");
		prices.put("ES", "0.99€");
		prices.put("IT", "0.99€");
		prices.put("BE", "0.99€");
		prices.put("NL", "0.99€");
		prices.put("LU", "0.99€");
		prices.put("PT", "0.99€");
		prices.put("IE", "0.99€");
		prices.put("SK", "0.99€");
		prices.put("AT", "0.99€");
		prices.put("GR", "0.99€");
		prices.put("FI", "0.99€");
		prices.put("MT", "0.99€");
		prices.put("SI", "0.99€");
		prices.put("CY", "0.99€");
		prices.put("EE", "0.99€");
		prices.put("SG", "1.25$");
		prices.put("JP", "\uffe599");

		HashMap<String, String> pricesTotal = new HashMap<String, String>();
		// pack prices per country
		pricesTotal.put("US", "$2.25");
		pricesTotal.put("AU", "$2.25");
		pricesTotal.put("CA", "$2.25");
		pricesTotal.put("FR", "2.25€");
		pricesTotal.put("DE", "2.25€");
		pricesTotal.put("ES", "2.25€");
		pricesTotal.put("IT", "2.25€");
		pricesTotal.put("BE", "2.25€");
		pricesTotal.put("NL", "2.25€");
		pricesTotal.put("LU", "2.25€");
		pricesTotal.put("PT", "2.25€");
		pricesTotal.put("IE", "2.25€");
		pricesTotal.put("SK", "2.25€");
		pricesTotal.put("AT", "2.25€");
		pricesTotal.put("GR", "2.25€");
		pricesTotal.put("FI", "2.25€");
		pricesTotal.put("MT", "2.25€");
		pricesTotal.put("SI", "2.25€");
		pricesTotal.put("CY", "2.25€");
		pricesTotal.put("EE", "2.25€");
		pricesTotal.put("SG", "2.75$");
		pricesTotal.put("JP", "\uffe5225");

		String result;
		// return the price based on the country
		if (isPack) {
			if (pricesTotal.containsKey(iso))
				result = pricesTotal.get(iso);
			else
				result = "$2.25";
		} else {
			if (prices.containsKey(iso))
				result = prices.get(iso);
			else
				result = "$1";
		}

		return result;
	}

	/**
	 * Gets the specific user agent for all of communication
	 * 
	 * @param context
	 *            The context that is requesting
	 * @return The current user agent to be used in communication for the device
	 *         and app.
	 */
	public static String getUserAgent(Context context) {
		// get Android release version
		String androidRelease = Build.VERSION.RELEASE;
		// get manufacturer and model
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// Used only when the package lookup fails.
		String version = "1.2.0";

		try {
			// get app version
			version = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// do nothing
		}

		// Produces "DIT/1.0 (Android <release>) (<manufacturer> <model>) DIT_Android/<version>".
		return "DIT/1.0 (Android " + androidRelease + ") (" + manufacturer
				+ " " + model + ") DIT_Android/" + version;
	}

	/**
	 * Orders the task list based on the tasks' order values.
	 * 
	 * @param list
	 *            The list that needs ordering.
	 */
	public static void orderTasks(List<Task> list) {
		Comparator<Task> comparator = new Comparator<Task>() {
			@Override
			public int compare(Task a, Task b) {
				// Tasks with a null order come before all others and keep their places among
				// themselves.
				if (a.getOrder() != null && b.getOrder() != null)
					return a.getOrder().compareTo(b.getOrder());
				else
					return (a.getOrder() == null ? 0 : 1) - (b.getOrder() == null ? 0 : 1);
			}

		};
		// set the parameters and sort
		Collections.sort(list, comparator);
	}

	/**
	 * Parses a stream to a string.
	 * 
	 * @param is
	 *            The input stream that needs parsing.
	 * @return The string that has been read from the stream.
	 * @throws IOException
	 *             if reading fails midway, so no partial text is returned.
	 */
	public static String convertStreamToString(InputStream is) throws IOException {
		// Uses the platform default charset and closes the given stream when done.
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				// Each line gets "\n", so the result always ends with a newline and CRLF line
				// endings become LF.
				sb.append(line).append("\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

	/**
	 * Copy a stream to an output stream.
	 * 
	 * @param in
	 *            the input stream
	 * @param out
	 *            the output stream
	 * @throws IOException
	 *             if reading or writing fails; the output may then be partly written.
	 */
	public static void copyStream(InputStream in, OutputStream out) throws IOException {
		// Neither stream is closed here, and any error stops the copy and is passed on to the
		// caller.
		try {
			final int BUFFER_SIZE = 1024;
			byte[] buffer = new byte[BUFFER_SIZE];
			int count = 0;
			while ((count = in.read(buffer, 0, BUFFER_SIZE)) != -1) {
				out.write(buffer, 0, count);
			}
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Gets the purchase provider that is used by app based on build
	 * 
	 * @param activity
	 *            The activity that is requesting the provider.
	 * @return A object of type IPurchase the desired provider.
	 */
	public static IPurchase getPurchase(Activity activity, int requestCode) {
		IPurchase p = null;
		// The switch value is fixed at 0, so this always returns the Google provider; the Samsung
		// branch runs only if that value changes.
		switch (DITSettings.ANDROID_MARKET) {
		case 0:
			p = new Google(activity, requestCode);
			break;

		case 1:
			p = new Samsung(activity);
			break;
		}
		return p;
	}

	/**
	 * Check the string whether it empty or whitespace
	 * 
	 * @param s
	 *            the string to check.
	 * @return true if the string is null, empty or whitespace false otherwise.
	 */
	public static boolean isEmptyOrWhitespace(String s) {
		// trim() strips all characters up to U+0020, so tabs and newlines count as whitespace.
		return s == null || s.trim().length() == 0;
	}

	/**
	 * Checking if a string is email address
	 * 
	 * @param email
	 *            email string
	 * @return true if email address false otherwise.
	 */
	public static boolean isEmailAddress(String email) {
		// matches() requires the whole string to fit; the domain needs at least one dot segment,
		// and a null argument throws.
		return EMAIL_ADDRESS_PATTERN.matcher(email).matches();
	}

	/**
	 * Get the URL for requesting google access.
	 * 
	 * @return the URL
	 */
	public static String getGoogleAuthUrl() {

		String url = null;

		try {
			// Each query value is URL-encoded separately; offline access with a forced consent
			// prompt asks for a refresh token on every approval.
			url = String
					.format("%s?approval_prompt=force&scope=%s&redirect_uri=%s&response_type=code&access_type=offline&client_id=%s",
							"https://accounts.google.com/o/oauth2/auth",
							URLEncoder.encode(
									"https://www.googleapis.com/auth/tasks",
									"UTF-8"),
							URLEncoder
									.encode(DITSettings.SYNC_SERVER_URL + "oauth2callback",
											"UTF-8"),
							URLEncoder
									.encode("YOUR_GOOGLE_CLIENT_ID", "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			// this will never happen (utf-8 should always exist)
		}

		// Null only if UTF-8 encoding were unsupported.
		return url;
	}
}
