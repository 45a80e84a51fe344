/*
 * Builds a month calendar entirely in code: a title row, a weekday row and a 6×7 grid of
 * TextViews. shownMonth, selectedDate, maximumDate, alertDays and showOtherDates are shared state.
 * Every setter and tap changes one of them and then calls refresh(), which redraws all 42 cells
 * and records in cellDays the date each cell holds. Taps look dates up in cellDays, and the
 * constructor's first refresh fills it.
 */
package com.dorvania.yicamera.calendar;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Month calendar: a title with arrows to the previous and next month, the weekday names and six
 * weeks of days. Days after the maximum date cannot be picked, days with alerts carry a dot, the
 * selected day is filled. Picking a day selects it and tells the OnDateChangedListener; the days of
 * the neighbouring months are shown (and can be picked) only with setShowOtherDates(true).
 */
public class MaterialCalendarView extends LinearLayout {

    /**
     * Fill colour of the selected day's circle, and of alert dots on days that are not selected.
     */
    private static final int SELECTED_COLOR = 0xFF61ADFD;

    private final TextView titleView;
    private final TextView previousView;
    private final TextView nextView;
    /**
     * Six weeks of seven cells is enough for any month: a 31-day month that starts on a Saturday
     * spans exactly six rows.
     */
    private final TextView[] dayViews = new TextView[42];
    /**
     * The date each cell held at the last refresh, at the same index as dayViews. onDayClick looks
     * dates up here.
     */
    private final CalendarDay[] cellDays = new CalendarDay[42];
    /**
     * Lookups use CalendarDay's equals and hashCode, so a marked day gets a dot only when an equal
     * CalendarDay fills a cell.
     */
    private final Set<CalendarDay> alertDays = new HashSet<>();

    /** The first day of the month shown. */
    private CalendarDay shownMonth;
    private CalendarDay selectedDate;
    /**
     * Null means there is no upper limit.
     */
    private CalendarDay maximumDate;
    private boolean showOtherDates;
    private OnDateChangedListener listener;

    public MaterialCalendarView(Context context) {
        this(context, null);
    }

    public MaterialCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setBackgroundColor(0xFFFFFFFF);

