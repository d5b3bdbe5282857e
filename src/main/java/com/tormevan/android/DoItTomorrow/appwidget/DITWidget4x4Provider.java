/*
 * Draws the 4x4 home-screen widget for today's tasks as bitmaps and pushes them to every placed
 * instance through RemoteViews. Broadcasts reach onReceive, which logs the enable event, may push
 * pending task changes, and redraws all instances after a task change or a matching purchase
 * before handing the intent on to the base class. onUpdate starts SyncService and redraws with one
 * task list fetched once. updateAppWidget picks between the task view and a purchase prompt, and
 * the build methods render text line by line onto ALPHA_8 canvases, so only the alpha of each
 * paint color is kept.
 */
package com.tormevan.android.DoItTomorrow.appwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RemoteViews;

import com.tormevan.android.DoItTomorrow.DITApplication;
import com.tormevan.android.DoItTomorrow.DITSettings;
import com.tormevan.android.DoItTomorrow.R;
import com.tormevan.android.DoItTomorrow.activity.AddTaskActivity;
import com.tormevan.android.DoItTomorrow.activity.BuyActivity;
import com.tormevan.android.DoItTomorrow.activity.DaysActivity;
import com.tormevan.android.DoItTomorrow.entity.Task;
import com.tormevan.android.DoItTomorrow.sync.SyncService;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.List;

public class DITWidget4x4Provider extends AppWidgetProvider {

