/*
 * Converts between millisecond timestamps, formatted strings and Calendar values, and computes an
 * age in whole years. Every format or parse builds a new SimpleDateFormat and uses the default
 * time zone. Parse failures fall back to a value instead of throwing.
 */
package cn.fenretor.funcourse.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 时间工具类 (时间戳均为毫秒)
 */
public class TimeUtils {
	private static final String DATE_PATTERN = "yyyy-MM-dd";

	/**
	 * 按格式显示时间
	 */
	public static String getStringTime(long millis, String pattern) {
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
	}

	/**
	 * "yyyy年M月d日 HH:mm:ss" -> 毫秒时间戳
	 */
	public static String getTime(String time) {
		try {
			// The year, month and day characters must appear literally in the input, and M and d
			// accept one or two digits; input that does not parse gives "0" after the stack trace
			// is printed.
			Date date = new SimpleDateFormat("yyyy年M月d日 HH:mm:ss", Locale.CHINA).parse(time);
			return String.valueOf(date.getTime());
		} catch (ParseException e) {
			e.printStackTrace();
			return "0";
		}
	}

	/**
	 * 年 月(1-12) 日 -> 毫秒时间戳
	 */
	public static long getTimeStamp(int year, int month, int day) {
		Calendar calendar = Calendar.getInstance();
		// clear() zeroes the hour, minute, second and millisecond, so the result is local
		// midnight; a month of 13 rolls into the next year's first month because Calendar is
		// lenient.
		calendar.clear();
		calendar.set(year, month - 1, day);
		return calendar.getTimeInMillis();
	}

	/**
	 * 毫秒时间戳 -> "yyyy-MM-dd"
	 */
	public static String getStrTime(String timestamp) {
		long millis;
		try {
			// Null or non-numeric input lands in the catch and gives 0, the epoch instant shown in
			// the default zone.
			millis = Long.parseLong(timestamp.trim());
		} catch (Exception e) {
			millis = 0;
		}
		return getStringTime(millis, DATE_PATTERN);
	}

	/**
	 * "yyyy-MM-dd" -> Calendar
	 */
	public static Calendar getCalendarByInintData(String date) {
		Calendar calendar = Calendar.getInstance();
		try {
			// On a parse failure the calendar keeps the current time.
			calendar.setTime(new SimpleDateFormat(DATE_PATTERN, Locale.getDefault()).parse(date));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return calendar;
	}

	/**
	 * 周岁
	 */
	public static int getAge(Calendar birth) {
		Calendar now = Calendar.getInstance();
		int age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
		int nowMonth = now.get(Calendar.MONTH);
		int birthMonth = birth.get(Calendar.MONTH);
		// One year is taken off while this year's birthday is still ahead: for a birth on day 20
		// of a month, day 10 of that same month lowers the count.
		if (nowMonth < birthMonth
				|| (nowMonth == birthMonth && now.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH))) {
			age--;
		}
		// A birth date in the future gives 0, not a negative age.
		return age < 0 ? 0 : age;
	}
}
