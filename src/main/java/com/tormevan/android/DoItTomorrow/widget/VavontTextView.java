/*
 * A TextView that always sets the bold asset font at construction; unlike the task views it never
 * reads the "enabled_font" preference, so settings cannot turn the font off.
 */
package com.tormevan.android.DoItTomorrow.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class VavontTextView extends TextView {

	protected static final String TAG = "TaskView";

	protected Context mContext;

	public VavontTextView(Context c) {
		super(c);
		mContext = c;
		initUI();
	}

	public VavontTextView(Context c, AttributeSet attrs) {
		super(c, attrs);
		mContext = c;
		initUI();
	}

	public VavontTextView(Context c, AttributeSet attrs, int defStyle) {
		super(c, attrs, defStyle);
		mContext = c;
		initUI();
	}

	protected void initUI() {

			Typeface tf = Typeface.create(
					Typeface.createFromAsset(mContext.getAssets(),
							"fonts/vavont-bolder.ttf"), Typeface.BOLD);
			setTypeface(tf);
	}

}
