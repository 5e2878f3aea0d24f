/*
 * Stand-in for the view properties that the retired Kotlin Android Extensions compiler plugin
 * generated from res/layout/activity_calendar.xml: each is a findViewById on the activity.
 */
package kotlinx.android.synthetic.main.activity_calendar

import android.app.Activity
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.kizitonwose.calendarview.CalendarView
import com.meldenex.carwrapper.R

/**
 * Each access calls findViewById again, while the plugin's properties cached views per activity.
 */
val Activity.calendarView: CalendarView get() = findViewById(R.id.calendarView)
val Activity.recyclerView_events: RecyclerView get() = findViewById(R.id.recyclerView_events)
val Activity.textView_noEvents: TextView get() = findViewById(R.id.textView_noEvents)
val Activity.textView_day: TextView get() = findViewById(R.id.textView_day)
