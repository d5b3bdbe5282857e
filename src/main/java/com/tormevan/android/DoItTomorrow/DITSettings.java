package com.tormevan.android.DoItTomorrow;

/**
 *  set universal things like keys, server address etc.
 **/
public class DITSettings {
	
	//row height
	public static final float TASK_ROW_HEIGHT = 41;

	//market, 0 - Android
	public static final int ANDROID_MARKET = 0;
	
	
	/**
	 * This flag is separate from BuildConfig.DEBUG, and the two can differ.
	 */
	public static final boolean DEBUG = false;
	
	public static final String GOOGLE_SYNC_ID = "googlesync.1";
	
	//types of tasks
	public static final int TASK_TYPE_TODAY = 1;	
	/**
	 * TYPE1/TYPE2 and LIST_VIEW_TODAY/TOMORROW use the same values, 1 and 2.
	 */
	public static final int TASK_TYPE_TOMORROW = 2;

	//status
	public static final int TASK_STATUS_ALIVE = 0;
	public static final int TASK_STATUS_DELETED = 1;
	public static final int TASK_STATUS_NOTICE = 2;

	//items in a pack
	public static final String WIDGET_ID_SEPARATOR = "_";
	public static final String WIDGET_PACK_ID = "wpack.1";
	public static final String WIDGET_1X1_ID = "w1x1.1";
	public static final String WIDGET_3X3_ID = "w3x3.1";
	public static final String WIDGET_4X4_ID = "w4x4.1";

	// list view mode
	public static final int LIST_VIEW_TODAY = 1;
	public static final int LIST_VIEW_TOMORROW = 2;

	// Intent
	public static final String INTENT_TASK_CHANGED = "com.tormevan.android.DoItTomorrow.TASK_CHANGED";
	// Intent
	public static final String INTENT_TASK_SYNC = "com.tormevan.android.DoItTomorrow.TASK_SYNC";
	public static final String INTENT_WIDGET_BOUGHT = "com.tormevan.android.DoItTomorrow.WIDGET_BOUGHT";

	
	// cloud sync; the Java system property dit.sync_server_url points the app at another server
	public static final String SYNC_SERVER_URL = System.getProperty("dit.sync_server_url",
			"https://sync.example/sync/v2/");
	/**
	 * The email is appended raw after "email=", so it must be URL-encoded, for example '+' as %2B.
	 */
	public static final String RESET_PASSWORD_URL = SYNC_SERVER_URL + "reset_password?email=";
	public static final String NOTICE_SERVER_URL = SYNC_SERVER_URL + "notices/";


	//tasks
	public final static int TYPE1 = 1;
	public final static int TYPE2 = 2;

}
