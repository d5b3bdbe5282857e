/*
 * Shows the about screen by inflating the about layout, with no other behavior.
 */
package com.tormevan.android.DoItTomorrow;

import android.app.Activity;
import android.os.Bundle;

public class AboutActivity extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		
	}
}
