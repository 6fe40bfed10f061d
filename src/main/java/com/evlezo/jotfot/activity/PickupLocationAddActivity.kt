/*
 * A form screen where the signed-in seller adds a pickup location, or views an existing one
 * read-only. onCreate connects three things: the map button to a location-settings check that
 * leads to MapActivity, a live name check, and the add button. onResume runs on every return to
 * the screen. It reloads the existing location names that the name check compares against, then
 * fills the form based on the "from" extra: address fields from the shared companion `address`
 * list for "add", or every field, disabled, from a serialized PickupLocation for "show". The name
 * check passes its verdict to addPickupLocation through the `error` field. A successful add puts
 * the server's new location at the top of PickupLocationListActivity's adapter and closes this
 * screen.
 */
package com.evlezo.jotfot.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageManager
import android.location.Address
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.gson.Gson
import com.evlezo.jotfot.R
import com.evlezo.jotfot.helper.ApiConfig
import com.evlezo.jotfot.helper.Constant
import com.evlezo.jotfot.helper.Session
import com.evlezo.jotfot.helper.VolleyCallback
import com.evlezo.jotfot.model.PickupLocation
import kotlinx.android.synthetic.main.activity_pickup_location_add.*

import java.util.HashMap
import java.util.Locale

import org.json.JSONException
import org.json.JSONObject

class PickupLocationAddActivity : AppCompatActivity() {

    companion object {
        /**
         * Read only in onResume when "from" is "add". As a lateinit, reading it before anything
         * has assigned it throws UninitializedPropertyAccessException.
         */
        lateinit var address : List<Address>
    }


