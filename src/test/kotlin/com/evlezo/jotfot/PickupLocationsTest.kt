/*
 * Drives the pickup-location list, add form and map screens under Robolectric against the seeded
 * locations, then checks the rows, field texts, toasts and started intents they produce. openList
 * waits for a first page of ten rows and lays the window out at a fixed 480 by 800 size so that
 * row() can find bound view holders. layOut is called again after every change to the adapter for
 * the same reason. Row clicks and the add button only record intents, so each test starts the next
 * screen itself from the recorded intent. The map test swaps in FixedGeocoder and sets last-known
 * fixes on the shadow LocationManager, so the address and position that reach the form are fixed.
 */
package com.evlezo.jotfot

import android.Manifest
import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import com.evlezo.jotfot.activity.MapActivity
import com.evlezo.jotfot.activity.PickupLocationAddActivity
import com.evlezo.jotfot.activity.PickupLocationListActivity
import com.evlezo.jotfot.helper.GPSTracker
import com.evlezo.jotfot.helper.Session
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast
import java.util.Locale

class PickupLocationsTest : AppTest() {

    @Test
    fun listShowsSeededLocationsMaskedAndAppendsTheNextPage() {
        signIn()
        val list = openList()
        // The seed's newest location of seller 1 comes first.
        assertEquals(listOf("harbour-shed-1", "h*****r@freshmart.example", "Verified"), row(list, 0))
        // Position 8 is still inside the first page of ten, so its holder is bound after the
        // layOut in openList.
        assertEquals(listOf("east-store-1", "e**t@freshmart.example", "Unverified"), row(list, 8))

        // A failed page request is asked for again at the next bottom hit.
        val scroll = list.findViewById<NestedScrollView>(R.id.scrollView)
        // scrollTo to the position the view already holds is no change, so going to the top first
        // makes every call a real move to the bottom offset, which is the child's height minus the
        // viewport's.
        val bottom = { scroll.scrollTo(0, 0); scroll.scrollTo(0, scroll.getChildAt(0).measuredHeight - scroll.measuredHeight) }
        // With the session id at 99, this bottom hit's page request is the one expected to fail.
        // Id 1 is restored before the retry.
        Session(app).setData("id", "99")
        bottom()
        Session(app).setData("id", "1")
        // The check scrolls again on every attempt, so the page is asked for until the adapter
        // holds 12 rows: the first 10 plus 2 appended.
        waitUntil("the second page") { bottom(); rows(list).adapter!!.itemCount == 12 }
        layOut(list)
        // Row 0 is unchanged while rows 9 to 11 are new, which shows that the second page is
        // appended and does not replace the first.
        assertEquals(listOf("harbour-shed-1", "south-depot-1", "north-depot-1", "main-warehouse-1"),
            listOf(0, 9, 10, 11).map { row(list, it)[0] })
        assertEquals(listOf("main-warehouse-1", "m**a@freshmart.example", "Verified"), row(list, 11))
    }

    @Test
    fun rowOpensTheLocationReadOnly() {
        signIn()
        val list = openList()
        // The click only records the intent, which carries from = "show" and which the test then
        // starts by hand.
        rows(list).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val intent = shadowOf(list).nextStartedActivity
        assertEquals("show", intent.getStringExtra("from"))
        val view = start(PickupLocationAddActivity::class.java, intent)
        val fields = mapOf(R.id.edtLocationName to "harbour-shed-1", R.id.edtName to "Maya Patel",
            R.id.edtEmail to "harbour@freshmart.example", R.id.edtPhone to "9876543221", R.id.edtAddress to "12 Harbour Road",
            R.id.edtAddress2 to "Shed 4", R.id.edtCity to "Mumbai", R.id.edtState to "Maharashtra", R.id.edtPinCode to "400001")
        // Every field shows the stored value and is disabled, so nothing can be edited in show
        // mode.
        for ((id, text) in fields) {
            val field = view.findViewById<EditText>(id)
            assertEquals(text, field.text.toString())
            assertFalse(field.isEnabled)
        }
        assertEquals(View.GONE, view.findViewById<View>(R.id.btnAdd).visibility)
        assertEquals(View.GONE, view.findViewById<View>(R.id.btnMapLocation).visibility)
    }

