package com.evlezo.jotfot.activity

import android.app.Activity
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.evlezo.jotfot.R
import com.evlezo.jotfot.adapter.OrderAdapter
import com.evlezo.jotfot.helper.ApiConfig
import com.evlezo.jotfot.helper.Constant
import com.evlezo.jotfot.helper.Session
import com.evlezo.jotfot.helper.VolleyCallback
import com.evlezo.jotfot.model.Order
import org.json.JSONObject

/**
 * Lists the seller's orders, Constant.LOAD_ITEM_LIMIT at a time, asking for the next page when the
 * last row shows; a row opens OrderDetailActivity (see OrderAdapter).
 */
class OrderListActivity : AppCompatActivity() {
    lateinit var session: Session
    lateinit var activity: Activity
    lateinit var orderArrayList: ArrayList<Order>
    lateinit var orderAdapter: OrderAdapter
    var total = 0
    var isLoadMore = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_list)
        activity = this@OrderListActivity
        session = Session(activity)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.title = getString(R.string.title_orders)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        orderArrayList = ArrayList()
        orderAdapter = OrderAdapter(activity, activity, orderArrayList)
        val linearLayoutManager = LinearLayoutManager(activity)
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = linearLayoutManager
        recyclerView.adapter = orderAdapter
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // The next page is asked for once the last row shows and the server holds more.
                if (!isLoadMore && orderArrayList.size < total &&
                    linearLayoutManager.findLastCompletelyVisibleItemPosition() == orderArrayList.size - 1
                ) {
                    getOrders()
                }
            }
        })
        getOrders()
    }

    private fun getOrders() {
        isLoadMore = true
        val params = HashMap<String, String>()
        params[Constant.GET_ORDERS] = Constant.GetVal
        params[Constant.SELLER_ID] = session.getData("id")
        // The next page starts after the rows already shown.
        params[Constant.OFFSET] = "" + orderArrayList.size
        params[Constant.LIMIT] = "" + Constant.LOAD_ITEM_LIMIT
        ApiConfig.requestToVolley(object : VolleyCallback {
            override fun onSuccess(result: Boolean, response: String?) {
                if (result) {
                    try {
                        val jsonObject = JSONObject(response.toString())
                        if (!jsonObject.getBoolean(Constant.ERROR)) {
                            total = jsonObject.getString(Constant.TOTAL).toInt()
                            val jsonArray = jsonObject.getJSONArray(Constant.DATA)
                            val start = orderArrayList.size
                            for (i in 0 until jsonArray.length()) {
                                orderArrayList.add(Gson().fromJson(jsonArray.getJSONObject(i).toString(), Order::class.java))
                            }
                            orderAdapter.notifyItemRangeInserted(start, jsonArray.length())
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                isLoadMore = false
            }
        }, activity, Constant.MAIN_URL, params, orderArrayList.isEmpty())
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
