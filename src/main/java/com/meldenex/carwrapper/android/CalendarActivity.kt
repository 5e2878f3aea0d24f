/*
 * Shows a month calendar spanning a year either side of the current month, with the events for the
 * selected day listed below it. onCreate wires the day and header binders, the scroll listener and
 * the list, and onResume fetches events and groups them by date into eventsMap. Every selection
 * goes through selectDay, which stores selectedDate, makes the calendar rebind all days, and hands
 * that day's events to the adapter. The day binder reads selectedDate and eventsMap at bind time,
 * so both must be set before notifyCalendarChanged runs.
 */
package com.meldenex.carwrapper.android

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.children
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.kizitonwose.calendarview.model.CalendarDay
import com.kizitonwose.calendarview.model.CalendarMonth
import com.kizitonwose.calendarview.model.DayOwner
import com.kizitonwose.calendarview.ui.DayBinder
import com.kizitonwose.calendarview.ui.MonthHeaderFooterBinder
import com.meldenex.carwrapper.R
import com.meldenex.common.api.Api
import com.meldenex.common.api.Response
import com.meldenex.common.api.v2.model.EventListGetRequest
import com.meldenex.common.api.v2.model.EventsListResponse
import com.meldenex.common.model.v2.Event
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.stream.Collectors
import androidx.appcompat.app.AppCompatActivity
import kotlinx.android.synthetic.main.activity_calendar.*

class CalendarActivity : AppCompatActivity() {

    // Created in onCreate before the first selectDay call, so selectDay finds it already set.
    private var eventsAdapter: EventsAdapter? = null
    var selectedDate: LocalDate? = null
    // Events keyed by the date part of their start time; it is null until the first successful
    // fetch or after a failed one, which shows no dots and no events.
    var eventsMap: Map<LocalDate, List<Event>>? = null

