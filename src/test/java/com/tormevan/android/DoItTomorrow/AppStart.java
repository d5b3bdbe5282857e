/*
 * Copies the notice file and its icon into the server's notices directory, launches the app and
 * lets five seconds of app time pass. It deletes both copies even if the launch throws, then draws
 * the days container into an ARGB bitmap and writes it as a PNG at full quality.
 */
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
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * The start command (see README): runs the app with Robolectric as its host, as the launcher
 * starts it, and writes the main screen to target/screenshot.png. Not part of the test suite.
 * The server offers the notice of stubs/server/notices.json (with its icon) while it runs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		// createDirectories returns the directory, so the icon is placed beside notices.json.
		Path dir = Files.createDirectories(Backend.NOTICES.getParent());
		Path icon = dir.resolve("icon.png");
		Files.copy(Paths.get("stubs/server/notices.json"), Backend.NOTICES, StandardCopyOption.REPLACE_EXISTING);
		Files.copy(Paths.get("stubs/server/icon.png"), icon, StandardCopyOption.REPLACE_EXISTING);
		Activity activity;
		try {
			activity = Launcher.launch().get();
			Launcher.settle(5000);
		} finally {
			// other runs of the server in this target/ expect no notices
			Files.delete(Backend.NOTICES);
			Files.delete(icon);
		}

		// Both pages of the day panel, today and tomorrow, side by side.
		View days = activity.findViewById(R.id.days_container);
		// The view must already be laid out, since createBitmap rejects a width or height of zero.
		Bitmap shot = Bitmap.createBitmap(days.getWidth(), days.getHeight(), Bitmap.Config.ARGB_8888);
		// Drawing gives real pixels only because the class runs in native graphics mode.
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
