/*
 * Feeds an array of stock unit names to a spinner, building each row from lyt_spinner_item and
 * showing the name in its tvMeasurement text view.
 */
package com.evlezo.jotfot.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.evlezo.jotfot.R

class SpinnerAdapter(internal var activity: Activity, private val stockUnitNames: Array<String?>) : ArrayAdapter<String?>(activity, R.layout.lyt_spinner_item, R.id.tvMeasurement, stockUnitNames) {
    private val inflater: LayoutInflater = LayoutInflater.from(activity)
    override fun getCount(): Int {
        return stockUnitNames.size
    }

    override fun getItem(position: Int): String? {
        return stockUnitNames[position]
    }

    /**
     * Positions double as ids, so the row at position 3 gets id 3.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Inflates a fresh row on every call and sets its text to the name at that position.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view: View = inflater.inflate(R.layout.lyt_spinner_item, null)
        val stockName: TextView = view.findViewById(R.id.tvMeasurement)
        stockName.text = stockUnitNames[position]
        return view
    }
}