    private val dayFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy")
    private val titleFormatter = DateTimeFormatter.ofPattern("MMM yyyy")
    // Read once when the activity is built, so the highlighted day stays the same if the screen is
    // left open past midnight.
    private val today = LocalDate.now()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_calendar)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolBar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val daysOfWeek = daysOfWeekFromLocale()
        val currentMonth = YearMonth.now()

        // Events recycler view
        eventsAdapter = EventsAdapter(mutableListOf())
        recyclerView_events.apply {
            layoutManager = LinearLayoutManager(this@CalendarActivity)
            adapter = eventsAdapter!!
            addItemDecoration(DividerItemDecoration(this@CalendarActivity, RecyclerView.VERTICAL))
        }

        // Day binder
        calendarView.dayBinder = object : DayBinder<DayViewContainer> {
            // Called only when a new container is needed.
            override fun create(view: View) = DayViewContainer(view)

            // Called every time we need to reuse a container.
            override fun bind(container: DayViewContainer, day: CalendarDay) {
                container.calendarDayText.text = day.date.dayOfMonth.toString()

                // Days from neighbouring months that pad the grid are hidden but keep their cell
                // space.
                if (day.owner == DayOwner.THIS_MONTH) {
                    container.calendarDayText.visibility = View.VISIBLE

                    // Today's style wins over selection, so a selected today keeps the filled
                    // style and shows no event dot.
                    if (day.date == today) {
                        container.calendarDayText.setTextColor(resources.getColor(R.color.white))
                        container.calendarDayText.setBackgroundResource(R.drawable.bg_calendar_dot)
                        container.dotView.visibility = View.INVISIBLE
                    } else {
                        if (day.date == selectedDate) {
                            container.calendarDayText.setTextColor(resources.getColor(R.color.calendar_blue))
                            container.calendarDayText.setBackgroundResource(R.drawable.bg_calendar_dot_light)
                            container.dotView.visibility = View.INVISIBLE
                        } else {
                            container.calendarDayText.setTextColor(resources.getColor(R.color.black))
                            container.calendarDayText.background = null
                            // The event dot appears only for ordinary days with at least one
                            // event; a null map or a missing date leaves it hidden.
                            container.dotView.visibility = if (eventsMap?.get(day.date)?.isNotEmpty() == true) View.VISIBLE else View.INVISIBLE
                        }
                    }

                    // Set on every bind because containers are reused for other dates.
                    container.calendarDayText.setOnClickListener {
                        selectDay(day.date)
                    }
                } else {
                    container.calendarDayText.visibility = View.INVISIBLE
                    container.dotView.visibility = View.INVISIBLE
                }
            }
        }

        // Month header binder
        calendarView.monthHeaderBinder = object : MonthHeaderFooterBinder<MonthViewContainer> {
            override fun create(view: View) = MonthViewContainer(view)
            override fun bind(container: MonthViewContainer, month: CalendarMonth) {
                // Setup each header day text if we have not done that already.
                if (container.legendLayout.tag == null) {
                    container.legendLayout.tag = month.yearMonth
                    // Assumes every child is a TextView and there are at most seven, each labelled
                    // with the first three letters of the enum name, such as MON, in locale order.
                    container.legendLayout.children
                        .map { it as TextView }
                        .forEachIndexed { index, tv ->
                            tv.text = daysOfWeek[index].name.substring(0, 3)
                        }
                }
            }
        }

        // Scroll listener
        calendarView.monthScrollListener = {
            supportActionBar?.title = titleFormatter.format(it.yearMonth)
            selectDay(it.yearMonth.atDay(1))
        }

        // Setup the calendar
        calendarView.apply {
            // Twelve months on each side of the current month, with weeks starting on the locale's
            // first day.
            setup(currentMonth.minusMonths(12), currentMonth.plusMonths(12), daysOfWeek.first())
            scrollToMonth(currentMonth)
        }

        // selectedDate is null on a fresh start, so today is selected.
        if (selectedDate == null) selectDay(today)
    }

    override fun onResume() {
        super.onResume()

        // Request server events data
        val api = Api()
        // Runs on every resume, so events are fetched again whenever the screen returns to view.
        api.sendAsync(EventListGetRequest(App.get(this@CalendarActivity).appSettings), object : Api.Listener {
            override fun onApiResponse(resp: Response) {
                // Either a transport error code or an error code inside the payload counts as a
                // failure.
                if (resp.errorCode != 0 || resp.data.errorCode != null) {
                    eventsMap = null
                } else {
                    eventsMap = (resp.data as EventsListResponse).registrations
                        .stream()
                        .collect(Collectors.groupingBy {
                            // Grouping uses the date part only; the single-letter hour, minute and
                            // second fields also accept unpadded values, so 9:5:7 reads as
                            // 09:05:07.
                            LocalDate.parse(it.eventDatetime, DateTimeFormatter.ofPattern("yyyy-MM-dd H:m:s"))
                        })
                }

                // Rebinds the days so the dots match the new map, and lists the selected day's events.
                selectDay(selectedDate ?: today)
            }

            override fun onApiProgress(progress: Float) {}
            override fun onError() {}
        })
    }

    // The toolbar's up arrow behaves like the back button.
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    // Date selection
    private fun selectDay(day: LocalDate) {
        selectedDate = day
        // Rebinds every day so the highlight moves and the dots follow the current map.
        calendarView.notifyCalendarChanged()

        // Show/hide events recycler view or no events text
        val events = eventsMap?.get(day)
        // False when the map is null, the day has no entry, or its list is empty.
        val showList = events?.isNotEmpty() ?: false
        textView_noEvents.visibility = if (showList) View.GONE else View.VISIBLE
        recyclerView_events.visibility = if (showList) View.VISIBLE else View.GONE

        textView_day.text = dayFormatter.format(selectedDate)
        eventsAdapter?.apply {
            // An empty list clears the rows left over from the previous day.
            data = events ?: mutableListOf()
            notifyDataSetChanged()
        }
    }

}