    @Test
    fun addedLocationIsPostedAndTopsTheList() {
        signIn()
        val list = openList()
        val form = openForm(list)
        fill(form)
        form.findViewById<View>(R.id.btnAdd).performClick()
        // The form finishes only once the server has answered the post.
        waitUntil("the post") { form.isFinishing }
        assertEquals("Pickup location added successfully", ShadowToast.getTextOfLatestToast())
        layOut(list)
        // 11 is the 10 rows already loaded plus the new one. The new one sits at position 0, so it
        // is prepended. Its email river@ masks to r***r: the first and last letter, with three
        // stars between.
        assertEquals(11, rows(list).adapter!!.itemCount)
        assertEquals(listOf("river-yard-1", "r***r@freshmart.example", "Unverified"), row(list, 0))
        // The server keeps it: a fresh list starts with it.
        assertEquals("river-yard-1", row(openList(), 0)[0])
    }

    @Test
    fun formChecksStopThePostWithTheirMessage() {
        signIn()
        val form = openForm(openList())
        // The 12 taken names match the 12 rows the paged list holds. They must be loaded before
        // the name check below can report a clash.
        waitUntil("the taken names") { form.locationNames.size == 12 }
        fill(form)
        val city = text(form, R.id.edtCity)
        city.setText("")
        click(form)
        // Each refusal sets the error on the offending field, and later checks run only after
        // earlier fields are put right.
        assertEquals(form.getString(R.string.field_is_required), city.error)

        city.setText("Mysuru")
        val email = text(form, R.id.edtEmail)
        // An address with no dot after the @ is refused with the same field_is_required text, not
        // with a separate format message.
        email.setText("river@freshmart")
        click(form)
        assertEquals(form.getString(R.string.field_is_required), email.error)

        email.setText("river@freshmart.example")
        val name = text(form, R.id.edtLocationName)
        name.setText("Main Warehouse")
        // The validator shows the name derived from the typed text: "Main Warehouse" becomes
        // main-warehouse-1, which a seeded location already uses.
        assertTrue(form.findViewById<TextView>(R.id.tvLocationNameValidator).text.startsWith("main-warehouse-1"))
        click(form)
        assertEquals(form.getString(R.string.name_already_taken), name.error)

        // The text is 37 characters long, one more than the limit the message names.
        name.setText("A yard whose name runs past the limit")
        click(form)
        assertEquals(form.getString(R.string.name_should_not_more_than_36), name.error)

        // None of them reached the server, which would have answered with a message.
        val end = System.currentTimeMillis() + 500
        while (System.currentTimeMillis() < end) shadowOf(android.os.Looper.getMainLooper()).idle()
        assertNull(ShadowToast.getLatestToast())
        assertFalse(form.isFinishing)
    }

    @Test
    @Config(shadows = [FixedGeocoder::class])
    fun mapFillsTheFormWithTheAddressAtThePosition() {
        val list = start(PickupLocationListActivity::class.java)
        list.findViewById<View>(R.id.fabAdd).performClick()
        // buildActivity keeps the controller, so the form can be paused and resumed later to pick
        // up what the map hands back.
        val form = Robolectric.buildActivity(PickupLocationAddActivity::class.java, shadowOf(list).nextStartedActivity).setup()
        // The location permissions are granted before any GPSTracker reads a position.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val lm = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        val (gps, network) = LocationManager.GPS_PROVIDER to LocationManager.NETWORK_PROVIDER
        // A null latitude clears that provider's last-known fix. Any other value sets a fix at
        // that latitude with longitude 76.6394.
        fun fix(provider: String, lat: Double?) =
            lm.setLastKnownLocation(provider, lat?.let { Location(provider).apply { latitude = it; longitude = 76.6394 } })
        for (provider in listOf(gps, network)) lm.setProviderEnabled(provider, true)
        // No fix yet: the position reads 0.0.
        assertEquals(0.0, GPSTracker(app).latitude, 0.0)
        fix(gps, 12.2958)
        fix(network, 12.2958)
        // result must be set before MapActivity asks the geocoder, since it is lateinit.
        FixedGeocoder.result = Address(Locale.US).apply {
            setAddressLine(0, "7 Palace Road"); postalCode = "570001"
            countryName = "India"; adminArea = "Karnataka"; locality = "Mysuru"
        }

        // With a fix available, MapActivity finishes at once here. The form then shows the values
        // after going through pause and resume.
        assertTrue(start(MapActivity::class.java).isFinishing)
        form.pause().resume()
        val filled = listOf(R.id.edtLatitude, R.id.edtLongitude, R.id.edtAddress, R.id.edtPinCode, R.id.edtCountry,
            R.id.edtState, R.id.edtCity).map { text(form.get(), it).text.toString() }
        // The latitude and longitude are the fix's values, which FixedGeocoder copies onto the
        // address. The other fields come from the address set above.
        assertEquals(listOf("12.2958", "76.6394", "7 Palace Road", "570001", "India", "Karnataka", "Mysuru"), filled)

        // Either provider suffices: GPS's fix when the network has none, then GPS alone.
        fun mapLatitude(): String {
            start(MapActivity::class.java)
            form.pause().resume()
            return text(form.get(), R.id.edtLatitude).text.toString()
        }
        // With the network's fix cleared, the GPS fix of 13.5 is used. After that the network
        // provider is disabled outright and GPS's 14.5 is used.
        fix(network, null)
        fix(gps, 13.5)
        assertEquals("13.5", mapLatitude())
        lm.setProviderEnabled(network, false)
        fix(gps, 14.5)
        assertEquals("14.5", mapLatitude())
        // The tracker takes back the updates it asked for.
        assertTrue(lm.locationUpdateListeners.isEmpty())
    }

