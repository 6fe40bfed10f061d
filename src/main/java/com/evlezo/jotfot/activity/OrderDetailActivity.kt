/*
 * Shows one order to a seller and lets them act on its items: change the status, assign a delivery
 * boy, and create, label, schedule or cancel a shipment. onCreate wires the views, then fills the
 * screen either from an Order passed in the intent or from a fetch by id, after which setData
 * builds the item list. Each server action posts a parameter map through
 * ApiConfig.requestToVolley. When the reply has no error, the item statuses of the first returned
 * order are merged back through notifyItems. The companion-object fields are shared with the
 * adapters and carry the checked item ids, the chosen delivery boy, shipment values and the weight
 * and subtotal lists, while the single tvUpdateOrder button runs whichever action its tag names.
 */
package com.evlezo.jotfot.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.facebook.shimmer.ShimmerFrameLayout
import com.google.gson.Gson
import com.evlezo.jotfot.R
import com.evlezo.jotfot.adapter.OrderItemAdapter
import com.evlezo.jotfot.helper.ApiConfig
import com.evlezo.jotfot.helper.Constant
import com.evlezo.jotfot.helper.Session
import com.evlezo.jotfot.helper.VolleyCallback
import com.evlezo.jotfot.model.DeliveryBoy
import com.evlezo.jotfot.model.Order
import com.evlezo.jotfot.model.OrderItems

import java.util.ArrayList
import java.util.HashMap

import kotlinx.android.synthetic.main.activity_order_detail.*

import org.json.JSONException
import org.json.JSONObject

class OrderDetailActivity : AppCompatActivity() {

    /**
     * Paging position for the delivery-boy list: 0 for the first page, then the count of rows
     * already loaded when the next page is asked for.
     */
    var offset = 0
    /**
     * Row count the server reports for the current delivery-boy search; further pages are asked
     * for only while the list holds fewer rows than this.
     */
    var total = 0
    /**
     * Supplies the seller id sent with every action and the view settings read in setData.
     */
    lateinit var session: Session
    lateinit var orderItemAdapter: OrderItemAdapter
    /**
     * Built anew on each fresh delivery-boy fetch; the paging callback redraws through it after
     * appending rows.
     */
    private lateinit var deliveryBoyAdapter: DeliveryBoyAdapter
    lateinit var deliveryBoyArrayList: ArrayList<DeliveryBoy>
    /**
     * The order on screen, set from the intent or the fetch before setData runs. notifyItems and
     * the requests read it, so touching it before it is set throws
     * UninitializedPropertyAccessException.
     */
    lateinit var order: Order
    lateinit var animHide: Animation
    private lateinit var animShow: Animation
    lateinit var id: String
    lateinit var activity: Activity
    /**
     * Item total plus delivery charge, worked out in setData; for total "100" and delivery charge
     * "20" it is 120.0.
     */
    private var totalAfterTax = 0.0
    /**
     * True while a further delivery-boy page is on its way, so scroll events do not start another
     * request for the same rows meanwhile.
     */
    var isLoadMore: Boolean = false
    /**
     * Server value of the status picked in openStatusDialog; it stays empty until one is picked,
     * and while empty updateOrder sends no status.
     */
    private var selectedStatus = ""

    /**
     * These fields belong to the class, not to one screen, so OrderItemAdapter and
     * DeliveryBoyAdapter can read and write them; onCreate resets the value fields and lists for
     * each order shown.
     */
    companion object {
        /**
         * Ids of the checked order items; getItemsIds joins them for the update and
         * create-shipment requests, and unchecking select-all empties the list.
         */
        lateinit var checkedItems: ArrayList<String>
        /**
         * These views are found in onCreate and kept here so DeliveryBoyAdapter can write the
         * chosen name and show the update button.
         */
        lateinit var tvUpdateOrder1: TextView
        lateinit var tvSelectDeliveryBoy1: TextView
        lateinit var checkBoxSelectAll1: CheckBox
        /**
         * Id of the delivery boy picked in DeliveryBoyAdapter; while it is empty, updateOrder
         * sends no delivery_boy_id.
         */
        var deliveryBoyId = ""
        var pickupStatus = false
        /**
         * Shown in the create-shipment form and sent as pickup_locations; it is reset to empty
         * each time the screen is created.
         */
        var selectedPickupLocation = ""
        var selectedShipmentId = ""
        var selectedAWB = ""
        /**
         * Per-item weights and subtotals; getSubTotal sums them to prefill the weight field and to
         * fill the subtotal parameter.
         */
        lateinit var weightList: ArrayList<Double>
        lateinit var subtotalList: ArrayList<Double>
        /**
         * This closes the keyboard of the activity's window, whether or not it was showing.
         */
        fun hideKeyboard(activity: Activity) {
            val inputMethodManager =
                activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(
                activity.window.decorView.windowToken,
                0
            )
        }
    }


