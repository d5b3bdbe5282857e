/*
 * Draws and refreshes the 1x1 home-screen widget, a badge showing the number of tasks the task
 * repository returns. Broadcasts for a bought widget, a changed task or a newly downloaded task
 * redraw every placed instance, and onUpdate also starts SyncService. Each redraw renders the
 * badge into a bitmap sized by screen density. It also sets the tap target: DaysActivity once
 * w1x1.1 is purchased, BuyActivity otherwise.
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
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Path.Direction;
import android.graphics.RectF;
import android.graphics.Region.Op;
import android.graphics.Typeface;
import android.widget.RemoteViews;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DITWidget1x1Provider extends AppWidgetProvider
{
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		
		// The platform sends the enabled action when the first instance of this widget is placed,
		// so only that first placement is logged.
		if(action.equals(AppWidgetManager.ACTION_APPWIDGET_ENABLED))
		{
			Map<String, String> parameters = new HashMap<String, String>(); 
			parameters.put("size", "1x1");
			FlurryAgent.logEvent("add widget", parameters);
		}
		
		ComponentName comp = new ComponentName(context, DITWidget1x1Provider.class);
		DITApplication application = (DITApplication) context
				.getApplicationContext();
		AppWidgetManager appWidgetManager = AppWidgetManager
				.getInstance(context);
		int[] ids = appWidgetManager.getAppWidgetIds(comp);
				
		// Read for every broadcast, but the short-circuit && uses it only once the action is
		// WIDGET_BOUGHT. A purchase naming w1x1.1 or the pack triggers a redraw.
		List<String> widgetIds = intent.getStringArrayListExtra("widget_id");
		
		if((action.equals("com.tormevan.android.DoItTomorrow.WIDGET_BOUGHT") && 
				(widgetIds.contains("w1x1.1") || widgetIds.contains("wpack.1"))) ||
			(action.equals("com.tormevan.android.DoItTomorrow.TASK_CHANGED")  ||
			done(action, intent)))
		{
			List<Task> tasks = application.getTaskRepository().getTasks(false);
			for (int appWidgetId : ids)
			{
				updateWidget(context, appWidgetManager, appWidgetId, tasks.size());
			}
		}
		
		// The base class then dispatches the standard widget actions, such as update, to onUpdate.
		super.onReceive(context, intent);
	}
	
	private boolean done(String action, Intent intent)
	{
		if(action.equals("com.tormevan.android.DoItTomorrow.TASK_DOWNLOADED"))
		{
			// A download counts only when its flag extra is true; a missing extra reads as false.
			return intent.getBooleanExtra("com.tormevan.android.DoItTomorrow.NEw_TASK_DOWNLOADED", false);
		}
		return false;
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds)
	{
		// Every update, whether scheduled or requested, also starts SyncService.
		context.startService(new Intent(context, SyncService.class));
		
		final int N = appWidgetIds.length;
		List<Task> tasks = ((DITApplication) context.getApplicationContext())
				.getTaskRepository().getTasks(false);

		for (int i = 0; i < N; i++)
		{
			int appWidgetId = appWidgetIds[i];
			updateWidget(context, appWidgetManager, appWidgetId, tasks.size());
		}
	}

	private static void updateWidget(Context context,
			AppWidgetManager appWidgetManager, int appWidgetId, int numberTasks)
	{
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.dit_widget_1x1);
		// The purchase state of w1x1.1 decides both the tap target and whether the badge shows a
		// count or a question mark.
		boolean purchased = ((DITApplication) context.getApplicationContext())
				.getTaskRepository().isPurchased("w1x1.1");

		if(purchased)
		{
			// Create an Intent to launch DaysActivity
			Intent intent = new Intent(context, DaysActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Request code 0 with FLAG_UPDATE_CURRENT makes later redraws update the same pending
			// intent's extras instead of creating another one.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
					intent, PendingIntent.FLAG_UPDATE_CURRENT);
	
			views.setOnClickPendingIntent(R.id.panel, pendingIntent);
		}
		else
		{
			Intent intent = new Intent(context, BuyActivity.class);
			// Tells BuyActivity where the purchase started, for its analytics event.
			intent.putExtra("come_from", "Widget1x1");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			views.setOnClickPendingIntent(R.id.panel, pendingIntent);
		}
						
		float density = context.getResources().getDisplayMetrics().density;
		// The bitmap is 72 dp square, rounded to whole pixels. For example, density 1.5 gives
		// (int)(108 + 0.5) = 108 px, and density 1.33 gives (int)(95.76 + 0.5) = 96 px.
		Bitmap bitmap = Bitmap.createBitmap((int)(72 * density + 0.5f), 
				(int)(72 * density + 0.5f), Bitmap.Config.ARGB_8888);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setAntiAlias(true);
				
		Canvas canvas = new Canvas(bitmap);		
		paint.setStyle(Style.FILL);
		paint.setColor(Color.WHITE);
		// The shadow falls 5 px below the white outline; it is cleared before the red fill is
		// drawn.
		paint.setShadowLayer(5, 0, 5, Color.BLACK);
		
		
		// More than nine tasks on a purchased widget needs a wider badge. Two half-circle arcs
		// joined by a rectangle form a pill spanning 38 to 70 dp across and 3 to 25 dp down.
		if(numberTasks > 9 && purchased)
		{
			Path path = new Path();
			path.addArc(
					new RectF(38 * density, 
							3 * density, 
							60 * density, 
							25 * density), 90, 180);
			path.addRect(new RectF(49 * density, 
							3 * density,
							59 * density, 
							25 * density), Direction.CW);
			path.addArc(new RectF(48 * density,
							3 * density, 
							70 * density, 
							25 * density), -90, 180);
									
			canvas.drawPath(path, paint);
			
			paint.clearShadowLayer();
			paint.setColor(Color.parseColor("#A24040"));
			
			// The inner pill is inset 2 dp on every side, leaving a white rim around the red fill.
			Path innerPath = new Path();
			innerPath.addArc(
					new RectF(40 * density, 
							5 * density, 
							58 * density, 
							23 * density), 90, 180);
			innerPath.addRect(new RectF(49 * density, 
							5 * density, 
							59 * density, 
							23 * density), Direction.CW);
			innerPath.addArc(
					new RectF(50 * density, 
							5 * density, 
							68 * density, 
							23 * density), -90, 180);
			canvas.drawPath(innerPath, paint);
			// REPLACE clipping keeps the lighter circle inside the red shape. That circle is
			// centred at -5 dp with radius 20 dp, so it reaches down to y = 15 dp, the badge's
			// middle, and lightens only the upper half.
			canvas.clipPath(innerPath, Op.REPLACE);
			paint.setColor(Color.parseColor("#D16060"));
			canvas.drawCircle(55 * density, - 5 * density, 20 * density, paint);
		}
		else
		{			
			// Up to nine tasks, or any count on an unpaid widget, uses a round badge: a white
			// circle of radius 13 dp at (55, 15) dp with an 11 dp red circle inside.
			canvas.drawCircle(55 * density, 15 * density, 13 * density, paint);
		
			paint.clearShadowLayer();
			paint.setColor(Color.parseColor("#A24040"));
			
			canvas.drawCircle(55 * density, 15 * density, 11 * density, paint);
			
			Path path = new Path();
			path.addCircle(55 * density, 15 * density, 11 * density, Direction.CCW);
			canvas.clipPath(path, Op.REPLACE);
			
			paint.setColor(Color.parseColor("#D16060"));
			canvas.drawCircle(55 * density, - 5 * density, 20 * density, paint);
		}		
		
		paint.setColor(Color.WHITE);		
		
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		paint.setTextSize(18 * density);
		float textLeft = 50 * density;
		float textBaseLine = 21 * density; 
		// Two-digit counts start 6 dp further left and 1 dp higher, so they sit centred in the
		// pill.
		if(numberTasks > 9 && purchased)
		{
			textLeft = 44 * density;
			textBaseLine = 20 * density;
		}
		// Counts above 99 show an infinity sign in a larger size, unpaid widgets show a question
		// mark, and all other cases draw the number itself. For example, 7 is drawn at x = 50 dp
		// and 42 at x = 44 dp.
		if(numberTasks > 99 && purchased)
		{
			paint.setTextSize(22 * density);
			canvas.drawText("\u221E", 45 * density, 22 * density, paint);
		}
		else if(!purchased)
		{
			canvas.drawText("?", 51 * density, textBaseLine, paint);
		}
		else
		{
			canvas.drawText(String.valueOf(numberTasks), textLeft, textBaseLine, paint);
		}
						
		views.setImageViewBitmap(R.id.panel, bitmap);
		appWidgetManager.updateAppWidget(appWidgetId, views);
	}
}
