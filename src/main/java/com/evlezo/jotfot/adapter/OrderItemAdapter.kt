/*
 * Shows the items of one order as rows with price, tax, delivery and shipment details, and drives
 * a per-item checkbox that reads and writes selection state held in class-level fields of
 * OrderDetailActivity: the selected pickup location, AWB and shipment id, the checked ids, the
 * subtotal and weight lists, the update button and the select-all box. Checking a "standard" item
 * locks the selection to its pickup location, and sometimes its AWB, and sets the update button's
 * tag to the next shipping action. notifyDataSetChanged then re-binds every row so each row's
 * checked and enabled state follows that selection. Tapping the track link fetches tracking
 * activities and lists them in a timeline view passed into the constructor.
 */
package com.evlezo.jotfot.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.evlezo.jotfot.R
import com.evlezo.jotfot.activity.OrderDetailActivity
import com.evlezo.jotfot.helper.ApiConfig
import com.evlezo.jotfot.helper.Constant
import com.evlezo.jotfot.helper.Session
import com.evlezo.jotfot.helper.VolleyCallback
import com.evlezo.jotfot.model.OrderItems
import com.evlezo.jotfot.model.TrackTimeLine

import java.util.ArrayList
import java.util.HashMap

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The timeline RecyclerView and its two container layouts come from the host screen. This adapter
 * only makes them visible and swaps the list's adapter. It never hides them or reads them back.
 */
