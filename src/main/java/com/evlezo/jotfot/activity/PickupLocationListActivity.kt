/*
 * Shows the pickup locations of the seller whose id is stored in the session as a paged list
 * inside a nested scroll view, with pull-to-refresh and a button that opens the add screen.
 * onCreate builds the screen and calls getPickupLocation for the first page; its response fills a
 * fresh list, installs a new adapter and attaches a scroll listener. That listener requests each
 * later page when the user reaches the bottom while fewer rows are held than the server's total,
 * and appends the rows to the same list. The adapter lives in the companion object, so each
 * first-page load replaces it for the whole class.
 */
package com.evlezo.jotfot.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.Gson
import com.evlezo.jotfot.R
import com.evlezo.jotfot.adapter.PickupLocationAdapter
import com.evlezo.jotfot.helper.ApiConfig
import com.evlezo.jotfot.helper.Constant
import com.evlezo.jotfot.helper.Session
import com.evlezo.jotfot.helper.VolleyCallback
import com.evlezo.jotfot.model.PickupLocation
import kotlinx.android.synthetic.main.activity_pickup_location_list.*
import org.json.JSONException
import org.json.JSONObject

/**
 * The offset and total fields carry paging state between the first-page request and the scroll
 * listener's later requests, and they are reset only by a refresh.
 */
class PickupLocationListActivity : AppCompatActivity() {
    lateinit var session: Session
    lateinit var activity: Activity
    /**
     * The field is reassigned on every first-page load, and the scroll listener reads it through
     * the activity, so appends go to the current list.
     */
    lateinit var pickupLocations: ArrayList<PickupLocation>
    /**
     * Row index sent as the request's offset: 0 for the first page, otherwise the number of rows
     * already held.
     */
    var offset = 0
    /**
     * Row count reported by the first page, 0 until a response carrying "total" arrives; while it
     * is 0 no further page is ever requested.
     */
    var total = 0

    companion object {
        /**
         * Stored at class level rather than per instance, so it outlives this activity object and
         * is overwritten on each first-page load.
         */
        lateinit var pickupLocationAdapter: PickupLocationAdapter
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pickup_location_list)
        activity = this@PickupLocationListActivity
        session = Session(activity)

        pickupLocations = ArrayList()
        // Attached with an empty list so the RecyclerView has an adapter before the first response
        // arrives.
        pickupLocationAdapter = PickupLocationAdapter(activity, pickupLocations)
        recyclerView.adapter = pickupLocationAdapter

        setSupportActionBar(toolbar)
        supportActionBar?.title = getString(R.string.pickup_locations)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        tvShowFullNote.setOnClickListener {
            // Any tag other than "show", including none, takes the else branch, which collapses
            // the note and sets the tag to "show", so taps alternate between the two states.
            if (tvNote.tag == "show") {
                tvShowFullNote.text = activity.getString(R.string.hide)
                tvNote.setSingleLine(false)
                tvNote.tag = "hide"
            } else {
                tvShowFullNote.text = activity.getString(R.string.show)
                tvNote.setSingleLine(true)
                tvNote.tag = "show"
            }
        }

        getPickupLocation()

        swipeLayout.setOnRefreshListener {
            // The spinner is hidden at once rather than when the response arrives.
            swipeLayout.isRefreshing = false
            // Resetting to 0 makes the reload take the first-page branch, which builds a new
            // adapter and a new scroll listener.
            offset = 0
            getPickupLocation()
        }

