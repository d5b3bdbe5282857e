/*
 * Renders the 3x3 home-screen widget as bitmaps drawn into RemoteViews. onReceive and onUpdate
 * look up this provider's widget ids, load the task list once from the application's data manager,
 * and pass it to updateWidget for each id. updateWidget checks the "w3x3.1" purchase. When it is
 * owned, it draws the task list and an add-task button and wires taps to DaysActivity and
 * AddTaskActivity; otherwise it hides those views, draws a two-message promo and sends taps to
 * BuyActivity. onUpdate starts SyncService, and a later TASK_DOWNLOADED broadcast stops it.
 */
package com.tormevan.android.DoItTomorrow;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;
import android.widget.RemoteViews;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.List;

public class DITWidget3x3Provider extends AppWidgetProvider {

	/**
	 * Handles the app's own broadcasts first, then hands the intent to the base class, which
	 * dispatches the standard widget actions such as update to onUpdate.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		DITApplication app = (DITApplication) context.getApplicationContext();
		String action = intent.getAction();
		// ACTION_APPWIDGET_ENABLED arrives when the first instance of this widget is placed, so
		// the analytics event counts first placements, tagged with size 3x3.
		if (action.equals(AppWidgetManager.ACTION_APPWIDGET_ENABLED)) {
							
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("size", "3x3");
			FlurryAgent.onEvent("add widget",params);
		}

		ComponentName widget3x3 = new ComponentName(context,
				DITWidget3x3Provider.class);
		// get all widget ids
		AppWidgetManager appWidgetManager = AppWidgetManager
				.getInstance(context);
		// Ids are looked up for every placed instance of this provider, because the custom
		// broadcasts carry no widget ids.
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(widget3x3);

		// This is null for broadcasts without a "widget_id" list; the condition below reads it
		// only after the action has matched WIDGET_BOUGHT.
		List<String> mIAPPurchases = intent
				.getStringArrayListExtra("widget_id");
		// Because && binds tighter than ||, widgets redraw in three cases: a WIDGET_BOUGHT
		// broadcast whose list holds "w3x3.1" or "wpack.1", any TASK_CHANGED, or a TASK_DOWNLOADED
		// whose new-task extra is true (it defaults to false).
		if (action.equals("com.tormevan.android.DoItTomorrow.WIDGET_BOUGHT")
				&& (mIAPPurchases.contains("w3x3.1") || mIAPPurchases
						.contains("wpack.1"))
				|| action.equals("com.tormevan.android.DoItTomorrow.TASK_CHANGED")
				|| (action.equals("com.tormevan.android.DoItTomorrow.TASK_DOWNLOADED") && intent
						.getBooleanExtra(
								"com.tormevan.android.DoItTomorrow.NEw_TASK_DOWNLOADED", false))) {

			int N = appWidgetIds.length;
			// The task list is fetched once and shared by all instances.
			List<Task> mTaskList = app.getDataManager().getTasks(false);
			
			for (int i = 0; i < N; i++) {
				int appWidgetId = appWidgetIds[i];
				updateWidget(context, appWidgetManager, appWidgetId,mTaskList);
			}

		}
		
		// Stops the sync service that onUpdate starts, whether or not new tasks came down.
		if (action.equals("com.tormevan.android.DoItTomorrow.TASK_DOWNLOADED")) {
			context.stopService(new Intent(context, SyncService.class));
		}
		
		// Runs after the custom handling so that standard widget actions still reach onUpdate and
		// the other callbacks.
		super.onReceive(context, intent);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {

		// Each update starts a sync, whose result comes back later as a TASK_DOWNLOADED broadcast
		// handled in onReceive.
		context.startService(new Intent(context, SyncService.class));
		
		int N = appWidgetIds.length;
		DITApplication app = (DITApplication) context.getApplicationContext();
		List<Task> mTaskList = app.getDataManager().getTasks(false);
		for (int i = 0; i < N; i++) {
			int appWidgetId = appWidgetIds[i];
			updateWidget(context, appWidgetManager, appWidgetId,mTaskList);

		}
	}

	/**
	 * Builds one widget's RemoteViews and pushes them. Both branches set the panel's click target
	 * and the visibility of btn_add and today_title, so a redraw after purchase fully replaces the
	 * promo state.
	 */
	private static void updateWidget(Context context, AppWidgetManager appWidgetManager,
			int appWidgetId,List<Task> mTaskList) {
		RemoteViews views = new RemoteViews(context.getPackageName(),
				R.layout.dit_widget_3x3);

		DITApplication app = (DITApplication) context.getApplicationContext();

		// The purchase is checked on every redraw, so the widget switches from the promo as soon
		// as the data manager reports the purchase.
		if (app.getDataManager().isPurchased("w3x3.1")) {
			views.setImageViewBitmap(R.id.iv_task,
					createTaskListBitmap(context, mTaskList));

			Intent listIntent = new Intent(context, DaysActivity.class);
			// NEW_TASK is needed because the activity is started from outside any activity;
			// CLEAR_TOP removes activities stacked above an existing DaysActivity.
			listIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			listIntent
					.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Request code 0 is shared with the add-task PendingIntent, but the different target
			// classes keep the two apart; FLAG_UPDATE_CURRENT replaces the extras of an existing
			// match.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
					listIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			views.setOnClickPendingIntent(R.id.panel, pendingIntent);

			Intent addTaskIntent = new Intent(context, AddTaskActivity.class);
			addTaskIntent
					.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			PendingIntent addTaskPendingIntent = PendingIntent.getActivity(
					context, 0, addTaskIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);

			views.setInt(R.id.btn_add, "setVisibility", View.VISIBLE);
			views.setInt(R.id.today_title, "setVisibility", View.VISIBLE);

			views.setOnClickPendingIntent(R.id.btn_add, addTaskPendingIntent);

			String mAddTaskText = context
					.getString(R.string.add_task_hint);

			boolean mEnabledFont = PreferenceManager
					.getDefaultSharedPreferences(context).getBoolean(
							"enabled_font", true);
			int widgetTaskWidth = context.getResources().getDimensionPixelSize(
					R.dimen.widget3x3_task_width);
			// The height comes from the add-button dimension rather than the task-area height, so
			// this label bitmap matches the button.
			int widgetTaskHeight = context.getResources()
					.getDimensionPixelSize(R.dimen.widget3x3_add_button_height);

			Typeface mTypefaceBook = Typeface.createFromAsset(
					context.getAssets(),
					"fonts/vavont-bolder.ttf");
			// let's prepare text for add task
			TextPaint addTaskTextPaint = new TextPaint(
					Paint.ANTI_ALIAS_FLAG);
			addTaskTextPaint.setAntiAlias(true);

			addTaskTextPaint.setColor(context.getResources().getColor(
					R.color.widget_add_task_color));
			addTaskTextPaint
					.setTextSize(context.getResources().getDimensionPixelSize(
							R.dimen.widget_font_size));
			if (mEnabledFont) {
				addTaskTextPaint.setTypeface(mTypefaceBook);
			}

			// ALPHA_8 stores only an alpha value per pixel.
			Bitmap addTaskBitmap = Bitmap.createBitmap(widgetTaskWidth,
					widgetTaskHeight, Bitmap.Config.ALPHA_8);

			Canvas addTaskCanvas = new Canvas(addTaskBitmap);
			// Wraps the hint to the bitmap width. The 0.8 spacing multiplier and 0.5 extra pixels
			// tighten the lines, and every layout in this class uses the same values.
			StaticLayout addTaskLayout = new StaticLayout(mAddTaskText,
					addTaskTextPaint, widgetTaskWidth,
					Layout.Alignment.ALIGN_NORMAL, 0.8f, 0.5f, true);
			addTaskLayout.draw(addTaskCanvas);

			views.setImageViewBitmap(R.id.btn_add, addTaskBitmap);
		} else {
			// Without the purchase, the add button and title are hidden and the whole panel opens
			// BuyActivity, with "come_from" naming this widget as the source.
			views.setInt(R.id.btn_add, "setVisibility", View.INVISIBLE);
			Intent buyActivityIntent = new Intent(context, BuyActivity.class);
			buyActivityIntent.putExtra("come_from", "Widget3x3");
			buyActivityIntent
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			buyActivityIntent
					.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
					buyActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			views.setOnClickPendingIntent(R.id.panel, pendingIntent);

			views.setInt(R.id.today_title, "setVisibility", View.INVISIBLE);
			views.setImageViewBitmap(R.id.iv_task,
					createPurchasePromoBitmap(context));

		}
		appWidgetManager.updateAppWidget(appWidgetId, views);

	}

