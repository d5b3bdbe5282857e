/*
 * A TextView that, unless the "enabled_font" preference is false, loads a font from the assets and
 * applies it in bold when constructed.
 */
package com.tormevan.android.DoItTomorrow;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView that applies the custom bold font when it is enabled in the preferences.
 */
public class TaskTextView extends TextView {
	private Context context;
	
	public TaskTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		applyCustomFont();
	}
	
	public TaskTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		applyCustomFont();
	}
	
	private void applyCustomFont() {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Defaults to true, so the font is applied until the preference is explicitly turned off.
		boolean fontEnabled = sharedPreferences.getBoolean("enabled_font", true);
		if (fontEnabled) {
			// The font is loaded from the assets again for each view that is created.
			Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/vavont-bolder.ttf");
			// Requests the bold style on top of the asset font.
			typeface = Typeface.create(typeface, Typeface.BOLD);
			setTypeface(typeface);
		}
	}
}