    @SuppressLint("SetTextI18n", "NotifyDataSetChanged")
    override fun onCreate(savedInstanceState: Bundle?) {
        // All setup runs inside one try. Any exception hides the progress bar and is only logged,
        // so the screen may be left partly wired.
        try {
            super.onCreate(savedInstanceState)
            setContentView(R.layout.activity_order_detail)
            activity = this@OrderDetailActivity
            session = Session(activity)
            // These three views are also stored in the companion fields so the adapters can reach
            // them.
            tvUpdateOrder1 = findViewById(R.id.tvUpdateOrder)
            tvSelectDeliveryBoy1 = findViewById(R.id.tvSelectDeliveryBoy)
            checkBoxSelectAll1 = findViewById(R.id.checkBoxSelectAll)
            recyclerView.layoutManager = LinearLayoutManager(activity)
            // Nested scrolling is turned off for the item list, so it does not scroll separately
            // inside the surrounding scroll view.
            recyclerView.isNestedScrollingEnabled = false
            recyclerViewTrackerTimeLine.layoutManager = LinearLayoutManager(activity)

            animHide = AnimationUtils.loadAnimation(activity, R.anim.view_hide)
            animHide.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {}
                override fun onAnimationEnd(animation: Animation) {
                    lytMainTrackerTimeLine.visibility = View.GONE
                }

                override fun onAnimationRepeat(animation: Animation) {}
            })

            // Close hides the timeline at once and starts the hide animation, whose end handler
            // hides the outer timeline container.
            imgTrackerClose.setOnClickListener {
                lytTrackerTimeLine.visibility = View.GONE
                lytTrackerTimeLine.startAnimation(animHide)
            }
            // The progress bar is shown here and hidden again further down once the listeners are
            // set, which is before any order data arrives.
            ApiConfig.showProgress(activity, progressBar)
            // The static shipment, AWB, pickup, delivery boy and list fields are reset on each
            // creation. Without this, values from a previously opened order would carry into this one.
            selectedShipmentId = ""
            deliveryBoyId = ""
            selectedAWB = ""
            pickupStatus = false
            selectedPickupLocation = ""
            checkedItems = ArrayList()
            deliveryBoyArrayList = ArrayList()
            subtotalList = ArrayList()
            weightList = ArrayList()
            // A missing extra becomes the text "null" through toString, not "", so only an empty
            // "id" extra leads to the Order model path below.
            id = intent.getStringExtra("id").toString()

