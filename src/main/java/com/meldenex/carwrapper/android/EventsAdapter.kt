package com.meldenex.carwrapper.android

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.meldenex.carwrapper.R
import com.meldenex.common.model.v2.Event

/**
 * Callers replace data wholesale and must call notifyDataSetChanged afterwards. Each row shows
 * only the event title.
 */
class EventsAdapter(var data: List<Event>) : RecyclerView.Adapter<ViewHolder>() {

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        // Create a new view, which defines the UI of the list item
        val view = LayoutInflater.from(viewGroup.context)
            .inflate(R.layout.item_event, viewGroup, false)

        // attachToRoot is false because RecyclerView attaches the row view itself.
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val event = data[position]

        // Get element from your dataset at this position and replace the
        // contents of the view with that element
        viewHolder.textView_event.text = event.title
    }

    override fun getItemCount() = data.size

}