        LinearLayout titleRow = new LinearLayout(context);
        previousView = createCell(context, "<");
        titleView = createCell(context, "");
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        nextView = createCell(context, ">");
        titleRow.addView(previousView, new LayoutParams(0, dp(44), 1));
        titleRow.addView(titleView, new LayoutParams(0, dp(44), 5));
        titleRow.addView(nextView, new LayoutParams(0, dp(44), 1));
        addView(titleRow);
        previousView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showMonth(addMonths(shownMonth, -1));
            }
        });
        nextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showMonth(addMonths(shownMonth, 1));
            }
        });

        LinearLayout weekRow = new LinearLayout(context);
        // getShortWeekdays is indexed by the Calendar day constants, SUNDAY (1) to SATURDAY (7).
        // The loop uses them directly, so the header starts on Sunday like the grid.
        String[] names = new DateFormatSymbols(Locale.getDefault()).getShortWeekdays();
        for (int i = Calendar.SUNDAY; i <= Calendar.SATURDAY; i++) {
            TextView name = createCell(context, names[i]);
            name.setTextColor(0xFF999999);
            weekRow.addView(name, new LayoutParams(0, dp(32), 1));
        }
        addView(weekRow);

        for (int week = 0; week < 6; week++) {
            LinearLayout row = new LinearLayout(context);
            for (int i = 0; i < 7; i++) {
                // A final copy of the cell index, so each click listener keeps its own cell. Week
                // 2, column 3 gives index 17.
                final int index = week * 7 + i;
                dayViews[index] = createCell(context, "");
                dayViews[index].setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onDayClick(index);
                    }
                });
                row.addView(dayViews[index], new LayoutParams(0, dp(40), 1));
            }
            addView(row);
        }

        Calendar today = Calendar.getInstance();
        showMonth(CalendarDay.of(today.get(Calendar.YEAR), today.get(Calendar.MONTH), 1));
    }

    private TextView createCell(Context context, String text) {
        TextView view = new TextView(context);
        view.setGravity(Gravity.CENTER);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        view.setTextColor(0xFF333333);
        view.setText(text);
        return view;
    }

    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    /**
     * clear() drops the time fields, and Calendar rolls an out-of-range month over. Month 11 plus
     * 1 sets month 12, which reads back as month 0 of the next year; month 0 minus 1 gives month
     * 11 of the year before.
     */
    private static CalendarDay addMonths(CalendarDay month, int count) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(month.getYear(), month.getMonth() + count, 1);
        return CalendarDay.of(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), 1);
    }

    private void showMonth(CalendarDay month) {
        // Normalises any day to the first of its month, so shownMonth always holds day 1.
        shownMonth = CalendarDay.of(month.getYear(), month.getMonth(), 1);
        refresh();
    }

    private boolean isSelectable(CalendarDay day) {
        // The maximum date itself can still be picked; only days strictly after it cannot.
        return maximumDate == null || !day.isAfter(maximumDate);
    }

    private void refresh() {
        // Months are zero-based, so adding 1 gives the printed number: month 0 shows as "-01".
        titleView.setText(String.format(Locale.getDefault(), "%d-%02d", shownMonth.getYear(), shownMonth.getMonth() + 1));
        // The next arrow stays enabled while the first of the next month is not after the maximum.
        // With a maximum on the 15th of month M, showing M disables it, while showing M-1 keeps it
        // on.
        nextView.setEnabled(maximumDate == null || !addMonths(shownMonth, 1).isAfter(maximumDate));
        nextView.setAlpha(nextView.isEnabled() ? 1f : 0.3f);

        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        // With the first on a Wednesday, DAY_OF_WEEK is 4 and the next step adds 1 − 4 = −3 days.
        // When the first is a Sunday, it adds 0.
        calendar.set(shownMonth.getYear(), shownMonth.getMonth(), 1);
        // The grid starts on the Sunday on or before the first of the month.
        calendar.add(Calendar.DAY_OF_MONTH, Calendar.SUNDAY - calendar.get(Calendar.DAY_OF_WEEK));
        for (int i = 0; i < dayViews.length; i++) {
            CalendarDay day = CalendarDay.of(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH));
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            cellDays[i] = day;
            TextView view = dayViews[i];
            // Compares only the month. A six-week grid never holds another month with the same
            // number, so the year needs no check.
            boolean inMonth = day.getMonth() == shownMonth.getMonth();
            boolean selectable = isSelectable(day);
            view.setText(String.valueOf(day.getDay()));
            // INVISIBLE rather than GONE keeps the space of empty cells, so the weekday columns
            // stay aligned.
            view.setVisibility(inMonth || showOtherDates ? VISIBLE : INVISIBLE);
            view.setEnabled(selectable && (inMonth || showOtherDates));
            boolean selected = day.equals(selectedDate);
            if (selected) {
                view.setTextColor(0xFFFFFFFF);
            } else if (!selectable || !inMonth) {
                view.setTextColor(0xFFBBBBBB);
            } else {
                view.setTextColor(0xFF333333);
            }
            // Draws a 34 dp circle behind the selected day. Every other cell has its background
            // cleared, so an earlier selection does not linger.
            view.setBackground(selected ? oval(SELECTED_COLOR, 34) : null);
            // Places a 4 dp alert dot below the number. It is white on the filled selection so it
            // stays visible, and blue otherwise.
            view.setCompoundDrawablesWithIntrinsicBounds(null, null, null,
                    alertDays.contains(day) ? oval(selected ? 0xFFFFFFFF : SELECTED_COLOR, 4) : null);
        }
    }

    private ShapeDrawable oval(int color, int sizeDp) {
        ShapeDrawable drawable = new ShapeDrawable(new OvalShape());
        drawable.getPaint().setColor(color);
        drawable.setIntrinsicWidth(dp(sizeDp));
        drawable.setIntrinsicHeight(dp(sizeDp));
        return drawable;
    }

    private void onDayClick(int index) {
        CalendarDay day = cellDays[index];
        // Ignores an empty cell or a day past the maximum, so a tap never selects a blocked day.
        if (day == null || !isSelectable(day)) {
            return;
        }
        selectedDate = day;
        // A tap on a neighbouring-month day switches the grid to that month before the listener
        // runs.
        if (day.getMonth() != shownMonth.getMonth() || day.getYear() != shownMonth.getYear()) {
            showMonth(day);
        } else {
            refresh();
        }
        if (listener != null) {
            listener.onDateChanged(this, day);
        }
    }

    /** Selects the day and shows its month; the listener is not told. */
    public void setSelectedDate(CalendarDay date) {
        selectedDate = date;
        // A null date clears the selection and keeps the shown month.
        if (date != null) {
            showMonth(date);
        } else {
            refresh();
        }
    }

    public CalendarDay getSelectedDate() {
        return selectedDate;
    }

    /** Days after this one cannot be picked. */
    public void setMaximumDate(CalendarDay date) {
        // An earlier selection past the new maximum is kept; the refresh only greys out and
        // disables cells.
        maximumDate = date;
        refresh();
    }

    /** Marks the days that have alerts. */
    public void setAlertCalendar(CalendarDay[] days) {
        // Replaces the marked set rather than adding to it; null clears every mark.
        alertDays.clear();
        if (days != null) {
            alertDays.addAll(Arrays.asList(days));
        }
        refresh();
    }

    public void setShowOtherDates(boolean showOtherDates) {
        this.showOtherDates = showOtherDates;
        refresh();
    }

    public void setOnDateChangedListener(OnDateChangedListener listener) {
        this.listener = listener;
    }
}
