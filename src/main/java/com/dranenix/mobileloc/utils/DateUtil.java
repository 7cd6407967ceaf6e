package com.dranenix.mobileloc.utils;

import java.util.Calendar;
import java.util.Date;

/**
 * Date and time texts of the app.
 */
public class DateUtil {
	private static final long MINUTE = 60 * 1000L;
	private static final long HOUR = 60 * MINUTE;
	private static final long DAY = 24 * HOUR;

	/** Two digits of an hour or a minute, e.g. 5 gives "05". */
	public static String formatTime(int hourOrMinute) {
		return hourOrMinute < 10 ? "0" + hourOrMinute : String.valueOf(hourOrMinute);
	}

	/** How long ago a moment (epoch ms) was: "刚刚", "5分钟前", "3小时前", "2天前". */
	public static String formatTime(long time) {
		long delta = Math.max(0, System.currentTimeMillis() - time);
		if (delta < MINUTE) {
			return "刚刚";
		} else if (delta < HOUR) {
			return delta / MINUTE + "分钟前";
		} else if (delta < DAY) {
			return delta / HOUR + "小时前";
		}
		return delta / DAY + "天前";
	}

	/**
	 * The day of a moment: 0 today, -1 yesterday, -2 the day before; any other day gives the
	 * start of that day in epoch ms.
	 */
	public static long formatDay(long time) {
		long day = startOfDay(time);
		long offset = (day - startOfDay(System.currentTimeMillis())) / DAY;
		if (offset <= 0 && offset >= -2) {
			return offset;
		}
		return day;
	}

	private static long startOfDay(long time) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		// noon of that day keeps the division right across daylight saving changes
		return c.getTimeInMillis() + DAY / 2;
	}

	/** The time between two moments (epoch ms) as "HH:MM:SS". */
	public static String getDeltaTime(long end, long start) {
		long sec = Math.max(0, end - start) / 1000;
		return formatTime((int) (sec / 3600)) + ":" + formatTime((int) (sec / 60 % 60)) + ":"
				+ formatTime((int) (sec % 60));
	}

	/** Age in full years of someone born on the given date. */
	public static int getAgeByBirthDate(Date birth) {
		Calendar now = Calendar.getInstance();
		Calendar b = Calendar.getInstance();
		b.setTime(birth);
		int age = now.get(Calendar.YEAR) - b.get(Calendar.YEAR);
		if (now.get(Calendar.MONTH) * 100 + now.get(Calendar.DAY_OF_MONTH) < b.get(Calendar.MONTH) * 100
				+ b.get(Calendar.DAY_OF_MONTH)) {
			age--;
		}
		return age;
	}

	/** A birth time (epoch ms) for someone of the given age today. */
	public static long getBirthTimeByAge(int age) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.YEAR, -age);
		return c.getTimeInMillis();
	}
}
