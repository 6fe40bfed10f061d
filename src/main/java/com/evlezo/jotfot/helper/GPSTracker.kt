package com.evlezo.jotfot.helper

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.util.Log

import androidx.core.app.ActivityCompat

/**
 * Reads a last known position once at construction. The updates it asks for are removed again
 * before the constructor returns, so later fixes never change latitude or longitude.
 */
open class GPSTracker : LocationListener {
    private val mContext: Context
    private var isGPSEnabled = false
    private var isNetworkEnabled = false
    private var canGetLocation: Boolean = false
    /**
     * The last known location read last; null when there was none, and latitude and longitude
     * then keep what was read before, or 0.0.
     */
    var location: Location? = null
    var latitude: Double = 0.0
        get(){
            if (location != null) {
                field = location!!.latitude
            }
            return field
        }
        private set

    var longitude = 0.0
        get(){
            if (location != null) {
                field = location!!.longitude
            }
            return field
        }
        private set

    private lateinit var locationManager: LocationManager

    constructor(mContext: Context) {
        this.mContext = mContext
        // All work happens in the constructor; a failure inside is caught and logged, leaving
        // latitude and longitude at 0.0.
        readLocation()
    }

    private fun readLocation() {
        try {
            locationManager = mContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager

            // Get Current GPS status
            isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
            Log.v("isGPSEnabled", "=$isGPSEnabled")

            // Get Current Network Status
            isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            Log.v("isNetworkEnabled", "=$isNetworkEnabled")

            // Nothing is read unless the GPS or the network provider is enabled; with both off,
            // canGetLocation stays false.
            if (isGPSEnabled || isNetworkEnabled) {
                this.canGetLocation = true
                // First Priority is given to Network
                if (ActivityCompat.checkSelfPermission(
                        mContext,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ) != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(
                        mContext,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    return
                }
                if (isNetworkEnabled) {
                    locationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER,
                        MIN_TIME_BW_UPDATES,
                        MIN_DISTANCE_CHANGE_FOR_UPDATES, this
                    )
                    Log.d("Network", "Network")
                    location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
                    if (location != null) {
                        latitude = location!!.latitude
                        longitude = location!!.longitude
                    }
                }

                // If GPS is Enable Priority given to Network Than granting permission to access Geographical location via GPS
                if (isGPSEnabled) {
                    locationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER,
                        MIN_TIME_BW_UPDATES,
                        MIN_DISTANCE_CHANGE_FOR_UPDATES, this
                    )
                    Log.d("GPS Enabled", "GPS Enabled")
                    // Overwrites the network fix, so GPS wins when it has a cached position.
                    location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                    if (location != null) {
                        latitude = location!!.latitude
                        longitude = location!!.longitude
                    }
                }
                locationManager.removeUpdates(this)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    override fun onLocationChanged(location: Location) {
    }

    override fun onProviderDisabled(provider: String) {
    }

    override fun onProviderEnabled(provider: String) {
    }

    @Deprecated("Deprecated in Java")
    override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {
    }

    companion object {
        // The minimum Distance to change updates in meters
        private const val MIN_DISTANCE_CHANGE_FOR_UPDATES = 1f

        // The minimum time between updates in milliseconds
        private const val MIN_TIME_BW_UPDATES: Long = 1
    }
}