	/**
	 * Draws the two promo strings as ruled rows. Each string is wrapped to the width, and each
	 * wrapped line is laid out and drawn on its own. The canvas then moves down by that line's
	 * height plus a 5dp gap, and a rule is drawn at the new top.
	 */
	private static Bitmap createPurchasePromoBitmap(Context context) {
		int widgetTaskWidth = context.getResources().getDimensionPixelSize(
				R.dimen.widget3x3_task_width);
		int widgetTaskHeight = context.getResources().getDimensionPixelSize(
				R.dimen.widget3x3_task_height);

		boolean mEnabledFont = PreferenceManager.getDefaultSharedPreferences(
				context).getBoolean("enabled_font", true);

		// density converts dp to pixels; for example, at 1.5, (int)(5*1.5+0.5) gives an 8 px gap.
		float scale = context.getResources().getDisplayMetrics().density;

		Typeface mTypefaceBook = Typeface.createFromAsset(
				context.getAssets(),
				"fonts/vavont-bolder.ttf");
		TextPaint mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		mTextPaint.setAntiAlias(true);

		if (mEnabledFont) {
			mTextPaint.setTypeface(mTypefaceBook);

		}

		mTextPaint.setStyle(Paint.Style.FILL);
		int fontWidgetSize = context.getResources().getDimensionPixelSize(
				R.dimen.widget_font_size);
		mTextPaint.setTextSize(fontWidgetSize);

		Paint mLinePaint = new Paint();
		mLinePaint.setColor(context.getResources().getColor(
				R.color.widget_task_line_color));
		float mStroke = 0.2f;
		mLinePaint.setStrokeWidth(mStroke);

		Bitmap mTaskListBitmap = Bitmap.createBitmap(widgetTaskWidth,
				widgetTaskHeight, Bitmap.Config.ALPHA_8);
		Canvas mTaskCanvas = new Canvas(mTaskListBitmap);

		String mPromoLine1 = context
				.getString(R.string.purchase_widget_line1);
		String mPromoLine2 = context
				.getString(R.string.purchase_widget_line2);
		int mLineHeight = 0;
		StaticLayout promoTitleLayout = new StaticLayout(mPromoLine1,
				mTextPaint, widgetTaskWidth, Layout.Alignment.ALIGN_NORMAL,
				0.8f, 0.5f, true);
		StaticLayout newpromoTitleLayout;
		StaticLayout newpromoTitleLayout1 = new StaticLayout(mPromoLine2,
				mTextPaint, widgetTaskWidth, Layout.Alignment.ALIGN_NORMAL,
				0.8f, 0.5f, true);
		// The first layout is used only to find where the line breaks fall; getLineStart and
		// getLineEnd give the substring bounds of each wrapped line.
		int mTempPromo = promoTitleLayout.getLineCount();
		for (int i = 0; i < mTempPromo; i++) {
			newpromoTitleLayout = new StaticLayout(mPromoLine1.substring(
					promoTitleLayout.getLineStart(i),
					promoTitleLayout.getLineEnd(i)), mTextPaint,
					widgetTaskWidth, Layout.Alignment.ALIGN_NORMAL, 0.8f, 0.5f,
					true);
			newpromoTitleLayout.draw(mTaskCanvas);
			mLineHeight = newpromoTitleLayout.getHeight();

			int spaceRecordPixel = (int) (5 * scale + 0.5f);

			// to set spacing between records
			mTaskCanvas.translate(0, mLineHeight + spaceRecordPixel);
			mTaskCanvas.drawLine(0, 0, widgetTaskWidth, 0, mLinePaint);

		}
		// An extra gap and rule separate the two messages, reusing the last line height, which is
		// 0 if the first string produced no lines.
		mTaskCanvas.translate(0, mLineHeight
				+ (int) (5 * scale + 0.5f));
		mTaskCanvas.drawLine(0, 0, widgetTaskWidth, 0, mLinePaint);

		int mTempPromo1 = newpromoTitleLayout1.getLineCount();
		for (int j = 0; j < mTempPromo1; j++) {
			newpromoTitleLayout = new StaticLayout(mPromoLine2.substring(
					newpromoTitleLayout1.getLineStart(j),
					newpromoTitleLayout1.getLineEnd(j)), mTextPaint,
					widgetTaskWidth, Layout.Alignment.ALIGN_NORMAL, 0.8f, 0.5f,
					true);
			newpromoTitleLayout.draw(mTaskCanvas);
			mLineHeight = newpromoTitleLayout.getHeight();

			int spaceRecordPixel = (int) (5 * scale + 0.5f);

			// to set spacing between records
			mTaskCanvas.translate(0, mLineHeight + spaceRecordPixel);
			mTaskCanvas.drawLine(0, 0, widgetTaskWidth, 0, mLinePaint);
		}

		// Two more empty ruled rows fill space below the second message.
		mTaskCanvas.translate(0, mLineHeight
				+ (int) (5 * scale + 0.5f));
		mTaskCanvas.drawLine(0, 0, widgetTaskWidth, 0, mLinePaint);

		mTaskCanvas.translate(0, mLineHeight
				+ (int) (5 * scale + 0.5f));
		mTaskCanvas.drawLine(0, 0, widgetTaskWidth, 0, mLinePaint);

		return mTaskListBitmap;
	}