        fabAdd.setOnClickListener {
            // Clears the add screen's shared address list before opening it, so it does not start
            // with an earlier one.
            PickupLocationAddActivity.address = emptyList()
            activity.startActivity(
                Intent(activity, PickupLocationAddActivity::class.java).putExtra("from", "add")
            )
        }
    }

    /**
     * Fetches the first page and wires up paging. Both shown callers run it with offset 0, so the
     * offset == 0 branch is the one they reach.
     */
    private fun getPickupLocation() {
        // A new list is used so a refresh does not append to old rows; the old adapter keeps
        // showing them until the response installs a new one.
        pickupLocations = ArrayList()
        val linearLayoutManager = LinearLayoutManager(activity)
        recyclerView.layoutManager = linearLayoutManager
        val params = HashMap<String, String>()
        params["get_pickup_location"] = "1"
        params["seller_id"] = session.getData("id")
        params["offset"] = "" + offset
        params["limit"] = "" + Constant.LOAD_ITEM_LIMIT
        // The callback runs later, after the response arrives; on a failed request result is false
        // and nothing on screen changes.
        ApiConfig.requestToVolley(object : VolleyCallback {
            override fun onSuccess(result: Boolean, response: String?) {
                if (result) {
                    try {
                        // A null response becomes the text "null", which JSONObject rejects with a
                        // JSONException that the catch below absorbs.
                        val jsonObject = JSONObject(response.toString())
                        if (!jsonObject.getBoolean("error")) {
                            if (jsonObject.has("total"))
                                // A non-numeric total throws NumberFormatException, which is also
                                // caught below because that catch takes any Exception.
                                total = jsonObject.getString("total").toInt()
                            val jsonArray = jsonObject.getJSONArray("data")
                            for (i in 0 until jsonArray.length()) {
                                val pickupLocation = Gson().fromJson<PickupLocation>(
                                    jsonArray.getJSONObject(i).toString(),
                                    PickupLocation::class.java
                                )
                                pickupLocations.add(pickupLocation)
                            }
                            // Only the first page creates the adapter and the listener; later
                            // pages arrive through the listener's own request instead.
                            if (offset == 0) {
                                pickupLocationAdapter =
                                    PickupLocationAdapter(activity, pickupLocations)
                                recyclerView.adapter = pickupLocationAdapter
                                // Loads the next page once the scroll view reaches its bottom
                                val mOnScrollChangedListener = object : NestedScrollView.OnScrollChangeListener {
                                    // Belongs to this listener object, so each refresh starts with
                                    // a new one set to false.
                                    var isLoadMore: Boolean = false
                                    override fun onScrollChange(
                                        nestedScrollView: NestedScrollView,
                                        x: Int,
                                        y: Int,
                                        oldX: Int,
                                        oldY: Int
                                    ) {
                                        var linearLayoutManager: LinearLayoutManager? = null
                                        // Fires only when the scroll position equals the content
                                        // height minus the visible height, that is, exactly at the
                                        // bottom.
                                        if (y == nestedScrollView.getChildAt(0).measuredHeight - nestedScrollView.measuredHeight) {
                                            if (recyclerView.layoutManager != null) {
                                                linearLayoutManager =
                                                    recyclerView.layoutManager as LinearLayoutManager?
                                            }
                                            // Example with a page of 10 and a total of 25: the
                                            // first load holds 10, the bottom fetches from offset
                                            // 10 to reach 20, then from offset 20 to reach 25, and
                                            // then 25 < 25 fails, so no more requests are sent.
                                            if (pickupLocations.size < total) {
                                                if (!isLoadMore) {
                                                    // Also requires the last row to be fully in view, so
                                                    // a bottom reached before the list has laid out its
                                                    // last row does not request a page.
                                                    if (linearLayoutManager != null && linearLayoutManager.findLastCompletelyVisibleItemPosition() == pickupLocations.size - 1) {

                                                        // The rows already held, so offsets run 10, 20, 30
                                                        // to match the limit of 10, and a failed request is
                                                        // asked for again on the next attempt.
                                                        offset = pickupLocations.size
                                                        // Further hits are ignored until this page's
                                                        // response, whatever it is, clears it.
                                                        isLoadMore = true

                                                        val params = HashMap<String, String>()
                                                        params["get_pickup_location"] = "1"
                                                        params["seller_id"] =
                                                            session.getData("id")
                                                        params["offset"] = "" + offset
                                                        params["limit"] = "" + Constant.LOAD_ITEM_LIMIT

                                                        ApiConfig.requestToVolley(
                                                            object : VolleyCallback {
                                                                override fun onSuccess(
                                                                    result: Boolean,
                                                                    response: String?
                                                                ) {
                                                                    if (result) {
                                                                        try {
                                                                            val jsonObject =
                                                                                JSONObject(
                                                                                    response.toString()
                                                                                )
                                                                            if (!jsonObject.getBoolean(
                                                                                    "error"
                                                                                )
                                                                            ) {
                                                                                // This path stores the total in the session; the
                                                                                // total field checked above keeps the value from the
                                                                                // first page.
                                                                                session.setData(
                                                                                    "total",
                                                                                    jsonObject.getString(
                                                                                        "total"
                                                                                    )
                                                                                )
                                                                                val jsonArray =
                                                                                    jsonObject.getJSONArray(
                                                                                        "data"
                                                                                    )
                                                                                for (i in 0 until jsonArray.length()) {
                                                                                    val pickupLocation =
                                                                                        Gson().fromJson<PickupLocation>(
                                                                                            jsonArray.getJSONObject(
                                                                                                i
                                                                                            )
                                                                                                .toString(),
                                                                                            PickupLocation::class.java
                                                                                        )
                                                                                    // Rows are appended to the same list the adapter
                                                                                    // holds, so the adapter sees them without being
                                                                                    // rebuilt.
                                                                                    pickupLocations.add(
                                                                                        pickupLocation
                                                                                    )
                                                                                }
                                                                                // Reports only the new rows, appended at the end of
                                                                                // the list.
                                                                                pickupLocationAdapter.notifyItemRangeInserted(
                                                                                    pickupLocations.size - jsonArray.length(),
                                                                                    jsonArray.length()
                                                                                )
                                                                            }
                                                                        } catch (e: JSONException) {
                                                                            e.printStackTrace()
                                                                        }
                                                                    }
                                                                    // Runs after success, after a failed request and
                                                                    // after a caught JSON error alike.
                                                                    isLoadMore = false
                                                                }
                                                            },
                                                            activity,
                                                            Constant.MAIN_URL,
                                                            params,
                                                            false
                                                        )

                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                // Setting a listener replaces the previous one, so repeated
                                // refreshes do not stack listeners.
                                scrollView.setOnScrollChangeListener(mOnScrollChangedListener)
                            }
                        }
                    } catch (e: Exception) {
                        // Any parse failure of the first page leaves the list empty and the old
                        // adapter in place.
                        e.printStackTrace()
                    }
                }
            }
        }, activity, Constant.MAIN_URL, params, true)
    }

    override fun onSupportNavigateUp(): Boolean {
        // Makes the toolbar's up arrow act like the back button.
        onBackPressed()
        return super.onSupportNavigateUp()
    }
}