    lateinit var activity: Activity
    lateinit var session: Session
    /**
     * Assigned in onResume and read by the name watcher. It must be set before any setText on
     * edtLocationName, because setText fires the watcher.
     */
    lateinit var locationNames: ArrayList<String>
    /**
     * Empty means the last name check passed. Otherwise it holds the message that
     * addPickupLocation shows on the name field.
     */
    var error: String = ""
    /**
     * Assigned only in "show" mode, from the "model" extra.
     */
    private lateinit var pickupLocation: PickupLocation
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pickup_location_add)
        activity = this@PickupLocationAddActivity
        session = Session(activity)
        setSupportActionBar(toolbar)
        supportActionBar?.title = getString(R.string.add_location)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // Location settings and permissions are checked first. MapActivity opens only once both
        // are satisfied.
        btnMapLocation.setOnClickListener {
            displayLocationSettingsRequest(activity)
        }
        edtLocationName.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable) {
                // The slug preview row is visible only while the field has text.
                if (s.isNotEmpty()) {
                    lytLocationNameValidator.visibility = View.VISIBLE
                } else {
                    lytLocationNameValidator.visibility = View.GONE
                }
                // Slug of the entered name plus the seller id, compared against the existing locations
                var slug = s.toString().trim().lowercase(Locale.getDefault())
                    .replace(" ", "-").replace("_", "-") + "-" + session.getData("id")
                // The slug counts as taken only when it equals an existing entry. For example,
                // "My Shop_1" with seller id 12 becomes "my-shop-1-12".
                val color = if (locationNames.contains(slug)) {
                    // The duplicate check comes before the length check, so a taken name reports
                    // only "taken" even when it is also too long.
                    error = getString(R.string.name_already_taken)
                    // The preview becomes the slug with the message on the next line. trimIndent
                    // strips the shared indentation and the blank first and last lines.
                    slug = """
                                    $slug
                                    ${getString(R.string.name_already_taken)}
                                    """.trimIndent()
                    ContextCompat.getColor(activity, R.color.user_deactivate)
                } else if (s.length > 36) {
                    error = getString(R.string.name_should_not_more_than_36)
                    slug = """                                    
                                    $slug
                                    ${getString(R.string.name_should_not_more_than_36)}
                                    """.trimIndent()
                    ContextCompat.getColor(activity, R.color.user_deactivate)
                } else {
                    // Clearing the error here is what lets addPickupLocation proceed after the
                    // user corrects the name.
                    error = ""
                    ContextCompat.getColor(activity, R.color.user_active)
                }
                tvLocationNameValidator.setTextColor(color)
                tvLocationNameValidator.text = slug
            }
        })

        btnAdd.setOnClickListener {
            addPickupLocation()
        }
    }

    private fun addPickupLocation() {
        when {
            // Branches are tried top to bottom, and the first one that is true marks that field
            // and stops, so only one error shows per tap. checkValidation returning true means the
            // value failed. The extra flags are true only for email (second) and phone (third).
            ApiConfig.checkValidation(edtLocationName.text.toString().trim(), false, false) -> {
                edtLocationName.error = getString(R.string.field_is_required)
                edtLocationName.requestFocus()
            }
            // Blocks submission with the watcher's taken or too-long message, even though the name
            // field itself is non-empty.
            error != "" -> {

                edtLocationName.error = error
                edtLocationName.requestFocus()

            }
            ApiConfig.checkValidation(edtName.text.toString().trim(), false, false) -> {
                edtName.error = getString(R.string.field_is_required)
                edtName.requestFocus()
            }
            ApiConfig.checkValidation(edtEmail.text.toString().trim(), true, false) -> {
                edtEmail.error = getString(R.string.field_is_required)
                edtEmail.requestFocus()
            }
            // Spaces are removed for validation only; the value sent in params keeps them.
            ApiConfig.checkValidation(
                edtPhone.text.toString().trim().replace(" ", ""),
                false,
                true
            ) -> {
                edtPhone.error = getString(R.string.field_is_required)
                edtPhone.requestFocus()
            }

            ApiConfig.checkValidation(edtCity.text.toString().trim(), false, false) -> {
                edtCity.error = getString(R.string.field_is_required)
                edtCity.requestFocus()
            }

            ApiConfig.checkValidation(edtState.text.toString().trim(), false, false) -> {
                edtState.error = getString(R.string.field_is_required)
                edtState.requestFocus()
            }

            ApiConfig.checkValidation(edtCountry.text.toString().trim(), false, false) -> {
                edtCountry.error = getString(R.string.field_is_required)
                edtCountry.requestFocus()
            }
            ApiConfig.checkValidation(edtPinCode.text.toString().trim(), false, false) -> {
                edtPinCode.error = getString(R.string.field_is_required)
                edtPinCode.requestFocus()
            }
            ApiConfig.checkValidation(edtAddress.text.toString().trim(), false, false) -> {
                edtAddress.error = getString(R.string.field_is_required)
                edtAddress.requestFocus()
            }
            else -> {
                // Reached only when every required field passed, so earlier error marks are
                // cleared before sending.
                edtLocationName.error = null
                edtName.error = null
                edtEmail.error = null
                edtPhone.error = null
                edtCity.error = null
                edtState.error = null
                edtCountry.error = null
                edtPinCode.error = null
                edtAddress.error = null

                val params: MutableMap<String, String> = HashMap()
                params["add_pickup_location"] = "1"
                // The same seller id that is appended to the slug in the name check.
                params["seller_id"] = session.getData("id")
                params["pickup_location"] = edtLocationName.text.toString().trim()
                params["name"] = edtName.text.toString().trim()
                params["email"] = edtEmail.text.toString().trim()
                params["phone"] = edtPhone.text.toString().trim()
                params["city"] = edtCity.text.toString().trim()
                params["state"] = edtState.text.toString().trim()
                params["country"] = edtCountry.text.toString().trim()
                params["pin_code"] = edtPinCode.text.toString().trim()
                params["address"] = edtAddress.text.toString().trim()
                params["address_2"] = edtAddress2.text.toString().trim()
                params["latitude"] = edtLatitude.text.toString().trim()
                params["longitude"] = edtLongitude.text.toString().trim()
                ApiConfig.requestToVolley(object : VolleyCallback {
                    override fun onSuccess(result: Boolean, response: String?) {

                        // When result is false, nothing happens here, not even a toast.
                        if (result) {
                            try {
                                val objectMain = JSONObject(response.toString())
                                // The server's "error" flag decides the outcome. Only on false is
                                // the returned "data" object parsed into a PickupLocation,
                                // inserted at index 0 and the screen closed; the server message is
                                // toasted in both cases.
                                if (!objectMain.getBoolean("error")) {
                                    // This static adapter on the list screen must already be
                                    // initialized, or this line throws.
                                    PickupLocationListActivity.pickupLocationAdapter.add(
                                        0,
                                        Gson().fromJson(
                                            objectMain.getJSONObject("data").toString(),
                                            PickupLocation::class.java
                                        )
                                    )
                                    // The screen is closed before the toast is shown; the toast
                                    // still appears because it is built from the activity context.
                                    onBackPressed()
                                }
                                Toast.makeText(
                                    activity,
                                    objectMain.getString("message"),
                                    Toast.LENGTH_SHORT
                                ).show()
                            } catch (e: JSONException) {
                                // Covers a non-JSON body or a missing "error", "data" or "message"
                                // key.
                                e.printStackTrace()
                                Toast.makeText(activity, getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show()
                            }
                        }

                    }
                }, activity, Constant.MAIN_URL, params, false)
            }
        }

    }

    override fun onSupportNavigateUp(): Boolean {
        // Up navigation behaves like Back. The return value then comes from the superclass.
        onBackPressed()
        return super.onSupportNavigateUp()
    }

    /**
     * Asks Play Services whether device settings meet a high-accuracy request. setAlwaysShow(true)
     * is set on the request. If settings are fine, it checks permissions and opens MapActivity. If
     * they can be fixed, it shows the system resolution dialog. Both requests use code 110, and
     * any other status code is ignored.
     */
    @Deprecated("")
    fun displayLocationSettingsRequest(activity: Activity?) {

        val googleApiClient = GoogleApiClient.Builder(activity!!)
            .addApi(LocationServices.API).build()
        googleApiClient.connect()

        val locationRequest = LocationRequest.create()
        locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        // 10000 ms interval; the fastest interval on the next line works out to 10000 / 2 = 5000
        // ms.
        locationRequest.interval = 10000
        locationRequest.fastestInterval = (10000 / 2).toLong()

        val builder = LocationSettingsRequest.Builder().addLocationRequest(locationRequest)
        builder.setAlwaysShow(true)

        val result =
            LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build())

        result.setResultCallback { result ->
            googleApiClient.disconnect()
            val status = result.status
            when (status.statusCode) {
                // Permission is requested only when both fine and coarse are denied. Holding just
                // coarse is enough to open MapActivity.
                LocationSettingsStatusCodes.SUCCESS -> if (ActivityCompat.checkSelfPermission(
                        activity,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                        activity,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    requestPermissions(
                        arrayOf(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                        ), 110
                    )
                } else
                    startActivity(Intent(activity, MapActivity::class.java))
                LocationSettingsStatusCodes.RESOLUTION_REQUIRED -> try {
                    status.startResolutionForResult(activity, 110)
                } catch (e: IntentSender.SendIntentException) {
                    Log.i("TAG", "PendingIntent unable to execute request.")
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloaded on every resume, before any setText below, so the watcher fired by those calls
        // compares against fresh names.
        locationNames = ApiConfig.getLocations(activity)
        // The "from" extra selects the mode. Any other value, or none, leaves the form empty and
        // editable.
        if (intent.getStringExtra("from") == "add") {
            // Only the first address is used. These fields are rewritten on every resume, which
            // overwrites the user's edits to them.
            if (address.isNotEmpty()) {
                val place = address[0]
                // Concatenating with "" turns the Double into text, e.g. 72.5 becomes "72.5".
                edtLongitude.setText("" + place.longitude)
                edtLatitude.setText("" + place.latitude)
                edtAddress.setText(place.getAddressLine(0))
                edtPinCode.setText(place.postalCode)
                edtCountry.setText(place.countryName)
                edtState.setText(place.adminArea)
                edtCity.setText(place.locality)
            }
        } else if (intent.getStringExtra("from") == "show") {
            // The cast throws if "model" is missing or is not a PickupLocation.
            pickupLocation = intent.getSerializableExtra("model") as PickupLocation
            edtName.setText(pickupLocation.name)
            edtName.isEnabled = false
            edtLocationName.setText(pickupLocation.pickup_location)
            edtLocationName.isEnabled = false
            edtPhone.setText(pickupLocation.phone)
            edtPhone.isEnabled = false
            edtEmail.setText(pickupLocation.email)
            edtEmail.isEnabled = false
            edtLongitude.setText(pickupLocation.longitude)
            edtLongitude.isEnabled = false
            edtLatitude.setText(pickupLocation.latitude)
            edtLatitude.isEnabled = false
            edtAddress.setText(pickupLocation.address)
            edtAddress.isEnabled = false
            edtAddress2.setText(pickupLocation.address_2)
            edtAddress2.isEnabled = false
            edtPinCode.setText(pickupLocation.pin_code)
            edtPinCode.isEnabled = false
            edtCountry.setText(pickupLocation.country)
            edtCountry.isEnabled = false
            edtState.setText(pickupLocation.state)
            edtState.isEnabled = false
            edtCity.setText(pickupLocation.city)
            edtCity.isEnabled = false
            btnAdd.visibility = View.GONE
            btnMapLocation.visibility = View.GONE
            // Setting the name text above made the watcher show this row, so it is hidden again
            // here for read-only mode.
            lytLocationNameValidator.visibility = View.GONE
        }

    }
}
