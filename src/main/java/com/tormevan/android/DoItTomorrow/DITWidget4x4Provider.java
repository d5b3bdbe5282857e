/*
 * Renders a home-screen widget whose instances show either ruled task rows or a ruled purchase
 * prompt, drawn into alpha-only bitmaps and pushed through RemoteViews. A purchase, task-change or
 * new-download broadcast, or a system update, loads the task list once and redraws every instance
 * with it. Owning the "w4x4.1" item selects the task view with an add button and a link to the
 * days screen; otherwise the panel opens the buy screen. onUpdate starts SyncService, and
 * onReceive stops it when the download-finished broadcast arrives. onReceive handles the app's own
 * actions first, then passes the intent to the base class, which routes the standard widget
 * actions to onUpdate.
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

public class DITWidget4x4Provider extends AppWidgetProvider {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The application object gives access to the data manager that supplies tasks and purchase
        // state.
        DITApplication application = (DITApplication) context.getApplicationContext();

        String action = intent.getAction();
        // The enabled action comes when the first instance of this widget is placed, so the
        // analytics event is logged once per first placement rather than per instance.
        if (action.equals(AppWidgetManager.ACTION_APPWIDGET_ENABLED)) {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("size", "4x4");
            FlurryAgent.logEvent("add widget", params);
        }

        ComponentName provider = new ComponentName(context, DITWidget4x4Provider.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // The custom broadcasts carry no widget ids, so every placed instance of this provider is
        // looked up and redrawn.
        int[] ids = appWidgetManager.getAppWidgetIds(provider);

        List<String> itemIds = intent.getStringArrayListExtra("widget_id");

        // Because of short-circuiting, the item list is only read for the bought action, so that
        // broadcast must carry the list; a download redraws only when its new-task flag is true.
        if ((action.equals("com.tormevan.android.DoItTomorrow.WIDGET_BOUGHT") && (itemIds.contains("w4x4.1") || itemIds.contains("wpack.1")))
                || action.equals("com.tormevan.android.DoItTomorrow.TASK_CHANGED")
                || (action.equals("com.tormevan.android.DoItTomorrow.TASK_DOWNLOADED") && intent.getBooleanExtra("com.tormevan.android.DoItTomorrow.NEw_TASK_DOWNLOADED", false))) {
            // update each of the widgets
            final int N = ids.length;
            // The task list is fetched once and shared by all instances in the loop.
            List<Task> taskList = application.getDataManager().getTasks(false);
            for (int i = 0; i < N; ++i) {
                updateWidget(context, appWidgetManager, ids[i], taskList);
            }
        }

        // Sync is stopped on every download broadcast, whether or not new tasks came, pairing with
        // the start in onUpdate.
        if (action.equals("com.tormevan.android.DoItTomorrow.TASK_DOWNLOADED")) {
            context.stopService(new Intent(context, SyncService.class));
        }

        // Custom actions are ignored by the base class, while update actions reach onUpdate from
        // here.
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Sync runs alongside the redraw, which uses the tasks already stored; fresh data later
        // triggers a redraw through the download broadcast.
        context.startService(new Intent(context, SyncService.class));

        // update each of the widgets
        final int N = appWidgetIds.length;
        List<Task> taskList = ((DITApplication) context.getApplicationContext()).getDataManager().getTasks(false);
        for (int i = 0; i < N; ++i) {
            updateWidget(context, appWidgetManager, appWidgetIds[i], taskList);
        }
    }

    private static void updateWidget(Context context, AppWidgetManager appWidgetManager,
                                     int appWidgetId, List<Task> tasks) {
        // Both branches set the visibility of btn_add and today_title, the iv_task image and the
        // panel click, so a change of purchase state replaces the whole look.
        RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.dit_widget_4x4);

        // Only the "w4x4.1" item unlocks the task view here.
        boolean isBuy4x4Item = ((DITApplication) context.getApplicationContext()).getDataManager().isPurchased("w4x4.1");
        if (isBuy4x4Item) {
            Bitmap bitmap = createTaskListBitmap(context, tasks);
            updateViews.setImageViewBitmap(R.id.iv_task, bitmap);

            Intent startActivityIntent = new Intent(context, DaysActivity.class);
            startActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Both activity PendingIntents use request code 0, yet they stay separate because
            // their target components differ.
            PendingIntent startDaysPendingIntent = PendingIntent.getActivity(context, 0, startActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            updateViews.setOnClickPendingIntent(R.id.panel, startDaysPendingIntent);

            Intent addTaskIntent = new Intent(context, AddTaskActivity.class);
            addTaskIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent addTaskPendingIntent = PendingIntent.getActivity(context, 0, addTaskIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            updateViews.setInt(R.id.btn_add, "setVisibility", View.VISIBLE);
            updateViews.setInt(R.id.today_title, "setVisibility", View.VISIBLE);
            updateViews.setOnClickPendingIntent(R.id.btn_add, addTaskPendingIntent);

            String addTaskHint = context.getString(R.string.add_task_hint);
            // Custom fonts are on unless the preference is explicitly turned off.
            boolean useCustomFonts = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("enabled_font", true);
            int width = context.getResources().getDimensionPixelSize(R.dimen.widget4x4_task_width);
            int height = context.getResources().getDimensionPixelSize(R.dimen.widget4x4_add_button_height);

            Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/vavont-bolder.ttf");

            TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setAntiAlias(true);
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setColor(context.getResources().getColor(R.color.widget_add_task_color));
            textPaint.setTextSize(context.getResources().getDimensionPixelSize(R.dimen.widget_font_size));
            if (useCustomFonts)
                textPaint.setTypeface(typeface);

            // ALPHA_8 keeps only each pixel's alpha, so the drawn hint survives as a coverage
            // mask.
            Bitmap textBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8);
            Canvas canvas = new Canvas(textBitmap);
            // The layout wraps at the given width, with line spacing multiplied by 0.8 plus 0.5 px
            // and font padding included; the same settings are used for every layout in this
            // class.
            StaticLayout taskItem = new StaticLayout(addTaskHint, textPaint, width,
                    Layout.Alignment.ALIGN_NORMAL, 0.8f, 0.5f, true);
            taskItem.draw(canvas);

            updateViews.setImageViewBitmap(R.id.btn_add, textBitmap);
        } else {
            // In the locked state the add button and title are hidden and the whole panel opens
            // the buy screen, tagged with where the user came from.
            updateViews.setInt(R.id.btn_add, "setVisibility", View.INVISIBLE);
            Intent buyIntent = new Intent(context, BuyActivity.class);
            buyIntent.putExtra("come_from", "Widget4x4");
            buyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            buyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent startBuyPendingIntent = PendingIntent.getActivity(context, 0, buyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            updateViews.setInt(R.id.today_title, "setVisibility", View.INVISIBLE);
            updateViews.setImageViewBitmap(R.id.iv_task, createPurchaseBitmap(context));
            updateViews.setOnClickPendingIntent(R.id.panel, startBuyPendingIntent);
        }

        // Tell the AppWidgetManager to perform an update on the current app widget
        appWidgetManager.updateAppWidget(appWidgetId, updateViews);
    }

    /**
     * Draws the two purchase messages as ruled rows, a blank ruled row between them and two more
     * after.
     */
    private static Bitmap createPurchaseBitmap(Context context) {
        int width = context.getResources().getDimensionPixelSize(R.dimen.widget4x4_task_width);
        int height = context.getResources().getDimensionPixelSize(R.dimen.widget4x4_task_height);
        boolean useCustomFonts = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("enabled_font", true);
        // Density converts dp offsets to pixels, rounded by adding 0.5 before truncating.
        float scale = context.getResources().getDisplayMetrics().density;

        Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/vavont-bolder.ttf");
        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setAntiAlias(true);
        if (useCustomFonts)
            textPaint.setTypeface(typeface);
        textPaint.setStyle(Paint.Style.FILL);
        int fontSize = context.getResources().getDimensionPixelSize(R.dimen.widget_font_size);
        textPaint.setTextSize(fontSize);

        Paint linePaint = new Paint();
        linePaint.setColor(context.getResources().getColor(R.color.widget_task_line_color));
        linePaint.setStrokeWidth(0.2f);

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8);
        Canvas canvas = new Canvas(bitmap);

        int lineHeight = 0;
        String purchaseLine1 = context.getString(R.string.purchase_widget_line1);
        String purchaseLine2 = context.getString(R.string.purchase_widget_line2);

        // These full layouts are only used to find where each message wraps.
        StaticLayout textLayout = new StaticLayout(purchaseLine1, textPaint, width,
                Layout.Alignment.ALIGN_NORMAL, 0.8f, 0.5f, true);

        StaticLayout textLayout2 = new StaticLayout(purchaseLine2, textPaint, width,
                Layout.Alignment.ALIGN_NORMAL, 0.8f, 0.5f, true);

        int count = textLayout.getLineCount();
        for (int i = 0; i < count; i++) {
            // Each wrapped line is laid out alone so its height is that of one row and a rule can
            // be drawn under it.
            StaticLayout taskItem = new StaticLayout(purchaseLine1.substring(textLayout.getLineStart(i), textLayout.getLineEnd(i)), textPaint, width,
                    Layout.Alignment.ALIGN_NORMAL, 0.8f, 0.5f, true);
            taskItem.draw(canvas);

            // At density 1.5 the padding is (int)(7.5 + 0.5) = 8 px, so a 30 px line moves the
            // origin down 38 px.
            lineHeight = taskItem.getHeight() + (int) (5 * scale + 0.5f);
            canvas.translate(0, lineHeight);
            canvas.drawLine(0, 0, width, 0, linePaint);
        }
        // Moving by the last row's height again leaves a blank ruled row before the second
        // message.
        canvas.translate(0, lineHeight);
        canvas.drawLine(0, 0, width, 0, linePaint);

        count = textLayout2.getLineCount();
        for (int i = 0; i < count; i++) {
            StaticLayout taskItem = new StaticLayout(purchaseLine2.substring(textLayout2.getLineStart(i), textLayout2.getLineEnd(i)), textPaint, width,
                    Layout.Alignment.ALIGN_NORMAL, 0.8f, 0.5f, true);
            taskItem.draw(canvas);

            lineHeight = taskItem.getHeight() + (int) (5 * scale + 0.5f);
            canvas.translate(0, lineHeight);
            canvas.drawLine(0, 0, width, 0, linePaint);
        }

        // Any rule that falls below the bitmap height is clipped by the canvas.
        canvas.translate(0, lineHeight);
        canvas.drawLine(0, 0, width, 0, linePaint);

        canvas.translate(0, lineHeight);
        canvas.drawLine(0, 0, width, 0, linePaint);
        return bitmap;
    }

    /**
     * Draws up to nine tasks as ruled rows, each cut to one line, and fills the rest of the bitmap
     * with evenly spaced empty rules.
     */
    private static Bitmap createTaskListBitmap(Context context, List<Task> list) {
        boolean useCustomFonts = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("enabled_font", true);
        float scale = context.getResources().getDisplayMetrics().density;
        int width = context.getResources().getDimensionPixelSize(R.dimen.widget4x4_task_width);
        int height = context.getResources().getDimensionPixelSize(R.dimen.widget4x4_task_height);

        Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/vavont-bolder.ttf");
        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setAntiAlias(true);
        if (useCustomFonts)
            textPaint.setTypeface(typeface);
        textPaint.setStyle(Paint.Style.FILL);
        int fontSize = context.getResources().getDimensionPixelSize(R.dimen.widget_font_size);
        textPaint.setTextSize(fontSize);

        Paint linePaint = new Paint();
        linePaint.setColor(context.getResources().getColor(R.color.widget_task_line_color));
        linePaint.setStrokeWidth(0.2f);

        // The "more" row uses its own color but the same font and size as the task text.
        TextPaint textPaintMore = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaintMore.setAntiAlias(true);
        if (useCustomFonts)
            textPaintMore.setTypeface(typeface);
        textPaintMore.setTextSize(fontSize);
        textPaintMore.setStyle(Paint.Style.FILL);
        textPaintMore.setColor(context.getResources().getColor(R.color.widget_more_color));

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8);
        Canvas canvas = new Canvas(bitmap);

        // lastTextlineTop holds the previous row's height plus gaps, used as the next downward
        // translate; taskListHeight sums those values to decide how many filler rules fit.
        int lastTextlineTop = 0;
        int taskListHeight = 0;

        //draw first line
        canvas.drawLine(0, 0, width, 0, linePaint);

        int count = list.size();
        // The count shown is of hidden tasks: with 12 tasks, 8 are drawn and the text gets 12 - 8
        // = 4.
        String moreText = String.format(context.getString(R.string.more), count - 8);
        StaticLayout moreLayout = new StaticLayout(moreText, textPaintMore, width,
                Layout.Alignment.ALIGN_NORMAL, 0.8f, 0.5f, true);

        for (int i = 0; i < count; i++) {
            // move down by the previous item's height plus padding
            int textTop = (int) (3 * scale + 0.5f) + lastTextlineTop;
            // Wrapping is tested 10 px narrower than the bitmap, so text that barely fits the full
            // width still counts as wrapped.
            StaticLayout textLayout = new StaticLayout(list.get(i).getText(), textPaint, width - 10,
                    Layout.Alignment.ALIGN_NORMAL, 0.8f, 0.5f, true);

            lastTextlineTop = textLayout.getHeight();

            // With 10 or more tasks the ninth slot becomes the "more" row; with exactly 9, the
            // ninth task is drawn normally.
            if (i == 8 && count > 9) {
                canvas.translate(0, textTop);
                moreLayout.draw(canvas);

                lastTextlineTop = moreLayout.getHeight();
                canvas.drawLine(0, lastTextlineTop + (int) (3 * scale + 0.5f), width, lastTextlineTop + (int) (3 * scale + 0.5f), linePaint);
                taskListHeight += lastTextlineTop;
                break;
            } else {
                canvas.translate(0, textTop);

                // A wrapped task keeps only its first line's characters plus "..", relaid out at
                // full width.
                if (textLayout.getLineCount() > 1) {
                    String temp = list.get(i).getText();
                    int endTextLine = textLayout.getLineEnd(0);
                    temp = temp.substring(0, endTextLine) + "..";

                    StaticLayout tempLayout = new StaticLayout(temp, textPaint, width,
                            Layout.Alignment.ALIGN_NORMAL, 0.8f, 0.5f, true);
                    tempLayout.draw(canvas);
                    lastTextlineTop = tempLayout.getHeight();
                } else {
                    textLayout.draw(canvas);
                }

                // Without the custom font each row gets an extra 3dp so rows keep a similar
                // height.
                if (!useCustomFonts) {
                    lastTextlineTop += (int) (3 * scale + 0.5f);
                }
                // The rule sits 3dp below the text, measured from this row's origin.
                canvas.drawLine(0, lastTextlineTop + (int) (3 * scale + 0.5f), width, lastTextlineTop + (int) (3 * scale + 0.5f), linePaint);

                // Inside the loop this adds 3dp for each drawn task, so the next row begins 3dp
                // below the rule.
                if (i < list.size()) {
                    lastTextlineTop += (int) (3 * scale + 0.5f);
                }
                taskListHeight += lastTextlineTop;
            }
        }

        // At density 2 the filler spacing is (int)(66.5) = 66 px; with 300 px left, rules are
        // drawn at 300, 234, 168 and 102 remaining, then 36 stops the loop.
        int lineSteep = (int) (33 * scale + 0.5f);
        while (height - taskListHeight >= lineSteep) {
            // The first filler rule sits 33dp below the end of the last row; after that each one
            // moves down exactly 33dp.
            canvas.translate(0, lastTextlineTop);
            canvas.drawLine(0, lineSteep, width, lineSteep, linePaint);
            lastTextlineTop = lineSteep;
            taskListHeight += lineSteep;
        }

        return bitmap;
    }

}
