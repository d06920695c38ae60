/*
 * Formats millisecond times as date text in the device's default time zone and compares them; a
 * new SimpleDateFormat is built per call, so no formatter is shared between threads.
 */
package cn.talvora.easyanywhere.common.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {
	private static final long DAY_MS = 24L * 60 * 60 * 1000;

	/** Formats a time in ms with the given pattern. */
	public static String getTimeFormat(long time, String pattern) {
		return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(time));
	}

	/** Formats a time given as a ms string as "yyyy-MM-dd HH:mm"; a non-numeric string is returned as it is. */
	public static String getTimeFormat(String time) {
		try {
			return getTimeFormat(Long.parseLong(time.trim()), "yyyy-MM-dd HH:mm");
		} catch (NumberFormatException e) {
			// Text that is not a whole number comes back unchanged, e.g. "abc".
			return time;
		}
	}

	/** The date ("yyyy-MM-dd") that lies the given number of days from time (negative = earlier). */
	public static String reduceDays(long time, int days) {
		// days * DAY_MS is long arithmetic: -1 subtracts 86,400,000 ms, a plain 24-hour step
		// rather than a calendar day.
		return getTimeFormat(time + days * DAY_MS, "yyyy-MM-dd");
	}

	/** Negative if time1 is before time2, 0 if equal, positive if after. */
	public static int compareToTime(long time1, long time2) {
		return time1 < time2 ? -1 : (time1 == time2 ? 0 : 1);
	}
}
