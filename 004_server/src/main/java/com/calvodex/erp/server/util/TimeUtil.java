/*
 * Converts between epoch milliseconds, java.sql.Timestamp values and date/time strings, shifts
 * values by time zone offsets, and builds FROM/TO bounds for named report periods. Per-login UI
 * date and time formats live in two static maps written by setDateFormat and setTimeFormat. On a
 * lookup miss, the getters call EMPADAuthenticator.setDateTimeFormats and read the map again.
 * getOffset supplies the shared zone offset: zone-aware methods build or parse a value in the JVM
 * default zone, then add or subtract that offset, while others shift by the default zone's own
 * offset. setZero and setDate change the caller's Timestamp in place, so the order of those calls
 * matters inside getTimePeriod.
 */
package com.calvodex.erp.server.util;

import com.calvodex.erp.server.authentication.EMPADAuthenticator;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class TimeUtil {

	public static final String TIMESTAMP_DBFORMAT_24HRS = "yyyy-MM-dd HH:mm:ss";
	public static final String TIMESTAMP_DBFORMAT_12HRS = "yyyy-MM-dd hh:mm:ss";
	/**
	 * With SimpleDateFormat the single S prints the millisecond field with no padding, so 5 ms
	 * shows as ".5"; getDefaultTime uses the same pattern.
	 */
	public static final String TIMESTAMP_DBFORMAT_24HRS_NANO = "yyyy-MM-dd HH:mm:ss.S";
	public static final String DATE_DBFORMAT = "yyyy-MM-dd";
	public static final String DATEFORMAT_HEADER_STRING = "MMM dd,yyyy";
	public static final String TIMEFORMAT_HEADER_STRING = "hh:mm a";
	/**
	 * Keyed by login id; entries are written only by setDateFormat and are never removed in this
	 * class.
	 */
	private static final HashMap<Long, String> DATE_UI_FORMAT = new HashMap<Long, String>();
	private static final HashMap<Long, String> TIME_UI_FORMAT = new HashMap<Long, String>();
	public static final String SEPERATOR = " ";
	/**
	 * Read once when the class initialises; because the field is public and not final, other code
	 * can replace it later.
	 */
	public static String dateFormatDB = CommonUtil.getSymParameter("DATEFORMAT");

	public static void setDateFormat(Long loginId, String dateFormatTemp) {
		DATE_UI_FORMAT.put(loginId, dateFormatTemp);

	}

	/**
	 * On a miss, calls EMPADAuthenticator.setDateTimeFormats for this login and reads the map
	 * again; if nothing was stored for it, null is returned.
	 */
	public static String getDateFormat(Long loginId) {
		String dateFormat = DATE_UI_FORMAT.get(loginId);

		if (dateFormat == null) {
			EMPADAuthenticator.setDateTimeFormats(loginId);
			dateFormat = DATE_UI_FORMAT.get(loginId);
		}
		return dateFormat;
	}

	/**
	 * Format of the admin login (id 1), for callers that name no login.
	 */
	public static String getDateFormat() {
		return getDateFormat(1L);
	}

	public static void setTimeFormat(Long loginId, String timeFormatTemp) {
		TIME_UI_FORMAT.put(loginId, timeFormatTemp);

	}

	/**
	 * Same fallback to login 1 as getDateFormat().
	 */
	public static String getTimeFormat() {
		return getTimeFormat(1L);
	}

	/**
	 * Lookup with the same lazy call and possible null result as getDateFormat(Long).
	 */
	public static String getTimeFormat(Long loginId) {
		String timeFormat = TIME_UI_FORMAT.get(loginId);

		if (timeFormat == null) {
			EMPADAuthenticator.setDateTimeFormats(loginId);
			timeFormat = TIME_UI_FORMAT.get(loginId);
		}
		return timeFormat;
	}

	/**
	 * Computes FROM and TO for a period name matched case-insensitively and returns them under
	 * those keys. An unmatched name leaves both at the shifted current time; a null name throws
	 * NullPointerException. Start and end are separate objects because the branches mutate them in
	 * place with deprecated setters.
	 */
	public static Map<String, Timestamp> getTimePeriod(String inputParams, String timeZone) {
		Calendar cal = Calendar.getInstance();
		int offset = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
		int rawOffset = TimeUtil.getOffset(timeZone);
		// Epoch now, minus the JVM zone offset, plus the target zone offset, so the Timestamp's
		// default-zone fields show the target zone's wall clock. Example: JVM at GMT+1, target
		// GMT+05:30: 12:00 GMT shows as 13:00, then 13:00 - 1h + 5h30 = 17:30.
		Timestamp startTime = new Timestamp(System.currentTimeMillis() - offset + rawOffset);
		Timestamp endTime = new Timestamp(System.currentTimeMillis() - offset + rawOffset);
		Map<String, Timestamp> periodMap = new HashMap<String, Timestamp>();
		int day = 0;
		Long temp = 0L;

		if (inputParams.equalsIgnoreCase("today")) {
			startTime = setZero(startTime);
			endTime = setDate(endTime, 23, 59, 59, 0);
		} else if (inputParams.equalsIgnoreCase("yesterday")) {
			// Date setters are lenient: on the 1st, day - 1 is 0, which rolls to the last day of
			// the previous month.
			day = startTime.getDate();
			startTime.setDate(day - 1);
			startTime = setZero(startTime);
			endTime.setDate(day - 1);
			endTime = setDate(endTime, 23, 59, 59, 0);
		}
		//now for thisWeek
		else if ((inputParams.equalsIgnoreCase("thisWeek")) || (inputParams.equalsIgnoreCase("This Week"))) {
			// getDay is the weekday with Sunday as 0; stepping back that many whole days reaches
			// this week's Sunday (a Wednesday, 3, goes back three days). The end is that Sunday's
			// midnight plus 604800000 ms (seven days), i.e. next Sunday 00:00.
			Long temp1 = new Long(startTime.getDay());
			Long stop = endTime.getTime();
			temp = temp1 * 24 * 60 * 60 * 1000;
			startTime = new Timestamp(stop - temp);
			startTime = setZero(startTime);
			endTime = new Timestamp(startTime.getTime() + 604800000);
		}
		//now for last_7_days
		else if ((inputParams.equalsIgnoreCase("Last_7_Days")) || (inputParams.equalsIgnoreCase("Last 7 Days")) || (inputParams.equalsIgnoreCase("last7days"))) {
			// Rolling window: start is now minus exactly seven days, end stays at now, and neither
			// is truncated to midnight.
			temp = startTime.getTime();
			startTime = new Timestamp(temp - 604800000);
		}
		//for lastweek

		else if ((inputParams.equalsIgnoreCase("lastWeek")) || (inputParams.equalsIgnoreCase("Last Week"))) {
			// Start is the previous week's Sunday and end is the Saturday before this week's
			// Sunday. On Wednesday the 17th (weekday 3), start is 17 - 7 - 3 = 7th and end is 17 -
			// 3 - 1 = 13th.
			day = startTime.getDate();
			startTime.setDate(day - 7 - (startTime.getDay()));
			startTime = setZero(startTime);
			day = endTime.getDate();
			endTime.setDate(day - (endTime.getDay()) - 1);
			endTime = setDate(endTime, 23, 59, 59, 0);
		}
		//for thismonth

		else if ((inputParams.equalsIgnoreCase("thisMonth")) || (inputParams.equalsIgnoreCase("This Month"))) {

			// getMonth is 0-based and getYear counts years since 1900.
			int mon = startTime.getMonth();
			int year = startTime.getYear();
			int[] month = new int[] {31,
					28,
					31,
					30,
					31,
					30,
					31,
					31,
					30,
					31,
					30,
					31};
			startTime.setMonth(mon);
			startTime.setDate(1);
			startTime = setZero(startTime);
			// Because 1900 is divisible by 4, the years-since-1900 value has the same remainder as
			// the calendar year. For 2024 it is 124 % 4 == 0, so February gets 29 days.
			if (((year % 4) == 0) && (mon == 1)) {
				endTime.setDate(29);
			} else {
				// The end keeps the current month and takes its last day from the table before
				// being pinned to 23:59:59.
				endTime.setDate(month[mon]);
			}
			endTime.setMonth(mon);
			endTime.setYear(year);
			endTime = setDate(endTime, 23, 59, 59, 0);
		} else if ((inputParams.equalsIgnoreCase("Last_30_Days")) || (inputParams.equalsIgnoreCase("Last 30 Days")) || (inputParams.equalsIgnoreCase("last30days"))) {
			// 2592000000 ms is 30 days; the end stays at now.
			Long stop = endTime.getTime();
			startTime = new Timestamp(stop - 2592000000L);
		}

		else if ((inputParams.equalsIgnoreCase("lastMonth")) || (inputParams.equalsIgnoreCase("Last Month"))) {

			// Adding 12 before subtracting one keeps the remainder non-negative: in January, mon
			// is 12 and prevmonth is 11 (December) rather than -1.
			int mon = startTime.getMonth() + 12;
			int year = startTime.getYear();
			int prevmonth = (mon - 1) % 12;
			int[] month = new int[] {31,
					28,
					31,
					30,
					31,
					30,
					31,
					31,
					30,
					31,
					30,
					31};
			// day 1 first, so a late day of month does not roll over into the next month
			startTime.setDate(1);
			startTime.setMonth((prevmonth) % 12);
			startTime = setZero(startTime);
			// Stepping back from January into December also moves the year back by one.
			if (prevmonth == 11) {
				year -= 1;
			}
			endTime.setYear(year);
			startTime.setYear(year);
			// February's length comes from the leap test on the end's years-since-1900 value;
			// other months come from the table.
			if (((endTime.getYear() % 4) == 0) && (prevmonth == 1)) {
				endTime.setDate(29);
			} else if (prevmonth == 1) {
				endTime.setDate(28);
			} else {
				endTime.setDate(month[prevmonth]);
			}
			endTime.setMonth(prevmonth);
			endTime = setDate(endTime, 23, 59, 59, 0);
		}

		else if (inputParams.equalsIgnoreCase("last3month")) {
			// Calendar.add clamps the day to the target month's length, so May 31 minus three
			// months gives the last day of February; the end stays at now.
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(endTime.getTime());
			calendar.add(Calendar.MONTH, -3);
			startTime = new Timestamp(calendar.getTimeInMillis());
		}

		else if (inputParams.equalsIgnoreCase("last6month")) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(endTime.getTime());
			calendar.add(Calendar.MONTH, -6);
			startTime = new Timestamp(calendar.getTimeInMillis());
		}

		else if (inputParams.equalsIgnoreCase("last1year")) {
			// Same clamping: February 29 minus one year gives February 28.
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(endTime.getTime());
			calendar.add(Calendar.YEAR, -1);
			startTime = new Timestamp(calendar.getTimeInMillis());
		} else if (inputParams.equalsIgnoreCase("next7days")) {
			// Forward window: start stays at now and end moves seven days ahead; next30days below
			// uses 30 days.
			temp = endTime.getTime();
			endTime = new Timestamp(temp + 604800000L);
		} else if (inputParams.equalsIgnoreCase("next30days")) {
			Long stop = endTime.getTime();
			endTime = new Timestamp(stop + 2592000000L);
		}
		// For any zone id other than the literal "GMT", subtracts the target offset from both
		// bounds, undoing the earlier addition, and clears the sub-second parts.
		if (!timeZone.equals("GMT")) {
			startTime = new Timestamp(startTime.getTime() - rawOffset);
			startTime.setNanos(0);
			endTime = new Timestamp(endTime.getTime() - rawOffset);
			endTime.setNanos(0);
		}
		periodMap.put("FROM", startTime);
		periodMap.put("TO", endTime);
		return periodMap;

	}

	/**
	 * Mutates and returns the same Timestamp, set to 00:00:00.0 in the JVM default zone.
	 */
	public static Timestamp setZero(Timestamp dt) {
		return setDate(dt, 0, 0, 0, 0);
	}

	/**
	 * Deprecated setters act on the default-zone fields and change the argument itself, so any
	 * caller holding that Timestamp sees the change.
	 */
	public static Timestamp setDate(Timestamp dt, int hr, int min, int sec, int nano) {
		dt.setHours(hr);
		dt.setMinutes(min);
		dt.setSeconds(sec);
		dt.setNanos(nano);
		return dt;
	}

	/**
	 * Expects "yyyy-MM-dd HH:mm", with optional ":ss", after one or more spaces. Fewer parts throw
	 * ArrayIndexOutOfBoundsException and non-digits throw NumberFormatException.
	 */
	public static Timestamp getTime(String dateTime, String timeZone) {
		String dateStr;
		String timeStr;

		String[] dateTimeArray = dateTime.split(" +");
		dateStr = dateTimeArray[0];
		timeStr = dateTimeArray[1];

		String dateArray[] = dateStr.split("-");

		int year = Integer.parseInt(dateArray[0]);
		// Calendar months are 0-based, so "03" becomes 2.
		int month = (Integer.parseInt(dateArray[1]) - 1);
		int day = Integer.parseInt(dateArray[2]);

		String timeArray[] = timeStr.split(":");
		int hr = Integer.parseInt(timeArray[0]);
		int min = Integer.parseInt(timeArray[1]);
		int sec = 0;
		if (timeArray.length >= 3) {
			sec = Integer.parseInt(timeArray[2]);
		}
		Calendar dt = new GregorianCalendar(year, month, day, hr, min, sec);
		int offset = getOffset(timeZone);
		Timestamp time = new Timestamp(dt.getTimeInMillis());
		// The calendar reads the fields in the JVM default zone, then subtracting the zone offset
		// shifts the instant. With the JVM at GMT, "2024-03-05 10:30" in GMT+05:30 yields 05:00
		// GMT.
		time = new Timestamp(dt.getTimeInMillis() - offset);
		return time;
	}

	/**
	 * Parses two "yyyy-MM-dd" dates into day bounds built in the JVM default zone: start at 00:00,
	 * end at 23:59 with zero seconds.
	 */
	public static Map<String, Timestamp> getTime(String startDate, String endDate, String timeZone) {
		Map<String, Timestamp> periodMap = new HashMap<String, Timestamp>();
		String startDateArray[] = startDate.split("-");
		int startYear = Integer.parseInt(startDateArray[0]);
		int startMonth = (Integer.parseInt(startDateArray[1]) - 1);
		int startDay = Integer.parseInt(startDateArray[2]);
		String endDateArray[] = endDate.split("-");
		int endYear = Integer.parseInt(endDateArray[0]);
		int endMonth = (Integer.parseInt(endDateArray[1]) - 1);
		int endDay = Integer.parseInt(endDateArray[2]);

		Calendar startdt = new GregorianCalendar(startYear, startMonth, startDay, 0, 0);
		Calendar enddt = new GregorianCalendar(endYear, endMonth, endDay, 23, 59);

		// getOffset reads the zone's offset at the current moment, so both ends get the same shift
		// even when the range crosses a daylight-saving change.
		int offset = getOffset(timeZone);
		Timestamp startTime = new Timestamp(startdt.getTimeInMillis());
		Timestamp endTime = new Timestamp(enddt.getTimeInMillis());
		startTime = new Timestamp(startdt.getTimeInMillis() - offset);
		endTime = new Timestamp(enddt.getTimeInMillis() - offset);
		periodMap.put("FROM", startTime);
		periodMap.put("TO", endTime);
		return periodMap;
	}

	public static String getCurrentGMTDateTime() {
		Date date = new Date();
		SimpleDateFormat datetimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// The formatter is pinned to a zero-offset zone, so the text is the current GMT time
		// whatever the JVM zone is.
		datetimeFormat.setTimeZone(new SimpleTimeZone(0, "GMT"));

		return datetimeFormat.format(date);
	}

	public static String getCurrentGMTDate() {
		Date date = new Date();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		dateFormat.setTimeZone(new SimpleTimeZone(0, "GMT"));

		return dateFormat.format(date);
	}

	/**
	 * No zone is set, so this and getCurrentLocalDate format in the JVM default zone.
	 */
	public static String getCurrentDateTime() {
		Date date = new Date();
		SimpleDateFormat datetimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return datetimeFormat.format(date);

	}

	public static String getCurrentLocalDate() {
		Date date = new Date();
		SimpleDateFormat datetimeFormat = new SimpleDateFormat("yyyy-MM-dd");

		return datetimeFormat.format(date);
	}

	public static Long getSystemTimeFromFileTime(Long fileTime) {

		// Integer division by 10000 turns units of 100 nanoseconds into milliseconds and drops the
		// remainder.
		Long systemTime = fileTime / 10000;

		Calendar calendar = Calendar.getInstance();
		// Months are 0-based, so 11 is December; the quotient is added to the calendar's millis
		// for 31 December 1600 00:00.
		calendar.set(1600, 11, 31, 0, 0, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		calendar.setTimeZone(TimeZone.getTimeZone(getGMTZoneID()));
		Long millis = calendar.getTimeInMillis();

		systemTime = systemTime + millis;

		return systemTime;
	}

	public static Long getSystemTimeFromLong(Long fileTime) {

		Long systemTime = fileTime / 10000;

		Calendar calendar = Calendar.getInstance();
		// Hour 24 rolls over under the lenient calendar to 1 January 1601 00:00, so for the same
		// input this returns 86,400,000 ms more than getSystemTimeFromFileTime.
		calendar.set(1600, 11, 31, 24, 0, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		calendar.setTimeZone(TimeZone.getTimeZone(getGMTZoneID()));
		Long millis = calendar.getTimeInMillis();

		systemTime = systemTime + millis;

		return systemTime;
	}

	public static String getCurrentTimeStamp() {
		Calendar currentDate = Calendar.getInstance();
		// Same output as getCurrentDateTime: the current JVM default-zone time.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String dateNow = formatter.format(currentDate.getTime());

		return dateNow;
	}

	public static String getDateTimePattern() {
		// Digits and colons are not pattern letters, so "00:00:00" prints literally and every
		// formatted date reads as midnight.
		return "yyyy-MM-dd 00:00:00";
	}

	public static String getGMTZoneID() {
		return "GMT";
	}

	/**
	 * True when the argument falls on the same default-zone day as now minus the JVM zone offset;
	 * the argument is truncated to midnight in place.
	 */
	public static boolean compareCurrentTime(Timestamp timeStamp) {
		Calendar cal = Calendar.getInstance();
		int offset = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
		Timestamp currentTime = new Timestamp(System.currentTimeMillis() - offset);
		currentTime = setZero(currentTime);
		timeStamp = setZero(timeStamp);
		return (currentTime.compareTo(timeStamp) == 0);

	}

	/**
	 * Formats the epoch (time 0) in the given zone, so "GMT+05:30" gives "1970-01-01 05:30:00.0";
	 * an unknown id falls back to GMT under TimeZone.getTimeZone.
	 */
	public static String getDefaultTime(String timeZone) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
		sdf.setTimeZone(TimeZone.getTimeZone(timeZone));
		return sdf.format(new Date(0));
	}

	public static String getDefaultTime(String timeZone, String dateFormat) {
		SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
		sdf.setTimeZone(TimeZone.getTimeZone(timeZone));
		return sdf.format(new Date(0));
	}

	public static String getSimpleDateFormat(Date date) throws Exception {
		// Uses the JVM default zone and locale, so month names and the AM/PM marker follow the
		// default locale.
		String dateFormat = "MMM dd,yyyy hh:mm:ss a";
		SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);

		return sdf.format(date);
	}

	/**
	 * Milliseconds east of GMT at the current moment. "Local" means the JVM default zone; any
	 * other id uses its raw offset, plus daylight savings when now is in daylight time, so
	 * "GMT+05:30" gives 19800000. Unknown ids fall back to GMT and give 0, and null throws.
	 */
	public static int getOffset(String timeZone) {
		if (timeZone.equals("Local")) {
			int offset = 0;
			Calendar cal = Calendar.getInstance();
			offset = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
			return offset;
		} else {
			TimeZone offtime_zone = TimeZone.getTimeZone(timeZone);
			int rawOffset = offtime_zone.getRawOffset();
			if (offtime_zone.inDaylightTime(new Date())) {
				rawOffset = rawOffset + offtime_zone.getDSTSavings();
			}
			return rawOffset;
		}
	}

	/**
	 * Offset of the JVM default zone now, in milliseconds.
	 */
	public static int getOffset() {
		return getOffset("Local");
	}

	public static String formatDate(String time, int offset, String format) {
		// Timestamp.valueOf needs "yyyy-[m]m-[d]d hh:mm:ss[.f...]" and throws
		// IllegalArgumentException otherwise. The offset in ms is added and the result is
		// formatted in the JVM default zone.
		Timestamp timeStamp = Timestamp.valueOf(time);
		Date date = new Date(timeStamp.getTime() + offset);
		return formatDate(date, format);
	}

	public static String formatDate(Date date, String dateFormat) {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat);
		String formattedDate = simpleDateFormat.format(date);
		return formattedDate;
	}

	public static Date parseString(String date, String format) throws Exception {
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		// Throws ParseException when the text does not match; parsing is lenient by default.
		return sdf.parse(date);
	}

	public static Timestamp getCurrentDate() {
		Date today = new Date();
		Calendar cal = Calendar.getInstance();
		int offset = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
		// Shifts now back by the JVM zone offset before truncating, so the result is midnight of
		// the GMT date as read by the default zone's fields.
		Timestamp date = new Timestamp(today.getTime() - offset);
		date = setZero(date);
		return date;
	}

	public static Timestamp getTimeStamp(String date, String format) {

		Timestamp ts = null;
		try {
			// On a parse failure, prints the stack trace and returns null.
			Date parsedDate = new SimpleDateFormat(format).parse(date);
			ts = new Timestamp(parsedDate.getTime());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ts;
	}

	public static Timestamp getCurrentTimeStamp(boolean isGMTTimeStamp, String format) {
		Timestamp ts = null;
		try {
			SimpleDateFormat fmt = new SimpleDateFormat(TimeUtil.TIMESTAMP_DBFORMAT_24HRS);
			if (isGMTTimeStamp) {
				fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
			}
			// The current time is rendered as "yyyy-MM-dd HH:mm:ss" in GMT or the JVM zone, then
			// parsed back in the default zone with the caller's pattern. parse reads only a
			// leading match, so "yyyy-MM-dd" keeps the date and drops the time; a pattern that
			// does not fit gives null.
			String currentDate = fmt.format(new Timestamp(System.currentTimeMillis()));
			Date date = new SimpleDateFormat(format).parse(currentDate);
			ts = new Timestamp(date.getTime());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ts;
	}

	public static String formatTimeStamp(String format, Timestamp ts) {
		String formattedTimeStamp = null;
		try {
			// Null on any failure, such as an invalid pattern or a null Timestamp.
			formattedTimeStamp = new SimpleDateFormat(format).format(ts);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return formattedTimeStamp;
	}

	/**
	 * Adds the JVM zone's current offset; converToGMT subtracts it, so the two undo each other
	 * apart from the sub-second part, which both clear. A null argument comes back null after a
	 * printed NullPointerException.
	 */
	public static Timestamp converToLocalTimeZone(Timestamp ts) {
		try {
			Calendar cal = Calendar.getInstance();
			int offset = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
			ts = new Timestamp(ts.getTime() + offset);
			ts.setNanos(0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ts;
	}

	public static Timestamp converToGMT(Timestamp ts) {
		try {
			Calendar cal = Calendar.getInstance();
			int offset = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
			ts = new Timestamp(ts.getTime() - offset);
			ts.setNanos(0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ts;
	}

	public static String getHeaderStringFormat() {
		// Gives "MMM dd,yyyy hh:mm a": the header date and time patterns joined by a space.
		return TimeUtil.DATEFORMAT_HEADER_STRING + ' ' + TimeUtil.TIMEFORMAT_HEADER_STRING;
	}

	public static String getDateFromTimeStamp(Long timeStamp) {

		Date date = new Date(timeStamp);
		SimpleDateFormat datetimeFormat = new SimpleDateFormat(TimeUtil.TIMESTAMP_DBFORMAT_24HRS);
		// Epoch millis rendered in GMT.
		datetimeFormat.setTimeZone(new SimpleTimeZone(0, "GMT"));

		return datetimeFormat.format(date);
	}

	public static String getDateFromTimeStamp(Long timeStamp, String timeZone) {

		int offset = getOffset(timeZone);
		// Adding the zone offset and formatting in GMT yields the zone's wall clock, so 0 with
		// "GMT+05:30" gives "1970-01-01 05:30:00".
		Date date = new Date(timeStamp + offset);
		SimpleDateFormat datetimeFormat = new SimpleDateFormat(TimeUtil.TIMESTAMP_DBFORMAT_24HRS);
		datetimeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

		return datetimeFormat.format(date);
	}

	public static String getFormattedDate(Long timeStamp) {

		Date date = new Date(timeStamp);
		// UTC time followed by a literal Z.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss 'Z'");
		sdf.setTimeZone(new SimpleTimeZone(0, "UTC"));
		return sdf.format(date);
	}

	public static String getDateFromTimeStamp(String timeStamp, String timeZone) {

		int offset = getOffset(timeZone);
		// Timestamp.valueOf reads the string as a JVM default-zone time; the value is shifted
		// forward by the zone offset and formatted in GMT.
		Timestamp timeStamp1 = Timestamp.valueOf(timeStamp);
		Date date = new Date(timeStamp1.getTime() + offset);
		SimpleDateFormat datetimeFormat = new SimpleDateFormat(TimeUtil.TIMESTAMP_DBFORMAT_24HRS);
		datetimeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

		return datetimeFormat.format(date);
	}

	public static String getGmtDateFromTimeStamp(String timeStamp, String timeZone) {

		int offset = getOffset(timeZone);
		Timestamp timeStamp1 = Timestamp.valueOf(timeStamp);
		// Parsing and formatting both use the JVM default zone, so only the subtraction changes
		// the text. "2024-03-05 10:00:00" with "GMT+05:30" gives "2024-03-05 04:30:00" unless a
		// daylight-saving switch falls in between.
		Date date = new Date(timeStamp1.getTime() - offset);
		SimpleDateFormat datetimeFormat = new SimpleDateFormat(TimeUtil.TIMESTAMP_DBFORMAT_24HRS);
		String gmtTime = datetimeFormat.format(date);
		return gmtTime;
	}

	/**
	 * A null pattern uses the fixed ISO form. Otherwise each space becomes a quoted T and a quoted
	 * Z is appended, so "yyyy-MM-dd HH:mm:ss" becomes "yyyy-MM-dd'T'HH:mm:ss'Z'". The Z is literal
	 * text and the date is formatted in the JVM default zone.
	 */
	public static String getISO8601StringForDate(Date date, String timeFormat) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		if (timeFormat != null) {
			timeFormat = timeFormat.replace(SEPERATOR, "'T'");
			timeFormat = timeFormat + "'Z'";
			dateFormat = new SimpleDateFormat(timeFormat);
		}
		String time = dateFormat.format(date);
		return time;

	}

	public static String getOffsetForTimeZone(String timeZone) {
		TimeZone offtime_zone = TimeZone.getTimeZone(timeZone);
		int rawOffset = offtime_zone.getRawOffset();
		if (offtime_zone.inDaylightTime(new Date())) {
			rawOffset = rawOffset + offtime_zone.getDSTSavings();
		}
		String tempTimeZone = "";
		// Integer division truncates toward zero, so -12600000 ms gives hour -3 and minute 210 %
		// 60 = 30, shown as "-03:30"; minutes other than zero are appended unpadded.
		int hour = rawOffset / (60 * 60 * 1000);
		int minute = Math.abs(rawOffset / (60 * 1000)) % 60;
		tempTimeZone = "+";
		if (rawOffset < 0) {
			tempTimeZone = "-";

		}
		if (Math.abs(hour) < 10) {
			tempTimeZone = tempTimeZone + "0" + Math.abs(hour);
		} else {
			tempTimeZone = tempTimeZone + Math.abs(hour);
		}

		String minuteString = "";
		if (minute == 0) {
			minuteString = "00";
		} else {
			minuteString += minute;
		}

		tempTimeZone = tempTimeZone + ":" + minuteString;
		return tempTimeZone;

	}

	public static String getTodayDate(String format) {
		String DATE_FORMAT = new String(format);

		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DATE_FORMAT);
		// The formatter is pinned to GMT, so the result is the current GMT date or time in the
		// given pattern, whichever calendar is picked below.
		simpleDateFormat.setTimeZone(new SimpleTimeZone(0, "GMT"));
		Calendar calendar = null;
		if (TimeZone.getDefault().getOffset(System.currentTimeMillis()) > 0) {
			calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+00"));
		} else {
			calendar = Calendar.getInstance();
		}
		return simpleDateFormat.format(calendar.getTime());
	}

	/**
	 * Builds one JSON object per available zone id, ordered by raw offset. SERVER_VALUE holds the
	 * id and CLIENT_VALUE holds the label "(GMT±hh:mm) long name(id)". The long name is the
	 * daylight or standard name for the current date, but the offset shown is the raw one. If an
	 * exception occurs, the stack trace is printed and the objects built so far are returned.
	 */
	public static JSONArray getAvailableTimeZones(Locale locale) {
		JSONArray timeZoneArray = new JSONArray();

		@SuppressWarnings("unused")
		String tzName;
		@SuppressWarnings("unused")
		int rawOffset;

		Date date = new Date();

		JSONObject timeZoneList;

		String name;

		String TimeZoneIds[] = TimeZone.getAvailableIDs();

		try {
			ArrayList<Integer> rawOffsetList = new ArrayList<Integer>();
			ArrayList<String> timeZoneIdList = new ArrayList<String>();
			for (int i = 0; i < TimeZoneIds.length; i++) {
				TimeZone tz = TimeZone.getTimeZone(TimeZoneIds[i]);
				tzName = tz.getDisplayName(tz.inDaylightTime(date), TimeZone.LONG, locale);
				rawOffset = tz.getRawOffset();
				boolean added = false;
				// Insertion sort: each id goes before the first entry with a larger offset, so ids
				// with equal offsets keep their order from getAvailableIDs.
				for (int j = 0; j < rawOffsetList.size(); j++) {
					if (rawOffsetList.get(j) > rawOffset) {
						rawOffsetList.add(j, rawOffset);
						timeZoneIdList.add(j, TimeZoneIds[i]);
						added = true;
						break;
					}
				}
				if (!added) {
					rawOffsetList.add(rawOffset);
					timeZoneIdList.add(TimeZoneIds[i]);
				}
			}

			for (int i = 0; i < timeZoneIdList.size(); i++) {
				// Both lists hold every id once, so the copy refills the whole array in sorted
				// order.
				TimeZoneIds[i] = timeZoneIdList.get(i);
			}

			for (int i = 0; i < TimeZoneIds.length; i++) {

				timeZoneList = new JSONObject();
				TimeZone tz = TimeZone.getTimeZone(TimeZoneIds[i]);
				tzName = tz.getDisplayName(tz.inDaylightTime(date), TimeZone.LONG, locale);
				rawOffset = tz.getRawOffset();

				int hour = rawOffset / (60 * 60 * 1000);

				int minute = Math.abs(rawOffset / (60 * 1000)) % 60;

				timeZoneList.put("SERVER_VALUE", TimeZoneIds[i]);

				String tempTimeZone = "+";
				if (rawOffset < 0) {
					tempTimeZone = "-";

				}
				if (Math.abs(hour) < 10) {
					tempTimeZone = tempTimeZone + "0" + Math.abs(hour);
				} else {
					tempTimeZone = tempTimeZone + Math.abs(hour);
				}

				String minuteString = "";
				if (minute == 0) {
					minuteString = "00";
				} else {
					minuteString += minute;
				}

				tempTimeZone = tempTimeZone + ":" + minuteString;

				name = "(GMT" + tempTimeZone + ") " + tzName + "(" + TimeZoneIds[i] + ")";

				timeZoneList.put("CLIENT_VALUE", name);
				timeZoneArray.put(timeZoneList);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return timeZoneArray;
	}

	public static String changeDateTimeFormat(String date, String oldFormat, String newFormat)
	{
		// With a null offset the text is only reformatted, not shifted.
		return changeDateTimeFormat(date, oldFormat, newFormat, null);
	}
	
	public static String changeDateTimeFormat(String date, String oldFormat, String newFormat, String offset) {
		try {
			// On a parse failure or a malformed offset, prints the stack trace and returns the
			// input string unchanged.
			Date date1 = new SimpleDateFormat(oldFormat).parse(date);
			return getDateFromMillis(date1.getTime(), newFormat, offset); //If offSet is null, plain conversion is done without addition/subtraction.

		} catch (Exception ex) {
			ex.printStackTrace();
			return date;
		}

	}
	
	public static String getDateFromMillis(long millis, String format, String offset)
	{
		Date date = new Date(millis);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
        
        if(offset != null)
        {
        	// ZoneOffset.of takes forms such as "+05:30", which adds 19800 seconds; a bad value
        	// throws DateTimeException, which is not caught here. The result is formatted in the
        	// JVM default zone.
        	ZoneOffset zoneOffset = ZoneOffset.of(offset);
        	
        	Calendar calendar = Calendar.getInstance();
        	calendar.setTime(date);
        	 
        	calendar.add(Calendar.SECOND, zoneOffset.getTotalSeconds());
        	date = new Date(calendar.getTimeInMillis());
        }
        
        return simpleDateFormat.format(date);

	}
	
	/**
	 * Greedy breakdown into units, with a month counted as 30 days. A unit is emitted only when
	 * the remainder is strictly greater than it: 90061000 ms gives "1 Days 1 Hours 1 Minutes ",
	 * and exactly 3600000 gives "60 Minutes ". Output ends with a space. 1000 ms or less gives "<
	 * 1 Second", and null gives an empty string after a printed exception.
	 */
	public static String getReadableTimeFormat(Long diff)
	{
		StringBuilder diffString = new StringBuilder("");
		try {

			String[] period = {"Months", "Weeks", "Days", "Hours", "Minutes", "Seconds"};

			HashMap<String, Long> map = new HashMap<String, Long>();
			map.put("Months", 30 * 24 * 3600 * 1000L);
			map.put("Weeks", 7 * 24 * 3600 * 1000L);
			map.put("Days", 24 * 3600 * 1000L);
			map.put("Hours", 3600 * 1000L);
			map.put("Minutes", 60 * 1000L);
			map.put("Seconds", 1000L);

			for (String key : period) {
				Long divisor = map.get(key);
				if (diff > divisor) {
					diffString.append(Math.round(diff / divisor));
					diffString.append(" ");
					diffString.append(key);
					diffString.append(" ");
					diff = diff % divisor;
				}
			}
			if (diffString.toString().length() == 0) {
				diffString.append("< 1 Second");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return diffString.toString();
	}

}
