/*
 * Fills walletHistories page by page through ApiConfig.loadPages, and the inner
 * WalletHistoryAdapter reads that same field directly rather than keeping a copy. After each
 * answer, loadPages calls the lambda given here, which sets tvAlert's visibility from the list's
 * size. Amounts are shown with Constant.SETTING_CURRENCY_SYMBOL, which MainActivity sets from its
 * statistics answer, so the symbol is the one last stored there.
 */
package com.evlezo.jotfot.activity

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.evlezo.jotfot.R
import com.evlezo.jotfot.helper.ApiConfig
import com.evlezo.jotfot.helper.Constant
import com.evlezo.jotfot.helper.Session
import com.evlezo.jotfot.model.WalletHistory

/**
 * Lists the seller's wallet requests (Constant.GET_REQUESTS), Constant.LOAD_ITEM_LIMIT at a time,
 * asking for the next page when the last row shows; tvAlert shows when there is none.
 */
class WalletTransactionsListActivity : AppCompatActivity() {
    lateinit var session: Session
    lateinit var activity: Activity
    lateinit var walletHistories: ArrayList<WalletHistory>
    /**
     * The adapter takes no list of its own; it reads walletHistories, so that list must be
     * assigned before the adapter is attached.
     */
    lateinit var walletHistoryAdapter: WalletHistoryAdapter
    lateinit var tvAlert: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wallet_transactions_list)
        activity = this@WalletTransactionsListActivity
        session = Session(activity)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.title = getString(R.string.title_wallet)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        tvAlert = findViewById(R.id.tvAlert)
        // walletHistories is assigned before the adapter is attached at the lines below, because
        // getItemCount reads this lateinit field.
        walletHistories = ArrayList()
        walletHistoryAdapter = WalletHistoryAdapter()
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.adapter = walletHistoryAdapter
        val params = HashMap<String, String>()
        params[Constant.GET_REQUESTS] = Constant.GetVal
        params[Constant.SELLER_ID] = session.getData("id")
        params[Constant.LIMIT] = "" + Constant.LOAD_ITEM_LIMIT
        // An error answer (no requests) or an empty page leaves the empty state showing.
        ApiConfig.loadPages(activity, recyclerView, walletHistories, WalletHistory::class.java, params) {
            // This runs only when the request itself succeeds; a failed request never reaches it,
            // so tvAlert keeps whatever visibility it had. Once a page adds rows, later answers
            // keep it hidden.
            tvAlert.visibility = if (walletHistories.isEmpty()) View.VISIBLE else View.GONE
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    inner class WalletHistoryAdapter : RecyclerView.Adapter<WalletHistoryAdapter.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            // Inflating with the parent but without attaching gives the row the RecyclerView's
            // layout params and leaves attaching to the RecyclerView.
            return ViewHolder(LayoutInflater.from(activity).inflate(R.layout.lyt_wallet_history, parent, false))
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val walletHistory = walletHistories[position]
            // The amount text is formatted to two decimals, so "150" shows as the symbol followed
            // by "150.00".
            holder.tvAmount.text = Constant.SETTING_CURRENCY_SYMBOL + ApiConfig.stringFormat(walletHistory.amount)
            holder.tvMessage.text = walletHistory.message
            // The server codes a request's status as 0 pending, 1 approved, 2 rejected.
            holder.tvStatus.text = when (walletHistory.status) {
                "0" -> getString(R.string.wallet_status_pending)
                "1" -> getString(R.string.wallet_status_approved)
                "2" -> getString(R.string.wallet_status_rejected)
                else -> walletHistory.status
            }
            // The date is shown as the server sends it, with no reformatting.
            holder.tvDate.text = walletHistory.date_created
        }

        override fun getItemCount(): Int {
            // The count reads the live list, so rows that loadPages appends are counted once it
            // notifies the adapter.
            return walletHistories.size
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            /**
             * The four views are looked up once per holder and reused on every later bind.
             */
            val tvAmount: TextView = itemView.findViewById(R.id.tvAmount)
            val tvMessage: TextView = itemView.findViewById(R.id.tvMessage)
            val tvStatus: TextView = itemView.findViewById(R.id.tvStatus)
            val tvDate: TextView = itemView.findViewById(R.id.tvDate)
        }
    }
}
