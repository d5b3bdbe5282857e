/*
 * An EditText that shows a task's name, in a bold asset font unless the "enabled_font" preference
 * (true by default) is off, and draws a stroke image across every text line once the task is done.
 * setTask stores the task, fills the text and locks a finished task against editing; onDraw reads
 * that stored task, so setTask has to run before the view first draws.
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
import android.widget.EditText;

import com.tormevan.android.DoItTomorrow.R;
import com.tormevan.android.DoItTomorrow.entity.Task;

public class TaskEdit extends EditText {

	protected static final String TAG = TaskEdit.class.getSimpleName();

	protected Task mTask;
	protected Context mContext;

	public TaskEdit(Context c) {
		super(c);
		mContext = c;
		initUI();
	}

	public TaskEdit(Context c, AttributeSet attrs) {
		super(c, attrs);
		mContext = c;
		initUI();
	}

	public TaskEdit(Context c, AttributeSet attrs, int defStyle) {
		super(c, attrs, defStyle);
		mContext = c;
		initUI();
	}

	protected void initUI() {

		boolean font_enabled = PreferenceManager.getDefaultSharedPreferences(
				mContext).getBoolean("enabled_font", true);
		if (font_enabled) {
			Typeface tf = Typeface.create(Typeface.createFromAsset(
					mContext.getAssets(), "fonts/vavont-bolder.ttf"),
					Typeface.BOLD);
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

		boolean font_enabled = PreferenceManager.getDefaultSharedPreferences(
				mContext).getBoolean("enabled_font", true);

		int heightFix;
		if (font_enabled) {
			heightFix = (int) (7 * scale);
		} else {
			// The stroke sits 7 dp lower with the custom font and 11 dp with the system one; at
			// density 1.5 that is 10 or 16 px.
			heightFix = (int) (11 * scale);
		}

		// The first stroke goes near the middle of line one: with line height 40, stroke height 4
		// and a 10 px fix, y = 20 - 4 + 10 = 26, then 66, 106 for later lines.
		if (mTask.getDone()) {
			// draw stroke
			int y = (getLineHeight() / 2) - sh + heightFix;

			for (int l = 0; l < getLineCount(); l++) {
				c.drawBitmap(b, 0, y, p);
				y += getLineHeight();
			}

		}
	}

	public void setTask(Task t) {
		mTask = t;
		// Only a done task changes the enabled state; an undone one leaves it as it was.
		if (t.getDone()) {
			this.setEnabled(false);
		}

		this.setText(t.getName());
	}

}
