/*
 * Stand-in for kizitonwose CalendarView 1.x (com.kizitonwose.calendarview), which no registry here
 * serves: a RecyclerView that pages horizontally through months. Each month shows the header
 * (cv_monthHeaderResource) and its weeks of day cells (cv_dayViewResource), filled by the binders.
 */
package com.kizitonwose.calendarview

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.kizitonwose.calendarview.model.CalendarMonth
import com.kizitonwose.calendarview.ui.DayBinder
import com.kizitonwose.calendarview.ui.MonthHeaderFooterBinder
import com.kizitonwose.calendarview.ui.ViewContainer
import java.time.DayOfWeek
import java.time.YearMonth

open class CalendarView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    RecyclerView(context, attrs, defStyleAttr) {

    var dayViewResource = 0
    var monthHeaderResource = 0
    var dayBinder: DayBinder<*>? = null
    var monthHeaderBinder: MonthHeaderFooterBinder<*>? = null
    /** Called with the month that comes fully into view. */
    var monthScrollListener: ((CalendarMonth) -> Unit)? = null

    private var months = listOf<CalendarMonth>()
    private var shownMonth: YearMonth? = null

    init {
        val array = context.obtainStyledAttributes(attrs, R.styleable.CalendarView, defStyleAttr, 0)
        dayViewResource = array.getResourceId(R.styleable.CalendarView_cv_dayViewResource, 0)
        monthHeaderResource = array.getResourceId(R.styleable.CalendarView_cv_monthHeaderResource, 0)
        array.recycle()
        // Always horizontal and paged, whereas the library reads cv_orientation and cv_scrollMode
        // from the attributes and defaults to vertical and continuous.
        layoutManager = LinearLayoutManager(context, HORIZONTAL, false)
        PagerSnapHelper().attachToRecyclerView(this)
        addOnScrollListener(object : OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Also called after a layout that changed the months in view; the listener runs
                // outside the scroll callback, so it may change the calendar.
                post { notifyMonthScrolled() }
            }
        })
    }

    fun setup(startMonth: YearMonth, endMonth: YearMonth, firstDayOfWeek: DayOfWeek) {
        months = generateSequence(startMonth) { it.plusMonths(1) }.takeWhile { it <= endMonth }
            .map { CalendarMonth(it, firstDayOfWeek) }.toList()
        adapter = MonthAdapter()
    }

    fun scrollToMonth(month: YearMonth) {
        val position = months.indexOfFirst { it.yearMonth == month }
        if (position >= 0) scrollToPosition(position)
    }

    fun notifyCalendarChanged() {
        adapter?.notifyDataSetChanged()
    }

    private fun notifyMonthScrolled() {
        val position = (layoutManager as LinearLayoutManager).findFirstCompletelyVisibleItemPosition()
        if (position == NO_POSITION || months[position].yearMonth == shownMonth) return
        shownMonth = months[position].yearMonth
        monthScrollListener?.invoke(months[position])
    }

    private class MonthHolder(val layout: LinearLayout) : ViewHolder(layout) {
        var header: ViewContainer? = null
        val weeks = mutableListOf<List<ViewContainer>>()
    }

    @Suppress("UNCHECKED_CAST")
    private inner class MonthAdapter : Adapter<MonthHolder>() {

        override fun getItemCount() = months.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MonthHolder {
            val layout = LinearLayout(context)
            layout.orientation = LinearLayout.VERTICAL
            layout.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            val holder = MonthHolder(layout)
            // Only a header is built, whereas the library also inflates cv_monthFooterResource
            // when it is set.
            if (monthHeaderResource != 0) {
                holder.header = monthHeaderBinder?.create(LayoutInflater.from(context).inflate(monthHeaderResource, layout, false))
                holder.header?.let { layout.addView(it.view) }
            }
            return holder
        }

        override fun onBindViewHolder(holder: MonthHolder, position: Int) {
            val month = months[position]
            holder.header?.let { (monthHeaderBinder as MonthHeaderFooterBinder<ViewContainer>?)?.bind(it, month) }
            val binder = dayBinder as DayBinder<ViewContainer>? ?: return
            while (holder.weeks.size < month.weekDays.size) {
                val row = LinearLayout(context)
                holder.layout.addView(row)
                holder.weeks.add((0 until 7).map {
                    val cell = LayoutInflater.from(context).inflate(dayViewResource, row, false)
                    row.addView(cell, LinearLayout.LayoutParams(0, cell.layoutParams.height, 1f))
                    binder.create(cell)
                })
            }
            holder.weeks.forEachIndexed { index, week ->
                (week[0].view.parent as View).visibility = if (index < month.weekDays.size) View.VISIBLE else View.GONE
                if (index < month.weekDays.size) week.forEachIndexed { day, container -> binder.bind(container, month.weekDays[index][day]) }
            }
        }
    }
}
