/*
 * Keeps the running Application reachable through the companion and builds a single Volley queue
 * the first time a request is added. addToRequestQueue tags each request with one shared tag
 * before queuing it. isConnected reads the active network of the activity's connectivity service.
 */
package com.evlezo.jotfot.helper

import android.app.Activity
import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley

/**
 * The application: holds the one Volley queue that every API request goes through.
 */
class AppController : Application() {
    private var mRequestQueue: RequestQueue? = null

    override fun onCreate() {
        super.onCreate()
        // Assigned before any activity starts, so instance is ready for later callers; reading
        // this lateinit property before onCreate would throw.
        instance = this
    }

    private val requestQueue: RequestQueue
        get() {
            // Built on first use from the application context, so the queue does not hold on to
            // any activity.
            if (mRequestQueue == null) {
                mRequestQueue = Volley.newRequestQueue(applicationContext)
            }
            return mRequestQueue!!
        }

    fun <T> addToRequestQueue(request: Request<T>) {
        request.tag = TAG
        requestQueue.add(request)
    }

    companion object {
        private const val TAG = "AppController"

        lateinit var instance: AppController
            private set

        @Suppress("DEPRECATION")
        fun isConnected(activity: Activity): Boolean {
            val connectivityManager =
                activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val networkInfo = connectivityManager.activeNetworkInfo
            return networkInfo != null && networkInfo.isConnected
        }
    }
}
