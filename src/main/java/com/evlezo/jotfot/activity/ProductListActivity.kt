package com.evlezo.jotfot.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.evlezo.jotfot.R
import com.evlezo.jotfot.adapter.ProductLoadMoreAdapter
import com.evlezo.jotfot.helper.ApiConfig
import com.evlezo.jotfot.helper.Constant
import com.evlezo.jotfot.helper.Session
import com.evlezo.jotfot.model.Product

/**
 * Lists the seller's products, Constant.PRODUCT_LOAD_LIMIT at a time, asking for the next page when
 * the last row shows. A row opens ProductDetailActivity for editing, the add button opens it empty.
 */
class ProductListActivity : AppCompatActivity() {
    lateinit var session: Session
    lateinit var activity: Activity
    var from: String? = null

    companion object {
        /**
         * ProductDetailActivity adds to or replaces in this list after a save, then notifies
         * mAdapter, so both must be set before it opens.
         */
        lateinit var productArrayList: ArrayList<Product>

        /**
         * The adapter holds this activity. The static field keeps it reachable until the next
         * onCreate replaces it.
         */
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

        // Both companion fields are replaced on every onCreate, so ProductDetailActivity works on
        // the most recently created list and adapter.
        productArrayList = ArrayList()
        mAdapter = ProductLoadMoreAdapter(activity, productArrayList, R.layout.lyt_product_list_item)
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.adapter = mAdapter

        findViewById<View>(R.id.fabAdd).setOnClickListener {
            // The "add" FROM value is what makes ProductDetailActivity open with an empty form.
            startActivity(Intent(activity, ProductDetailActivity::class.java).putExtra(Constant.FROM, "add"))
        }
        val params = HashMap<String, String>()
        params[Constant.GET_PRODUCTS] = Constant.GetVal
        params[Constant.SELLER_ID] = session.getData("id")
        // PRODUCT_LOAD_LIMIT is already text, so it goes in as it is.
        params[Constant.LIMIT] = Constant.PRODUCT_LOAD_LIMIT
        // With no FROM extra the filter key is left out of the request entirely.
        if (from != null) params[Constant.FILTER] = from!!
        ApiConfig.loadPages(activity, recyclerView, productArrayList, Product::class.java, params)
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
