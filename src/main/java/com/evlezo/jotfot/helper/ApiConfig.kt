package com.evlezo.jotfot.helper

import android.app.Activity
import android.util.Patterns
import android.view.View
import android.widget.ProgressBar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.StringRequest
import com.auth0.jwt.JWT
import com.auth0.jwt.algorithms.Algorithm
import com.google.gson.Gson
import org.json.JSONException
import org.json.JSONObject
import java.nio.charset.Charset
import java.util.Date
import java.util.Locale

/**
 * The seller API's request path and the small text helpers the screens share.
 */
object ApiConfig {

    /**
     * Posts params (null values left out) with the access key and a fresh JWT to url through the
     * app's Volley queue; the callback gets (true, body) or, when the request fails, (false, "").
     * The screens show their own progress, so isProgress adds nothing here.
     */
    fun requestToVolley(
        callback: VolleyCallback,
        activity: Activity,
        url: String,
        params: Map<String, String?>,
        isProgress: Boolean
    ) {
        val request = object : StringRequest(Request.Method.POST, url,
            Response.Listener<String> { response -> callback.onSuccess(true, response) },
            Response.ErrorListener { error ->
                error.printStackTrace()
                // A failure passes "" rather than null. Callers check result before reading the
                // body.
                callback.onSuccess(false, "")
            }) {
            override fun getParams(): MutableMap<String, String> {
                val body = HashMap<String, String>()
                for ((key, value) in params) {
                    // Null values are dropped, so an absent value leaves its key out instead of
                    // sending "null".
                    if (value != null) body[key] = value
                }
                // Put after the params, so a param with the same key is overwritten.
                body[Constant.AccessKey] = Constant.AccessKeyVal
                return body
            }

            override fun getHeaders(): MutableMap<String, String> {
                val headers = HashMap<String, String>()
                // A new token is signed for each request, with issued-at set to now.
                headers[Constant.AUTHORIZATION] = "Bearer " + createJWT("eKart", "eKart Authentication")
                return headers
            }

            // The answer is read as UTF-8 unless the server names another charset.
            override fun parseNetworkResponse(response: NetworkResponse): Response<String> {
                val charset = HttpHeaderParser.parseCharset(response.headers, "UTF-8")
                return Response.success(
                    String(response.data, Charset.forName(charset)),
                    HttpHeaderParser.parseCacheHeaders(response)
                )
            }
        }
        // Goes on the app-wide queue. Volley delivers both callbacks on the main thread, so they
        // may touch views.
        AppController.instance.addToRequestQueue(request)
    }

    /**
     * True when the text is NOT acceptable: empty, or not an email address (isEmail), or not a
     * phone number of 10 to 15 digits with an optional leading + (isPhone).
     */
    fun checkValidation(text: String, isEmail: Boolean, isPhone: Boolean): Boolean {
        return when {
            // Empty text fails for every kind. With neither flag set, any other text passes, and
            // the email check wins when both flags are set.
            text.isEmpty() -> true
            isEmail -> !Patterns.EMAIL_ADDRESS.matcher(text).matches()
            // "+911234567890" passes; "12345" and "123-456-7890" fail.
            isPhone -> !text.matches(Regex("\\+?[0-9]{10,15}"))
            else -> false
        }
    }

    fun showProgress(activity: Activity, progressBar: ProgressBar?) {
        progressBar?.visibility = View.VISIBLE
    }

    fun hideProgress(activity: Activity, progressBar: ProgressBar?) {
        progressBar?.visibility = View.GONE
    }

    /**
     * A number given as text, shown with two decimals: "250" gives "250.00".
     */
    fun stringFormat(number: String): String {
        return String.format(Locale.ENGLISH, "%.2f", number.toDouble())
    }

    /**
     * Each word starts upper case, the rest lower case: "out for delivery" gives
     * "Out For Delivery".
     */
    fun toTitleCase(input: String): String {
        val titleCase = StringBuilder(input.length)
        var nextTitleCase = true
        for (c in input) {
            // Only space characters start a word. A tab or a hyphen does not, so "a-b" gives
            // "A-b".
            if (Character.isSpaceChar(c)) {
                nextTitleCase = true
                titleCase.append(c)
            } else if (nextTitleCase) {
                titleCase.append(Character.toTitleCase(c))
                nextTitleCase = false
            } else {
                titleCase.append(Character.toLowerCase(c))
            }
        }
        return titleCase.toString()
    }