    /**
     * Widget ids are looked up by this provider's component, so every placed 4x4 instance is
     * redrawn, not just the ones named in the intent.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
    	DITApplication app = (DITApplication) context.getApplicationContext();
    	final String action = intent.getAction();
    	// Only the first-instance enable broadcast is counted, tagged with size 4x4.
    	if (action.equals(AppWidgetManager.ACTION_APPWIDGET_ENABLED))
    	{
        	HashMap<String, String> m = new HashMap<String, String>();
        	m.put("size", "4x4");
    		FlurryAgent.onEvent("add widget", m);
    	}
    	ComponentName c = new ComponentName(context, DITWidget4x4Provider.class);
    	AppWidgetManager mgr = AppWidgetManager.getInstance(context);
    	int[] appWidgetIds = mgr.getAppWidgetIds(c);
        // The push is skipped while the application flag says a sync is already running.
        if (action.equals(DITSettings.INTENT_TASK_SYNC) && !app.isSyncRunning)
        {
            app.getTaskManager().pushChanges(true);
        }
        
    	// The widget_id extra is read only when the action is the purchase broadcast, because the
    	// && short-circuits before contains is called for other actions.
    	List<String> widget_ids = intent.getStringArrayListExtra("widget_id");
        // A redraw follows either a purchase of this widget's id or the pack id, or any task
        // change; the task list is fetched once and shared by all instances.
        if ((action.equals(DITSettings.INTENT_WIDGET_BOUGHT) && (widget_ids.contains("w4x4.1") || 
        		widget_ids.contains("wpack.1"))) || (action.equals(DITSettings.INTENT_TASK_CHANGED))) {
        	List<Task> tasks = app.getTaskManager().todayTasksForWidget();
	        for (int appWidgetId : appWidgetIds) {
	            updateAppWidget(context, mgr, appWidgetId, tasks);
	        }
        }
        // Called last so the base class still dispatches the standard widget actions, such as
        // update and enable, to this provider's callbacks.
        super.onReceive(context, intent);
    }
    
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
            int[] appWidgetIds) {
    	// Each periodic or placement update also starts the sync service before drawing local
    	// data.
    	context.startService(new Intent(context, SyncService.class));
    	DITApplication app = (DITApplication) context.getApplicationContext();
    	List<Task> tasks = app.getTaskManager().todayTasksForWidget();
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId, tasks);
        }
    }
    
    /**
     * Builds a fresh RemoteViews for one instance and replaces its whole view, so every visibility
     * and click target must be set again on each call.
     */
    protected void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
            int appWidgetId, List<Task> tasks) {

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.dit_widget_4x4);
        
        DITApplication app = (DITApplication) context.getApplicationContext();
        // The layout is decided by the purchase flag stored for the id w4x4.1.
        boolean widgetBought = app.getDataHelper().isWidgetBought("w4x4.1");
        
        if (widgetBought) {
        	views.setImageViewBitmap(R.id.iv_task, buildTask(context, tasks));
        	
        	Intent launchAppIntent = new Intent(context, DaysActivity.class);
        	launchAppIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	launchAppIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	// Request code 0 is shared with the add-task intent below, but the two target
        	// different activities, so their PendingIntents stay distinct.
        	PendingIntent launchAppPendingIntent = PendingIntent.getActivity(context, 0, launchAppIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        	views.setOnClickPendingIntent(R.id.widget_4x4, launchAppPendingIntent);

        	// Add task button
        	Intent addTaskIntent = new Intent(context, AddTaskActivity.class);
        	addTaskIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	PendingIntent addTaskPendingIntent = PendingIntent.getActivity(context, 0, addTaskIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        	
        	// Both views are made visible again because a previous unpurchased render may have
        	// hidden them.
        	views.setInt(R.id.btn_add, "setVisibility", View.VISIBLE);
        	views.setInt(R.id.today_title, "setVisibility", View.VISIBLE);
        	views.setOnClickPendingIntent(R.id.btn_add, addTaskPendingIntent);
        	views.setImageViewBitmap(R.id.btn_add, buildAddButtonBackground(context));
        }
        else {
            // Hidden rather than gone, so the layout keeps its space while the buy prompt fills
            // the task image.
            views.setInt(R.id.btn_add, "setVisibility", View.INVISIBLE);
        	Intent buyIntent = new Intent(context, BuyActivity.class);
        	buyIntent.putExtra("come_from", "Widget4x4");
        	buyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	buyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	// Own request code: the sizes' buy intents differ only in the "come_from" extra.
        	PendingIntent buyPendingIntent = PendingIntent.getActivity(context, 4, buyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        	views.setInt(R.id.today_title, "setVisibility", View.INVISIBLE);
        	views.setImageViewBitmap(R.id.iv_task, buildPurchaseInfo(context));
        	views.setOnClickPendingIntent(R.id.widget_4x4, buyPendingIntent);
        }
        
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }
    
    /**
     * Renders the two purchase prompt strings as ruled lines: each wrapped line is drawn on its
     * own, followed by a rule 5dp below its text height.
     */
    protected Bitmap buildPurchaseInfo(Context context) {
        int w = context.getResources().getDimensionPixelSize(R.dimen.widget4x4_task_width);
		int h = context.getResources().getDimensionPixelSize(R.dimen.widget4x4_task_height);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean font_enabled = prefs.getBoolean("enabled_font", true);
		
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float density = metrics.density;
        
        Typeface vavont = Typeface.createFromAsset(context.getAssets(), "fonts/vavont-bolder.ttf");

		TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		paint.setAntiAlias(true);
		if (font_enabled) {
			paint.setTypeface(vavont);
		}
		paint.setStyle(Paint.Style.FILL);
		int scaledSize = context.getResources().getDimensionPixelSize(R.dimen.widget_font_size);
		paint.setTextSize(scaledSize);
		Paint pline = new Paint();
        pline.setColor(context.getResources().getColor(R.color.widget_task_line_color));
        pline.setStrokeWidth(0);
        
        Bitmap myBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ALPHA_8);
        Canvas myCanvas = new Canvas(myBitmap);
        
        int current_y = 0;
        String ls1 = context.getString(R.string.purchase_widget_line1);
        String ls2 = context.getString(R.string.purchase_widget_line2);
        
        // These layouts are used only to find where the text wraps at width w; the drawing uses
        // per-line layouts built in the loops.
        StaticLayout s1 = new StaticLayout(ls1, paint, w, Layout.Alignment.ALIGN_NORMAL, 0.8f, 0.5f, true);
        StaticLayout s2 = new StaticLayout(ls2, paint, w, Layout.Alignment.ALIGN_NORMAL, 0.8f, 0.5f, true);
        
        int lineS1 = s1.getLineCount();
        for (int l = 0; l < lineS1; l++) {
        	StaticLayout tmpSL = new StaticLayout(ls1.substring(s1.getLineStart(l), s1.getLineEnd(l)), paint, w, Layout.Alignment.ALIGN_NORMAL, 0.8f, 0.5f, true);
        	tmpSL.draw(myCanvas);
        	// Translate is cumulative, so current_y holds only this row's step. With density 2, a
        	// row 30px tall moves the canvas 30 + 10 = 40px.
        	current_y = tmpSL.getHeight() + (int) (5 * density + 0.5f);
            myCanvas.translate(0, current_y);
            myCanvas.drawLine(0, 0, w, 0, pline);
        }
        
        // Repeats the last row step to leave one empty ruled row between the two strings.
        myCanvas.translate(0, current_y);
        myCanvas.drawLine(0, 0, w, 0, pline);
        
        int lineS2 = s2.getLineCount();
        for(int l = 0; l < lineS2; l++) {
			StaticLayout tmpSL = new StaticLayout(ls2.substring(s2.getLineStart(l), s2.getLineEnd(l)), paint, w, Layout.Alignment.ALIGN_NORMAL, 0.8f, 0.5f, true);
        	tmpSL.draw(myCanvas);
        	current_y = tmpSL.getHeight() + (int) (5 * density + 0.5f);
            myCanvas.translate(0, current_y);
            myCanvas.drawLine(0, 0, w, 0, pline);
		}
        
        // Two further empty ruled rows of the last step's height close the prompt.
        myCanvas.translate(0, current_y);
        myCanvas.drawLine(0, 0, w, 0, pline);
        
        myCanvas.translate(0, current_y);
        myCanvas.drawLine(0, 0, w, 0, pline);
        
        return myBitmap;
}
    
    /**
     * Draws the add-task hint at the width of the task area and the height of the add button, for
     * use as the button's image.
     */
    protected Bitmap buildAddButtonBackground(Context context) {
    	String tx = context.getString(R.string.add_task_hint);
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    	boolean font_enabled = prefs.getBoolean("enabled_font", true);
    	int w = context.getResources().getDimensionPixelSize(R.dimen.widget4x4_task_width);
		int h = context.getResources().getDimensionPixelSize(R.dimen.widget4x4_add_button_height);
        Typeface vavont = Typeface.createFromAsset(context.getAssets(), "fonts/vavont-bolder.ttf");
		TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(context.getResources().getColor(R.color.widget_add_task_color));
        int scaledSize = context.getResources().getDimensionPixelSize(R.dimen.widget_font_size);
    	paint.setTextSize(scaledSize);
        if (font_enabled) {
        	paint.setTypeface(vavont);
        }
    	Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ALPHA_8);
        Canvas canvas = new Canvas(bm);
        StaticLayout sl = new StaticLayout(tx, paint, w, Layout.Alignment.ALIGN_NORMAL, 0.8f, 0.5f, true);
		sl.draw(canvas);
		return bm;
    }
    
    /**
     * Draws up to nine task names as single-line rows with rules under them, then fills any
     * remaining height with empty ruled rows 33dp apart.
     */
    protected Bitmap buildTask(Context context, List<Task> tasks) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean font_enabled = prefs.getBoolean("enabled_font", true);

        // Get the display metrics
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float density = metrics.density;

        int w = context.getResources().getDimensionPixelSize(R.dimen.widget4x4_task_width);
        int h = context.getResources().getDimensionPixelSize(R.dimen.widget4x4_task_height);

        Typeface vavont = Typeface.createFromAsset(context.getAssets(), "fonts/vavont-bolder.ttf");

        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setAntiAlias(true);
        if (font_enabled) {
        	paint.setTypeface(vavont);
        }
        paint.setStyle(Paint.Style.FILL);
        int scaledSize = context.getResources().getDimensionPixelSize(R.dimen.widget_font_size);
        paint.setTextSize(scaledSize);
        Paint pline = new Paint();
        pline.setColor(context.getResources().getColor(R.color.widget_task_line_color));
        pline.setStrokeWidth(0);
        
		TextPaint morePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        morePaint.setAntiAlias(true);
        if (font_enabled) {
        	morePaint.setTypeface(vavont);
        }
        morePaint.setTextSize(scaledSize);
        morePaint.setStyle(Paint.Style.FILL);
        morePaint.setColor(context.getResources().getColor(R.color.widget_more_color));
        
        Bitmap myBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ALPHA_8);
        Canvas myCanvas = new Canvas(myBitmap);
        
        // The top rule is drawn at y 0 before any translation.
        myCanvas.drawLine(0, 0, w, 0, pline);
        
        int current_y = 0;
        int totalHeight = 0;
        
        int taskCount = tasks.size();
        // moreCount is shown only when there are ten or more tasks. With 12 tasks, rows 0 to 7 are
        // drawn and the ninth row reads with 4, covering tasks 8 to 11.
        int moreCount = taskCount - 8;
        String moreText = String.format(context.getString(R.string.more), moreCount);
        StaticLayout moreLayout = new StaticLayout(moreText, morePaint, w, Layout.Alignment.ALIGN_NORMAL, 0.8f, 0.5f, true);
        for (int i = 0; i < taskCount; i++) {
        	// Adds a 3dp gap on top of the previous row's step. With density 1.5, (int)(4.5 + 0.5)
        	// gives 5px.
        	current_y += (int) (3 * density + 0.5f);
        	String name = tasks.get(i).getName();
        	// The name is laid out 10px narrower than the bitmap, so names that only just fit at
        	// full width are still counted as wrapping.
        	StaticLayout layout = new StaticLayout(name, paint, w - 10, Layout.Alignment.ALIGN_NORMAL, 0.8f, 0.5f, true);
            int lineHeight = layout.getHeight();
        	// With exactly nine tasks this test fails at index 8, so the ninth task is drawn
        	// normally and no summary row appears.
        	if (i == 8 && taskCount > 9) {
        		// print more
        		myCanvas.translate(0, current_y);
				moreLayout.draw(myCanvas);
        		int moreLineHeight = moreLayout.getHeight();
                totalHeight += moreLineHeight;
                // After the summary row the loop ends, so current_y becomes the step used by the
                // empty-row fill below.
                current_y = moreLineHeight;
                myCanvas.drawLine(0, current_y + (int) (3 * density + 0.5f), w, current_y + (int) (3 * density + 0.5f), pline);
        		break;
        	}
        	else {
                myCanvas.translate(0, current_y);
	            // A wrapped name is cut to the characters of its first line plus "..", then laid
	            // out again at full width. Its height replaces lineHeight so the rule sits under
	            // the shortened text.
	            if (layout.getLineCount() > 1) {
	            	int endPosition = layout.getLineEnd(0);
	            	String cutString = name.substring(0, endPosition);
	            	
		            StaticLayout tmpLayout = new StaticLayout(cutString + ".." , paint, w, Layout.Alignment.ALIGN_NORMAL, 0.8f, 0.5f, true);
		            tmpLayout.draw(myCanvas);
		            lineHeight = tmpLayout.getHeight();
	            }
	            else
	            {
		            layout.draw(myCanvas);
	            }
                // current_y restarts from this row's height, because the canvas origin is already
                // at the row's top.
                current_y = lineHeight;
                // Without the custom font an extra 3dp is added, which pushes both the rule and
                // the next row down.
                if (!font_enabled) {
                	current_y += (int) (3 * density + 0.5f);
                }
                // The rule is drawn 3dp below the row's step, within the gap that the next
                // iteration adds before translating.
                myCanvas.drawLine(0, current_y + (int) (3 * density + 0.5f), w, current_y + (int) (3 * density + 0.5f), pline);
                if (i < tasks.size()) {
                	current_y += (int) (3 * density + 0.5f);
                }
                totalHeight += current_y;
        	}
        }
        // With density 2 the empty rows are (int)(66.5) = 66px apart, and filling stops once less
        // than that remains of h.
        int emptyLineHeight = (int) (33 * density + 0.5f);
        
        // totalHeight counts only the row steps, not the 3dp gaps added at the top of each row, so
        // the fill can run slightly past the rows already drawn. The first empty row moves by the
        // last row's step before its rule is drawn 33dp lower.
        while (h - totalHeight >= emptyLineHeight ) {
         myCanvas.translate(0, current_y);
   	     myCanvas.drawLine(0, emptyLineHeight, w , emptyLineHeight, pline);
         current_y = emptyLineHeight;
         totalHeight += current_y;
        }
        return myBitmap;
    }
}
