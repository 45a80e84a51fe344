/*
 * Formats, parses and compares times using a fresh SimpleDateFormat or Calendar per call, always
 * with Locale.US and the default time zone, so results change when the phone's zone changes. The
 * parsing helpers turn bad or null text into null or 0 instead of throwing. Day arithmetic first
 * snaps each time to local midnight through dayStart. The cloud service periods build on
 * serviceStart and serviceEnd, which treat a past start as now.
 */
package com.dorvania.yicamera.util;

import com.dorvania.yicamera.calendar.CalendarDay;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date and time helpers. Every time value is epoch milliseconds (callers scale server seconds
 * by 1000 first) and is shown in the phone's current time zone.
 * <ul>
 * <li>"yyyy-MM-dd": day folders, alert and image day keys, dates on screen.</li>
 * <li>"yyyyMMdd": day strings that callers extend with "HHmmss" and parse back.</li>
 * <li>"yyyyMMddHHmmssSSS": names of album files, which AlbumUtil parses back.</li>
 * <li>"yyMMdd": the date part of power schedule times (yyMMddHHmm).</li>
 * </ul>
 * A cloud service runs for a number of months from its start; a start at 0 or in the past means
 * it starts now.
 */
public class TimeUtil {
    /**
     * 24 hours in milliseconds, used only to turn a difference between two midnights into a day
     * count.
     */
    private static final long DAY_MILLIS = 24 * 3600 * 1000L;
    private static final String DAY_KEY = "yyyyMMdd";
    private static final String DATE = "yyyy-MM-dd";
    private static final String DATE_TIME = "yyyy-MM-dd HH:mm";
    private static final String NORMAL = "yyyy-MM-dd HH:mm:ss";
    private static final String FILE_NAME = "yyyyMMddHHmmssSSS";
    private static final String DAY_TIME = "yyyyMMddHHmmss";

