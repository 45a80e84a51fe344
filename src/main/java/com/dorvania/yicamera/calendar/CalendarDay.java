/*
 * Holds a calendar day as three ints, with month counted from 0 as java.util.Calendar does, and
 * builds Calendar and Date views of it only on demand. Factories and constructors take the fields
 * from a Calendar, a Date, plain ints or a Parcel. Comparison, equality and hashing use only those
 * three fields, never the cached views. It also renders the day as a compact digit string or as a
 * short display string whose order follows AppConfig.
 */
package com.dorvania.yicamera.calendar;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dorvania.yicamera.config.AppConfig;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Immutable day object
 */
@SuppressWarnings("WeakerAccess")
public final class CalendarDay implements Parcelable {
    private final int year;
    private final int month;
    private final int day;

    /**
     * Filled lazily by getCalendar and getDate. Both are transient and left out of the parcel, so
     * a copy rebuilds them from the three fields.
     */
    private transient Calendar calendarCache;
    private transient Date dateCache;

    @NonNull
    public static CalendarDay today() {
        return fromCalendar(CalendarUtils.getInstance());
    }

    @NonNull
    public static CalendarDay of(int year, int month, int day) {
        return new CalendarDay(year, month, day);
    }

    public static CalendarDay fromCalendar(@Nullable Calendar calendar) {
        // A null Calendar gives a null day rather than an exception, and fromDate does the same
        // for a null Date.
        if (calendar == null) {
            return null;
        }

        final int year = CalendarUtils.getYear(calendar);
        final int month = CalendarUtils.getMonth(calendar);
        final int day = CalendarUtils.getDay(calendar);
        return of(year, month, day);
    }

    public static CalendarDay fromDate(@Nullable Date date) {
        if (date == null) {
            return null;
        }
        Calendar calendar = CalendarUtils.getInstance(date);
        return fromCalendar(calendar);
    }

    @Deprecated
    public CalendarDay() {
        this(CalendarUtils.getInstance());
    }

    @Deprecated
    public CalendarDay(Calendar calendar) {
        this(
                CalendarUtils.getYear(calendar),
                CalendarUtils.getMonth(calendar),
                CalendarUtils.getDay(calendar)
        );
    }

    @Deprecated
    public CalendarDay(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }


    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }

    @NonNull
    public Date getDate() {
        if (dateCache == null) {
            dateCache = getCalendar().getTime();
        }
        return dateCache;
    }

    @NonNull
    public Calendar getCalendar() {
        if (calendarCache == null) {
            // The same Calendar instance is returned on every later call, and getDate derives its
            // Date from it once.
            calendarCache = CalendarUtils.getInstance();
            applyTo(calendarCache);
        }
        return calendarCache;
    }

    public void applyTo(Calendar calendar) {
        // clear() drops the time of day and other fields first, so the result is midnight of this
        // day rather than keeping the calendar's earlier hour and minute.
        calendar.clear();
        calendar.set(year, month, day);
    }

    /**
     * Return true if this day is in between the min and max (inclusive).
     */
    public boolean isInRange(
            CalendarDay min,
            CalendarDay max) {
        // A null bound is open, so isInRange(null, null) is true. A day equal to either bound
        // counts as inside.
        return (min == null || !min.isAfter(this)) && (max == null || !max.isBefore(this));
    }

    public boolean isBefore(@NonNull CalendarDay other) {
        // Unlike isAfter, a null argument here returns false instead of throwing.
        if (other == null) {
            return false;
        }
        if (year == other.year) {
            // Fields are compared year, then month, then day, so any earlier month is before
            // whatever the day.
            return month == other.month ? day < other.day : month < other.month;
        }
        return year < other.year;
    }

    public boolean isAfter(@NonNull CalendarDay other) {
        if (other == null) {
            throw new IllegalArgumentException("other cannot be null");
        }

        if (year == other.year) {
            return month == other.month ?
                    day > other.day :
                    month > other.month;
        }

        return year > other.year;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        CalendarDay cal = (CalendarDay) o;
        return (day == cal.day) && (month == cal.month) && (year == cal.year);
    }

    @Override
    public int hashCode() {
        return hashOf(this.year, this.month, this.day);
    }

    private static int hashOf(int year, int month, int day) {
        // Packs the fields as decimal digits, so month 11 and day 31 add 1131 to year times 10000.
        // While month and day stay below 100, distinct days get distinct hashes.
        return year * 10000 + month * 100 + day;
    }

    public String formatCompact() {
        String format = "%d%d%d";
        // Because month is 0-based, month < 9 means the printed month+1 is one digit and needs a
        // leading 0. For month 2 and day 5 the result is the year followed by 0305.
        if (month < 9 && day < 10) {
            format = "%d0%d0%d";
        } else if (month < 9) {
            format = "%d0%d%d";
        } else if (month >= 9 && day < 10) {
            format = "%d%d0%d";
        }

        return String.format(Locale.getDefault(), format, year, month + 1, day);
    }

    public String formatDisplay() {
        // Without day-first order the output is month-day with a dash, otherwise day/month with a
        // slash, so month 2 and day 5 give 03-05 or 05/03.
        if (!AppConfig.isDayFirstFormat) {
            String format = "%d-%d";

            if (month < 9 && day < 10) {
                format = "0%d-0%d";
            } else if (month < 9) {
                format = "0%d-%d";
            } else if (month >= 9 && day < 10) {
                format = "%d-0%d";
            }

            return String.format(format, (month + 1), day);
        } else {
            String format = "%d/%d";

            if (month < 9 && day < 10) {
                format = "0%d/0%d";
            } else if (month < 9) {
                format = "%d/0%d";
            } else if (month >= 9 && day < 10) {
                format = "0%d/%d";
            }

            return String.format(format, day, (month + 1));
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor, which reads three ints left to right
        // as year, month, day.
        dest.writeInt(this.year);
        dest.writeInt(this.month);
        dest.writeInt(this.day);
    }

    public static final Creator<CalendarDay> CREATOR = new Creator<CalendarDay>() {
        @Override
        public CalendarDay createFromParcel(Parcel source) {
            return new CalendarDay(source);
        }

        @Override
        public CalendarDay[] newArray(int size) {
            return new CalendarDay[size];
        }
    };

    public CalendarDay(Parcel in) {
        this(in.readInt(), in.readInt(), in.readInt());
    }
}
