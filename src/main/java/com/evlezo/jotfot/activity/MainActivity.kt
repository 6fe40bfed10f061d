package com.evlezo.jotfot.activity

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.Toolbar
import com.evlezo.jotfot.R
import com.evlezo.jotfot.helper.ApiConfig
import com.evlezo.jotfot.helper.Constant
import com.evlezo.jotfot.helper.VolleyCallback
import org.json.JSONObject

/**
 * Home screen: shows the seller's totals from get_financial_statistics inside DrawerActivity's
 * frame, and keeps the seller's currency for the other screens.
 */
class MainActivity : DrawerActivity() {
    private lateinit var tvTotalOrders: TextView
    private lateinit var tvTotalProducts: TextView
    private lateinit var tvSoldOutProducts: TextView
    private lateinit var tvLowStockProducts: TextView
    private lateinit var tvBalance: TextView

    /**
     * frameLayout, drawer, session and activity come from DrawerActivity, so they are used only
     * after super.onCreate.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Inflated into the drawer's frame, so lookups go through this view to stay in the home content.
        val view = layoutInflater.inflate(R.layout.activity_main, frameLayout)
        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.title = getString(R.string.title_home)
        tvTotalOrders = view.findViewById(R.id.tvTotalOrders)
        tvTotalProducts = view.findViewById(R.id.tvTotalProducts)
        tvSoldOutProducts = view.findViewById(R.id.tvSoldOutProducts)
        tvLowStockProducts = view.findViewById(R.id.tvLowStockProducts)
        tvBalance = view.findViewById(R.id.tvBalance)

        // DrawerActivity.onPostCreate syncs this toggle, so it must be set before onCreate returns.
        drawerToggle = ActionBarDrawerToggle(activity, drawer, toolbar, R.string.drawer_open, R.string.drawer_close)
        drawer.addDrawerListener(drawerToggle)

        // Runs on every onCreate, so a recreated screen asks again.
        getFinancialStatistics()
    }

    /**
     * Asks for the seller's totals and currency. The tiles are filled only when the answer has
     * error false. A failed request or an error answer leaves them as laid out. A missing field
     * stops the filling there, and anything already set stays.
     */
    private fun getFinancialStatistics() {
        val params = HashMap<String, String>()
        params[Constant.GET_FINANCIAL_STATISTICS] = Constant.GetVal
        params[Constant.SELLER_ID] = session.getData("id")
        ApiConfig.requestToVolley(object : VolleyCallback {
            override fun onSuccess(result: Boolean, response: String?) {
                if (result) {
                    try {
                        val jsonObject = JSONObject(response.toString())
                        if (!jsonObject.getBoolean(Constant.ERROR)) {
                            val data = jsonObject.getJSONObject(Constant.DATA)
                            // The currency is read from the session by OrderAdapter and from
                            // Constant by the order and product screens.
                            val currency = data.getString(Constant.CURRENCY)
                            // Stored before any tile is set, so a missing tile field cannot keep
                            // the currency from the other screens.
                            session.setData(Constant.CURRENCY, currency)
                            Constant.SETTING_CURRENCY_SYMBOL = currency
                            tvTotalOrders.text = data.getString(Constant.TOTAL_ORDERS)
                            tvTotalProducts.text = data.getString(Constant.TOTAL_PRODUCTS)
                            tvSoldOutProducts.text = data.getString(Constant.TOTAL_SOLD_OUT_PRODUCTS)
                            tvLowStockProducts.text = data.getString(Constant.TOTAL_LOW_STOCK_COUNT)
                            // Symbol first, then two decimals: with "$" and a balance of "1200"
                            // the tile reads "$1200.00".
                            tvBalance.text = currency + ApiConfig.stringFormat(data.getString(Constant.BALANCE))
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }, activity, Constant.MAIN_URL, params, true)
    }
}