    private static String format(String pattern, long millis) {
        // A new formatter is made per call, since SimpleDateFormat keeps mutable state; Locale.US
        // keeps the digits ASCII, so file names and keys parse back.
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(millis));
    }

    /** Returns null when the text does not parse. */
    private static Date parse(String pattern, String text) {
        if (text == null) {
            return null;
        }
        try {
            // SimpleDateFormat.parse reads from the start of the text, so trailing text after a
            // valid date is ignored rather than rejected.
            return new SimpleDateFormat(pattern, Locale.US).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    /** Returns 0 when the text does not parse. */
    private static long parseMillis(String pattern, String text) {
        Date date = parse(pattern, text);
        return date == null ? 0 : date.getTime();
    }

    /**
     * Keeps the date in the default zone and clears every time field, which gives local midnight
     * of that day.
     */
    private static Calendar dayStart(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    // ---- days ----

    /** Calendar days from the day of {@code from} to the day of {@code to}; negative if earlier. */
    public static int daysBetween(long from, long to) {
        // Rounding absorbs daylight-saving days of 23 or 25 hours: a 23-hour gap gives 0.958,
        // which rounds to 1 instead of truncating to 0.
        return (int) Math.round((dayStart(to).getTimeInMillis() - dayStart(from).getTimeInMillis()) / (double) DAY_MILLIS);
    }

    public static long getDayStartMillis(long millis) {
        return dayStart(millis).getTimeInMillis();
    }

    /** Midnight starting the day {@code daysAgo} days before today. */
    public static long getDayStartTime(int daysAgo) {
        Calendar c = dayStart(System.currentTimeMillis());
        // A negative daysAgo moves forward, so -1 gives tomorrow's midnight.
        c.add(Calendar.DATE, -daysAgo);
        return c.getTimeInMillis();
    }

    public static long getTodayStartMillis() {
        return getDayStartTime(0);
    }

    /** The last millisecond of today. */
    public static long getTodayEndTime() {
        // Tomorrow's midnight minus one millisecond, which is 23:59:59.999 today.
        return getDayStartTime(-1) - 1;
    }

    public static long getCurrentTime() {
        return System.currentTimeMillis();
    }

    public static long getTimestamp() {
        return System.currentTimeMillis();
    }

    public static boolean isRecordedToday(long millis) {
        // Zero or negative times count as not recorded, rather than as a day in 1970.
        return millis > 0 && daysBetween(millis, System.currentTimeMillis()) == 0;
    }

    /** 0 for Sunday up to 6 for Saturday. */
    public static int getDayOfWeek(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        // Calendar counts Sunday as 1 up to Saturday as 7, so subtracting 1 gives 0 to 6.
        return c.get(Calendar.DAY_OF_WEEK) - 1;
    }

    public static int getHourOfDay(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        return c.get(Calendar.HOUR_OF_DAY);
    }

    /** Day key times 100 plus the hour, e.g. 2024011523 for 23:xx on 2024-01-15. */
    public static long getHeaderId(long millis) {
        // Multiplying the eight-digit day by 100 leaves two decimal places for the hour 0 to 23,
        // so the ids sort by day and then by hour.
        return Long.parseLong(format(DAY_KEY, millis)) * 100 + getHourOfDay(millis);
    }

    public static CalendarDay toCalendarDay(long millis) {
        return CalendarDay.fromDate(new Date(millis));
    }

    // ---- day strings (yyyyMMdd) and the yyyyMMddHHmmss times built from them ----

    public static String today() {
        return format(DAY_KEY, System.currentTimeMillis());
    }

    /**
     * The day after ({@code later}) or before the given day, as yyyyMMdd. The later day never
     * goes past today, the last day the calendar offers.
     */
    public static String getAdjacentDate(boolean later, long dayMillis) {
        Calendar c = dayStart(dayMillis);
        c.add(Calendar.DATE, later ? 1 : -1);
        // Clamping to now means that a later day beyond today formats as today again; the earlier
        // day is never clamped.
        long millis = Math.min(c.getTimeInMillis(), System.currentTimeMillis());
        return format(DAY_KEY, millis);
    }

    /** The same for a day picked on the calendar. */
    public static String getAdjacentDate(boolean later, CalendarDay day) {
        // Uses the day's Date in the default zone, so it goes through the same midnight step and
        // clamp.
        return getAdjacentDate(later, day.getDate().getTime());
    }

    public static long parseTimeMillis(String dayTime) {
        // Expects 14 digits, such as a yyyyMMdd key followed by HHmmss; anything that does not
        // parse gives 0.
        return parseMillis(DAY_TIME, dayTime);
    }

    // ---- yyyy-MM-dd ----

    public static String formatDate(long millis) {
        return format(DATE, millis);
    }

    public static Date parseDate(String date) {
        return parse(DATE, date);
    }

    /** "start - end" as two dates. */
    public static String formatDateRange(long start, long end) {
        return formatDate(start) + " - " + formatDate(end);
    }

    // ---- other dates and times ----

    /** yyMMdd, the date prefix of a power schedule time. */
    public static String formatShortDate(long millis) {
        return format("yyMMdd", millis);
    }

    public static String formatMonthDay(long millis) {
        return format("MM-dd", millis);
    }

    /** The day {@code days} days before today, as MM-dd. */
    public static String getDateBeforeDays(int days) {
        // Reuses getDayStartTime, so 0 is today and 1 is yesterday.
        return formatMonthDay(getDayStartTime(days));
    }

    public static String formatDateTime(long millis) {
        return format(DATE_TIME, millis);
    }

    public static String formatToNormalStyle(long millis) {
        return format(NORMAL, millis);
    }

    public static String formatToTimeStyle(long millis) {
        return format("MM-dd HH:mm", millis);
    }

    public static String formatTime(long millis) {
        return format("HH:mm:ss", millis);
    }

    public static String formatHourMinute(long millis) {
        return format("HH:mm", millis);
    }

    /** A whole hour of the day, e.g. 8 gives "08:00". */
    public static String formatHour(int hour) {
        return String.format(Locale.US, "%02d:00", hour);
    }

    /** A length of time as mm:ss, or H:mm:ss from one hour on. */
    public static String formatDuration(long millis) {
        // Fractions of a second are dropped: 3725000 ms is 3725 s and gives 1:02:05, while 65000
        // ms gives 01:05.
        long seconds = millis / 1000;
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /** The GMT offset and the ID of a zone the app's list does not name, e.g. "GMT+08:00,Asia/Shanghai". */
    public static String formatTimeZone(String id) {
        // The offset is taken at this moment, so daylight saving is included; it is converted from
        // milliseconds to minutes.
        int offset = TimeZone.getTimeZone(id).getOffset(System.currentTimeMillis()) / 60000;
        char sign = offset < 0 ? '-' : '+';
        // The sign is taken before abs, so the hours and minutes split cleanly: -330 minutes gives
        // GMT-05:30.
        offset = Math.abs(offset);
        return String.format(Locale.US, "GMT%c%02d:%02d,%s", sign, offset / 60, offset % 60, id);
    }

    // ---- file names ----

    public static String formatFileTime(long millis) {
        return format(FILE_NAME, millis);
    }

    // ---- album headers ----

    /**
     * The today or yesterday label for an album date text ("yyyy/MM/dd ..." or "dd/MM/yyyy ..."),
     * or "" for any other day.
     */
    public static String getTodayOrYesterday(String todayLabel, String yesterdayLabel, String dateText) {
        if (dateText == null) {
            return "";
        }
        long now = System.currentTimeMillis();
        if (isSameAlbumDay(dateText, now)) {
            return todayLabel;
        }
        // getDayStartTime(1) is yesterday's midnight, which formats as yesterday's date for the
        // prefix check.
        if (isSameAlbumDay(dateText, getDayStartTime(1))) {
            return yesterdayLabel;
        }
        return "";
    }

    private static boolean isSameAlbumDay(String dateText, long millis) {
        // Only the leading date is compared, so any time after it is ignored; both the year-first
        // and the day-first layouts are tried.
        return dateText.startsWith(format("yyyy/MM/dd", millis)) || dateText.startsWith(format("dd/MM/yyyy", millis));
    }

    // ---- cloud service periods ----

    /** The start of a service from {@code start}, or from now when that has passed. */
    public static long serviceStart(long start) {
        // Zero or any past start becomes the current time, and a future start is kept.
        return Math.max(start, System.currentTimeMillis());
    }

    /**
     * The end of a service of {@code months} months from {@code start}. With {@code lastDay} it
     * is the last day covered, one day before the same date {@code months} months on.
     */
    public static long serviceEnd(int months, long start, boolean lastDay) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(serviceStart(start));
        // Calendar.add clamps to the month's last day, so a start on the 31st of a month followed
        // by a 30-day month ends on the 30th.
        c.add(Calendar.MONTH, months);
        if (lastDay) {
            // With lastDay, for example, 12 months from the 15th ends on the 14th a year later,
            // the final day still covered.
            c.add(Calendar.DATE, -1);
        }
        return c.getTimeInMillis();
    }

    public static String formatServiceStart(int months, long start, boolean lastDay) {
        return formatDate(serviceStart(start));
    }

    public static String formatServiceEnd(int months, long start, boolean lastDay) {
        return formatDate(serviceEnd(months, start, lastDay));
    }

    /** The service period, "start - end", of a service of {@code months} months. */
    public static String formatServiceTime(int months, long start, boolean lastDay) {
        // serviceEnd applies serviceStart again itself, so a past start gives now for both ends of
        // the period.
        return formatDate(serviceStart(start)) + " - " + formatDate(serviceEnd(months, start, lastDay));
    }

    /** The end date of a service of {@code months} months bought now. */
    public static String formatEndDate(int months, boolean lastDay) {
        // A start of 0 means the service starts now, and lastDay is passed through unchanged.
        return formatServiceEnd(months, 0L, lastDay);
    }

    /** The period of a trial of {@code months} months starting now. */
    public static String formatTrialPeriod(int months) {
        // lastDay false makes the end the same date months later, not the day before it.
        return formatServiceTime(months, 0L, false);
    }

    // ---- server and device times ----

    /** "yyyy-MM-dd HH:mm:ss" to millis; 0 when it does not parse. */
    public static long parseTimeString(String time) {
        return parseMillis(NORMAL, time);
    }

    /**
     * The start of a cloud video segment, from the time its file name starts with: epoch
     * seconds, or milliseconds when 13 digits or more. 0 when the name has no leading digits.
     */
    public static long parseTimeFromUrl(String url) {
        if (url == null) {
            return 0;
        }
        String name = url;
        // The query string is cut off first, so a '/' inside it cannot hide the file name.
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        // lastIndexOf returns -1 when there is no slash, and -1 plus 1 is 0, so such a value is
        // taken whole.
        name = name.substring(name.lastIndexOf('/') + 1);
        int end = 0;
        // At most 13 digits are read, which is enough for millisecond times and small enough that
        // parseLong cannot overflow.
        while (end < name.length() && end < 13 && Character.isDigit(name.charAt(end))) {
            end++;
        }
        if (end == 0) {
            return 0;
        }
        long value = Long.parseLong(name.substring(0, end));
        // For ".../1700000000_a.mp4?x=1" the name is 1700000000_a.mp4; its ten leading digits are
        // seconds, and the result is 1700000000000.
        return end >= 13 ? value : value * 1000;
    }

    /**
     * A camera keeping UTC reads and writes its timeline in UTC wall time, which the camera SDK
     * turns into millis in the phone's zone. Phone times are shifted by the phone's UTC offset
     * for such a camera and kept as they are for the others.
     */
    public static long toDeviceTime(long millis, boolean deviceUtc) {
        // getOffset at the given instant includes daylight saving: on a phone at UTC+8, a reading
        // of 12:00 local becomes the instant eight hours earlier.
        return deviceUtc ? millis - TimeZone.getDefault().getOffset(millis) : millis;
    }

    public static long fromDeviceTime(long millis, boolean deviceUtc) {
        // The inverse of toDeviceTime, using the offset at the same instant.
        return deviceUtc ? millis + TimeZone.getDefault().getOffset(millis) : millis;
    }

    /** The phone's current UTC offset in whole hours for a UTC camera, 0 for the others. */
    public static int getUtcOffsetHour(boolean deviceUtc) {
        // Integer division truncates, so a phone at UTC+5:30 gives 5 and one at UTC-3:30 gives -3.
        return deviceUtc ? TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000 : 0;
    }

    /** The UTC-time flag as the camera connection takes it. */
    public static boolean toFlag(boolean deviceUtc) {
        return deviceUtc;
    }
}
