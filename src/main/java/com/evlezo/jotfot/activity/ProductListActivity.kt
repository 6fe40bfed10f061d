package com.evlezo.jotfot.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.evlezo.jotfot.R
import com.evlezo.jotfot.adapter.ProductLoadMoreAdapter
import com.evlezo.jotfot.helper.ApiConfig
import com.evlezo.jotfot.helper.Constant
import com.evlezo.jotfot.helper.Session
import com.evlezo.jotfot.helper.VolleyCallback
import com.evlezo.jotfot.model.Product
import org.json.JSONObject

/**
 * Lists the seller's products, Constant.PRODUCT_LOAD_LIMIT at a time, asking for the next page when
 * the last row shows. A row opens ProductDetailActivity for editing, the add button opens it empty.
 */
class ProductListActivity : AppCompatActivity() {
    lateinit var session: Session
    lateinit var activity: Activity
    var from: String? = null
    var total = 0
    var isLoadMore = false

    companion object {
        /**
         * ProductDetailActivity adds to or replaces in this list after a save, then notifies
         * mAdapter, so both must be set before it opens.
         */
        lateinit var productArrayList: ArrayList<Product>

        @SuppressLint("StaticFieldLeak")
        lateinit var mAdapter: ProductLoadMoreAdapter
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_product_list)
        activity = this@ProductListActivity
        session = Session(activity)
        // The drawer sends "all_stock"; the value goes to the server as the stock filter.
        from = intent.getStringExtra(Constant.FROM)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.title = getString(R.string.title_products)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        productArrayList = ArrayList()
        mAdapter = ProductLoadMoreAdapter(activity, productArrayList, R.layout.lyt_product_list_item)
        val linearLayoutManager = LinearLayoutManager(activity)
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = linearLayoutManager
        recyclerView.adapter = mAdapter
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // The next page is asked for once the last row shows and the server holds more.
                if (!isLoadMore && productArrayList.size < total &&
                    linearLayoutManager.findLastCompletelyVisibleItemPosition() == productArrayList.size - 1
                ) {
                    getProducts()
                }
            }
        })

        findViewById<View>(R.id.fabAdd).setOnClickListener {
            startActivity(Intent(activity, ProductDetailActivity::class.java).putExtra(Constant.FROM, "add"))
        }
        getProducts()
    }

    private fun getProducts() {
        isLoadMore = true
        val params = HashMap<String, String>()
        params[Constant.GET_PRODUCTS] = Constant.GetVal
        params[Constant.SELLER_ID] = session.getData("id")
        // The next page starts after the rows already shown.
        params[Constant.OFFSET] = "" + productArrayList.size
        params[Constant.LIMIT] = Constant.PRODUCT_LOAD_LIMIT
        if (from != null) params[Constant.FILTER] = from!!
        ApiConfig.requestToVolley(object : VolleyCallback {
            override fun onSuccess(result: Boolean, response: String?) {
                if (result) {
                    try {
                        val jsonObject = JSONObject(response.toString())
                        if (!jsonObject.getBoolean(Constant.ERROR)) {
                            total = jsonObject.getString(Constant.TOTAL).toInt()
                            val jsonArray = jsonObject.getJSONArray(Constant.DATA)
                            val start = productArrayList.size
                            for (i in 0 until jsonArray.length()) {
                                productArrayList.add(Gson().fromJson(jsonArray.getJSONObject(i).toString(), Product::class.java))
                            }
                            mAdapter.notifyItemRangeInserted(start, jsonArray.length())
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                isLoadMore = false
            }
        }, activity, Constant.MAIN_URL, params, productArrayList.isEmpty())
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
