/*
 * Renders a 3x3 home-screen widget that lists today's tasks on ruled lines with an add-task
 * button, or shows a purchase prompt when "w3x3.1" is not bought. onReceive and onUpdate fetch the
 * task list from the application's task manager and hand it to updateAppWidget. That method sets
 * click targets and visibility, then fills the task image from buildTask or buildPurchaseInfo.
 * These builders, along with buildAddButtonBackground, draw text with StaticLayout into ALPHA_8
 * bitmaps sized by dimension resources. They use an asset typeface when the "enabled_font"
 * preference, default true, is on.
 */
package com.tormevan.android.DoItTomorrow.appwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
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
import java.util.Map;

public class DITWidget3x3Provider extends AppWidgetProvider {
    protected static final String TAG = DITWidget3x3Provider.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        DITApplication app = (DITApplication) context.getApplicationContext();
        String action = intent.getAction();

        // Logs an analytics event when the first instance of this widget is placed.
        if (action.equals(AppWidgetManager.ACTION_APPWIDGET_ENABLED)) {
            Map<String, String> m = new HashMap<String, String>();
            m.put("size", "3x3");
            FlurryAgent.onEvent("add widget", m);
        }

        ComponentName c = new ComponentName(context, DITWidget3x3Provider.class);

        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = mgr.getAppWidgetIds(c);

        List<String> widget_ids = intent.getStringArrayListExtra("widget_id");

        // Sync broadcasts push local changes unless a sync is already flagged as running.
        if (action.equals(DITSettings.INTENT_TASK_SYNC) && !app.isSyncRunning) {
            app.getTaskManager().pushChanges(true);
        }

        // Redraws every instance after a purchase that includes this widget or the pack, or after
        // any task change.
        if ((action.equals(DITSettings.INTENT_WIDGET_BOUGHT) &&
                (widget_ids.contains("w3x3.1") || widget_ids.contains("wpack.1"))) ||
                action.equals(DITSettings.INTENT_TASK_CHANGED)) {

            List<Task> tasks = app.getTaskManager().todayTasksForWidget();

            for (int appWidgetId : appWidgetIds) {
                // A null list leaves every instance as it was last drawn.
                if (tasks != null)
                    updateAppWidget(context, mgr, appWidgetId, tasks);
            }

        }

        // Hands the standard widget actions on to AppWidgetProvider, which calls onUpdate for
        // update broadcasts.
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Starts the sync service, then draws every given instance with the tasks currently
        // stored.
        context.startService(new Intent(context, SyncService.class));
        DITApplication app = (DITApplication) context.getApplicationContext();

