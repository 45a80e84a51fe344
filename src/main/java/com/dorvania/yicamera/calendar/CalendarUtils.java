/*
 * Thin static wrappers over java.util.Calendar that read the year, the month and the day of month
 * in the default time zone.
 */
package com.dorvania.yicamera.calendar;

import java.util.Calendar;
import java.util.Date;

/**
 * Calendar helpers for CalendarDay; months are zero-based as in java.util.Calendar.
 */
public class CalendarUtils {

    public static Calendar getInstance() {
        return Calendar.getInstance();
    }

    /**
     * A null date leaves the calendar at the current time instead of failing.
     */
    public static Calendar getInstance(Date date) {
        Calendar calendar = Calendar.getInstance();
        if (date != null) {
            calendar.setTime(date);
        }
        return calendar;
    }

    public static int getYear(Calendar calendar) {
        return calendar.get(Calendar.YEAR);
    }

    public static int getMonth(Calendar calendar) {
        return calendar.get(Calendar.MONTH);
    }

    public static int getDay(Calendar calendar) {
        // Calendar.DATE is the same field as DAY_OF_MONTH.
        return calendar.get(Calendar.DATE);
    }
}
