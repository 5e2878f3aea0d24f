/*
 * Holds the day number text and the event dot of one calendar cell, looked up once when the cell's
 * view is created.
 */
package com.meldenex.carwrapper.android

import android.view.View
import android.widget.TextView
import com.kizitonwose.calendarview.ui.ViewContainer
import com.meldenex.carwrapper.R

class DayViewContainer(view: View) : ViewContainer(view) {
    var calendarDayText: TextView = view.findViewById(R.id.calendarDayText)
    var dotView: View = view.findViewById(R.id.calendarDayDot)
}
