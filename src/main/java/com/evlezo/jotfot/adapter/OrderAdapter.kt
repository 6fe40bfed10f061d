/*
 * Binds a list of orders to RecyclerView rows built from the order-tracking layout, each row
 * showing the order number, the date part of its timestamp, the currency-prefixed total and the
 * item names with their count. Tapping a row opens OrderDetailActivity with that Order passed in
 * the Intent. The list passed to the constructor is used directly, so later changes to it reach
 * the screen only through add, which also notifies the adapter.
 */
package com.evlezo.jotfot.adapter

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evlezo.jotfot.R
import com.evlezo.jotfot.activity.OrderDetailActivity
import com.evlezo.jotfot.helper.ApiConfig
import com.evlezo.jotfot.helper.Session
import com.evlezo.jotfot.model.Order
import java.util.Arrays

class OrderAdapter(
    val context: Context,
    val activity: Activity,
    private val orderArrayList: ArrayList<Order>
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Inserts at the given index and notifies only that slot, so the position must be between 0
     * and the current size or ArrayList.add throws.
     */
    fun add(position: Int, item: Order) {
        orderArrayList.add(position, item)
        notifyItemInserted(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Only the tracking row holder is ever created here, so every row is bound by the
        // TrackerHolderItems branch below.
        val view = LayoutInflater.from(activity).inflate(R.layout.lyt_trackorder, parent, false)
        return TrackerHolderItems(view)
    }

    override fun onBindViewHolder(holderParent: RecyclerView.ViewHolder, @SuppressLint("RecyclerView") position: Int) {
        if (holderParent is TrackerHolderItems) {
            val order = orderArrayList[position]
            holderParent.tvOrderId.text = activity.getString(R.string.order_number) + order.id
            // Splits on runs of whitespace and keeps the first token, so "A  B" shows "A"; an
            // empty date still yields one empty token, so indexing [0] does not throw.
            val dateTime = order.date_added.split("\\s+".toRegex()).toTypedArray()
            holderParent.tvOrderDate.text = activity.getString(R.string.ordered_on) + dateTime[0]
            // The currency text comes from Session on every bind and goes before the total
            // formatted by ApiConfig.stringFormat.
            holderParent.tvOrderAmount.text = activity.getString(R.string.for_amount_on) + Session(context).getData("currency") + ApiConfig.stringFormat(order.total)
            holderParent.lytMain.setOnClickListener {
               // The whole Order goes in the "model" extra, which requires Order to be
               // Serializable or Parcelable, and "id" is sent empty.
               activity.startActivity(Intent(activity, OrderDetailActivity::class.java)
                   .putExtra("id", "").putExtra("model",order))
            }
            // Collects names in item order, and a null name is kept as an entry, so for names Tea
            // and Cake the label reads "Tea, Cake".
            val itemNames=ArrayList<String?>()
            for (i in 0 until order.items.size){
              itemNames.add(order.items[i].name)
            }
            // item names as a comma-separated list without the surrounding brackets
            holderParent.tvItems.text=Arrays.toString(itemNames.toTypedArray()).replace("]","").replace("[","")
            // The count includes every item entry, even those with a null name, so three items
            // show "3" followed by the item string.
            holderParent.tvTotalItems.text=itemNames.size.toString()+activity.getString(R.string.item)
        } else if (holderParent is ViewHolderLoading) {
            holderParent.progressBar.isIndeterminate = true
        }
    }

    override fun getItemCount(): Int {
        return orderArrayList.size
    }

    /**
     * Row ids are just positions, so they change whenever an item is inserted before a row.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    class TrackerHolderItems(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvOrderId: TextView
        val tvOrderDate: TextView
        val lytMain: RelativeLayout
        val tvOrderAmount:TextView
        val tvItems:TextView
        val tvTotalItems:TextView
        init {
            tvOrderId = itemView.findViewById(R.id.tvOrderId)
            tvOrderDate = itemView.findViewById(R.id.tvOrderDate)
            lytMain = itemView.findViewById(R.id.lytMain)
            tvOrderAmount=itemView.findViewById(R.id.tvOrderAmount)
            tvItems=itemView.findViewById(R.id.tvItems)
            tvTotalItems=itemView.findViewById(R.id.tvTotalItems)
        }
    }

    class ViewHolderLoading(view: View) : RecyclerView.ViewHolder(view) {
        val progressBar: ProgressBar = view.findViewById(R.id.itemProgressbar)
    }


}
