package com.evlezo.jotfot.activity

import android.location.Geocoder
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.evlezo.jotfot.helper.GPSTracker
import java.util.Locale

/**
 * Opened by PickupLocationAddActivity once location settings are on: reads the device position,
 * turns it into an address and hands it back through PickupLocationAddActivity.address, which the
 * form reads on resume. It shows nothing and closes at once.
 */
class MapActivity : AppCompatActivity() {
    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            val gpsTracker = GPSTracker(this)
            // Only the first match is asked for. A null answer becomes an empty list, which
            // replaces whatever address the form held.
            PickupLocationAddActivity.address =
                Geocoder(this, Locale.getDefault()).getFromLocation(gpsTracker.latitude, gpsTracker.longitude, 1) ?: emptyList()
        } catch (e: Exception) {
            // No address at the position (0.0, 0.0 when GPSTracker has no fix) or no geocoder answer
            // leaves the form as it was.
            e.printStackTrace()
        }
        // Finishing here on success and failure alike returns to the form at once.
        finish()
    }
}
