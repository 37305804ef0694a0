/*
 * Formats timestamps as display strings and parses a few fixed patterns back into times. The long,
 * double and String overloads of getTimeStr each build a Date and pass it to the Date version.
 * That version picks a relative phrase from resource strings according to how long ago the time
 * was. The formatting and parsing helpers create a new SimpleDateFormat on every call, so no
 * formatter is shared between threads. Parse failures never throw: they fall back to the current
 * time, the epoch or zero.
 */
package com.zenrivex.android.util;

import android.content.Context;
import android.util.Log;

import com.zenrivex.android.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtil {

	public static String getTimeStr(Context context, Date date) {
		String str = "";
		if (context != null) {

			Date timenow = new Date();

			// Elapsed milliseconds. A future date gives a negative value, which the first branch
			// reports as right now.
			long subt = timenow.getTime() - date.getTime();
			if (subt < 7000) {
				str = context.getString(R.string.rightnow);

			} else if (subt < (1000 * 60)) {
				// This covers whole seconds from 7 up to 59. For example, 45,500 ms divides to 45,
				// giving 45 followed by second_before.
				int second = (int) Math.floor(subt / (1000));
				str = second + context.getString(R.string.second_before);
			} else if (subt < (1000 * 60 * 60)) {
				int minute = (int) Math.floor(subt / (1000 * 60));
				str = minute + context.getString(R.string.minute_before);
			} else if (subt < (1000 * 60 * 60 * 24)) {
				int hour = (int) Math.floor(subt / (1000 * 60 * 60));
				str = hour + context.getString(R.string.hour_before);

			} else if (subt > (1000 * 60 * 60 * 24)
					&& subt < (1000 * 60 * 60 * 24 * 2)) {
				// This is reached from one day up to two. A difference of exactly 86,400,000 ms
				// fails both strict tests and falls to the day count below as 1.
				str = context.getString(R.string.day_yestoday);
			} else if (subt > (1000 * 60 * 60 * 24)
					&& subt < (1000 * 60 * 60 * 24 * 3)) {
				// The first test repeats the one above, so this branch in effect covers two days,
				// inclusive, up to three.
				str = context.getString(R.string.day_thedaybeforeyestoday);
			} else if (subt < (1000 * 60 * 60 * 24 * 7)) {
				// This covers three to under seven days. For example, 4.5 days divides down to 4.
				int day = (int) Math.floor(subt / (1000 * 60 * 60 * 24));
				str = day + context.getString(R.string.day_before);
			} else {
				// Seven days or older: the date and the 24-hour time.
				SimpleDateFormat sdf = new SimpleDateFormat("MM月dd日 HH:mm",
						Locale.CHINA);
				str = sdf.format(date);
			}
		} else {
			// Without a context no resource strings can be read, so the absolute month, day and
			// 24-hour time are shown.
			SimpleDateFormat sdf = new SimpleDateFormat("MM月dd日 HH:mm",
					Locale.CHINA);
			str = sdf.format(date);
		}
		return str;
	}

	public static String getTimeStr(Context context, long time) {
		Date date = new Date(time);
		return getTimeStr(context , date);
	}

	public static String getTimeStr(Context context, double time) {
		Date date = new Date((long) time);
		return getTimeStr(context, date);
	}

	/**
	 * @param time
	 *            "yyyy-MM-dd HH:mm:ss"
	 */
	public static String getTimeStr(Context context, String time) {
		Date date = null;
		// The string is parsed with the device's default locale and time zone.
		SimpleDateFormat datetime = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		try {
			date = datetime.parse(time);
		} catch (ParseException e) {
			NotificationsUtil.ToastReasonForFailure(context, e);
			// An unparsable string is treated as now, so with a context the result is the
			// right-now string.
			date = new Date();
		}
		return getTimeStr(context, date);
	}


	public static String getShortTimeStr(long time) {
		SimpleDateFormat datetime = new SimpleDateFormat("yyyy-MM-dd");
		// format(Object) accepts the boxed long as milliseconds since the epoch.
		return datetime.format(time);
	}

	public static Date getDateFromStr(String str) {
		SimpleDateFormat datetime = new SimpleDateFormat("yyyy-MM-dd");
		Date date = null;
		try {
			date = datetime.parse(str);
		} catch (ParseException e) {
			e.printStackTrace();
			// Unparsable input yields the epoch rather than null.
			date = new Date(0);
		}
		return date;
	}

	public static String getDayStr(Date d) {
		SimpleDateFormat datetime = new SimpleDateFormat("dd");
		return datetime.format(d);
	}

	public static String getYearMouthAndWeekStr(Date d) {
		SimpleDateFormat datetime = new SimpleDateFormat("MM,yyyy EE");
		return datetime.format(d);
	}

	public static String getYearMouthDayAndWeekStr(long time) {
		SimpleDateFormat datetime = new SimpleDateFormat("MM月dd日 EE yyyy");
		return datetime.format(time);
	}

	public static String getDayAndWeekStr(long time) {
		SimpleDateFormat datetime = new SimpleDateFormat("dd yyyy,MM EE");
		return datetime.format(time);
	}

	public static String getLongTimeStr(long time) {
		SimpleDateFormat datetime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return datetime.format(time);
	}

	public static String getLongTimeStr2(long time) {
		SimpleDateFormat datetime = new SimpleDateFormat("yyyy.MM.dd HH:mm");
		return datetime.format(time);
	}

	/**
	 * @param time
	 *            "yyyy.MM.dd HH:mm"
	 */
	public static long getLongFromTimeStr(String time) {
		SimpleDateFormat datetime = new SimpleDateFormat("yyyy.MM.dd HH:mm");
		long result = 0l;
		try {
			Date d = datetime.parse(time);
			result = d.getTime();
		} catch (ParseException e) {
			e.printStackTrace();
			// Zero marks failure and cannot be told apart from a real epoch time.
			result = 0l;
		}
		return result;
	}

	public static String getDayAndTImeStr(long time) {
		SimpleDateFormat datetime = new SimpleDateFormat("MM月dd日 HH:mm");
		return datetime.format(time);
	}

	public static String getDayAndTImeStr(double time) {
		SimpleDateFormat datetime = new SimpleDateFormat("MM月dd日 HH:mm");
		return datetime.format(time);
	}

	public static String getDayStr(long time) {
		SimpleDateFormat datetime = new SimpleDateFormat("M月d日");
		return datetime.format(time);
	}

	public static String getHourStr(long time) {
		SimpleDateFormat datetime = new SimpleDateFormat("HH:mm");
		return datetime.format(time);
	}

	public static String getYearStr(long time) {
		SimpleDateFormat datetime = new SimpleDateFormat("yyyy");
		return datetime.format(time);
	}

	/**
	 * @return year, zero-based month, day of month, hour and minute
	 */
	public static int[] getYearAndMonthAndDayAndHourAndMin(long time) {
		// The deprecated Date getters read the local time zone. The year is stored offset from
		// 1900, so 1900 is added back; the month stays zero-based.
		Date d = new Date(time);
		return new int[] { d.getYear() + 1900,
				d.getMonth(),
				d.getDate(),
				d.getHours(),
				d.getMinutes() };
	}

	void log(String str) {
		Log.i("weibo", "TimeCalculator--" + str);
	}

	public static long getCurrentUTCTime() {
		// Seconds since the epoch, not milliseconds.
		long utctime = System.currentTimeMillis() / 1000l;
		return utctime;
	}
}