    /**
     * Hides the name part of an address but its first and last letters: "seller@shop.com" gives
     * "s****r@shop.com"; a name of one or two letters keeps only the first.
     */
    fun maskEmailAddress(email: String): String {
        // With no '@' the whole text is treated as the name part.
        val at = email.indexOf('@').let { if (it < 0) email.length else it }
        if (at <= 2) {
            return email.take(minOf(1, at)) + "*".repeat(maxOf(at - 1, 0)) + email.substring(at)
        }
        return email.substring(0, 1) + "*".repeat(at - 2) + email.substring(at - 1)
    }

    /**
     * An HS256 token signed with Constant.JWT_KEY, carrying issuer, subject and issued-at.
     */
    fun createJWT(issuer: String, subject: String): String {
        return JWT.create()
            .withIssuer(issuer)
            .withSubject(subject)
            .withIssuedAt(Date())
            .sign(Algorithm.HMAC256(Constant.JWT_KEY))
    }

    /**
     * The seller's pickup location names. The list is returned at once, empty, and filled when the
     * server answers.
     */
    fun getLocations(activity: Activity): ArrayList<String> {
        // No adapter is notified when the list fills, so whoever shows it must refresh it after
        // the answer.
        val locations = ArrayList<String>()
        val params = HashMap<String, String?>()
        params[Constant.GET_PICKUP_LOCATION] = Constant.GetVal
        params[Constant.SELLER_ID] = Session(activity).getData(Constant.ID)
        requestToVolley(object : VolleyCallback {
            override fun onSuccess(result: Boolean, response: String) {
                if (result) {
                    try {
                        val jsonObject = JSONObject(response)
                        if (!jsonObject.getBoolean(Constant.ERROR)) {
                            val jsonArray = jsonObject.getJSONArray(Constant.DATA)
                            for (i in 0 until jsonArray.length()) {
                                locations.add(jsonArray.getJSONObject(i).getString(Constant.PICKUP_LOCATION))
                            }
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }
        }, activity, Constant.MAIN_URL, params, false)
        return locations
    }

    /**
     * Fills list, shown by recyclerView's adapter, from a paged action: the first page now, the
     * next once the last row shows and the server holds more. Each page sends params (the action,
     * seller and limit) plus its offset, the rows already held; onPage runs after each answer.
     */
    fun <T> loadPages(
        activity: Activity,
        recyclerView: RecyclerView,
        list: ArrayList<T>,
        model: Class<T>,
        params: Map<String, String?>,
        onPage: () -> Unit = {}
    ) {
        var total = 0
        // Blocks a second request while one is in flight. It is cleared after every answer, failed
        // or not.
        var isLoadMore = false
        val linearLayoutManager = LinearLayoutManager(activity)
        recyclerView.layoutManager = linearLayoutManager
        // A local function, so total and isLoadMore belong to this one list and each screen keeps
        // its own paging state.
        fun loadPage() {
            isLoadMore = true
            // A copy, so the caller's params never gain an offset.
            val page = HashMap(params)
            // The offset is the rows already held: with a limit of 10 the pages ask for 0, 10, 20.
            page[Constant.OFFSET] = "" + list.size
            requestToVolley(object : VolleyCallback {
                override fun onSuccess(result: Boolean, response: String?) {
                    if (result) {
                        try {
                            val jsonObject = JSONObject(response.toString())
                            if (!jsonObject.getBoolean(Constant.ERROR)) {
                                // Taken from every good answer. An error answer leaves it as it
                                // was, 0 on the first page, so no more pages are asked for.
                                total = jsonObject.getString(Constant.TOTAL).toInt()
                                val jsonArray = jsonObject.getJSONArray(Constant.DATA)
                                val start = list.size
                                for (i in 0 until jsonArray.length()) {
                                    list.add(Gson().fromJson(jsonArray.getJSONObject(i).toString(), model))
                                }
                                // Only the new range is announced, so rows already shown are not
                                // rebound.
                                recyclerView.adapter?.notifyItemRangeInserted(start, jsonArray.length())
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        // Runs after error answers too, but not after a failed request.
                        onPage()
                    }
                    isLoadMore = false
                }
            }, activity, Constant.MAIN_URL, page, list.isEmpty())
        }
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Asks for more only when fewer rows than total are held and the last row is fully
                // shown. With 10 of 25 held, reaching row 9 loads the page at offset 10.
                if (!isLoadMore && list.size < total &&
                    linearLayoutManager.findLastCompletelyVisibleItemPosition() == list.size - 1
                ) {
                    loadPage()
                }
            }
        })
        // The first page is asked for at once, before any scrolling.
        loadPage()
    }
}
