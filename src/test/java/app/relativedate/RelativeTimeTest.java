package app.relativedate;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.Calendar;

import org.dalvero.zipperplus.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The "when" line of the start page's recent-files timeline. */
@RunWith(RobolectricTestRunner.class)
public class RelativeTimeTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    private static Calendar at(int year, int month, int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, day, hour, minute);
        return c;
    }

    private String when(Calendar modified, Calendar now) {
        return RelativeTime.formatRelative(ctx, modified.getTimeInMillis(), now);
    }

    @Test
    public void bandsFromMinutesToDays() {
        Calendar now = at(2024, 5, 10, 12, 0);
        assertEquals(ctx.getString(R.string.date_now), when(at(2024, 5, 10, 11, 59), at(2024, 5, 10, 11, 59)));
        assertEquals(ctx.getString(R.string.date_minute_ago, "1"), when(at(2024, 5, 10, 11, 59), now));
        assertEquals(ctx.getString(R.string.date_minutes_ago, "45"), when(at(2024, 5, 10, 11, 15), now));
        assertEquals(ctx.getString(R.string.date_hours_ago, "3"), when(at(2024, 5, 10, 9, 0), now));
        // more than a day back but on the previous calendar day
        assertEquals(ctx.getString(R.string.date_yesterday_ago), when(at(2024, 5, 9, 8, 0), now));
        assertEquals(ctx.getString(R.string.date_week_ago, "5") + " / 2024-05-05", when(at(2024, 5, 5, 12, 0), now));
    }
}
