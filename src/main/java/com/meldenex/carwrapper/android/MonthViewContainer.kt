/*
 * Holds the weekday legend row of a month header, whose child TextViews the header binder labels.
 */
package com.meldenex.carwrapper.android

import android.view.View
import android.widget.LinearLayout
import com.kizitonwose.calendarview.ui.ViewContainer
import com.meldenex.carwrapper.R

class MonthViewContainer(view: View) : ViewContainer(view) {
    val legendLayout: LinearLayout = view.findViewById(R.id.legendLayout)
}
