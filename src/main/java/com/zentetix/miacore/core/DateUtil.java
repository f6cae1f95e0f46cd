/*
 * Static date helpers: one shifts a timestamp in seconds forward by a minute and returns it in
 * milliseconds, the other builds seven day labels starting from today.
 */
package com.zentetix.miacore.core;

import android.content.Context;

import com.zentetix.miacore.R;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public final class DateUtil {

	/**
	 * Increase a timestamp in seconds by one minute and return it in
	 * milliseconds.
	 * 
	 * @param timestamp
	 *            Timestamp to increase.
	 */
	public static long increaseTimestamp(long timestamp) {
		// Example: 1000 seconds becomes 1,000,000 ms. Date.setMinutes normalizes values past 59,
		// so the result is 1,060,000 ms.
		timestamp = timestamp * 1000;
		Date date = new Date(timestamp);
		date.setMinutes(date.getMinutes() + 1);
		Calendar calendar = GregorianCalendar.getInstance();
		calendar.setTime(date);

		return date.getTime();

	}

	public static ArrayList<String> getDayList(Context ctx) {
		ArrayList<String> tmpDays = null;
		final Calendar calendar = new GregorianCalendar();

		DateFormatSymbols symbols = new DateFormatSymbols(Locale.getDefault());
		String[] weekdays = symbols.getWeekdays();
		int startDay = calendar.get(Calendar.DAY_OF_WEEK);
		tmpDays = new ArrayList<String>();

		// weekdays is indexed from Calendar.SUNDAY (1) to SATURDAY (7), and index 0 is unused.
		// Entry i names the day i - 1 days after today, at startDay + i - 1 wrapped into 1..7.
		// Example: Saturday is 7, so i = 3 reads index 7 + 3 - 8 = 2, Monday.
		for (int i = 1; i <= 7; ++i) {
			if (i == 1)
				tmpDays.add(ctx.getString(R.string.today));
			else if (i == 2)
				tmpDays.add(ctx.getString(R.string.tomorrow));
			else {
				if (startDay + i <= 8)
					tmpDays.add(weekdays[startDay + i - 1]);
				else
					tmpDays.add(weekdays[startDay + i - 8]);
			}
		}

		return tmpDays;
	}
}