        List<Task> tasks = app.getTaskManager().todayTasksForWidget();

        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId, tasks);
        }
    }

    /**
     * Builds one instance's remote views and pushes them to the manager.
     */
    protected void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, List<Task> tasks) {

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.dit_widget_3x3);
        DITApplication app = (DITApplication) context.getApplicationContext();

        boolean widgetBought = app.getDataHelper().isWidgetBought("w3x3.1");

        // When bought, the widget shows the task image, the whole widget opens the days screen and
        // the add button opens the add-task screen. The launch and add-task PendingIntents share
        // request code 0 but target different activities, so they stay distinct.
        if (widgetBought) {
            views.setImageViewBitmap(R.id.iv_task, buildTask(context, tasks));

            Intent launchAppIntent = new Intent(context, DaysActivity.class);
            launchAppIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            launchAppIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            PendingIntent launchAppPendingIntent = PendingIntent.getActivity(context, 0, launchAppIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.widget_3x3, launchAppPendingIntent);

            Intent addTaskIntent = new Intent(context, AddTaskActivity.class);
            addTaskIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            PendingIntent addTaskPendingIntent = PendingIntent.getActivity(context, 0, addTaskIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            views.setInt(R.id.btn_add, "setVisibility", View.VISIBLE);
            views.setInt(R.id.today_title, "setVisibility", View.VISIBLE);

            views.setOnClickPendingIntent(R.id.btn_add, addTaskPendingIntent);
            views.setImageViewBitmap(R.id.btn_add, buildAddButtonBackground(context));
        } else {
            // When unbought, the add button and title are hidden, every tap goes to the purchase
            // screen tagged with its source, and the task image holds the purchase text.
            views.setInt(R.id.btn_add, "setVisibility", View.INVISIBLE);

            Intent buyIntent = new Intent(context, BuyActivity.class);
            buyIntent.putExtra("come_from", "Widget3x3");
            buyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            buyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            PendingIntent buyPendingIntent = PendingIntent.getActivity(context, 3, buyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            views.setOnClickPendingIntent(R.id.widget_3x3, buyPendingIntent);

            views.setInt(R.id.today_title, "setVisibility", View.INVISIBLE);

            views.setImageViewBitmap(R.id.iv_task, buildPurchaseInfo(context));
        }

        appWidgetManager.updateAppWidget(appWidgetId, views);

    }

    /**
     * Draws the add-task hint into a bitmap as wide as the task area and as tall as the add
     * button, wrapping lines at that width.
     */
    protected Bitmap buildAddButtonBackground(Context context) {

        String tx = context.getString(R.string.add_task_hint);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean font_enabled = prefs.getBoolean("enabled_font", true);

        int w = context.getResources().getDimensionPixelSize(R.dimen.widget3x3_task_width);
        int h = context.getResources().getDimensionPixelSize(R.dimen.widget3x3_add_button_height);

        Typeface vavont = Typeface.createFromAsset(context.getAssets(),
                "fonts/vavont-bolder.ttf");

        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setAntiAlias(true);
        paint.setColor(context.getResources().getColor(R.color.widget_add_task_color));
        int scaledSize = context.getResources().getDimensionPixelSize(R.dimen.widget_font_size);
        paint.setTextSize(scaledSize);
        if (font_enabled)
            paint.setTypeface(vavont);

        // ALPHA_8 stores only per-pixel coverage, so the shape of the drawn text is kept but not
        // the paint color.
        Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ALPHA_8);
        Canvas canvas = new Canvas(bm);

        // Line spacing is 0.8 times the font height plus 0.5px, with font padding included. Every
        // layout in this class uses the same settings.
        StaticLayout sl = new StaticLayout(tx, paint, w, Layout.Alignment.ALIGN_NORMAL, 0.8f, 0.5f, true);
        sl.draw(canvas);


        return bm;
    }

    /**
     * Draws two purchase messages, one wrapped line per ruled row, then adds blank ruled rows, all
     * in a bitmap the size of the task area.
     */
    protected Bitmap buildPurchaseInfo(Context context) {

        int w = context.getResources().getDimensionPixelSize(R.dimen.widget3x3_task_width);
        int h = context.getResources().getDimensionPixelSize(R.dimen.widget3x3_task_height);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        boolean font_enabled = prefs.getBoolean("enabled_font", true);

        Resources res = context.getResources();

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float density = metrics.density;

        Typeface vavont = Typeface.createFromAsset(context.getAssets(),
                "fonts/vavont-bolder.ttf");

        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setAntiAlias(true);
        if (font_enabled)
            paint.setTypeface(vavont);


        paint.setStyle(Paint.Style.FILL);

        int scaledSize = context.getResources().getDimensionPixelSize(R.dimen.widget_font_size);

        paint.setTextSize(scaledSize);


        Paint pline = new Paint();
        pline.setColor(res.getColor(R.color.widget_task_line_color));
        pline.setStrokeWidth(0);

        Bitmap myBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ALPHA_8);

        Canvas myCanvas = new Canvas(myBitmap);

        int current_y = 0;


        String ls1 = context.getString(R.string.purchase_widget_line1);
        String ls2 = context.getString(R.string.purchase_widget_line2);

        // These layouts only find where each message wraps at width w; each line is then laid out
        // and drawn on its own.
        StaticLayout s1 = new StaticLayout(ls1, paint, w, Layout.Alignment.ALIGN_NORMAL, 0.8f, 0.5f, true);
        StaticLayout s2 = new StaticLayout(ls2, paint, w, Layout.Alignment.ALIGN_NORMAL, 0.8f, 0.5f, true);


        int lineS1 = s1.getLineCount();

        for (int l = 0; l < lineS1; l++) {
            StaticLayout tmpSL = new StaticLayout(ls1.substring(s1.getLineStart(l), s1.getLineEnd(l)), paint,
                    w, Layout.Alignment.ALIGN_NORMAL, 0.8f, 0.5f, true);
            tmpSL.draw(myCanvas);
            // Canvas translations add up, so current_y is the step to the next row, not an
            // absolute position. The step is the line's height plus 5dp rounded, e.g. (int)(10.5)
            // = 10px at density 2.0. The rule is drawn at the new origin, under the line just
            // drawn.
            current_y = tmpSL.getHeight() + (int) (5.0f * density + 0.5f);
            myCanvas.translate(0, current_y);
            myCanvas.drawLine(0, 0, w, 0, pline);
        }

        // Repeats the last step with no text, leaving an empty ruled row between the two messages.
        myCanvas.translate(0, current_y);
        myCanvas.drawLine(0, 0, w, 0, pline);


        int lineS2 = s2.getLineCount();

        for (int l = 0; l < lineS2; l++) {
            StaticLayout tmpSL = new StaticLayout(ls2.substring(s2.getLineStart(l), s2.getLineEnd(l)), paint,
                    w, Layout.Alignment.ALIGN_NORMAL, 0.8f, 0.5f, true);
            tmpSL.draw(myCanvas);
            current_y = tmpSL.getHeight() + (int) (5.0f * density + 0.5f);
            myCanvas.translate(0, current_y);
            myCanvas.drawLine(0, 0, w, 0, pline);
        }

        // Adds two more empty rows below the second message, each as tall as its last line step.
        myCanvas.translate(0, current_y);
        myCanvas.drawLine(0, 0, w, 0, pline);

        myCanvas.translate(0, current_y);
        myCanvas.drawLine(0, 0, w, 0, pline);


        return myBitmap;
    }

    /**
     * Draws task names one per ruled row in a bitmap the size of the task area, cutting each name
     * to one line. When the list is longer than six, the sixth row shows a "more" line instead.
     * Empty ruled rows fill the rest.
     */
    protected Bitmap buildTask(Context context, List<Task> tasks) {


        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        boolean font_enabled = prefs.getBoolean("enabled_font", true);

        Resources res = context.getResources();

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float density = metrics.density;

        int w = context.getResources().getDimensionPixelSize(R.dimen.widget3x3_task_width);
        int h = context.getResources().getDimensionPixelSize(R.dimen.widget3x3_task_height);

        Typeface vavont = Typeface.createFromAsset(context.getAssets(),
                "fonts/vavont-bolder.ttf");

        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setAntiAlias(true);
        if (font_enabled)
            paint.setTypeface(vavont);

        paint.setStyle(Paint.Style.FILL);

        int scaledSize = context.getResources().getDimensionPixelSize(R.dimen.widget_font_size);

        paint.setTextSize(scaledSize);


        Paint pline = new Paint();
        pline.setColor(res.getColor(R.color.widget_task_line_color));
        pline.setStrokeWidth(0);

        TextPaint morePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        morePaint.setAntiAlias(true);
        if (font_enabled)
            morePaint.setTypeface(vavont);
        morePaint.setTextSize(scaledSize);
        morePaint.setStyle(Paint.Style.FILL);
        morePaint.setColor(res.getColor(R.color.widget_more_color));




        Bitmap myBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ALPHA_8);

        Canvas myCanvas = new Canvas(myBitmap);

        // Draws the top rule at y 0 before the canvas is moved.
        myCanvas.drawLine(0, 0, w, 0, pline);

        int current_y = 0;
        int totalHeight = 0;
        int taskCount = tasks.size();
        // This is the hidden-task count for the "more" row, which replaces the sixth task: 8 tasks
        // show five names and format the text with 3. It is computed even when unused, where it
        // may be zero or negative.
        int moreCount = taskCount - 5;
        String moreText = String.format(context.getString(R.string.more), moreCount);
        StaticLayout moreLayout = new StaticLayout(moreText, morePaint, w, Layout.Alignment.ALIGN_NORMAL, 0.8f, 0.5f, true);
        for (int i = 0; i < taskCount; i++) {
            int padding = (int) (3.0f * density + 0.5f);
            // current_y still holds the previous row's height and rule gap, so adding padding and
            // translating moves the origin to the top of the next row.
            current_y = current_y + padding;
            String name = tasks.get(i).getName();
            // The name is laid out 10px narrower than the bitmap to decide whether it wraps.
            StaticLayout layout = new StaticLayout(name, paint, w - 10, Layout.Alignment.ALIGN_NORMAL, 0.8f, 0.5f, true);
            int lineHeigth = layout.getHeight();
            // With more than six tasks the sixth row shows the "more" line instead
            if (i == 5 && taskCount > 6) {
                myCanvas.translate(0, current_y);
                moreLayout.draw(myCanvas);
                lineHeigth = moreLayout.getHeight();
                current_y = lineHeigth;
                int ruleGap = (int) (3.0f * density + 0.5f);
                myCanvas.drawLine(0, current_y + ruleGap, w, current_y + ruleGap, pline);
                totalHeight += lineHeigth;
                break;
            }

            myCanvas.translate(0, current_y);

            // Names longer than one line are cut after the first line
            if (layout.getLineCount() > 1) {
                // Keeps only the characters of the first wrapped line, appends "..", and lays the
                // result out again at full width. Its height then sets the row height.
                int endPosition = layout.getLineEnd(0);

                String cutString = name.substring(0, endPosition);
                cutString = cutString + "..";
                layout = new StaticLayout(cutString, paint, w, Layout.Alignment.ALIGN_NORMAL, 0.8f, 0.5f, true);
                layout.draw(myCanvas);
                lineHeigth = layout.getHeight();
            } else {
                layout.draw(myCanvas);
            }
            // The row's step is its text height; without the asset font, an extra padding is
            // added.
            current_y = lineHeigth;
            if (!font_enabled)
                current_y += padding;

            int ruleGap = (int) (3.0f * density + 0.5f);
            // The rule sits ruleGap below the text, and the gap is counted in the step to the next
            // row and in totalHeight.
            myCanvas.drawLine(0, current_y + ruleGap, w, current_y + ruleGap, pline);
            if (i < tasks.size()) {
                current_y += ruleGap;
            }
            // totalHeight sums each row's text height and rule gap and is used only by the filler
            // loop below.
            totalHeight += current_y;
        }

        // Fill the remaining space with empty ruled lines
        int emptyLineHeight = (int) (33.0f * density + 0.5f);
        // Each filler row is 33dp, which is (int)(66.5) = 66px at density 2.0. With 300px left,
        // four more rules are drawn: 300, 234, 168 and 102 are all at least 66, and 36 stops the
        // loop.
        while ((h - totalHeight) >= emptyLineHeight) {
            // The first filler translate applies the last row's step, and later ones move by the
            // filler height. Each rule is drawn one filler height below the new origin.
            myCanvas.translate(0, current_y);
            myCanvas.drawLine(0, emptyLineHeight, w, emptyLineHeight, pline);
            current_y = emptyLineHeight;
            totalHeight += emptyLineHeight;
        }

        return myBitmap;
    }

}