            setSupportActionBar(toolbar)
            supportActionBar?.title = getString(R.string.order_detail)
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)

            animShow = AnimationUtils.loadAnimation(activity, R.anim.view_show)
            // animHide is loaded again here with a new listener. The click handlers read the
            // property when they run, so they use this instance.
            animHide = AnimationUtils.loadAnimation(activity, R.anim.view_hide)
            animHide.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {
                    hideKeyboard(activity)
                }

                // One hide animation closes whichever panel is open: the tracker timeline is
                // hidden if it shows, otherwise the create-shipment panel is hidden if it shows.
                override fun onAnimationEnd(animation: Animation) {
                    if (findViewById<RelativeLayout?>(R.id.lytMainTrackerTimeLine).visibility == View.VISIBLE) {
                        findViewById<RelativeLayout?>(R.id.lytMainTrackerTimeLine)?.visibility =
                            View.GONE
                    } else {
                        if (findViewById<ScrollView?>(R.id.lytCreateShiprocketOrderMain).visibility == View.VISIBLE)
                            findViewById<ScrollView?>(R.id.lytCreateShiprocketOrderMain).visibility =
                                View.GONE
                    }
                }

                override fun onAnimationRepeat(animation: Animation) {}
            })

            animShow.setAnimationListener(object : Animation.AnimationListener {
                // The form is reset before the panel slides in. The pickup label is refilled and
                // the weight is prefilled with the summed item weights, so weights 0.5 and 1.0
                // show "1.5". The three size fields are cleared.
                override fun onAnimationStart(animation: Animation) {
                    findViewById<ScrollView?>(R.id.lytCreateShiprocketOrderMain).visibility =
                        View.VISIBLE
                    findViewById<TextView?>(R.id.tvPickupLocation).text =
                        activity.getString(R.string.pickup_location) + selectedPickupLocation
                    findViewById<EditText?>(R.id.edtWeight).setText(getSubTotal(weightList))
                    findViewById<EditText?>(R.id.edtHeight).text.clear()
                    findViewById<EditText?>(R.id.edtBreadth).text.clear()
                    findViewById<EditText?>(R.id.edtLength).text.clear()
                }

                // The keyboard opens on the weight field only after the panel has finished
                // appearing.
                override fun onAnimationEnd(animation: Animation) {
                    showKeyboard(findViewById<EditText>(R.id.edtWeight))
                }

                override fun onAnimationRepeat(animation: Animation) {}
            })

            // delivery boy and order status selection
            tvSelectDeliveryBoy.setOnClickListener {
                // The picker sets deliveryBoyId and the status dialog sets selectedStatus; either
                // choice reveals the update button.
                openDialog(activity)
            }
            tvDeliveryStatus.setOnClickListener {
                openStatusDialog(activity)
            }

            scrollView.visibility = View.VISIBLE
            ApiConfig.hideProgress(activity, progressBar)
            // Unchecking select-all empties the shared checked ids; checking it only redraws the
            // list.
            checkBoxSelectAll.setOnCheckedChangeListener { _, isChecked ->
                if (!isChecked) {
                    checkedItems.clear()
                }
                orderItemAdapter.notifyDataSetChanged()
            }
            // The tag names the action, and a tag matching none of the five does nothing.
            // "update_status" goes through a confirm dialog, the create tag opens the size form,
            // and the other three post straight away.
            tvUpdateOrder.setOnClickListener {
                val tag = tvUpdateOrder.tag
                if (tag == "update_status") {
                    changeStatus(selectedStatus, deliveryBoyId)
                } else if (tag == "create_shiprocket_order") {
                    findViewById<ScrollView?>(R.id.lytCreateShiprocketOrderMain).visibility =
                        View.VISIBLE
                    findViewById<LinearLayout?>(R.id.lytCreateShiprocketOrder).visibility =
                        View.VISIBLE
                    findViewById<LinearLayout?>(R.id.lytCreateShiprocketOrder).startAnimation(
                        animShow
                    )
                } else if (tag == "generate_awb") {
                    generateAwb(activity)
                } else if (tag == "send_pickup_request") {
                    createPickupRequest(activity)
                } else if (tag == "cancel_pickup") {
                    cancelPickupRequest(activity)
                }
            }
            // Close starts the hide animation and hides the form at once; the animation's end
            // handler then hides the outer panel if it still shows.
            tvCloseCreateShiprocketOrder.setOnClickListener {
                findViewById<LinearLayout?>(R.id.lytCreateShiprocketOrder).startAnimation(animHide)
                findViewById<LinearLayout?>(R.id.lytCreateShiprocketOrder).visibility = View.GONE
            }
            btnCreateOrder.setOnClickListener {
                val edtWeight = findViewById<EditText>(R.id.edtWeight)
                val edtHeight = findViewById<EditText>(R.id.edtHeight)
                val edtBreadth = findViewById<EditText>(R.id.edtBreadth)
                val edtLength = findViewById<EditText>(R.id.edtLength)
                // The fields are checked in order: weight, height, breadth, length. Empty, zero or
                // not a number is rejected, and only the first failing field gets focus and an error.
                if (edtWeight.text.toString().trim().isEmpty() ||
                    (edtWeight.text.toString().toDoubleOrNull() ?: 0.0) == 0.0
                ) {
                    edtWeight.requestFocus()
                    edtWeight.error = getString(R.string.value_required)
                } else if (edtHeight.text.toString().trim().isEmpty() ||
                    (edtHeight.text.toString().toDoubleOrNull() ?: 0.0) == 0.0
                ) {
                    edtHeight.requestFocus()
                    edtHeight.error = getString(R.string.value_required)
                } else if (edtBreadth.text.toString().trim().isEmpty() ||
                    (edtBreadth.text.toString().toDoubleOrNull() ?: 0.0) == 0.0
                ) {
                    edtBreadth.requestFocus()
                    edtBreadth.error = getString(R.string.value_required)
                } else if (edtLength.text.toString().trim().isEmpty() ||
                    (edtLength.text.toString().toDoubleOrNull() ?: 0.0) == 0.0
                ) {
                    edtLength.requestFocus()
                    edtLength.error = getString(R.string.value_required)
                } else {
                    // Item ids go comma-joined, so checked ids "12" and "15" are sent as "12,15";
                    // the subtotal is the sum of subtotalList as text.
                    val params: MutableMap<String, String> = HashMap()
                    params["create_shiprocket_order"] = "1"
                    params["order_item_ids"] = getItemsIds(checkedItems).toString()
                    params["order_id"] = order.id
                    params["seller_id"] = session.getData("id")
                    params["pickup_locations"] = selectedPickupLocation
                    params["weight"] = edtWeight.text.toString().trim()
                    params["height"] = edtHeight.text.toString().trim()
                    params["breadth"] = edtBreadth.text.toString().trim()
                    params["length"] = edtLength.text.toString().trim()
                    params["subtotal"] = getSubTotal(subtotalList)
                    // On a reply without error, the item statuses of the first returned order are
                    // merged into the shown list and the form slides out. The server message is
                    // shown whether or not it reports an error.
                    ApiConfig.requestToVolley(object : VolleyCallback {
                        override fun onSuccess(result: Boolean, response: String?) {
                            if (result) {
                                try {
                                    val jsonObject = JSONObject(response.toString())
                                    if (!jsonObject.getBoolean("error")) {
                                        val order1: Order = Gson().fromJson(
                                            jsonObject.getJSONArray("data")[0].toString(),
                                            Order::class.java
                                        )
                                        notifyItems(order1, orderItemAdapter)
                                        findViewById<LinearLayout?>(R.id.lytCreateShiprocketOrder).startAnimation(animHide)
                                    }
                                    Toast.makeText(activity, jsonObject.getString("message"), Toast.LENGTH_LONG).show()
                                } catch (e: JSONException) {
                                    e.printStackTrace()
                                }
                            }
                        }
                    }, activity, Constant.MAIN_URL, params, true)
                }
            }

            // From the model, setData runs at once; by id, setData runs only after the fetch
            // replies.
            if (id == "") {
                order = intent.getSerializableExtra("model") as Order
                setData(order)
            } else {
                getOrderDetails(id)
            }
        } catch (e: Exception) {
            ApiConfig.hideProgress(activity, progressBar)
            e.printStackTrace()
        }
    }

    /**
     * Focus is taken at once, while the keyboard request is posted to run 200 ms later on the
     * view's queue. A null field throws at the first line.
     */
    fun showKeyboard(editText: EditText?) {
        editText!!.requestFocus()
        editText.postDelayed(
            {
                val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                imm.showSoftInput(editText, 0)
            },
            200
        )
    }

    /**
     * All shipment actions use the static selectedShipmentId: "" after a fresh creation, then the
     * shipment id of the checked item (set by OrderItemAdapter).
     */
    private fun createPickupRequest(activity: Activity) {
        val params: MutableMap<String, String> = HashMap()
        params["send_pickup_request"] = "1"
        params["seller_id"] = session.getData("id")
        params["shipment_id"] = selectedShipmentId
        val callback: VolleyCallback = object : VolleyCallback {
            override fun onSuccess(result: Boolean, response: String?) {
                if (result) {
                    try {
                        val jsonObject = JSONObject(response.toString())
                        if (!jsonObject.getBoolean("error")) {
                            val order: Order = Gson().fromJson(
                                jsonObject.getJSONArray("data")[0].toString(),
                                Order::class.java
                            )
                            // A reply without error carries the updated order as the first element
                            // of "data", and only its item statuses are merged into the list.
                            notifyItems(order, orderItemAdapter)
                        }
                        Toast.makeText(activity, jsonObject.getString("message"), Toast.LENGTH_LONG).show()
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }
        }
        ApiConfig.requestToVolley(callback, activity,Constant.MAIN_URL,params,true)
    }

    /**
     * Same request shape as createPickupRequest, under the "cancle_order" key, with the seller id
     * and the shared shipment id. A false result is ignored without any message.
     */
    private fun cancelPickupRequest(activity: Activity) {
        val params: MutableMap<String, String> = HashMap()
        params["cancle_order"] = "1"
        params["seller_id"] = session.getData("id")
        params["shipment_id"] = selectedShipmentId
        val callback: VolleyCallback = object : VolleyCallback {
            override fun onSuccess(result: Boolean, response: String?) {
                if (result) {
                    try {
                        val jsonObject = JSONObject(response.toString())
                        if (!jsonObject.getBoolean("error")) {
                            val order: Order = Gson().fromJson(
                                jsonObject.getJSONArray("data")[0].toString(),
                                Order::class.java
                            )
                            notifyItems(order, orderItemAdapter)
                        }
                        Toast.makeText(activity, jsonObject.getString("message"), Toast.LENGTH_LONG).show()
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }
        }
        ApiConfig.requestToVolley(callback, activity,Constant.MAIN_URL,params,true)
    }

    /**
     * Posts generate_awb with the seller id and the shared shipment id, and handles the reply as
     * the other shipment actions do.
     */
    private fun generateAwb(activity: Activity) {
        val params: MutableMap<String, String> = HashMap()
        params["generate_awb"] = "1"
        params["seller_id"] = session.getData("id")
        params["shipment_id"] = selectedShipmentId
        val callback: VolleyCallback = object : VolleyCallback {
            override fun onSuccess(result: Boolean, response: String?) {
                if (result) {
                    try {
                        val jsonObject = JSONObject(response.toString())
                        if (!jsonObject.getBoolean("error")) {
                            val order: Order =
                                Gson().fromJson(jsonObject.getJSONArray("data")[0].toString(), Order::class.java)
                            notifyItems(order, orderItemAdapter)
                        }
                        Toast.makeText(activity, jsonObject.getString("message"), Toast.LENGTH_LONG).show()
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }
        }
        ApiConfig.requestToVolley(
            callback,
            activity,
            Constant.MAIN_URL,
            params,
            true
        )
    }

    /**
     * Only active_status is copied. Each returned item is matched by id against the shown order's
     * items, and every match takes its status; other fields, and items without a match, stay as
     * they are. For 3 returned and 5 shown items that is 15 comparisons. The whole list is then
     * redrawn, and a null adapter throws.
     */
    fun notifyItems(order1: Order, orderItemAdapter: OrderItemAdapter?) {
        for (i in order1.items.indices) {
            val item = order1.items[i]
            for (j in order.items.indices) {
                val item1 = order.items[j]
                if (item1.id == item.id) {
                    item1.active_status = item.active_status
                }
            }
        }
        orderItemAdapter!!.notifyDataSetChanged()
    }

    /**
     * Builds and shows the delivery-boy picker. A first fetch with an empty search fills it, the
     * search button starts a new fetch, and tapping the clear icon empties the field and fetches
     * again.
     */
    @SuppressLint("InflateParams")
    fun openDialog(activity: Activity) {
        offset = 0
        val layoutInflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = layoutInflater.inflate(R.layout.dialog_delivery_boy_selection, null)
        val builder = AlertDialog.Builder(activity)
        builder.setView(view)
        builder.setCancelable(true)
        val dialog = builder.create()
        val window = dialog.window
        // The window background is transparent, so only the inflated layout's own shape shows.
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val scrollView = view.findViewById<NestedScrollView>(R.id.scrollView)
        val tvSearch = view.findViewById<TextView>(R.id.tvSearch)
        val tvNoDeliveryBoy = view.findViewById<TextView>(R.id.tvAlert)
        val edtSearch = view.findViewById<EditText>(R.id.searchView)
        val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerView)
        val shimmerFrameLayout = view.findViewById<ShimmerFrameLayout>(R.id.shimmerFrameLayout)
        val linearLayoutManager = LinearLayoutManager(activity)
        recyclerView.layoutManager = linearLayoutManager
        shimmerFrameLayout.visibility = View.VISIBLE
        shimmerFrameLayout.startShimmer()

        // The search icon sits at the start and the clear icon at the end. The touch handler below
        // reads the end drawable at index 2 of compoundDrawables to find the clear area.
        edtSearch.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search, 0, R.drawable.ic_close_, 0)
        edtSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            // The watcher only puts back the same two icons on each change.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                edtSearch.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search, 0, R.drawable.ic_close_, 0)
            }

            override fun afterTextChanged(editable: Editable) {}
        })

        // The first load passes an empty search.
        getDeliveryBoyData("", recyclerView, tvNoDeliveryBoy, linearLayoutManager, scrollView, dialog, shimmerFrameLayout)

        tvSearch.setOnClickListener {
            getDeliveryBoyData(
                edtSearch.text.toString().trim(),
                recyclerView,
                tvNoDeliveryBoy,
                linearLayoutManager,
                scrollView,
                dialog,
                shimmerFrameLayout
            )
        }
        edtSearch.setOnTouchListener(@SuppressLint("ClickableViewAccessibility")
        fun(_: View?, event: MotionEvent): Boolean {
            // Any finger lift while the field has text is consumed, whether or not it lands on the
            // icon. With an empty field, the event goes on as normal.
            if (event.action == MotionEvent.ACTION_UP && edtSearch.text.toString().trim().isNotEmpty()) {
                // tap on the clear icon at the end of the search field
                if (event.x >= edtSearch.width - edtSearch.compoundDrawables[2].bounds.width()) {
                    // For a 600 px wide field with a 48 px icon, a lift at x ≥ 552 counts as a tap
                    // on clear.
                    edtSearch.let {
                        it.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search, 0, R.drawable.ic_close_, 0)
                        it.setText("")
                    }
                    // After clearing, the trimmed text is "", so this fetch uses an empty search,
                    // as the first load does.
                    getDeliveryBoyData(
                        edtSearch.text.toString().trim(),
                        recyclerView,
                        tvNoDeliveryBoy,
                        linearLayoutManager,
                        scrollView,
                        dialog,
                        shimmerFrameLayout
                    )
                }
                return true
            }
            return false
        })
        dialog.show()
    }

    /**
     * Sends the search text, the order's pincode id, an offset and a page size. The reply fills
     * deliveryBoyArrayList, and the dialog's list, shimmer and alert views show the outcome.
     */
    private fun getDeliveryBoyData(
        search: String,
        recyclerView: RecyclerView,
        tvNoDeliveryBoy: TextView,
        linearLayoutManager: LinearLayoutManager,
        scrollView: NestedScrollView,
        dialog: AlertDialog,
        shimmerFrameLayout: ShimmerFrameLayout
    ) {
        // Each fetch starts a fresh list from the first page. The adapter built at offset 0 holds
        // this list, so appended pages show up in it.
        offset = 0
        deliveryBoyArrayList = ArrayList()
        // This is the activity's progress bar, not one in the dialog; inside the dialog the
        // shimmer shows the loading state.
        progressBar.visibility = View.VISIBLE
        val params: MutableMap<String, String> = HashMap()
        params["get_delivery_boys"] = "1"
        params["search"] = search
        params["pincode_id"] = order.pincode_id
        params["offset"] = "" + offset
        // The later pages ask for the same page size.
        params["limit"] = "30"
        ApiConfig.requestToVolley(object : VolleyCallback {
            @SuppressLint("NotifyDataSetChanged")
            override fun onSuccess(result: Boolean, response: String?) {
                if (result) {
                    try {
                        val jsonObject = JSONObject(response.toString())
                        if (!jsonObject.getBoolean("error")) {
                            try {
                                // A missing or non-numeric "total" jumps to the catch, leaving
                                // total as it was and adding no rows; the adapter is still built
                                // below with whatever was added.
                                total = jsonObject.getString("total").toInt()
                                val jsonArray = jsonObject.getJSONArray("data")
                                for (i in 0 until jsonArray.length()) {
                                    val jsonObject1 = jsonArray.getJSONObject(i)
                                    val deliveryBoy = Gson().fromJson(jsonObject1.toString(), DeliveryBoy::class.java)
                                    deliveryBoyArrayList.add(deliveryBoy)
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                            // offset was set to 0 at the start, so this block runs on every fresh
                            // fetch. It puts a new adapter on the list and gives the scroll view a
                            // new listener.
                            if (offset == 0) {
                                progressBar.visibility = View.GONE
                                recyclerView.visibility = View.VISIBLE
                                tvNoDeliveryBoy.visibility = View.GONE
                                deliveryBoyAdapter = DeliveryBoyAdapter(activity, deliveryBoyArrayList, dialog)
                                deliveryBoyAdapter.setHasStableIds(true)
                                recyclerView.adapter = deliveryBoyAdapter
                                shimmerFrameLayout.visibility = View.GONE
                                shimmerFrameLayout.stopShimmer()
                                // Three checks gate the next page. The scroll must sit exactly at
                                // the bottom, where scrollY equals content height minus viewport
                                // height (e.g. 2400 − 800 = 1600). Fewer rows must be held than
                                // total, and no page may be on its way.
                                scrollView.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { v, _, scrollY, _, _ ->
                                    // load the next page when scrolled to the bottom
                                    if (scrollY == v.getChildAt(0).measuredHeight - v.measuredHeight && deliveryBoyArrayList.size < total && !isLoadMore) {
                                        // The last row must also be fully visible; with 30 rows
                                        // held, that is position 29.
                                        if (linearLayoutManager.findLastCompletelyVisibleItemPosition() == deliveryBoyArrayList.size - 1) {
                                            // The offset is the rows already held. After the first
                                            // page it is 30, so rows 30–59 are asked for next, and a
                                            // page that failed is asked for again.
                                            offset = deliveryBoyArrayList.size
                                            val params1: MutableMap<String, String> = HashMap()
                                            params1["get_delivery_boys"] = "1"
                                            params1["search"] = search
                                            params1["pincode_id"] = order.pincode_id
                                            params1["offset"] = "" + offset
                                            params1["limit"] = "30"
                                            ApiConfig.requestToVolley(object : VolleyCallback {
                                                override fun onSuccess(result: Boolean, response: String?) {
                                                    // The flag is freed whatever the answer, so the
                                                    // next scroll can ask again.
                                                    isLoadMore = false
                                                    if (result) {
                                                        try {
                                                            val jsonObject1 = JSONObject(response.toString())
                                                            if (!jsonObject1.getBoolean("error")) {
                                                                val jsonArray1 = jsonObject1.getJSONArray("data")
                                                                for (i in 0 until jsonArray1.length()) {
                                                                    val deliveryBoy = Gson().fromJson(jsonArray1.getJSONObject(i).toString(), DeliveryBoy::class.java)
                                                                    deliveryBoyArrayList.add(deliveryBoy)
                                                                }
                                                                // Rows are appended to the same list the adapter
                                                                // holds, so one redraw shows them.
                                                                deliveryBoyAdapter.notifyDataSetChanged()
                                                            }
                                                        } catch (e: JSONException) {
                                                            e.printStackTrace()
                                                        }
                                                    }
                                                }
                                            }, activity, Constant.MAIN_URL, params1, false)
                                            // The flag is raised after the request is handed over
                                            // and stays up until its callback clears it.
                                            isLoadMore = true
                                        }
                                    }
                                })
                            }
                        } else {
                            // An error reply shows the no-delivery-boy text in place of the list.
                            shimmerFrameLayout.visibility = View.GONE
                            shimmerFrameLayout.stopShimmer()
                            progressBar.visibility = View.GONE
                            recyclerView.visibility = View.GONE
                            tvNoDeliveryBoy.visibility = View.VISIBLE
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        // Malformed JSON only stops the loading views; the list and the alert text
                        // keep their previous state.
                        shimmerFrameLayout.visibility = View.GONE
                        shimmerFrameLayout.stopShimmer()
                        progressBar.visibility = View.GONE
                        e.printStackTrace()
                    }
                }
            }
        }, activity, Constant.MAIN_URL, params, false)
    }

    /**
     * Fetches one order by id for this seller; the first element of "data" becomes order and fills
     * the screen. An error reply leaves order unset and the screen unchanged, and a JSON failure
     * also hides the progress bar.
     */
    private fun getOrderDetails(id: String) {
        val params: MutableMap<String, String> = HashMap()
        params["get_orders"] = "1"
        params["seller_id"] = session.getData("id")
        params["order_id"] = id
        ApiConfig.requestToVolley(object : VolleyCallback {
            override fun onSuccess(result: Boolean, response: String?) {
                if (result) {
                    try {
                        val jsonObject = JSONObject(response.toString())
                        if (!jsonObject.getBoolean("error")) {
                            val jsonObject1 = jsonObject.getJSONArray("data").getJSONObject(0)
                            order = Gson().fromJson(jsonObject1.toString(), Order::class.java)
                            setData(order)
                            findViewById<ScrollView?>(R.id.scrollView).visibility = View.VISIBLE
                        }
                    } catch (e: JSONException) {
                        ApiConfig.hideProgress(activity, findViewById<ProgressBar?>(R.id.progressBar))
                        e.printStackTrace()
                    }
                }
            }
        }, activity, Constant.MAIN_URL, params, false)
    }

    /**
     * Fills every order field on screen and builds the item list. Any exception, such as a null
     * order or an order with no items, is logged and hides the progress bar, leaving the rest
     * unfilled.
     */
    @SuppressLint("SetTextI18n")
    fun setData(order: Order?) {
        try {
            // The value is split on whitespace, and only the part before the first gap is shown as
            // the order date; a value without whitespace is shown whole.
            val dateTime: List<String> = order!!.date_added.split(Regex("\\s+"))
            findViewById<TextView?>(R.id.tvOrderId).text = order.id
            // The OTP row shows only when the order's OTP is not "0" and the session setting
            // view_order_otp is not "0".
            if (order.otp == "0" || session.getData("view_order_otp") == "0") {
                findViewById<LinearLayout?>(R.id.lytOTP).visibility = View.GONE
            } else {
                findViewById<LinearLayout?>(R.id.lytOTP).visibility = View.VISIBLE
                findViewById<TextView?>(R.id.tvOrderOtp).text = order.otp
            }
            findViewById<TextView?>(R.id.tvOrderNote).text = if (order.order_note == "") "-" else order.order_note
            findViewById<TextView?>(R.id.tvOrderDate).text = dateTime[0]

            // Customer name, mobile and address are shown only when customer_privacy is "1";
            // otherwise a dash is shown.
            if (session.getData("customer_privacy") == "1") {
                findViewById<TextView?>(R.id.tvOtherDetails).text = getString(R.string.name_1) + order.user_name + getString(R.string.mobile_no_1) + order.mobile + getString(R.string.address_1) + order.address
            } else {
                findViewById<TextView?>(R.id.tvOtherDetails).text = "-"
            }
            // Both strings are parsed as doubles, so a non-numeric value throws into the catch
            // below. Only the delivery charge is added: total "250" and charge "40" give 290.0,
            // shown in tvTotal, while discounts appear on their own lines.
            totalAfterTax = order.total.toDouble() + order.delivery_charge.toDouble()


            findViewById<TextView?>(R.id.tvItemTotal).text = Constant.SETTING_CURRENCY_SYMBOL + ApiConfig.stringFormat(order.total)
            findViewById<TextView?>(R.id.tvDeliveryCharge).text = "+ " + Constant.SETTING_CURRENCY_SYMBOL + ApiConfig.stringFormat(order.delivery_charge)
            findViewById<TextView?>(R.id.tvDAmount).text = "- " + Constant.SETTING_CURRENCY_SYMBOL + ApiConfig.stringFormat(order.discounted_price)
            findViewById<TextView?>(R.id.tvTotal).text = "+ " + Constant.SETTING_CURRENCY_SYMBOL + ApiConfig.stringFormat("" + totalAfterTax)

            // The promo row shows only for a non-empty promo code.
            if (order.promo_code != "") {
                findViewById<LinearLayout?>(R.id.lytPromo).visibility = View.VISIBLE
                findViewById<TextView?>(R.id.tvPromoCode).text = getString(R.string.promo_applied) + "(" + order.promo_code + ")"
                findViewById<TextView?>(R.id.tvPCAmount).text = "- " + Constant.SETTING_CURRENCY_SYMBOL + ApiConfig.stringFormat(order.promo_discount)
            } else {
                findViewById<LinearLayout?>(R.id.lytPromo).visibility = View.GONE
            }

            findViewById<TextView?>(R.id.tvWallet).text = "- " + Constant.SETTING_CURRENCY_SYMBOL + ApiConfig.stringFormat(order.wallet_balance)
            findViewById<TextView?>(R.id.tvFinalTotal).text = Constant.SETTING_CURRENCY_SYMBOL + ApiConfig.stringFormat(order.final_total)

            val items = order.items
            // The adapter gets the order's own item list, so status changes that notifyItems
            // writes into order.items show on the next redraw.
            orderItemAdapter = OrderItemAdapter(activity, items, recyclerViewTrackerTimeLine, lytMainTrackerTimeLine, lytTrackerTimeLine)
            findViewById<RecyclerView?>(R.id.recyclerView).adapter = orderItemAdapter

            // Select-all and the action buttons show only when the first item has no pickup
            // location. Later items are not looked at, and an empty item list throws here.
            if (order.items[0].pickup_location == "") {
                findViewById<LinearLayout?>(R.id.lytSelectAll).visibility = View.VISIBLE
                findViewById<LinearLayout?>(R.id.lytButtons).visibility = View.VISIBLE
            } else {
                findViewById<LinearLayout?>(R.id.lytSelectAll).visibility = View.GONE
                findViewById<LinearLayout?>(R.id.lytButtons).visibility = View.GONE
            }
        } catch (e: Exception) {
            e.printStackTrace()
            ApiConfig.hideProgress(activity, findViewById<ProgressBar?>(R.id.progressBar))
        }
    }

    /**
     * Offers the six statuses as single choices. A pick stores the server value, shows its label
     * on tvDeliveryStatus and reveals the update button.
     */
    @SuppressLint("SetTextI18n")
    private fun openStatusDialog(activity: Activity) {
        // Labels and server values share positions, so picking the third label stores "shipped".
        val statusItems = arrayOf<CharSequence>(
            activity.getString(R.string.received),
            activity.getString(R.string.processed),
            activity.getString(R.string.shipped),
            activity.getString(R.string.delivered),
            activity.getString(R.string.cancelled),
            activity.getString(R.string.returned)
        )
        val statusValues = arrayOf<CharSequence>(
            "received",
            "processed",
            "shipped",
            "delivered",
            "cancelled",
            "returned"
        )

        val builder = AlertDialog.Builder(activity)
        builder.setTitle(activity.resources.getString(R.string.order_status))

        // -1 leaves no choice pre-selected, and the dialog closes as soon as one is tapped.
        builder.setSingleChoiceItems(statusItems, -1) { dialogInterface, index ->
            selectedStatus = statusValues[index].toString()
            findViewById<TextView?>(R.id.tvDeliveryStatus).text = statusItems[index]
            findViewById<TextView?>(R.id.tvUpdateOrder).visibility = View.VISIBLE
            dialogInterface.dismiss()
        }

        val dialog = builder.create()
        dialog.show()
    }

    /**
     * Asks for confirmation before sending, and Yes calls updateOrder with the values passed in.
     * The shown dialog cannot be closed by tapping outside it or by pressing back.
     */
    private fun changeStatus(activeStatus: String, deliveryBoyId: String) {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(R.string.title_update_order)
        builder.setMessage(R.string.msg_update_order)
        builder.setCancelable(false)
        val dialog = builder.create()
        builder.setPositiveButton(R.string.yes) { _: DialogInterface, _: Int ->
            updateOrder(activeStatus, deliveryBoyId)
        }
        builder.setNegativeButton(R.string.no) { _: DialogInterface?, _: Int -> dialog.dismiss() }
        builder.show()
    }

    /**
     * Joins the ids with commas and no trailing comma. ["4", "7", "9"] gives "4,7,9", a single id
     * gives just that id, and an empty list gives "".
     */
    private fun getItemsIds(checkedItems: ArrayList<String>): StringBuilder {
        val items = StringBuilder()
        for (i in checkedItems.indices) {
            if (i == checkedItems.size - 1) {
                items.append(checkedItems[i])
            } else {
                items.append(checkedItems[i]).append(",")
            }
        }
        return items
    }

    /**
     * Adds the values in list order and returns Double.toString of the sum. [1.5, 2.0] gives
     * "3.5", an empty list gives "0.0", and a null list throws.
     */
    fun getSubTotal(subtotalList: ArrayList<Double>?) : String {
        var total = 0.0
        for (i in subtotalList!!.indices) {
            total += subtotalList[i]
        }
        return total.toString()
    }

    /**
     * Status and delivery boy are each sent only when non-empty, so picking only a delivery boy
     * sends an assignment without a status. Item ids come from the shared checked list.
     */
    private fun updateOrder(activeStatus: String, deliveryBoyId: String) {
        val params: MutableMap<String, String> = HashMap()
        params["update_order_status"] = "1"
        params["seller_id"] = session.getData("id")
        params["order_id"] = order.id
        params["order_item_id"] = getItemsIds(checkedItems).toString()
        if (activeStatus != "") params["status"] = activeStatus
        if (deliveryBoyId != "") params["delivery_boy_id"] = deliveryBoyId
        ApiConfig.requestToVolley(object : VolleyCallback {
            override fun onSuccess(result: Boolean, response: String?) {
                if (result) {
                    try {
                        val jsonObject = JSONObject(response.toString())
                        if (!jsonObject.getBoolean("error")) {
                            val order: Order =
                                Gson().fromJson(jsonObject.getJSONArray("data")[0].toString(), Order::class.java)
                            notifyItems(order, orderItemAdapter)
                        }
                        Toast.makeText(activity, jsonObject.getString("message"), Toast.LENGTH_LONG).show()
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }
        }, activity, Constant.MAIN_URL, params, true)
    }

    /**
     * The back press runs first, and then the super call's result is returned.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return super.onSupportNavigateUp()
    }

    /**
     * Lists delivery boys by name. Tapping one writes its name and id to the companion fields,
     * shows the update button and closes the picker dialog. It keeps the list it is given, so rows
     * appended to that list appear after a redraw.
     */
    class DeliveryBoyAdapter(
        val activity: Activity?,
        private val deliveryBoys: ArrayList<DeliveryBoy>,
        private val dialog: AlertDialog
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * A null activity throws here.
         */
        val session: Session = Session(activity!!)

        class ItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val tvDeliveryBoy: TextView = itemView.findViewById(R.id.tvDeliveryBoy)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return ItemHolder(LayoutInflater.from(activity).inflate(R.layout.lyt_delivery_boy_selection, parent, false))
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (holder) {
                is ItemHolder -> {
                    try{
                        val deliveryBoy = deliveryBoys[position]
                        holder.tvDeliveryBoy.text = deliveryBoy.name

                        // The click writes to the companion views, so onCreate must already have
                        // stored them.
                        holder.tvDeliveryBoy.setOnClickListener {
                            tvSelectDeliveryBoy1.text = deliveryBoy.name
                            deliveryBoyId = deliveryBoy.id
                            tvUpdateOrder1.visibility = View.VISIBLE
                            dialog.dismiss()
                        }
                    } catch (e : Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }

        override fun getItemCount(): Int {
            return deliveryBoys.size
        }

        /**
         * Ids double as stable item ids, so each delivery boy id must parse as a long; a
         * non-numeric id throws NumberFormatException.
         */
        override fun getItemId(position: Int): Long {
            return deliveryBoys[position].id.toLong()
        }

        /**
         * Inserts at the given position and notifies only that row.
         */
        fun add(position: Int, deliveryBoy: DeliveryBoy) {
            deliveryBoys.add(position, deliveryBoy)
            notifyItemInserted(position)
        }
    }
}
