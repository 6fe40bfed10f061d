/*
 * Draws a list of TrackTimeLine rows. Each holder looks up its four text views once, and each bind
 * copies date, status, activity and location into them as given, with no formatting. The list is
 * held by reference.
 */
package com.evlezo.jotfot.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evlezo.jotfot.R
import com.evlezo.jotfot.model.TrackTimeLine

/**
 * The tracking timeline of an order item: one row per activity, in the order the server sends.
 */
class OrderTimeLineAdapter(val activity: Activity, private val timeLines: ArrayList<TrackTimeLine>) :
    RecyclerView.Adapter<OrderTimeLineAdapter.TimeLineHolder>() {

    /**
     * The lookups happen only when RecyclerView creates a holder; recycled holders reuse them.
     */
    class TimeLineHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvDate: TextView = itemView.findViewById(R.id.tvTimeLineDate)
        val tvStatus: TextView = itemView.findViewById(R.id.tvTimeLineStatus)
        val tvActivity: TextView = itemView.findViewById(R.id.tvTimeLineActivity)
        val tvLocation: TextView = itemView.findViewById(R.id.tvTimeLineLocation)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TimeLineHolder {
        return TimeLineHolder(LayoutInflater.from(activity).inflate(R.layout.lyt_order_timeline, parent, false))
    }

    override fun onBindViewHolder(holder: TimeLineHolder, position: Int) {
        // The list is the caller's own, so any change made to it shows only after a notify call on
        // this adapter.
        val timeLine = timeLines[position]
        holder.tvDate.text = timeLine.date
        holder.tvStatus.text = timeLine.status
        holder.tvActivity.text = timeLine.activity
        holder.tvLocation.text = timeLine.location
    }

    override fun getItemCount(): Int {
        // An empty list gives no rows and no placeholder.
        return timeLines.size
    }
}
