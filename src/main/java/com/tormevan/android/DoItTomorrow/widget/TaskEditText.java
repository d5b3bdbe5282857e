/*
 * An EditText that uses the asset font when the "enabled_font" preference, true by default, is on.
 * The choice is read at construction; reDrawMe reads it again so a changed setting takes effect on
 * an existing view.
 */
package com.tormevan.android.DoItTomorrow.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.widget.EditText;

public class TaskEditText extends EditText {

	protected Context mContext;

	public TaskEditText(Context c) {
		super(c);
		mContext = c;
		initUI();
	}

	public TaskEditText(Context c, AttributeSet attrs) {
		super(c, attrs);
		mContext = c;
		initUI();
	}

	public TaskEditText(Context c, AttributeSet attrs, int defStyle) {
		super(c, attrs, defStyle);
		mContext = c;
		initUI();
	}

	private void initUI() {
		boolean font_enabled = PreferenceManager.getDefaultSharedPreferences(
				mContext).getBoolean("enabled_font", true);

		if (font_enabled) {
			Typeface tf = Typeface.createFromAsset(mContext.getAssets(),
					"fonts/vavont-bolder.ttf");
			setTypeface(tf);
		}
	}

	public void reDrawMe() {
		boolean font_enabled = PreferenceManager.getDefaultSharedPreferences(
				mContext).getBoolean("enabled_font", true);

		if (font_enabled) {
			Typeface tf = Typeface.createFromAsset(mContext.getAssets(),
					"fonts/vavont-bolder.ttf");
			setTypeface(tf);
		} else {
			// Needed here but not in initUI, since a view built with the font on must be switched
			// back explicitly.
			setTypeface(Typeface.DEFAULT);
		}
	}

}
