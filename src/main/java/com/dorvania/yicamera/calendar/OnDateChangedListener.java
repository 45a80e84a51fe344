/*
 * Callback for taps. MaterialCalendarView passes itself and the tapped day after redrawing.
 */
package com.dorvania.yicamera.calendar;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Told when the user picks a day on a MaterialCalendarView.
 */
public interface OnDateChangedListener {
    void onDateChanged(@NonNull MaterialCalendarView widget, @Nullable CalendarDay date);
}
