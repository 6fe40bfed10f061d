/*
 * Builds the order list from three shared pieces: one ArrayList, the OrderAdapter that draws it,
 * and ApiConfig.loadPages, which sets the layout manager, appends each page to that list and
 * notifies the recycler view's adapter. No paging state lives here; loadPages keeps it.
 */
package com.evlezo.jotfot.activity

import android.app.Activity
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.evlezo.jotfot.R
import com.evlezo.jotfot.adapter.OrderAdapter
import com.evlezo.jotfot.helper.ApiConfig
import com.evlezo.jotfot.helper.Constant
import com.evlezo.jotfot.helper.Session
import com.evlezo.jotfot.model.Order

/**
 * Lists the seller's orders, Constant.LOAD_ITEM_LIMIT at a time, asking for the next page when the
 * last row shows; a row opens OrderDetailActivity (see OrderAdapter).
 */
class OrderListActivity : AppCompatActivity() {
    lateinit var session: Session
    lateinit var activity: Activity
    lateinit var orderArrayList: ArrayList<Order>
    lateinit var orderAdapter: OrderAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_list)
        activity = this@OrderListActivity
        session = Session(activity)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.title = getString(R.string.title_orders)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // loadPages appends to this list and OrderAdapter reads it, so both must hold this same
        // instance.
        orderArrayList = ArrayList()
        orderAdapter = OrderAdapter(activity, activity, orderArrayList)
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        // The adapter must be attached before loadPages runs, since loadPages notifies
        // recyclerView.adapter of the rows it inserts.
        recyclerView.adapter = orderAdapter
        val params = HashMap<String, String>()
        params[Constant.GET_ORDERS] = Constant.GetVal
        params[Constant.SELLER_ID] = session.getData("id")
        // loadPages adds the offset itself, the number of rows already held: with a limit of 10,
        // the second page asks for offset 10.
        params[Constant.LIMIT] = "" + Constant.LOAD_ITEM_LIMIT
        ApiConfig.loadPages(activity, recyclerView, orderArrayList, Order::class.java, params)
    }

    /**
     * The toolbar's up arrow acts as back and leaves this screen.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
