package com.evlezo.jotfot.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evlezo.jotfot.R
import com.evlezo.jotfot.model.PinCode

/**
 * Shows the pincodes chosen for a product, one chip each; the list is the screen's own, so its
 * changes show after a notify call.
 */
class PinCodeAdapter(val activity: Activity, private val pinCodes: ArrayList<PinCode>) :
    RecyclerView.Adapter<PinCodeAdapter.PinCodeHolder>() {

    class PinCodeHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvPinCode: TextView = itemView.findViewById(R.id.tvPinCode)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PinCodeHolder {
        return PinCodeHolder(LayoutInflater.from(activity).inflate(R.layout.lyt_pincode_list, parent, false))
    }

    override fun onBindViewHolder(holder: PinCodeHolder, position: Int) {
        // Only the pincode text is bound. A chip has no click handling of its own.
        holder.tvPinCode.text = pinCodes[position].pincode
    }

    override fun getItemCount(): Int {
        // An empty list shows no chips.
        return pinCodes.size
    }
}
