/*
 * Returns the week's days starting on the default locale's first day. For a Sunday-first locale,
 * ordinal 6 splits the array into SUNDAY and MONDAY..SATURDAY, which joins as SUNDAY through
 * SATURDAY.
 */
@file:JvmName("CalendarActivityKt")

package com.meldenex.carwrapper.android

import java.time.DayOfWeek
import java.time.temporal.WeekFields
import java.util.Locale

fun daysOfWeekFromLocale(): Array<DayOfWeek> {
    val weekForField = WeekFields.of(Locale.getDefault())
    val firstDayOfWeek = weekForField.firstDayOfWeek
    var days = DayOfWeek.values()
    // Order `days` so that `firstDayOfWeek` is at the start
    // of the list.
    if (firstDayOfWeek != DayOfWeek.MONDAY) {
        val rhs = days.sliceArray(firstDayOfWeek.ordinal..days.indices.last)
        val lhs = days.sliceArray(0 until firstDayOfWeek.ordinal)
        days = rhs + lhs
    }
    return days
}
