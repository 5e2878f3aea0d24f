/*
 * Holds one event row's title view, looked up once per created row so that binding only sets its
 * text.
 */
package com.meldenex.carwrapper.android

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.meldenex.carwrapper.R

class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    val textView_event: TextView = itemView.findViewById(R.id.textView_event)

}
