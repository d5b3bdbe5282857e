/*
 * Checks that the launcher opens DaysActivity and that its today and tomorrow headers show the
 * current and next day, formatted with the app's day_format string.
 */
package com.tormevan.android.DoItTomorrow;

import android.app.Activity;
import android.widget.TextView;

import com.tormevan.android.DoItTomorrow.activity.DaysActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherOpensTodayAndTomorrowWithTheirDates() throws Exception {
		// Three seconds of app time let the start finish before the headers are read.
		Activity activity = Launcher.launch().get();
		Launcher.settle(3000);

		assertTrue(activity instanceof DaysActivity);
		SimpleDateFormat format = new SimpleDateFormat(activity.getString(R.string.day_format));
		Calendar day = Calendar.getInstance();
		assertEquals(format.format(day.getTime()),
				((TextView) activity.findViewById(R.id.today_date)).getText().toString());
		// add, unlike roll, carries over, so on 31 December the next day is 1 January of the next
		// year.
		day.add(Calendar.DAY_OF_YEAR, 1);
		assertEquals(format.format(day.getTime()),
				((TextView) activity.findViewById(R.id.tomorrow_date)).getText().toString());
	}
}
