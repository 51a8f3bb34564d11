/*
 * Builds the Calendar windows, each wrapped with a label in a TimeRange, that the app uses for
 * data usage periods: lists of consecutive days, weeks, months or years ending with a total entry,
 * and single windows picked by period index through getPeriodEntry. Each builder assigns fresh
 * Calendar instances to the shared static start and end fields, adjusts them, and passes them to
 * buildEntry. Most windows begin at 23:59 of the day before and end at 00:01 of the day after, or
 * two hours past now, so the boundary days fall fully inside. Labels come from the Context's
 * string resources or from formatted dates. Exceptions are swallowed, and a list method then
 * returns the entries built so far.
 */
package app.club.dailydatausages.d_fol;

import android.content.Context;

import app.club.dailydatausages.e_mod.TimeRange;

import com.my.dailydatausagemonitor.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class DataUsageRanges {

	/**
	 * Scratch state shared by all methods and reassigned within each call; values only matter
	 * inside the call that set them.
	 */
	private static List<TimeRange> ranges;
	private static Calendar now, start, end;
	private static Calendar totalStart, totalEnd;
	private static TimeRange current;

	/**
	 * Wraps start, end and label in a new TimeRange and keeps it in current; the calendars are
	 * passed as they are, so callers make new instances before building the next entry.
	 */
	private static TimeRange buildEntry(Calendar s, Calendar e, String name) {
		try {
			current = new TimeRange();
			current.setStartDate(s);
			current.setEndDate(e);
			current.setTitle(name);
		} catch (Exception e2) {
		}
		return current;
	}

	/**
	 * Returns days+1 entries: today, one per earlier day, then a total. With days of 1 or less the
	 * loop never runs, giving just today and a total whose start is today's start.
	 */
	public static List<TimeRange> getDailyRanges(int days, Context context) {
		try {
			SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yyyy");
			ranges = new ArrayList<>();

			now = Calendar.getInstance();

			start = Calendar.getInstance();
			end = Calendar.getInstance();

			// Yesterday 23:59 to tomorrow 00:01 covers all of today with a minute of margin on
			// each side.
			start.add(Calendar.DATE, -1);
			start.set(Calendar.HOUR_OF_DAY, 23);
			start.set(Calendar.MINUTE, 59);


			end.add(Calendar.DATE, 1);
			end.set(Calendar.HOUR_OF_DAY, 0);
			end.set(Calendar.MINUTE, 1);

			// totalEnd keeps the first entry's end calendar; the loop assigns new objects to end,
			// so this one is not changed later.
			totalEnd = end;

			// A 30-day list labels today with its date instead of the today string.
			if (days == 30) {
				ranges.add(buildEntry(start, end, df.format(now.getTime())));
			} else {
				ranges.add(buildEntry(start, end, context.getResources().getString(R.string.today)));
			}

			// For i=1 on day D, start is D-2 at 23:59, end is D at 00:01, and the label is the
			// date of D-1; each pass covers the day i days back.
			for (int i = 1; i < days; i++) {
				start = Calendar.getInstance();
				end = Calendar.getInstance();
				now = Calendar.getInstance();
				now.add(Calendar.DATE, -i);
				start.add(Calendar.DATE, -i - 1);
				start.set(Calendar.HOUR_OF_DAY, 23);
				start.set(Calendar.MINUTE, 59);

				end.add(Calendar.DATE, -i + 1);
				end.set(Calendar.HOUR_OF_DAY, 0);
				end.set(Calendar.MINUTE, 1);

				ranges.add(buildEntry(start, end, df.format(now.getTime())));
			}

			// After the loop start holds the oldest day's start, so the total runs from that day
			// to tomorrow 00:01.
			totalStart = start;
			ranges.add(buildEntry(totalStart, totalEnd, context.getResources().getString(R.string.total)));


		} catch (Exception e) {
		}
		return ranges;
	}

	/**
	 * Seven entries: this month, the five before it, and a total, each month labelled with its
	 * English name.
	 */
	public static List<TimeRange> getMonthlyRanges(Context context) {
		try {
			ranges = new ArrayList<>();

			start = Calendar.getInstance();
			end = Calendar.getInstance();
			start.set(Calendar.DAY_OF_MONTH, 1);
			start.set(Calendar.HOUR_OF_DAY, 0);
			start.set(Calendar.MINUTE, 1);

			// The current month runs to two hours past now, not to the month's end.
			end.add(Calendar.HOUR_OF_DAY, 2);

			totalEnd = end;

			ranges.add(buildEntry(start, end, start.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.ENGLISH)));

			for (int i = 1; i < 6; i++) {
				start = Calendar.getInstance();
				end = Calendar.getInstance();

				start.add(Calendar.MONTH, -i);
				start.set(Calendar.DAY_OF_MONTH, 1);
				start.set(Calendar.HOUR_OF_DAY, 0);
				start.set(Calendar.MINUTE, 1);
				// Moving back whole months can clamp the day, e.g. the 31st into a 30-day month
				// gives the 30th; setting the actual maximum afterwards still lands on that
				// month's last day, 28 to 31.
				end.add(Calendar.MONTH, -i);
				end.set(Calendar.DAY_OF_MONTH, end.getActualMaximum(Calendar.DAY_OF_MONTH));
				end.set(Calendar.HOUR_OF_DAY, 23);
				end.set(Calendar.MINUTE, 59);

				ranges.add(buildEntry(start, end, start.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.ENGLISH)));
			}

			// The total spans from the 1st of the month five back to two hours past now.
			totalStart = start;
			ranges.add(buildEntry(totalStart, totalEnd, context.getResources().getString(R.string.total)));


		} catch (Exception e) {
		}
		return ranges;
	}

	/**
	 * Four entries: this year from 1 January 00:01 to tomorrow 00:01, the two years before it, and
	 * a total.
	 */
	public static List<TimeRange> getYearlyRanges(Context context) {
		try {
			ranges = new ArrayList<>();

			start = Calendar.getInstance();
			end = Calendar.getInstance();
			start.set(Calendar.MONTH, 0);
			start.set(Calendar.DAY_OF_MONTH, 1);
			start.set(Calendar.HOUR_OF_DAY, 0);
			start.set(Calendar.MINUTE, 1);
			end.add(Calendar.DAY_OF_MONTH, 1);
			end.set(Calendar.HOUR_OF_DAY, 0);
			end.set(Calendar.MINUTE, 1);

			totalEnd = end;

			ranges.add(buildEntry(start, end, Integer.toString(start.get(Calendar.YEAR))));

			for (int i = 1; i < 3; i++) {
				start = Calendar.getInstance();
				end = Calendar.getInstance();

				start.add(Calendar.YEAR, -i);
				start.set(Calendar.MONTH, 0);
				start.set(Calendar.DAY_OF_MONTH, 1);
				start.set(Calendar.HOUR_OF_DAY, 0);
				start.set(Calendar.MINUTE, 1);
				// For i=1 the end is 1 January 00:01 of this year, so each past year runs from its
				// own 1 January to the next one's.
				end.add(Calendar.YEAR, -i + 1);
				end.set(Calendar.MONTH, 0);
				end.set(Calendar.DAY_OF_MONTH, 1);
				end.set(Calendar.HOUR_OF_DAY, 0);
				end.set(Calendar.MINUTE, 1);

				ranges.add(buildEntry(start, end, Integer.toString(start.get(Calendar.YEAR))));
			}

			totalStart = start;
			ranges.add(buildEntry(totalStart, totalEnd, context.getResources().getString(R.string.total)));


		} catch (Exception e) {
		}
		return ranges;
	}

	/**
	 * One entry from two years before now to two hours past now; no total is added.
	 */
	public static List<TimeRange> getAllTimeRanges(Context context) {
		try {
			ranges = new ArrayList<>();

			start = Calendar.getInstance();
			end = Calendar.getInstance();

			start.add(Calendar.YEAR, -2);
			end.add(Calendar.HOUR_OF_DAY, 2);

			ranges.add(buildEntry(start, end, context.getResources().getString(R.string.all_time)));
		} catch (Exception e) {
		}
		return ranges;
	}

	/**
	 * Six entries: this week, four earlier weeks, and a total; week labels come from the five
	 * strings by index.
	 */
	public static List<TimeRange> getWeeklyRanges(Context context) {
		try {

			String[] weekly = {context.getResources().getString(R.string.this_week),
					context.getResources().getString(R.string.last_week),
					context.getResources().getString(R.string.two_week_ago),
					context.getResources().getString(R.string.three_week_ago),
					context.getResources().getString(R.string.four_week_ago)};

			ranges = new ArrayList<>();

			start = Calendar.getInstance();
			end = Calendar.getInstance();

			// From 7 days back at 23:59 to tomorrow 00:01, which is the last six days plus today.
			start.add(Calendar.DATE, -7);
			start.set(Calendar.HOUR_OF_DAY, 23);
			start.set(Calendar.MINUTE, 59);

			end.add(Calendar.DATE, 1);
			end.set(Calendar.HOUR_OF_DAY, 0);
			end.set(Calendar.MINUTE, 1);

			totalEnd = end;

			ranges.add(buildEntry(start, end, weekly[0 ]));

			// i steps 7, 14, 21, 28, and i/7 gives label index 1 to 4. For i=7, start is 14 days
			// back at 23:59 and end 6 days back at 00:01, the seven days just before this week.
			for (int i = 7; i < 29; i += 7) {
				start = Calendar.getInstance();
				end = Calendar.getInstance();

				start.add(Calendar.DATE, -i - 7);
				start.set(Calendar.HOUR_OF_DAY, 23);
				start.set(Calendar.MINUTE, 59);

				end.add(Calendar.DATE, -i + 1);
				end.set(Calendar.HOUR_OF_DAY, 0);
				end.set(Calendar.MINUTE, 1);

				ranges.add(buildEntry(start, end, weekly[i / 7]));
			}

			// The total spans from 35 days back at 23:59 to tomorrow 00:01.
			totalStart = start;
			ranges.add(buildEntry(totalStart, totalEnd, context.getResources().getString(R.string.total)));


		} catch (Exception e) {
		}
		return ranges;
	}

	/**
	 * A one-entry list with the same today window as getTodayEntry.
	 */
	public static List<TimeRange> getTodayRanges(Context context) {

		try {
			ranges = new ArrayList<>();
			start = Calendar.getInstance();
			end = Calendar.getInstance();
			start.add(Calendar.DATE, -1);
			start.set(Calendar.HOUR_OF_DAY, 23);
			start.set(Calendar.MINUTE, 59);
			end.add(Calendar.DATE, 1);
			end.set(Calendar.HOUR_OF_DAY, 0);
			end.set(Calendar.MINUTE, 1);
			ranges.add(buildEntry(start, end, context.getResources().getString(R.string.today)));
		} catch (Exception e) {

		}
		return ranges;
	}

	/**
	 * Same window as the first daily entry: yesterday 23:59 to tomorrow 00:01.
	 */
	public static TimeRange getTodayEntry(Context context) {

		try {
			start = Calendar.getInstance();
			end = Calendar.getInstance();
			start.add(Calendar.DATE, -1);
			start.set(Calendar.HOUR_OF_DAY, 23);
			start.set(Calendar.MINUTE, 59);
			end.add(Calendar.DATE, 1);
			end.set(Calendar.HOUR_OF_DAY, 0);
			end.set(Calendar.MINUTE, 1);

		} catch (Exception e) {

		}
		return buildEntry(start, end, context.getResources().getString(R.string.today));
	}

	/**
	 * From one hour before now to two hours after it.
	 */
	public static TimeRange getLastHourEntry(Context context) {

		try {
			start = Calendar.getInstance();
			end = Calendar.getInstance();
			end.add(Calendar.HOUR_OF_DAY, 2);
			start.add(Calendar.HOUR_OF_DAY, -1);

		} catch (Exception e) {

		}
		return buildEntry(start, end, context.getResources().getString(R.string.last_hour));
	}

	/**
	 * Starts twelve hours before now. The 2-hour add runs before the date add, so at 22:30 the end
	 * becomes 00:01 two days ahead.
	 */
	public static TimeRange getLastTwelveHoursEntry(Context context) {

		try {
			start = Calendar.getInstance();
			end = Calendar.getInstance();
			end.add(Calendar.HOUR_OF_DAY, 2);
			start.add(Calendar.HOUR_OF_DAY, -12);

			end.add(Calendar.DATE, 1);
			end.set(Calendar.HOUR_OF_DAY, 0);
			end.set(Calendar.MINUTE, 1);

		} catch (Exception e) {

		}
		return buildEntry(start, end, context.getResources().getString(R.string.last_tweleve_hours));
	}

	public static TimeRange getYesterdayEntry(Context context) {

		try {

			start = Calendar.getInstance();
			end = Calendar.getInstance();
			start.add(Calendar.DATE, -2);
			start.set(Calendar.HOUR_OF_DAY, 23);
			start.set(Calendar.MINUTE, 59);
			// End is today at 00:00:01 and start is 23:59 two days back, so the window holds
			// yesterday.
			end.set(Calendar.HOUR_OF_DAY, 0);
			end.set(Calendar.MINUTE, 0);
			end.set(Calendar.SECOND, 1);
		} catch (Exception e) {

		}
		return buildEntry(start, end, context.getResources().getString(R.string.yesterday));

	}

	/**
	 * From 8 days back at 23:59 to two hours past now: the past seven full days plus today.
	 */
	public static TimeRange getLastWeekEntry(Context context) {

		try {

			start = Calendar.getInstance();
			end = Calendar.getInstance();

			end.add(Calendar.HOUR_OF_DAY, 2);

			start = Calendar.getInstance();
			start.add(Calendar.DATE, -8);
			start.set(Calendar.HOUR_OF_DAY, 23);
			start.set(Calendar.MINUTE, 59);

		} catch (Exception e) {

		}
		return buildEntry(start, end, context.getResources().getString(R.string.week));
	}

	/**
	 * From the 1st of this month at 00:01 to two hours past now.
	 */
	public static TimeRange getThisMonthEntry(Context context) {

		try {
			start = Calendar.getInstance();
			end = Calendar.getInstance();

			end.add(Calendar.HOUR_OF_DAY, 2);

			start.set(Calendar.DAY_OF_MONTH, 1);
			start.set(Calendar.HOUR_OF_DAY, 0);
			start.set(Calendar.MINUTE, 1);

		} catch (Exception e) {

		}
		return buildEntry(start, end, context.getResources().getString(R.string.month));

	}

	/**
	 * From one year back at 23:59 to two hours past now, a shorter span than the two years of
	 * getAllTimeRanges.
	 */
	public static TimeRange getAllTimeEntry(Context context) {
		try {
			start = Calendar.getInstance();
			end = Calendar.getInstance();

			end.add(Calendar.HOUR_OF_DAY, 2);

			start.add(Calendar.YEAR, -1);
			start.set(Calendar.HOUR_OF_DAY, 23);
			start.set(Calendar.MINUTE, 59);

		} catch (Exception e) {

		}
		return buildEntry(start, end, context.getResources().getString(R.string.all_time));

	}

	/**
	 * The period spinners' entries by position: 0 last hour, 1 twelve hours, 2 today, 3 yesterday,
	 * 4 week, 5 month, 6 all time. Any other position gives an empty range.
	 */
	public static TimeRange getPeriodEntry(int period, Context context) {
		switch (period) {
			case 0:
				return getLastHourEntry(context);
			case 1:
				return getLastTwelveHoursEntry(context);
			case 2:
				return getTodayEntry(context);
			case 3:
				return getYesterdayEntry(context);
			case 4:
				return getLastWeekEntry(context);
			case 5:
				return getThisMonthEntry(context);
			case 6:
				return getAllTimeEntry(context);
		}
		return new TimeRange();
	}

}
