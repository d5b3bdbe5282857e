/*
 * An EditText that uses the bundled font when the "enabled_font" preference is true, which is the
 * default. Each constructor applies the font once. refreshFont reads the preference again and also
 * falls back to Typeface.DEFAULT when the setting is off, so a field can switch back. DaysActivity
 * calls refreshFont on resume after a settings change.
 */
package com.tormevan.android.DoItTomorrow;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.widget.EditText;

public class TaskEditText extends EditText{

	private Context context;

	public TaskEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		applyFont();
	}

	public TaskEditText(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		this.context = context;
		applyFont();
	}

	private void applyFont() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		// When the preference is off, this leaves the typeface as the XML attributes set it. It
		// does not reset it.
		if (prefs.getBoolean("enabled_font", true)) {
			Typeface font = Typeface.createFromAsset(context.getAssets(),
					"fonts/vavont-bolder.ttf");
			setTypeface(font);
		}
	}
	
	public final void refreshFont() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		if (prefs.getBoolean("enabled_font", true)) {
			Typeface font = Typeface.createFromAsset(context.getAssets(),
					"fonts/vavont-bolder.ttf");
			setTypeface(font);
		} else {
		 	setTypeface(Typeface.DEFAULT);
		}
	}
	
}
