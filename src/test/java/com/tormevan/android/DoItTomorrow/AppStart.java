package com.tormevan.android.DoItTomorrow;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start command (see README): runs the app with Robolectric as its host, as the launcher
 * starts it, and writes the main screen to target/screenshot.png. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		Activity activity = Launcher.launch().get();
		Launcher.settle(5000);

		// Both pages of the day panel, today and tomorrow, side by side.
		View days = activity.findViewById(R.id.days_container);
		Bitmap shot = Bitmap.createBitmap(days.getWidth(), days.getHeight(), Bitmap.Config.ARGB_8888);
		days.draw(new Canvas(shot));
		OutputStream out = new FileOutputStream("target/screenshot.png");
		try {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
		System.out.println("screenshot: target/screenshot.png");
	}
}
