/*
 * Turns the gap between a Calendar and a given current time into a localized phrase from string
 * resources. The phrase is chosen by bands: under a minute, under an hour, under a day, and whole
 * days.
 */
package app.relativedate;

import android.content.Context;
import android.text.format.DateUtils;

import java.util.Calendar;

import je.CalendarUtil;

import org.dalvero.zipperplus.R;
import org.test.flashtest.datecalculator.DateCalcMainActivity;

public abstract class RelativeTime {
	
	public static String formatRelative(Context ctx, long now_mills, Calendar dateCal) {
		Calendar nowCal = Calendar.getInstance();
		nowCal.setTimeInMillis(now_mills);
		// diff is date minus now, so any dateCal earlier than now_mills gives a negative diff and
		// takes the first branch.
		long diff = dateCal.getTimeInMillis() - nowCal.getTimeInMillis();
		String ret = "";
		if (DateUtils.MINUTE_IN_MILLIS > diff) {
			ret = ctx.getString(R.string.date_now);
		} else if (DateUtils.HOUR_IN_MILLIS > diff) {
			// Example: a diff of 150000 ms gives 2 minutes and the plural string with "2".
			long minutes = (diff / 1000 / 60);
			if (1 == minutes) {
				ret = ctx.getString(R.string.date_minute_ago, "1");
			} else {
				ret = ctx.getString(R.string.date_minutes_ago, String.valueOf(minutes));
			}
		} else if (DateUtils.DAY_IN_MILLIS > diff) {
			long hours = (diff / 1000 / 60 / 60);
			if (1 == hours) {
				ret = ctx.getString(R.string.date_hour_ago, "1");
			} else {
				ret = ctx.getString(R.string.date_hours_ago, String.valueOf(hours));
			}
		} else {
			int dayOfWeek = CalendarUtil.daysBetween(nowCal, dateCal);
			if (1 >= dayOfWeek) {
				ret = ctx.getString(R.string.date_yesterday_ago);
			} else {
				// The appended date comes from nowCal, formatted with the shared DATE_FORMAT.
				String Y_M_day = DateCalcMainActivity.DATE_FORMAT.format(nowCal.getTime());
				ret = ctx.getString(R.string.date_week_ago, String.valueOf(dayOfWeek)) + " / " + Y_M_day;
			}
		}

		return ret;
	}
}