class OrderItemAdapter(
    val activity: Activity,
    val items: ArrayList<OrderItems>,
    private var recyclerViewTrackerTimeLine: RecyclerView,
    private var lytMainTrackerTimeLine: RelativeLayout,
    private var lytTrackerTimeLine: LinearLayout
) : RecyclerView.Adapter<OrderItemAdapter.OrderItemHolder>() {
    val session: Session

    init {
        this.session = Session(activity)
    }

    /**
     * Looks up every child view once, when the row is inflated, so binding a recycled row does no
     * further view lookups. lyt1 and lyt2 are always shown or hidden together, based on the pickup
     * location.
     */
    class OrderItemHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvProductName: TextView
        val tvUnit: TextView
        val tvQuantity: TextView
        val tvPrice: TextView
        val tvDiscountPrice: TextView
        val tvSubTotal: TextView
        val tvTaxPercentage: TextView
        val tvTax: TextView
        val tvDeliveryBoyName: TextView
        val tvActiveStatus: TextView
        val tvPickupLocation: TextView
        val tvShipmentId: TextView
        val tvAwbCode: TextView
        val imgProduct: ImageView
        val checkBoxSelectItem: CheckBox
        val tvTrackItem: TextView
        var lyt1: LinearLayout
        var lyt2: LinearLayout

        init {
            tvProductName = view.findViewById(R.id.tvProductName)
            tvUnit = view.findViewById(R.id.tvUnit)
            tvQuantity = view.findViewById(R.id.tvQuantity)
            tvPrice = view.findViewById(R.id.tvPrice)
            tvDiscountPrice = view.findViewById(R.id.tvDiscountPrice)
            tvSubTotal = view.findViewById(R.id.tvSubTotal)
            tvTaxPercentage = view.findViewById(R.id.tvTaxPercentage)
            tvTax = view.findViewById(R.id.tvTax)
            imgProduct = view.findViewById(R.id.imgProduct)
            tvDeliveryBoyName = view.findViewById(R.id.tvDeliveryBoyName)
            tvActiveStatus = view.findViewById(R.id.tvActiveStatus)
            tvPickupLocation = view.findViewById(R.id.tvPickupLocation)
            tvShipmentId = view.findViewById(R.id.tvShipmentId)
            tvAwbCode = view.findViewById(R.id.tvAwbCode)
            checkBoxSelectItem = view.findViewById(R.id.checkBoxSelectItem)
            lyt1 = view.findViewById(R.id.lyt1)
            lyt2 = view.findViewById(R.id.lyt2)
            tvTrackItem = view.findViewById(R.id.tvTrackItem)
        }
    }

    /**
     * The row is inflated without attaching it to the parent, because RecyclerView attaches it
     * itself. viewType is not used, so every row gets the same layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OrderItemHolder {
        return OrderItemHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.lyt_items, parent, false)
        )
    }

    /**
     * All binding runs inside one try block. An exception at any step leaves the row partly bound,
     * and the error is only printed.
     */
    override fun onBindViewHolder(holder: OrderItemHolder, position: Int) {
        try {
            val item = items[position]
            holder.tvProductName.text = item.name
            // The label, measurement and unit are joined with a space. For example, measurement
            // "500" and unit "gm" produce the unit label followed by "500 gm".
            holder.tvUnit.text =
                activity.getString(R.string.unit_) + item.measurement + " " + item.unit
            holder.tvQuantity.text = activity.getString(R.string.qty) + item.quantity
            holder.tvPrice.text =
                activity.getString(R.string.price) + "(" + Constant.SETTING_CURRENCY_SYMBOL + "): " + item.price
            holder.tvDiscountPrice.text =
                activity.getString(R.string.discount_) + "(" + Constant.SETTING_CURRENCY_SYMBOL + "): " + item.discounted_price
            holder.tvTax.text =
                activity.getString(R.string.tax_) + "(" + Constant.SETTING_CURRENCY_SYMBOL + "): " + item.tax_amount
            holder.tvTaxPercentage.text =
                activity.getString(R.string.tax__) + item.tax_percentage
            holder.tvSubTotal.text =
                activity.getString(R.string.subtotal) + "(" + Constant.SETTING_CURRENCY_SYMBOL + "): " + item.sub_total

            // The placeholder is shown both while the image loads and when loading fails.
            Glide.with(activity)
                .load(item.image)
                .centerInside()
                .placeholder(R.drawable.placeholder)
                .error(R.drawable.placeholder)
                .into(holder.imgProduct)

            // An empty delivery name hides the line. Any other value is title-cased after the
            // "deliver by" label.
            if (item.delivery_boy_name == "") {
                holder.tvDeliveryBoyName.visibility = View.GONE
            } else {
                holder.tvDeliveryBoyName.visibility = View.VISIBLE
                holder.tvDeliveryBoyName.text =
                    activity.getString(R.string.deliver_by) + ApiConfig.toTitleCase(
                        item.delivery_boy_name
                    )
            }
            // An empty active status is shown as the "order not created" text instead of a blank.
            holder.tvActiveStatus.text = activity.getString(R.string.status_) + if (item.active_status == "") activity.getString(
                R.string.order_not_created
            ) else ApiConfig.toTitleCase(item.active_status)

            // Rows without a pickup location hide both shipping blocks. The texts below are still
            // set, with the not-applicable string.
            if (item.pickup_location == "") {
                holder.lyt1.visibility = View.GONE
                holder.lyt2.visibility = View.GONE
            } else {
                holder.lyt1.visibility = View.VISIBLE
                holder.lyt2.visibility = View.VISIBLE
            }

            holder.tvPickupLocation.text = activity.getString(R.string.pickup_location) + if (item.pickup_location == "") activity.getString(R.string.not_applicable) else item.pickup_location
            holder.tvShipmentId.text = activity.getString(R.string.shipment_id) + if (item.shipment_id == "") activity.getString(R.string.not_applicable) else item.shipment_id
            holder.tvAwbCode.text = activity.getString(R.string.awb_code) + if (item.awb_code == "") activity.getString(R.string.not_applicable) else item.awb_code


            // A row starts checked only if it is not canceled (is_canceled empty) and its pickup
            // location equals the selected one, and either its AWB equals the selected AWB or no
            // AWB is selected. The first branch is a narrower case of the second, so pickup_status
            // does not change the outcome. Every other row follows the select-all box, and a row
            // with a non-empty is_canceled is never checked. Example: with location "A" selected
            // and no AWB, a row at "A" is checked, while a row at "B" follows select-all.
            if (item.is_canceled == "" && item.pickup_status == "1" && OrderDetailActivity.selectedPickupLocation != "" && item.pickup_location == OrderDetailActivity.selectedPickupLocation && OrderDetailActivity.selectedAWB != "" && item.awb_code == OrderDetailActivity.selectedAWB) {
                holder.checkBoxSelectItem.isChecked = true
            } else if (item.is_canceled == "" && OrderDetailActivity.selectedPickupLocation != "" && item.pickup_location == OrderDetailActivity.selectedPickupLocation && OrderDetailActivity.selectedAWB != "" && item.awb_code == OrderDetailActivity.selectedAWB) {
                holder.checkBoxSelectItem.isChecked = true
            } else if (item.is_canceled == "" && OrderDetailActivity.selectedPickupLocation != "" && item.pickup_location == OrderDetailActivity.selectedPickupLocation && OrderDetailActivity.selectedAWB == "") {
                holder.checkBoxSelectItem.isChecked = true
            } else {
                holder.checkBoxSelectItem.isChecked = item.is_canceled == "" && OrderDetailActivity.checkBoxSelectAll1.isChecked
            }

            // An is_canceled of "1" always disables the box. A row whose AWB and location both
            // match the selection stays enabled. A row at the selected location, with no AWB
            // selected, stays enabled. Select-all enables the remaining rows. Otherwise a row is
            // enabled only while no location is selected, so choosing a location greys out rows at
            // other locations.
            if (item.is_canceled == "1") {
                holder.checkBoxSelectItem.isEnabled = false
            } else if (item.pickup_status == "1" && OrderDetailActivity.selectedAWB != "" && item.awb_code == OrderDetailActivity.selectedAWB && OrderDetailActivity.selectedPickupLocation != "" && item.pickup_location == OrderDetailActivity.selectedPickupLocation) {
                holder.checkBoxSelectItem.isEnabled = true
                // Binding a matching row writes that row's shipment id into the shared state. The
                // uncheck branch below reads this value to decide whether to reset the selection.
                OrderDetailActivity.selectedShipmentId = item.shipment_id
            } else if (OrderDetailActivity.selectedAWB != "" && item.awb_code == OrderDetailActivity.selectedAWB && OrderDetailActivity.selectedPickupLocation != "" && item.pickup_location == OrderDetailActivity.selectedPickupLocation) {
                holder.checkBoxSelectItem.isEnabled = true
                OrderDetailActivity.selectedShipmentId = item.shipment_id
            } else if (OrderDetailActivity.selectedAWB == "" && OrderDetailActivity.selectedPickupLocation != "" && item.pickup_location ==  OrderDetailActivity.selectedPickupLocation) {
                holder.checkBoxSelectItem.isEnabled = true
            } else if (OrderDetailActivity.checkBoxSelectAll1.isChecked) {
                holder.checkBoxSelectItem.isEnabled = true
            } else {
                holder.checkBoxSelectItem.isEnabled = OrderDetailActivity.selectedPickupLocation == ""
            }


            // Each bind replaces the listener, so the closure always refers to the item bound most
            // recently.
            holder.checkBoxSelectItem.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    try {
                        // The id is added before the two numbers are parsed. If the subtotal or
                        // weight is not numeric, the id stays added and the exception is only
                        // printed.
                        OrderDetailActivity.checkedItems.add(item.id)
                        OrderDetailActivity.subtotalList.add(item.sub_total.toDouble())
                        OrderDetailActivity.weightList.add(item.weight.toDouble())
                        // For standard shipping, the next action is chosen from what the item
                        // already has. A pickup_status other than "1" with both an AWB and a
                        // shipment id gives cancel_pickup. Both ids in any other case give
                        // send_pickup_request. A shipment id without an AWB gives generate_awb. No
                        // shipment id gives create_shiprocket_order.
                        if (item.shipping_method == "standard") {
                            if (item.pickup_status != "1" && item.awb_code != "" && item.shipment_id != "") {
                                // Only the first checked item, chosen while nothing is selected,
                                // sets the location, AWB and button. Later checks only add to the
                                // three lists.
                                if (OrderDetailActivity.selectedAWB == "" && OrderDetailActivity.selectedPickupLocation == "") {
                                    OrderDetailActivity.selectedPickupLocation = item.pickup_location
                                    OrderDetailActivity.selectedAWB = item.awb_code
                                    OrderDetailActivity.tvUpdateOrder1.tag = "cancel_pickup"
                                    OrderDetailActivity.tvUpdateOrder1.text = activity.getString(R.string.cancel_pickup_request)
                                    OrderDetailActivity.tvUpdateOrder1.visibility = View.VISIBLE
                                    // Re-binds all rows so their checked and enabled states are
                                    // recomputed from the new selection.
                                    notifyDataSetChanged()
                                }
                            } else if (item.awb_code != "" && item.shipment_id != "") {
                                if (OrderDetailActivity.selectedAWB == "" && OrderDetailActivity.selectedPickupLocation == "") {
                                    OrderDetailActivity.selectedPickupLocation = item.pickup_location
                                    OrderDetailActivity.selectedAWB = item.awb_code
                                    OrderDetailActivity.tvUpdateOrder1.tag = "send_pickup_request"
                                    OrderDetailActivity.tvUpdateOrder1.text = activity.getString(R.string.send_pickup_request)
                                    OrderDetailActivity.tvUpdateOrder1.visibility = View.VISIBLE
                                    notifyDataSetChanged()
                                }
                            } else if (item.awb_code == "" && item.shipment_id != "") {
                                // Only the location and shipment id are locked here. Because
                                // selectedAWB stays empty, rows at the same location remain
                                // enabled and become checked.
                                if (OrderDetailActivity.selectedPickupLocation == "") {
                                    OrderDetailActivity.selectedPickupLocation = item.pickup_location
                                    OrderDetailActivity.selectedShipmentId = item.shipment_id
                                    OrderDetailActivity.tvUpdateOrder1.tag = "generate_awb"
                                    OrderDetailActivity.tvUpdateOrder1.text = activity.getString(R.string.generate_awb)
                                    OrderDetailActivity.tvUpdateOrder1.visibility = View.VISIBLE
                                    notifyDataSetChanged()
                                }
                            } else if (item.shipment_id == "" && OrderDetailActivity.selectedPickupLocation == "") {
                                OrderDetailActivity.selectedPickupLocation = item.pickup_location
                                OrderDetailActivity.tvUpdateOrder1.tag = "create_shiprocket_order"
                                OrderDetailActivity.tvUpdateOrder1.text = activity.getString(R.string.create_shiprocket_order)
                                OrderDetailActivity.tvUpdateOrder1.visibility = View.VISIBLE
                                notifyDataSetChanged()
                            }
                        } else {
                            // Other shipping methods only set the tag. The button's text and
                            // visibility are left as they are.
                            OrderDetailActivity.tvUpdateOrder1.tag = "update_status"
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                } else {
                    try {
                        // Each entry is matched as an element, the numbers by their parsed value.
                        if (OrderDetailActivity.checkedItems.contains(item.id)) {
                            OrderDetailActivity.checkedItems.remove(item.id)
                        }
                        if (OrderDetailActivity.subtotalList
                                .contains(item.sub_total.toDouble())
                        ) {
                            // remove takes out only the first equal entry. If two checked items
                            // share a subtotal of 120.0, unchecking one leaves a single 120.0 in
                            // the list.
                            OrderDetailActivity.subtotalList.remove(item.sub_total.toDouble())
                        }
                        if (OrderDetailActivity.weightList
                                .contains(item.weight.toDouble())
                        ) {
                            OrderDetailActivity.weightList.remove(item.weight.toDouble())
                        }
                        // The whole selection is reset when nothing is left checked or when an AWB
                        // or shipment id had been selected. Unchecking any item in an AWB-bound
                        // group therefore clears the selection for all rows, with its subtotal and
                        // weight lists.
                        if (OrderDetailActivity.checkedItems.size == 0 || OrderDetailActivity.selectedAWB != "" || OrderDetailActivity.selectedShipmentId != "") {
                            // The reset leaves checkedItems and selectedShipmentId unchanged. It
                            // clears the location, AWB, select-all box, button and both number
                            // lists.
                            OrderDetailActivity.selectedPickupLocation = ""
                            OrderDetailActivity.selectedAWB = ""
                            OrderDetailActivity.checkBoxSelectAll1.isChecked = false
                            OrderDetailActivity.tvUpdateOrder1.tag = ""
                            OrderDetailActivity.tvUpdateOrder1.text = activity.getString(R.string.update_order)
                            OrderDetailActivity.tvUpdateOrder1.visibility = View.GONE
                            OrderDetailActivity.subtotalList.clear()
                            OrderDetailActivity.weightList.clear()
                            notifyDataSetChanged()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }

            // Tracking is requested for local items and for any shipment id other than "0". An
            // empty shipment id is not "0", so a standard item without a shipment id still sends a
            // request. Only standard items with shipment id "0" get a toast of their status
            // instead.
            holder.tvTrackItem.setOnClickListener {
                if (item.shipping_method == "local" || item.shipment_id != "0") {
                    getTrackerData(item)
                } else {
                    Toast.makeText(activity, item.active_status, Toast.LENGTH_SHORT).show()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Fetches the tracking activities of an item and shows them in the timeline
    private fun getTrackerData(item: OrderItems) {
        // Every request carries the track_order flag. Local items are looked up by order item id,
        // and all other items by shipment id.
        val params = HashMap<String, String?>()
        params["track_order"] = "1"
        if (item.shipping_method == "local") {
            params["order_item_id"] = item.id
        } else {
            params["shipment_id"] = item.shipment_id
        }

        ApiConfig.requestToVolley(
            object : VolleyCallback {
                // A false result is ignored with no message. A response without an "error" key
                // makes getBoolean throw, and that exception is caught and printed.
                override fun onSuccess(result: Boolean, response: String) {
                    if (result) {
                        try {
                            val jsonObject = JSONObject(response)
                            // The timeline is shown before the error flag is read. A response
                            // without an "activities" array shows no timeline, only the message.
                            jsonObject.optJSONArray("activities")?.let {
                                showDialog(activity, it)
                            }
                            if (jsonObject.getBoolean("error")) {
                                Toast.makeText(
                                    activity,
                                    jsonObject.getString("message"),
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    }
                }
            }, activity, Constant.MAIN_URL, params, true
        )
    }

    /**
     * Despite its name, this opens no dialog. It shows the overlay layouts, plays the show
     * animation, turns each JSON activity into a TrackTimeLine with Gson, and installs a new
     * timeline adapter on every call. An empty array shows an empty timeline.
     */
    private fun showDialog(activity: Activity, jsonArray: JSONArray) {
        try {
            lytMainTrackerTimeLine.visibility = View.VISIBLE
            lytTrackerTimeLine.visibility = View.VISIBLE
            lytTrackerTimeLine.startAnimation(
                AnimationUtils.loadAnimation(
                    activity,
                    R.anim.view_show
                )
            )

            val orderTrackList = ArrayList<TrackTimeLine>()

            for (i in 0 until jsonArray.length()) {
                val gson = Gson()
                orderTrackList.add(
                    gson.fromJson(
                        jsonArray.getJSONObject(i).toString(),
                        TrackTimeLine::class.java
                    )
                )
            }
            val adapter = OrderTimeLineAdapter(activity, orderTrackList)
            recyclerViewTrackerTimeLine.adapter = adapter
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * The count is read from the shared list at each call, so changes to the list must be followed
     * by a notify call.
     */
    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Each distinct item id becomes its own view type, so recycled rows are only reused by rows
     * with the same id. A non-numeric id throws NumberFormatException here.
     */
    override fun getItemViewType(position: Int): Int {
        return items[position].id.toInt()
    }

    /**
     * RecyclerView uses this numeric id only when stable ids are turned on for the adapter.
     */
    override fun getItemId(position: Int): Long {
        return items[position].id.toLong()
    }
}