	/**
	 * Draws up to six task titles as ruled rows into a task-area bitmap, then fills the rest with
	 * blank ruled rows. The canvas origin moves down before each row, so each drawLine y is
	 * relative to the current row's top.
	 */
	private static Bitmap createTaskListBitmap(Context context, List<Task> mTaskList) {
		boolean mEnabledFont = PreferenceManager.getDefaultSharedPreferences(
				context).getBoolean("enabled_font", true);

		float scale = context.getResources().getDisplayMetrics().density;

		int widgetTaskWidth = context.getResources().getDimensionPixelSize(
				R.dimen.widget3x3_task_width);
		int widgetTaskHeight = context.getResources().getDimensionPixelSize(
				R.dimen.widget3x3_task_height);

		Typeface mTypefaceBook = Typeface.createFromAsset(
				context.getAssets(),
				"fonts/vavont-bolder.ttf");
		TextPaint mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		mTextPaint.setAntiAlias(true);

		if (mEnabledFont) {
			mTextPaint.setTypeface(mTypefaceBook);

		}

		mTextPaint.setStyle(Paint.Style.FILL);
		int fontWidgetSize = context.getResources().getDimensionPixelSize(
				R.dimen.widget_font_size);
		mTextPaint.setTextSize(fontWidgetSize);

		Paint mLinePaint = new Paint();
		mLinePaint.setColor(context.getResources().getColor(
				R.color.widget_task_line_color));
		float mStroke = 0.2f;
		mLinePaint.setStrokeWidth(mStroke);

		TextPaint mMoreTextPaint = new TextPaint(
				Paint.ANTI_ALIAS_FLAG);
		mMoreTextPaint.setAntiAlias(true);
		if (mEnabledFont) {
			mMoreTextPaint.setTypeface(mTypefaceBook);

		}

		mMoreTextPaint.setTextSize(fontWidgetSize);
		mMoreTextPaint.setStyle(Paint.Style.FILL);
		mMoreTextPaint.setColor(context.getResources().getColor(
				R.color.widget_more_color));

		Bitmap mTaskListBitmap = Bitmap.createBitmap(widgetTaskWidth,
				widgetTaskHeight, Bitmap.Config.ALPHA_8);
		Canvas mTaskCanvas = new Canvas(mTaskListBitmap);

		mTaskCanvas.drawLine(0, 0, widgetTaskWidth, 0, mLinePaint);

		String mTaskTitle;
		int mLineHeight = 0;
		

		int mCountTask = mTaskList.size();
		// Count of hidden tasks for the "more" row; for example, 9 tasks give 4. It is built even
		// when it is not drawn, in which case the count can be zero or negative.
		String mMoreText = String.format(context.getString(R.string.more),
				mCountTask - 5);
		StaticLayout moreTitleLayout = new StaticLayout(mMoreText,
				mMoreTextPaint, widgetTaskWidth, Layout.Alignment.ALIGN_NORMAL,
				0.8f, 0.5f, true);
		int fullHeight = 0;
		for (int i = 0; i < mCountTask; i++) {
			// spacing plus the height of the previous record
			int spaceRecordPixel = (int) (3 * scale + 0.5f) + mLineHeight;

			Task task = mTaskList.get(i);
			mTaskTitle = task.getTitle();

			StaticLayout titleLayout;
			StaticLayout newDateTitleLayout;

			// Laid out 10 px narrower than the bitmap, so a title that wraps here leaves room for
			// the ".." added below.
			titleLayout = new StaticLayout(mTaskTitle, mTextPaint,
					widgetTaskWidth - 10, Layout.Alignment.ALIGN_NORMAL, 0.8f,
					0.5f, true);

			mLineHeight = titleLayout.getHeight();
			titleLayout.getLineCount();

			

			// With more than six tasks, the sixth row shows the "more" text instead of a title and
			// the loop stops; with exactly six tasks, all six titles are drawn.
			if (i == 5 && mCountTask > 6) {
				mTaskCanvas.translate(0, spaceRecordPixel);
				moreTitleLayout.draw(mTaskCanvas);
				mLineHeight = moreTitleLayout.getHeight();
				int spaceLinePixel = (int) (3 * scale + 0.5f);
				mTaskCanvas.drawLine(0, mLineHeight + spaceLinePixel,
						widgetTaskWidth, mLineHeight + spaceLinePixel,
						mLinePaint);

				fullHeight = fullHeight + mLineHeight;
				break;

			} else {

				mTaskCanvas.translate(0, spaceRecordPixel);

				// A multi-line title is cut to the text of its first wrapped line plus "..", then
				// laid out again at the full bitmap width.
				if (titleLayout.getLineCount() > 1) {

					int lineEdnShortTitle = titleLayout.getLineEnd(0);

					String shortTitle = mTaskTitle.substring(0,
							lineEdnShortTitle)
							+ "..";
					newDateTitleLayout = new StaticLayout(shortTitle,
							mTextPaint, widgetTaskWidth,
							Layout.Alignment.ALIGN_NORMAL, 0.8f, 0.5f, true);
					newDateTitleLayout.draw(mTaskCanvas);
					mLineHeight = newDateTitleLayout.getHeight();

				} else {
					titleLayout.draw(mTaskCanvas);
					mLineHeight = titleLayout.getHeight();
				}

    	
        	// With the custom font off, the default font's row gets 3dp of extra height.
        	if(!mEnabledFont){
        		int spaceFontLinePixel = (int) (3 * scale + 0.5f);
        		mLineHeight = mLineHeight + spaceFontLinePixel;
        	}	

			int spaceLinePixel = (int) (3 * scale + 0.5f);
			// The rule sits 3dp below the text, and that gap is added to the row height so the
			// next row starts under the rule.
			mTaskCanvas.drawLine(0, mLineHeight + spaceLinePixel,
					widgetTaskWidth, mLineHeight + spaceLinePixel, mLinePaint);
			if (i < mTaskList.size()) {
				mLineHeight = mLineHeight + spaceLinePixel;
			}
			// fullHeight sums row heights without the 3dp leading offsets.
			fullHeight = fullHeight + mLineHeight;

		}

		}

		// A blank row is 33dp high; for example, 50 px at density 1.5, since (int)(49.5+0.5) is
		// 50.
		int baseWidgetRows = (int) (33 * scale + 0.5f);
		// Adds blank ruled rows while at least one more 33dp row fits below the drawn height. The
		// first translate uses the last task row's height; later ones use the blank-row height.
		while (widgetTaskHeight - fullHeight >= baseWidgetRows) {
			mTaskCanvas.translate(0, mLineHeight);
			mTaskCanvas.drawLine(0, baseWidgetRows, widgetTaskWidth,
					baseWidgetRows, mLinePaint);
			fullHeight = fullHeight + baseWidgetRows;
			mLineHeight = baseWidgetRows;
		}
		

		return mTaskListBitmap;
	}

}
