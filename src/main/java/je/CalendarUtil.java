package je;

import java.util.Calendar;

/**
 * Calendar arithmetic on whole days.
 */
public final class CalendarUtil {

	private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

	private CalendarUtil() {
	}

	/**
	 * Calendar days from start's date to end's date (the time of day is ignored); negative when
	 * end is the earlier date.
	 */
	public static int daysBetween(Calendar start, Calendar end) {
		Calendar from = startOfDay(start);
		Calendar to = startOfDay(end);
		// Rounded, so a day made 23 or 25 hours long by a clock change still counts as one.
		return (int) Math.round((to.getTimeInMillis() - from.getTimeInMillis()) / (double) DAY_MILLIS);
	}

	private static Calendar startOfDay(Calendar cal) {
		Calendar day = (Calendar) cal.clone();
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		return day;
	}
}