    /** Answers every geocoder with [result], at the position asked about. */
    @Implements(Geocoder::class)
    class FixedGeocoder {
        /**
         * Reading result before it is assigned throws, so every test using this shadow assigns it
         * first.
         */
        companion object { lateinit var result: Address }

        /**
         * The one shared Address is changed in place to the asked position. max is ignored, and
         * exactly one address is always returned.
         */
        @Implementation
        fun getFromLocation(latitude: Double, longitude: Double, max: Int): List<Address> =
            listOf(result.apply { this.latitude = latitude; this.longitude = longitude })
    }

    private fun openList(): PickupLocationListActivity {
        val list = start(PickupLocationListActivity::class.java)
        // The first page holds ten rows.
        waitUntil("the first page") { rows(list).adapter?.itemCount == 10 }
        layOut(list)
        return list
    }

    private fun openForm(list: PickupLocationListActivity): PickupLocationAddActivity {
        list.findViewById<View>(R.id.fabAdd).performClick()
        // The floating button only records the intent. The form is started from it here.
        return start(PickupLocationAddActivity::class.java, shadowOf(list).nextStartedActivity)
    }

    private fun fill(form: PickupLocationAddActivity) {
        // Every value passes the form's checks, so a test that wants a refusal spoils exactly one
        // field after calling this.
        val values = mapOf(R.id.edtLocationName to "River Yard", R.id.edtName to "Ravi Rao",
            R.id.edtEmail to "river@freshmart.example", R.id.edtPhone to "9876500000", R.id.edtCity to "Mysuru",
            R.id.edtState to "Karnataka", R.id.edtCountry to "India", R.id.edtPinCode to "570001",
            R.id.edtAddress to "9 River Road")
        for ((id, value) in values) text(form, id).setText(value)
    }

    private fun click(form: PickupLocationAddActivity) = form.findViewById<View>(R.id.btnAdd).performClick()

    private fun text(form: PickupLocationAddActivity, id: Int) = form.findViewById<EditText>(id)

    private fun rows(list: PickupLocationListActivity) = list.findViewById<RecyclerView>(R.id.recyclerView)

    private fun layOut(list: PickupLocationListActivity) {
        val root = list.window.decorView
        // Measuring and laying out at an exact 480 by 800 binds the holders that fit on screen, so
        // findViewHolderForAdapterPosition can find them.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 480, 800)
    }

    /** Name, masked email and status as the row at [position] shows them. */
    private fun row(list: PickupLocationListActivity, position: Int): List<String> {
        // The holder exists only for positions bound by the last layout. A position off screen
        // fails here on the null.
        val item = rows(list).findViewHolderForAdapterPosition(position)!!.itemView
        return listOf(R.id.tvName, R.id.tvAddress, R.id.tvStatus).map { item.findViewById<TextView>(it).text.toString() }
    }
}
