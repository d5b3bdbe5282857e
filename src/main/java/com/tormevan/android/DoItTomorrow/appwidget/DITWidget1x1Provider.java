/*
 * Renders a 1x1 home-screen widget as a single bitmap badge that shows how many tasks are due
 * today. It is redrawn from onUpdate and from the app's own broadcasts handled in onReceive. Both
 * entry points get the count from the application's task manager and pass it to updateAppWidget.
 * That method picks the click target and badge style from whether "w1x1.1" has been bought:
 * unbought widgets open the purchase screen and show a question mark, while bought ones open the
 * days screen and show the count. A count of zero shows an empty bitmap whatever the purchase
 * state.
 */
package com.tormevan.android.DoItTomorrow.appwidget;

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
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;
import android.widget.RemoteViews;

import com.tormevan.android.DoItTomorrow.DITApplication;
import com.tormevan.android.DoItTomorrow.DITSettings;
import com.tormevan.android.DoItTomorrow.R;
import com.tormevan.android.DoItTomorrow.activity.BuyActivity;
import com.tormevan.android.DoItTomorrow.activity.DaysActivity;
import com.tormevan.android.DoItTomorrow.sync.SyncService;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DITWidget1x1Provider extends AppWidgetProvider {
    public static final String TAG = DITWidget1x1Provider.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // This only logs an analytics event when the first instance of this widget is placed;
        // drawing still depends on the checks below.
        if (action.equals(AppWidgetManager.ACTION_APPWIDGET_ENABLED)) {
            Map<String, String> m = new HashMap<String, String>();
            m.put("size", "1x1");
            FlurryAgent.onEvent("add widget", m);
        }


        // Redraws go to every instance of this provider, not only to ids carried by the intent.
        ComponentName c = new ComponentName(context, DITWidget1x1Provider.class);
        DITApplication app = (DITApplication) context.getApplicationContext();

        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = mgr.getAppWidgetIds(c);

        List<String> widget_ids = intent.getStringArrayListExtra("widget_id");

        // A sync broadcast pushes local changes unless the application flags a sync as already
        // running.
        if (action.equals(DITSettings.INTENT_TASK_SYNC) && !app.isSyncRunning) {
            app.getTaskManager().pushChanges(true);
        }

        // Redraws after a purchase only when the bought ids include this widget or the widget
        // pack, or after any task change. The count is fetched once and shared by every instance.
        if ((action.equals(DITSettings.INTENT_WIDGET_BOUGHT) &&
                (widget_ids.contains("w1x1.1") || widget_ids.contains("wpack.1"))) ||
                action.equals(DITSettings.INTENT_TASK_CHANGED)) {

            int taskCount = app.getTaskManager().getTodayTaskCountForWidget();


            for (int appWidgetId : appWidgetIds) {
                updateAppWidget(context, mgr, appWidgetId, taskCount);
            }
        }


        // Lets AppWidgetProvider dispatch the standard widget actions, such as update, to onUpdate
        // and the other callbacks.
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Starts the sync service on each update, then draws with the count currently stored.
        context.startService(new Intent(context, SyncService.class));
        DITApplication app = (DITApplication) context.getApplicationContext();

        int taskCount = app.getTaskManager().getTodayTaskCountForWidget();

        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId, taskCount);
        }
    }

    /**
     * Builds the remote views for one widget instance and pushes them to the manager. The purchase
     * state is read again on every call rather than passed in.
     */
    private void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, int taskCount) {

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.dit_widget_1x1);

        DITApplication app = (DITApplication) context.getApplicationContext();

        boolean widgetBought = app.getDataHelper().isWidgetBought("w1x1.1");

        if (widgetBought) {
            Intent launchAppIntent = new Intent(context, DaysActivity.class);
            launchAppIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            launchAppIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent launchAppPendingIntent = PendingIntent.getActivity(context, 0, launchAppIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.widget_1x1, launchAppPendingIntent);
        } else {
            Intent buyIntent = new Intent(context, BuyActivity.class);
            buyIntent.putExtra("come_from", "Widget1x1");
            buyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            buyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            PendingIntent buyPendingIntent = PendingIntent.getActivity(context, 0, buyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            views.setOnClickPendingIntent(R.id.widget_1x1, buyPendingIntent);
        }

        float density = context.getResources().getDisplayMetrics().density;

        // The badge bitmap is 72dp square, rounded to the nearest pixel: at density 2.0 that is
        // (int)(144.5) = 144px on each side.
        int w = (int) (72.0f * density + 0.5f);
        int h = (int) (72.0f * density + 0.5f);

        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setAntiAlias(true);

        Canvas canvas = new Canvas(bitmap);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        // The white shape drawn first carries a drop shadow and forms a rim around the colored
        // fill drawn over it.
        paint.setShadowLayer(5.0f, 0.0f, 5.0f, Color.BLACK);

        // Two-digit counts widen the badge only when bought; unbought widgets keep the circle for
        // their question mark.
        if (taskCount > 9 && widgetBought) {

            // Two-digit counts get a pill-shaped badge instead of a circle
            Path path = new Path();

            // The outer pill is a left half-circle centered at 49dp, a rect up to 59dp and a right
            // half-circle centered at 59dp, all with radius 11dp around y 14dp, so it spans x 38
            // to 70dp.
            RectF r = new RectF(38.0f * density, 3.0f * density, 60.0f * density, 25.0f * density);
            path.addArc(r, 90, 180);

            RectF r2 = new RectF(49.0f * density, 3.0f * density, 59.0f * density, 25.0f * density);

            path.addRect(r2, Path.Direction.CW);

            RectF r3 = new RectF(48.0f * density, 3.0f * density, 70.0f * density, 25.0f * density);
            path.addArc(r3, -90, 180);

            canvas.drawPath(path, paint);

            paint.clearShadowLayer();

            paint.setColor(Color.parseColor("#A24040"));

            Path path2 = new Path();

            // The inner pill uses radius 9dp with the same centers, which leaves a 2dp white rim.
            RectF r4 = new RectF(40.0f * density, 5.0f * density, 58.0f * density, 23.0f * density);
            path2.addArc(r4, 90, 180);

            RectF r5 = new RectF(49.0f * density, 5.0f * density, 59.0f * density, 23.0f * density);
            path2.addRect(r5, Path.Direction.CW);

            RectF r6 = new RectF(50.0f * density, 5.0f * density, 68.0f * density, 23.0f * density);
            path2.addArc(r6, -90, 180);

            canvas.drawPath(path2, paint);

            // Clipping to the inner pill keeps the next circle inside the fill. That circle is
            // centered at -5dp with radius 20dp and reaches down to y 15dp, so it recolors roughly
            // the upper half.
            canvas.clipPath(path2, Region.Op.REPLACE);

            paint.setColor(Color.parseColor("#D16060"));
            canvas.drawCircle(55.0f * density, -5.0f * density, 20.0f * density, paint);

        } else {

            // An outer circle of radius 13dp and an inner one of 11dp at (55dp, 15dp) give a 2dp
            // white ring.
            canvas.drawCircle(55.0f * density, 15.0f * density, 13.0f * density, paint);

            paint.clearShadowLayer();

            paint.setColor(Color.parseColor("#A24040"));
            canvas.drawCircle(55.0f * density, 15.0f * density, 11.0f * density, paint);

            Path path = new Path();

            path.addCircle(55.0f * density, 15.0f * density, 11.0f * density, Path.Direction.CCW);

            canvas.clipPath(path, Region.Op.REPLACE);

            paint.setColor(Color.parseColor("#D16060"));
            // The same clip approach applies: this circle bottoms out at y 15dp, the badge center,
            // so only the top half takes the second color.
            canvas.drawCircle(55.0f * density, -5.0f * density, 20.0f * density, paint);
        }

        paint.setColor(Color.WHITE);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextSize(18f * density);

        // This is the baseline position for a single digit; the branches below shift it for wider
        // content.
        float x = 50f * density, y = 21f * density;


        if (taskCount > 9 && widgetBought) {
            x = 44 * density;
            y = 20f * density;
        }

        // Above 99 the number is replaced by a larger infinity sign that fits inside the pill.
        if (taskCount > 99 && widgetBought) {
            paint.setTextSize(22f * density);
            x = 45f * density;
            y = 22f * density;
            canvas.drawText("\u221e", x, y, paint);
        } else {

            // Unbought widgets never show the count, only a question mark placed slightly right of
            // the digit position.
            if (!widgetBought) {
                x = 51f * density;
                canvas.drawText("?", x, y, paint);
            } else {
                canvas.drawText(taskCount + "", x, y, paint);
            }

        }

        Bitmap blankBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

        // The badge is drawn in every case but shown only when there is at least one task.
        // Otherwise a fully transparent bitmap of the same size replaces it.
        if (taskCount > 0) {
            views.setImageViewBitmap(R.id.widget_1x1, bitmap);
        } else {
            views.setImageViewBitmap(R.id.widget_1x1, blankBitmap);
        }

        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

}
