/*
 * Stand-in for kizitonwose CalendarView 1.x (com.kizitonwose.calendarview.model), which no registry
 * here serves: a month laid out in weeks, and its days, each owned by this month or by the
 * neighbouring month whose days pad the first and last week.
 */
package com.kizitonwose.calendarview.model

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth

enum class DayOwner { PREVIOUS_MONTH, THIS_MONTH, NEXT_MONTH }

data class CalendarDay(val date: LocalDate, val owner: DayOwner)

/**
 * Builds its own week rows from firstDayOfWeek, unlike the library, whose CalendarMonth receives
 * weekDays from the calendar's configuration.
 */
class CalendarMonth(val yearMonth: YearMonth, firstDayOfWeek: DayOfWeek) {

    /** Whole weeks from the week holding the 1st to the week holding the last day. */
    val weekDays: List<List<CalendarDay>>

    init {
        val first = yearMonth.atDay(1)
        val start = first.minusDays(((first.dayOfWeek.value - firstDayOfWeek.value + 7) % 7).toLong())
        val weeks = (first.toEpochDay() - start.toEpochDay() + yearMonth.lengthOfMonth() + 6) / 7
        weekDays = (0 until weeks).map { week ->
            (0L until 7L).map { day ->
                val date = start.plusDays(week * 7 + day)
                val owner = when {
                    date < first -> DayOwner.PREVIOUS_MONTH
                    date > yearMonth.atEndOfMonth() -> DayOwner.NEXT_MONTH
                    else -> DayOwner.THIS_MONTH
                }
                CalendarDay(date, owner)
            }
        }
    }
}
