/*
 * A TextView that shows a task's name, in a bold asset font unless the "enabled_font" preference
 * is off, and draws a stroke image across each text line when the task is done. setTask or
 * toggleDone must give it a task before it draws, since onDraw reads that task.
 */
package com.tormevan.android.DoItTomorrow.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.widget.TextView;

import com.tormevan.android.DoItTomorrow.R;
import com.tormevan.android.DoItTomorrow.entity.Task;

public class TaskView extends TextView {

	protected static final String TAG = "TaskView";

	protected Task mTask;
	protected Context mContext;

	public TaskView(Context c) {
		super(c);
		mContext = c;
		initUI();
	}

	public TaskView(Context c, AttributeSet attrs) {
		super(c, attrs);
		mContext = c;
		initUI();
	}

	public TaskView(Context c, AttributeSet attrs, int defStyle) {
		super(c, attrs, defStyle);
		mContext = c;
		initUI();
	}

	protected void initUI() {
		
		boolean font_enabled = PreferenceManager.getDefaultSharedPreferences(mContext)
		        .getBoolean("enabled_font", true);
		if(font_enabled){
			Typeface tf = Typeface.create(
					Typeface.createFromAsset(mContext.getAssets(),
							"fonts/vavont-bolder.ttf"), Typeface.BOLD);
			setTypeface(tf);
		}
	}

	@Override
	protected void onDraw(Canvas c) {
		super.onDraw(c);

		Bitmap b = BitmapFactory.decodeResource(mContext.getResources(),
				R.drawable.stroke);
		Paint p = new Paint();

		int sh = b.getHeight();

		float scale = mContext.getResources().getDisplayMetrics().density;
		
		boolean font_enabled = PreferenceManager.getDefaultSharedPreferences(mContext)
		        .getBoolean("enabled_font", true);
		
		int heightFix;
		if(font_enabled){
			// The stroke sits 7 dp lower with the custom font and 11 dp with the system one; at
			// density 2 that is 14 or 22 px.
			heightFix = (int) (7 * scale);
		} else {
			heightFix =(int) (11 * scale);
		}		

		// The done flag is checked for null first, so a task without one draws no stroke.
		if (mTask.getDone() != null && mTask.getDone()) {
			// draw stroke
			int y = (getLineHeight() / 2) - sh + heightFix;

			for (int l = 0; l < getLineCount(); l++) {
				c.drawBitmap(b, 0, y, p);
				y += getLineHeight();
			}

		}
	}

	public void toggleDone(Task t) {
		setTask(t);
		mTask = t;
		setText(t.getName());
		// Forces a redraw so the stroke appears or disappears for the new done state.
		invalidate();
	}

	public void setTask(Task t) {
		mTask = t;
		setText(t.getName());
	}

}
